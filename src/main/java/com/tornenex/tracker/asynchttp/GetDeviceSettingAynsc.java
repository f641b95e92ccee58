/*
 * Copies five settings from the getdevset.php reply into the watch's Buddy. Each is read with the
 * Buddy's current value as the fallback, so a key the reply lacks leaves that setting as it was.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;

import org.json.JSONObject;

/**
 * Fetches the watch's settings (class time, timed power, alarm, report interval, power-key lock)
 * into its Buddy, then what=15. The settings screen handles no failure: it has its own timeout.
 */
public class GetDeviceSettingAynsc extends AynscRequest
{
	public GetDeviceSettingAynsc(String userId, String password, String imei, int index, BuddyRole role,
			Handler handler, Context context)
	{
		super("getdevset.php", userId, password, imei, index, role, handler, context);
	}

	@Override
	protected void onReply(JSONObject json)
	{
		Buddy buddy = buddy();
		if (buddy != null)
		{
			buddy.setClassDisableTime(json.optString("CT", buddy.getClassDisableTime()));
			buddy.setTimingPowerOff(json.optString("TP", buddy.getTimingPowerOff()));
			buddy.setAlarmTime(json.optString("AT", buddy.getAlarmTime()));
			buddy.setReportInterval(json.optInt("RI", buddy.getReportInterval()));
			// DP is carried as 0 or 1: if DP is missing and the key lock is on, the fallback is 1
			// and the lock stays on.
			buddy.setDisablePowerOff(json.optInt("DP", buddy.isDisablePowerOff() ? 1 : 0) == 1);
		}
		send(15, 0, null);
	}

	/**
	 * These empty bodies replace the base handling without calling it, so a refusal or a missing
	 * answer sends no message at all.
	 */
	@Override
	protected void onError(int code)
	{
	}

	@Override
	protected void onNoAnswer()
	{
	}
}
