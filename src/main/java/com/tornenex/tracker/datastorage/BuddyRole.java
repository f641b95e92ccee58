/*
 * Maps each of sixteen buddy roles to an integer index from 1 to 16, a string resource for its
 * display name and a drawable resource for its avatar. getName and getRole scan values() in
 * declaration order and match on the index, returning null when nothing matches. Names are turned
 * into text through TorneNexTool.getStringFromR with a caller-supplied Context. The setters are
 * public, and enum constants are shared, so changing a constant's index, name or avatar changes
 * what every later lookup sees.
 */
package com.tornenex.tracker.datastorage;

import android.content.Context;

import com.miretec.tracker.R;
import com.tornenex.tracker.tool.TorneNexTool;

/**
 * @brief 亲友角色枚举类
 */
public enum BuddyRole {
    /**
     * Avatar resources do not follow index order: OLD_BROTHER (index 7) uses contact_avatar9,
     * while UNCLE (index 11) uses contact_avatar7.
     */
    FATHER(1, R.string.role_name_father_string, R.drawable.contact_avatar1), MOTHER(2,
            R.string.role_name_mother_string, R.drawable.contact_avatar2), GRANDFATHER(3,
            R.string.role_name_grandfather_string, R.drawable.contact_avatar3), GRANDMOTHER(4,
            R.string.role_name_grandmother_string, R.drawable.contact_avatar4), GRANDPAPA(5,
            R.string.role_name_grandpapa_string, R.drawable.contact_avatar5), GRANDMA(6,
            R.string.role_name_grandma_string, R.drawable.contact_avatar6), OLD_BROTHER(7,
            R.string.role_name_brother1_string, R.drawable.contact_avatar9), OLD_SISTER(8,
            R.string.role_name_sister1_string, R.drawable.contact_avatar10), YOUNG_BROTHER(9,
            R.string.role_name_brother2_string, R.drawable.contact_avatar11), YOUNG_SISTER(10,
            R.string.role_name_sister2_string, R.drawable.contact_avatar12), UNCLE(11,
            R.string.role_name_uncle_string, R.drawable.contact_avatar7), ANT(12, R.string.role_name_ant_string,
            R.drawable.contact_avatar8), FRIEND1(13, R.string.role_name_friend1_string,
            R.drawable.contact_avatar13), FRIEND2(14, R.string.role_name_friend2_string,
            R.drawable.contact_avatar14), FRIEND3(15, R.string.role_name_friend3_string,
            R.drawable.contact_avatar15), FRIEND4(16, R.string.role_name_friend4_string, R.drawable.contact_avatar16);

    private int roleNameId;
    private int roleIndex;
    private int roleAvatarId;

    /**
     * Arguments arrive as index, name resource, avatar resource, which is a different order from
     * the field declarations above.
     */
    private BuddyRole(int roleIndex, int roleNameId, int roleAvatarId) {
        setRoleNameId(roleNameId);
        setRoleIndex(roleIndex);
        setRoleAvatarId(roleAvatarId);
    }

    /**
     * Returns null for an index that no constant holds, such as 0 or 17, without calling
     * TorneNexTool.
     */
    public static String getName(int roleIndex, Context context) {
        for (BuddyRole role : BuddyRole.values()) {
            if (role.getRoleIndex() == roleIndex) {
                return TorneNexTool.getStringFromR(context, role.roleNameId);
            }
        }
        return null;
    }

    /**
     * 通过角色索引获取角色对象
     *
     * @param roleIndex 角色索引
     * @return BuddyRole instance
     * @see BuddyRole
     */
    public static BuddyRole getRole(int roleIndex) {
        // Indices are distinct as declared, so at most one constant can match; getRole(5) returns
        // GRANDPAPA.
        for (BuddyRole role : BuddyRole.values()) {
            if (role.getRoleIndex() == roleIndex) {
                return role;
            }
        }
        return null;
    }

    /**
     * 获取角色名称
     *
     * @param context 上下文
     * @return 角色名称
     */
    public String getRoleName(Context context) {
        // Unlike getName, this starts from the constant itself, so no index lookup can miss.
        return TorneNexTool.getStringFromR(context, this.roleNameId);
    }

    public int getRoleNameId() {
        return roleNameId;
    }

    public void setRoleNameId(int roleNameId) {
        this.roleNameId = roleNameId;
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    /**
     * getName and getRole match against this value.
     */
    public void setRoleIndex(int roleIndex) {
        this.roleIndex = roleIndex;
    }


    public int getRoleAvatarId() {
        return roleAvatarId;
    }

    public void setRoleAvatarId(int roleAvatarId) {
        this.roleAvatarId = roleAvatarId;
    }
}
