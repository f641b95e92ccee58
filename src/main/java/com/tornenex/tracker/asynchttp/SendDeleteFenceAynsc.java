/*
 * Sends the fence index as "c" to delfence.php and keeps the same index for the local change. The
 * FenceList loses that fence only in onReply, after the server accepts the delete.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Deletes one fence of the watch and frees its slot in the FenceList. Done: what=12; refused: what=1 with the text.
 */
public class SendDeleteFenceAynsc extends AynscRequest
{
	public SendDeleteFenceAynsc(String userId, String password, String imei, int index, BuddyRole role, int fenceIndex, Handler handler,
			Context context)
	{
		super("delfence.php", userId, password, imei, index, role, handler, context);
		params.put("c", String.valueOf(fenceIndex));
		this.fenceIndex = fenceIndex;
	}

	private final int fenceIndex;

	@Override
	protected void onReply(JSONObject json)
	{
		Buddy buddy = buddy();
		if (buddy != null)
		{
			// Skipped when no Buddy is found, but what=12 is sent either way.
			buddy.getFencesList().deleteFenceWithIndex(fenceIndex);
		}
		send(12, 0, null);
	}
}
