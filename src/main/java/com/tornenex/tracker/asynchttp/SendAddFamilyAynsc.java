/*
 * Sends addfamily.php the admin password, the invited number and the role index, and maps two of
 * the server's error codes to their own message. The public constructor fills in the page and
 * delegates to the package-private one. That lets another class in the package send the same
 * parameters to a different page.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Invites a phone number into a family slot of the watch. The first invitation sends the number an
 * SMS code and answers what=11 with "230" (a registered number) or "234" (not registered); asking
 * again adds the member: what=3. Refused: what=1 with the text; no answer: what=2.
 */
public class SendAddFamilyAynsc extends AynscRequest
{
	public SendAddFamilyAynsc(String userId, String password, String imei, String adminPsw, BuddyRole role, int index,
			String requestNumber, int requestRoleIndex, Handler handler, Context context)
	{
		this("addfamily.php", userId, password, imei, adminPsw, role, index, requestNumber, requestRoleIndex, handler,
				context);
	}

	SendAddFamilyAynsc(String page, String userId, String password, String imei, String adminPsw, BuddyRole role,
			int index, String requestNumber, int requestRoleIndex, Handler handler, Context context)
	{
		super(page, userId, password, imei, index, role, handler, context);
		params.put("w", adminPsw);
		params.put("m", requestNumber);
		params.put("t", String.valueOf(requestRoleIndex));
	}

	@Override
	protected void onReply(JSONObject json)
	{
		send(3, 0, null);
	}

	@Override
	protected void onError(int code)
	{
		// Only these two codes leave the normal refusal path: they carry the code as text in obj
		// with arg1 = 0. Every other code goes to the base handling.
		if (code == 230 || code == 234)
		{
			send(11, 0, String.valueOf(code));
		} else
		{
			super.onError(code);
		}
	}

	@Override
	protected void onNoAnswer()
	{
		send(2, 0, null);
	}
}
