/*
 * Sends a new daily step target for one watch and stores the value the server answers with.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Sets the watch's daily step target; the reply's "ST", the target the server kept, goes into the
 * watch's record. Refused or unanswered: what=1 with the text to show, as for most requests.
 */
public class SendStepTargetAynsc extends AynscRequest
{
	public SendStepTargetAynsc(String userId, String password, String imei, int index, BuddyRole role, int target, Handler handler,
			Context context)
	{
		super("steptarget.php", userId, password, imei, index, role, handler, context);
		params.put("c", String.valueOf(target));
	}

	@Override
	protected void onReply(JSONObject json)
	{
		Buddy buddy = buddy();
		if (buddy != null)
		{
			// When the reply has no "ST", the stored target stays as it was. The requested value
			// itself is never written here.
			buddy.setStepTargetValue(json.optInt("ST", buddy.getStepTargetValue()));
		}
	}
}
