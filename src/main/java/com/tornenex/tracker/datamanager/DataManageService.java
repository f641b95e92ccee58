/*
 * Process-wide singleton that starts requests about a watch for the active account.
 * fetchDeviceInfo keeps the application context it is given, and setTokenInfo uses that kept
 * context. So setTokenInfo only logs and returns until fetchDeviceInfo has run at least once. The
 * push registration found by the device request comes back as what=11 for the caller to act on.
 */
package com.tornenex.tracker.datamanager;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.asynchttp.AynscRequest;
import com.tornenex.tracker.asynchttp.SendSetTokenAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.TrackerLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a watch's device information and keeps this phone's push registration for it.
 */
public class DataManageService
{
	private static DataManageService instance = null;
	private Context context;

	public static synchronized DataManageService getInstance()
	{
		if (instance == null)
		{
			instance = new DataManageService();
		}
		return instance;
	}

	/**
	 * Reads the watch's report interval, power-key lock, step target and number into the Buddy,
	 * then what=9, followed by what=11 with the push registration as JSON text {"t": token,
	 * "p": platform, "c": slot, "r": role}. Failed: what=10.
	 */
	public void fetchDeviceInfo(final Buddy buddy, Handler handler, Context context)
	{
		// The application context is kept, which outlives any single screen. Without an active
		// account the call ends here, and the handler gets no message.
		this.context = context.getApplicationContext();
		QQConnect user = QQConnectList.getInstance().activedUser;
		if (user == null)
		{
			return;
		}
		new AynscRequest("getdeviceinfo.php", user.getUserID(), user.getPassword(), buddy.getImei(), buddy.getIndex(),
				buddy.getRole(), handler, context)
		{
			@Override
			protected void onReply(JSONObject json) throws JSONException
			{
				buddy.setReportInterval(json.optInt("RI", buddy.getReportInterval()));
				// Unlike "RI" and "ST", a missing "DP" turns the lock off and a missing "P" clears
				// the number, because optInt and optString fall back to 0 and "".
				buddy.setDisablePowerOff(json.optInt("DP") == 1);
				buddy.setStepTargetValue(json.optInt("ST", buddy.getStepTargetValue()));
				buddy.setPhoneNumber(json.optString("P"));
				send(9, 0, null);
				// what=9 goes out before "TK" is read. So a reply without "TK" still updates the
				// Buddy and sends what=9, then throws.
				send(11, 0, json.getJSONObject("TK").toString());
			}

			@Override
			protected void onError(int code)
			{
				send(10, code, null);
			}

			@Override
			protected void onNoAnswer()
			{
				send(10, 0, null);
			}
		}.start();
	}

	/** Registers (deleteState 0) or removes (1) this phone's push token for the watch; nobody is told the outcome. */
	public void setTokenInfo(String imei, int index, int roleIndex, int deleteState, int platform)
	{
		QQConnect user = QQConnectList.getInstance().activedUser;
		if (user == null || context == null)
		{
			TrackerLog.e(TrackerLog.getFileLineMethod(), "no account or no context to register the token with");
			return;
		}
		new SendSetTokenAynsc(user.getUserID(), user.getPassword(), imei, index, roleIndex, deleteState,
				QQConnectList.getInstance().token, platform, null, context).start();
	}
}
