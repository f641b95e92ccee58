/*
 * Reads the watch's phone number from "P" of the reply into its Buddy; optString makes a missing
 * "P" store "".
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Fetches the watch's own phone number into its Buddy from the page at url (see
 * HttpsComposer.getApiUrl("getdevphone.php")). Done: what=2; failed: what=3.
 */
public class SendFetchDeviceAynsc extends AynscRequest
{
	private final String url;

	public SendFetchDeviceAynsc(String userId, String password, String imei, int index, BuddyRole role,
			Handler handler, Context context, String url)
	{
		// No page is given to the base; the address comes instead from the url() override, which
		// returns the caller's full address.
		super(null, userId, password, imei, index, role, handler, context);
		this.url = url;
	}

	@Override
	protected String url()
	{
		return url;
	}

	@Override
	protected void onReply(JSONObject json)
	{
		Buddy buddy = buddy();
		if (buddy != null)
		{
			buddy.setPhoneNumber(json.optString("P"));
		}
		send(2, 0, null);
	}

	/**
	 * Unlike most requests here, the server's code is passed in arg1 of what=3; a missing answer
	 * gives arg1 = 0.
	 */
	@Override
	protected void onError(int code)
	{
		send(3, code, null);
	}

	@Override
	protected void onNoAnswer()
	{
		send(3, 0, null);
	}
}
