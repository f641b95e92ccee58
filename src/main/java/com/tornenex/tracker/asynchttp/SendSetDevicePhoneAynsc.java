/*
 * Sends the new SIM number as "phone" to setdevphone.php and keeps it, writing it to the Buddy
 * passed in only after the server accepts.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Changes the phone number of the watch's SIM card (setdevphone.php, "phone"); on success the
 * Buddy keeps it and the Handler gets what=2, else what=1 with the text of the failure.
 */
public class SendSetDevicePhoneAynsc extends AynscRequest
{
	private final String phone;
	private final Buddy buddy;

	public SendSetDevicePhoneAynsc(String userId, String password, String imei, int index, BuddyRole role, String phone,
			Handler handler, Context context, Buddy buddy)
	{
		super("setdevphone.php", userId, password, imei, index, role, handler, context);
		this.phone = phone;
		this.buddy = buddy;
		params.put("phone", phone);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		// The constructor's Buddy is used, not one looked up by the base.
		buddy.setPhoneNumber(phone);
		send(2, 0, null);
	}
}
