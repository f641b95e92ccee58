/*
 * Passes the getfence.php reply on unchanged, turned back into its JSON text, so the receiver
 * parses the fences itself; no Buddy is touched here.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Fetches the watch's fences. Done: what=9 with the reply's text ({"IN": watch slot, "F": fences}),
 * which the fence screen reads into the FenceList; refused: what=1 with the text; no answer: what=10.
 */
public class GetFenceAynsc extends AynscRequest
{
	public GetFenceAynsc(String userId, String password, String imei, int index, BuddyRole role, Handler handler,
			Context context)
	{
		super("getfence.php", userId, password, imei, index, role, handler, context);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		send(9, 0, json.toString());
	}

	/**
	 * Unlike most requests here, a missing answer gets its own code, what=10, separate from a
	 * refusal.
	 */
	@Override
	protected void onNoAnswer()
	{
		send(10, 0, null);
	}
}
