/*
 * Validates the typed account and password, then starts HttpsComposer.Login under a 30-second
 * progress dialog. One handler reads the result: arg1 0 is success with the server JSON in obj, 1
 * is a refusal with its code in arg2, and anything else is a timeout. On success the credentials
 * are stored as both the last active pair and the last login pair. A new user is then made in
 * QQConnectList with the buddies from the JSON, and the sign-in is broadcast. A push token is
 * ensured in onCreate, so it exists before any sign-in.
 */
package com.tornenex.tracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerShareData;
import com.tornenex.tracker.utils.Util;

import org.json.JSONObject;

import java.util.UUID;

/**
 * The sign-in screen: account (a mobile number) and password. Signed in, the credentials are kept
 * and the main screen opens, or the screen for an account with no watch.
 */
public class LoginDefaultActivity extends AtttacBaseActivity implements View.OnClickListener {

	/**
	 * Codes read from arg2 of a refused sign-in that pick the wrong-password or unknown-account
	 * text; any other code gets the generic failure text.
	 */
	private static final int WRONG_PASSWORD = 239;
	private static final int NO_ACCOUNT = 229;

	private EditText mAccountEt, mPasswordEt;
	private ImageView mAccountDeleteIv, mPasswordDeleteIv;
	private Button mLoginBtn;
	private TextView mQuestionTv;
	/**
	 * Kept from the attempt, so loginSuccess stores what was actually sent rather than whatever
	 * the fields hold later.
	 */
	private String mAccount, mPassword;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what 1 carries a sign-in result; other messages are ignored and leave the
			// dialog open.
			if (msg.what != 1) {
				return;
			}
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			if (msg.arg1 == 0) {
				loginSuccess((JSONObject) msg.obj);
			} else if (msg.arg1 == 1) {
				int text = msg.arg2 == WRONG_PASSWORD ? R.string.login_psw_error
						: msg.arg2 == NO_ACCOUNT ? R.string.user_isnot_exist : R.string.login_failed_string;
				Toast.makeText(LoginDefaultActivity.this, text, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(LoginDefaultActivity.this, R.string.login_timeout_string, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_default);
		TorneNexApplication.addActivity(this);
		mAccountEt = (EditText) findViewById(R.id.login_account_et);
		mPasswordEt = (EditText) findViewById(R.id.login_password_et);
		mAccountDeleteIv = (ImageView) findViewById(R.id.login_account_delete_iv);
		mPasswordDeleteIv = (ImageView) findViewById(R.id.login_password_delete_iv);
		mLoginBtn = (Button) findViewById(R.id.login_btn);
		mQuestionTv = (TextView) findViewById(R.id.login_question_tv);
		mAccountDeleteIv.setOnClickListener(this);
		mPasswordDeleteIv.setOnClickListener(this);
		mLoginBtn.setOnClickListener(this);
		mQuestionTv.setOnClickListener(this);
		String lastAccount = TrackerShareData.GetShareInstance(this).GetLastActivedUserID();
		// Prefills the last active account, but not its password.
		if (lastAccount != null) {
			mAccountEt.setText(lastAccount);
		}
		// The current token is kept while Util.isValidToken accepts it; otherwise the stored or
		// newly made install token replaces it.
		if (!Util.isValidToken(QQConnectList.getInstance().token)) {
			QQConnectList.getInstance().token = pushToken(this);
		}
	}

	/**
	 * This phone's push token. No push service is built in, so the token is an id made once for the
	 * install and kept.
	 */
	static String pushToken(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("TrackerPush", Context.MODE_PRIVATE);
		String token = preferences.getString("token", null);
		// The first call makes a random UUID without dashes, 32 hex characters, and commits it
		// synchronously, so later calls return the same value.
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("token", token).commit();
		}
		return token;
	}

	@Override
	public void onClick(View v) {
		if (v == mLoginBtn) {
			login();
		} else if (v == mAccountDeleteIv) {
			mAccountEt.setText("");
		} else if (v == mPasswordDeleteIv) {
			mPasswordEt.setText("");
		} else if (v == mQuestionTv) {
			startActivity(new Intent(this, GetPhoneMsgActivity.class));
		}
	}

	private void login() {
		mAccount = mAccountEt.getText().toString().trim();
		mPassword = mPasswordEt.getText().toString();
		if (mAccount.length() == 0 || mPassword.length() == 0) {
			Toast.makeText(this, R.string.enter_phone_and_pass, Toast.LENGTH_SHORT).show();
		} else if (!Util.isValidUserID(mAccount)) {
			Toast.makeText(this, R.string.error_enter_phonenumber_invalid_prompt_string, Toast.LENGTH_SHORT).show();
		} else {
			ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.loggingin_prompt_string),
					getString(R.string.wait_string), 30L, null);
			HttpsComposer.Login(this, handler, mAccount, mPassword);
		}
	}

	private void loginSuccess(JSONObject json) {
		TrackerShareData shareData = TrackerShareData.GetShareInstance(this);
		shareData.SetLastActivedUserID(mAccount);
		shareData.SetLastActivedUserPassword(mPassword);
		shareData.SetLastLoginUserID(mAccount);
		shareData.SetLastLoginUserPassword(mPassword);
		QQConnectList.getInstance().CreateNewUser(this, mAccount, mPassword);
		// activedUser is read right after CreateNewUser and is given the buddies from the sign-in
		// JSON.
		QQConnect user = QQConnectList.getInstance().activedUser;
		user.AddLoginBuddies(json);
		// the socket loader listens for the sign-in, so it is made before the broadcast
		IOLoader.getInstance(getApplicationContext());
		sendBroadcast(new Intent(GlobalAction.ActionCreator(this, "AppLoginSuccess")));
		// An account for which hasValidBuddy returns false goes to SycBuddyListActivity instead of
		// the main screen.
		if (user.hasValidBuddy()) {
			startActivity(new Intent(this, TrackerActivity.class));
		} else {
			startActivity(new Intent(this, SycBuddyListActivity.class));
		}
		// The sign-in screen closes in both cases, so going back does not return to it.
		finish();
	}
}
