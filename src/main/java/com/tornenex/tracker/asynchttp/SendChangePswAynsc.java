/*
 * Posts the account, the old password and the new password to changepsw.php without any watch
 * parameters, using the base constructor that takes only the page.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.miretec.tracker.R;
import com.tornenex.tracker.tool.TorneNexTool;

import org.json.JSONObject;

/**
 * Changes the signed-in account's own password (changepsw.php), given the old one. Done: what=2;
 * refused: what=1 with the text of the failure (a wrong old password says so).
 */
public class SendChangePswAynsc extends AynscRequest
{
	private static final int WRONG_PASSWORD = 239;

	public SendChangePswAynsc(String userId, String oldPassword, String newPassword, Handler handler, Context context)
	{
		super("changepsw.php", handler, context);
		params.put("u", userId);
		params.put("p", oldPassword);
		params.put("np", newPassword);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		send(2, 0, null);
	}

	@Override
	protected void onError(int code)
	{
		// Code 239 becomes a localized prompt read from the app's resources through the request's
		// Context and is sent as what=1, like other refusals; every other code takes the base
		// path.
		if (code == WRONG_PASSWORD)
		{
			send(1, 0, TorneNexTool.getStringFromR(context, R.string.error_enter_old_password_prompt_string));
		} else
		{
			super.onError(code);
		}
	}
}
