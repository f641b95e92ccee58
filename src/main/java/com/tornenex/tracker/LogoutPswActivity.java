/*
 * Shows the signed-in account ID and the active watch's nickname and IMEI, and routes taps to
 * back, to ChangePswActivity or to sign-out. Sign-out blanks the two kept credential pairs in
 * TrackerShareData and clears the account fields on the QQConnectList singleton. It then
 * broadcasts logoutSuccessFinishTrackerAction, opens LoginDefaultActivity and finishes itself.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.utils.TrackerShareData;

/**
 * The account screen: the account and its active watch, change the password, or sign out. Signing
 * out forgets the kept credentials, closes the main screen and opens the sign-in screen.
 */
public class LogoutPswActivity extends AtttacBaseActivity implements View.OnClickListener {

	private ImageButton mBackBtn;
	private RelativeLayout mModifyPswRl, mLogoutRl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		TorneNexApplication.addActivity(this);
		mBackBtn = (ImageButton) findViewById(R.id.login_set_psw_back);
		mModifyPswRl = (RelativeLayout) findViewById(R.id.login_set_rl_modify_loginpsw);
		mLogoutRl = (RelativeLayout) findViewById(R.id.login_set_rl_logout);
		TextView accountTv = (TextView) findViewById(R.id.login_set_tv_baby);
		TextView imeiTv = (TextView) findViewById(R.id.login_set_tv_imei);
		mBackBtn.setOnClickListener(this);
		mModifyPswRl.setOnClickListener(this);
		mLogoutRl.setOnClickListener(this);
		String userID = QQConnectList.getInstance().activeUserID;
		// With no signed-in account the field is left blank.
		accountTv.setText(userID == null ? "" : userID);
		Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
		// Without an active watch the field is blank; otherwise it shows the nickname and the IMEI
		// separated by two spaces.
		imeiTv.setText(buddy == null ? "" : buddy.getNickName() + "  " + buddy.getImei());
	}

	@Override
	public void onClick(View v) {
		// Taps are matched by identity against the view references kept in onCreate.
		if (v == mBackBtn) {
			finish();
		} else if (v == mModifyPswRl) {
			startActivity(new Intent(this, ChangePswActivity.class));
		} else if (v == mLogoutRl) {
			logout();
		}
	}

	private void logout() {
		TrackerShareData shareData = TrackerShareData.GetShareInstance(this);
		// Both the last-active pair and the last-login pair are blanked, so neither still holds
		// the credentials.
		shareData.SetLastActivedUserID("");
		shareData.SetLastActivedUserPassword("");
		shareData.SetLastLoginUserID("");
		shareData.SetLastLoginUserPassword("");
		// Other screens read these singleton fields, for example RecordersActivity and
		// SycBuddyListActivity, and will see no account.
		QQConnectList.getInstance().activedUser = null;
		QQConnectList.getInstance().activeUserID = null;
		// The action string must match the receiver's filter exactly, or the main screen stays
		// open behind the sign-in screen.
		sendBroadcast(new Intent("logoutSuccessFinishTrackerAction"));
		startActivity(new Intent(this, LoginDefaultActivity.class));
		// Finishing keeps the back button on the sign-in screen from returning here.
		finish();
	}
}
