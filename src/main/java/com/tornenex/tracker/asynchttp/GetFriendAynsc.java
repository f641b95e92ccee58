/*
 * Builds a FriendItem for each entry of the reply's "F" array. It hands the list, with the avatar
 * address from "U", to the watch's Buddy, and sends what=3 whether or not a Buddy was found.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.model.FriendItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fetches the watch's friends and the address of their avatars into its Buddy. Done: what=3;
 * refused: what=1 with the text.
 */
public class GetFriendAynsc extends AynscRequest
{
	public GetFriendAynsc(String userId, String password, String imei, int index, BuddyRole role, Handler handler,
			Context context)
	{
		super("getfriend.php", userId, password, imei, index, role, handler, context);
	}

	@Override
	protected void onReply(JSONObject json) throws JSONException
	{
		ArrayList<FriendItem> items = new ArrayList<FriendItem>();
		// getJSONArray throws when "F" is absent, which ends the reply before any Buddy change;
		// within each entry, optString turns a missing field into "".
		JSONArray friends = json.getJSONArray("F");
		for (int i = 0; i < friends.length(); i++)
		{
			JSONObject f = friends.getJSONObject(i);
			items.add(new FriendItem(f.optString("N"), f.optString("AV"), f.optString("I")));
		}
		Buddy buddy = buddy();
		if (buddy != null)
		{
			buddy.setFriendItems(items);
			buddy.setDownloadURL(json.optString("U"));
		}
		send(3, 0, null);
	}
}
