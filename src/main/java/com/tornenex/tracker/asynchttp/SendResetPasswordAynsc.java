/*
 * Uses the base constructor that takes only the page, so no account or watch parameters are added.
 * The number, code and new password travel as "u", "c" and "p", and success changes no stored
 * credentials here.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Sets a new password for the account with this number, given the SMS code that getIdentify had
 * sent to it (resetpsw.php); the Handler gets what=2, else what=1 with the text of the failure.
 */
public class SendResetPasswordAynsc extends AynscRequest
{
	public SendResetPasswordAynsc(String number, String code, String newPassword, Handler handler, Context context)
	{
		super("resetpsw.php", handler, context);
		params.put("u", number);
		params.put("c", code);
		params.put("p", newPassword);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		send(2, 0, null);
	}
}
