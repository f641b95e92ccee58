/*
 * Sends height, weight, sex and step length as "H", "W", "S" and "SL" to setchilddata.php. It
 * keeps copies so that the Buddy given to the constructor is changed only after the server
 * accepts.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Sets the child's height (cm), weight (kg), sex and step length (cm), and keeps them in the Buddy.
 * Done: what=2; refused: what=1 with the text.
 */
public class SendSetChildDataAynsc extends AynscRequest
{
	/**
	 * stepLength has no field, so it reaches the server but is not written to the Buddy on
	 * success.
	 */
	private final int height, weight, sex;
	private final Buddy watch;

	public SendSetChildDataAynsc(String userId, String password, String imei, int index, BuddyRole role, int height,
			int weight, int sex, int stepLength, Handler handler, Context context, Buddy buddy)
	{
		super("setchilddata.php", userId, password, imei, index, role, handler, context);
		params.put("H", String.valueOf(height));
		params.put("W", String.valueOf(weight));
		params.put("S", String.valueOf(sex));
		params.put("SL", String.valueOf(stepLength));
		this.height = height;
		this.weight = weight;
		this.sex = sex;
		this.watch = buddy;
	}

	@Override
	protected void onReply(JSONObject json)
	{
		watch.setHeight(height);
		watch.setWeight(weight);
		watch.setSex(sex);
		send(2, 0, null);
	}
}
