/*
 * Reuses the add-family request with another server page and three extra parameters; the reply
 * handling is inherited unchanged.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.BuddyRole;

/**
 * Adds an invited number to a family slot with the SMS code it got (and a password for a new
 * account). It answers as SendAddFamilyAynsc does.
 */
public class SendVerifyRequestUserRegAynsc extends SendAddFamilyAynsc
{
	public SendVerifyRequestUserRegAynsc(String userId, String password, String imei, String buddyPsw, BuddyRole role,
			int index, String requestNumber, String requestPsw, String requestCode, int requestRoleIndex,
			String nickName, Handler handler, Context context, String questionInfo)
	{
		super("verifyrequestuser.php", userId, password, imei, buddyPsw, role, index, requestNumber, requestRoleIndex,
				handler, context);
		// The SMS code goes as "c", the new account's password as "k" and the question text as
		// "q". They are added after the parent's parameters.
		params.put("c", requestCode);
		params.put("k", requestPsw);
		params.put("q", questionInfo);
	}
}
