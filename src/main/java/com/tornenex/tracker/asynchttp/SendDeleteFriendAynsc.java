/*
 * Sends the friend's IMEI as "c" to delfriend.php. On success it removes every friend with that
 * IMEI from the Buddy given to the constructor, not from one looked up by the base.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Deletes a friend (another watch) of the watch, and from its Buddy. Done: what=7; refused: what=1 with the text.
 */
public class SendDeleteFriendAynsc extends AynscRequest
{
	public SendDeleteFriendAynsc(String userId, String password, String imei, int index, BuddyRole role, String friendImei, Handler handler,
			Context context, Buddy buddy)
	{
		super("delfriend.php", userId, password, imei, index, role, handler, context);
		params.put("c", friendImei);
		this.friendImei = friendImei;
		this.watch = buddy;
	}

	private final String friendImei;
	private final Buddy watch;

	@Override
	protected void onReply(JSONObject json)
	{
		// Walks backwards so that removing an item does not shift the ones still to check: with
		// [A, B, A] and A removed, index 2 goes, B stays, then index 0 goes, leaving [B].
		for (int i = watch.getFriendItems().size() - 1; i >= 0; i--)
		{
			if (watch.getFriendItems().get(i).getImei().equals(friendImei))
			{
				watch.getFriendItems().remove(i);
			}
		}
		send(7, 0, null);
	}
}
