/*
 * Maps each MyContactItem to a contact_manage_item row and to a view type that the swipe list uses
 * to pick its menu. All rows share one layout, so getView rebinds every field on each call. It
 * hides the avatar and admin mark for the placeholder row and shows them again for the others. The
 * list field is public and is the caller's list, so callers may edit it directly and then refresh.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.BuddyRole;

import java.util.ArrayList;

/**
 * The rows of the family screen: the user's own row, the family slots, the "other numbers" header
 * and the other numbers. The row's view type picks its swipe menu: 0 (own row) none, 1 (other
 * number) one item that clears the number, 2 (family slot) clear short number and delete; the
 * header row is ignored by the list's recycling and has no menu.
 */
public class NewContactListAdapter extends BaseAdapter {
	/**
	 * Avatar index n, from 1 to 20, selects entry n - 1.
	 */
	private static final int[] AVATARS = { R.drawable.contact_avatar1, R.drawable.contact_avatar2,
			R.drawable.contact_avatar3, R.drawable.contact_avatar4, R.drawable.contact_avatar5,
			R.drawable.contact_avatar6, R.drawable.contact_avatar7, R.drawable.contact_avatar8,
			R.drawable.contact_avatar9, R.drawable.contact_avatar10, R.drawable.contact_avatar11,
			R.drawable.contact_avatar12, R.drawable.contact_avatar13, R.drawable.contact_avatar14,
			R.drawable.contact_avatar15, R.drawable.contact_avatar16, R.drawable.contact_avatar17,
			R.drawable.contact_avatar18, R.drawable.contact_avatar19, R.drawable.contact_avatar20 };

	public ArrayList<MyContactItem> mContactList;
	private Context mContext;

	public NewContactListAdapter(Context context, ArrayList<MyContactItem> contactList, Handler handler) {
		mContext = context;
		mContactList = contactList;
	}

	@Override
	public int getCount() {
		return mContactList.size();
	}

	@Override
	public Object getItem(int position) {
		return mContactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		MyContactItem item = mContactList.get(position);
		if (item.getType() == 0 || item.getType() == -1) {
			return item.getType();
		}
		// Rows other than the own row and the placeholder are typed by role index, not by their
		// type field. For example, role 4 is a family slot and gets type 2, while role 9 gets type
		// 1.
		return item.getRoleIndex() <= 6 ? 2 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_manage_item, parent, false);
		}
		MyContactItem item = mContactList.get(position);
		ImageView avatar = (ImageView) convertView.findViewById(R.id.family_group_iv_avatar);
		TextView name = (TextView) convertView.findViewById(R.id.family_group_tv_name);
		TextView number = (TextView) convertView.findViewById(R.id.family_group_tv_number);
		TextView shortNumber = (TextView) convertView.findViewById(R.id.tv_short_num);
		View admin = convertView.findViewById(R.id.family_child_iv_admin);
		// The placeholder row blanks its texts and returns early; because views are recycled, the
		// steps below must make the avatar visible again for ordinary rows.
		if (item.getType() == -1) {
			avatar.setVisibility(View.GONE);
			name.setText(R.string.other_member);
			number.setText("");
			shortNumber.setText("");
			admin.setVisibility(View.GONE);
			return convertView;
		}
		avatar.setVisibility(View.VISIBLE);
		int avatarIndex = item.getAvatarIndex();
		// Out-of-range indexes, including 0 for no avatar, fall back to the first picture; index 7
		// shows AVATARS[6], while 0 or 25 shows AVATARS[0].
		avatar.setImageResource(AVATARS[avatarIndex >= 1 && avatarIndex <= 20 ? avatarIndex - 1 : 0]);
		String nickName = item.getNickName();
		// Nicknames are never null here, so comparing with "" is enough to detect a missing one;
		// the role's name is shown in its place.
		if ("".equals(nickName)) {
			nickName = BuddyRole.getName(item.getRoleIndex(), mContext);
		}
		name.setText(nickName);
		number.setText(item.getNumber());
		shortNumber.setText(item.getCornetNum());
		admin.setVisibility(item.isAdmin() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
