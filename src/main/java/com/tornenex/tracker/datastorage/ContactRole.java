/*
 * Enumerates ten contact roles, indexed 1 to 10, each with a name string resource and an avatar
 * drawable. getRole maps an index back to a constant by a linear scan and returns null when none
 * matches. getRoleName and getRoleAvatar resolve those resources through a Context. When the
 * Context is null, they fall back to an empty string and to null. The name resources are shared
 * with BuddyRole but the indices are not: here 1 is OLD_BROTHER, while in BuddyRole 1 is FATHER.
 */
package com.tornenex.tracker.datastorage;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.miretec.tracker.R;

/**
 * @brief 联系人角色类
 */
public enum ContactRole {
    /**
     * FRIEND_1 through FRIEND_4 all use contact_avatar7, so their avatars cannot tell them apart;
     * only the name differs.
     */
    OLD_BROTHER(1, R.string.role_name_brother1_string, R.drawable.contact_avatar1), OLD_SISTER(2,
            R.string.role_name_sister1_string, R.drawable.contact_avatar2), YONG_BROTHER(3,
            R.string.role_name_brother2_string, R.drawable.contact_avatar3), YONG_SISTER(4,
            R.string.role_name_sister2_string, R.drawable.contact_avatar4), UNCLE(5, R.string.role_name_uncle_string,
            R.drawable.contact_avatar5), AUNT(6, R.string.role_name_ant_string, R.drawable.contact_avatar6), FRIEND_1(7,
            R.string.role_name_friend1_string, R.drawable.contact_avatar7), FRIEND_2(8,
            R.string.role_name_friend2_string, R.drawable.contact_avatar7), FRIEND_3(9,
            R.string.role_name_friend3_string, R.drawable.contact_avatar7), FRIEND_4(10,
            R.string.role_name_friend4_string, R.drawable.contact_avatar7);

    /**
     * key值
     */
    private int roleIndex;
    /**
     * 角色名称值
     */
    private int roleNameId;
    /**
     * 角色头像值
     */
    private int roleAvatarID;

    /**
     * The key parameter is stored as roleIndex, which getRole compares against.
     */
    private ContactRole(int key, int roleNameId, int roleAvatarId) {
        setRoleNameId(roleNameId);
        setRoleIndex(key);
        setRoleAvatarId(roleAvatarId);
    }

    /**
     * 根据角色索引获取角色
     *
     * @param rIndex 角色索引
     * @return ContactRole
     */
    public static ContactRole getRole(int rIndex) {
        // For example, getRole(6) returns AUNT and getRole(11) falls through to null.
        for (ContactRole role : ContactRole.values()) {
            if (role.getRoleIndex() == rIndex) {
                return role;
            }
        }
        return null;
    }

    /**
     * 获取角色名称字符串
     *
     * @param context 上下文
     * @return 角色名称，context为null时返回空字符串
     */
    public String getRoleName(Context context) {
        if (context != null) {
            return context.getString(roleNameId);
        }
        return "";
    }

    /**
     * 获取角色头像图片
     *
     * @param context 上下文
     * @return 角色头像，context为null时返回null
     */
    public Drawable getRoleAvatar(Context context) {
        Drawable avatar = null;
        if (context != null) {
            // The drawable is looked up by the id stored at construction, or by a later
            // setRoleAvatarId call.
            avatar = context.getResources().getDrawable(roleAvatarID);
        }
        return avatar;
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
     * Changing this alters which index getRole matches for this shared constant.
     */
    public void setRoleIndex(int roleIndex) {
        this.roleIndex = roleIndex;
    }

    public int getRoleAvatarId() {
        return roleAvatarID;
    }

    public void setRoleAvatarId(int roleAvatarId) {
        this.roleAvatarID = roleAvatarId;
    }
}
