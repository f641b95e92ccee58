/*
 * Repeats the sign-in with the kept account through HttpsComposer.Login, so that its watch list is
 * fetched again. The answer goes to the Handler. If the refreshed account now has a usable watch,
 * the screen moves on to TrackerActivity; if not, it stays with a toast. The add button opens
 * TelephoneActivity in add mode, and quit goes through TorneNexApplication.exitAll.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.utils.ProgressDialogUtils;

import org.json.JSONObject;

/**
 * The signed-in account has no watch: fetch its watches again, add one, or quit.
 */
public class SycBuddyListActivity extends AtttacBaseActivity implements View.OnClickListener {

	private Button mSycBtn, mQuitBtn, mQrBtn;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what 1 is handled; any other message returns early and leaves the dialog
			// showing.
			if (msg.what != 1) {
				return;
			}
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			QQConnect user = QQConnectList.getInstance().activedUser;
			// arg1 0 is success, with the reply JSON in obj. If the account was cleared in the
			// meantime, the failure toast shows.
			if (msg.arg1 == 0 && user != null) {
				// The reply's watches are merged into the account before hasValidBuddy is asked.
				user.AddLoginBuddies((JSONObject) msg.obj);
				if (user.hasValidBuddy()) {
					startActivity(new Intent(SycBuddyListActivity.this, TrackerActivity.class));
					finish();
				} else {
					// Still no usable watch: the screen stays so the user can retry or add one.
					Toast.makeText(SycBuddyListActivity.this, R.string.syc_tv_string, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(SycBuddyListActivity.this, R.string.get_sublist_failed, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_syc);
		TorneNexApplication.addActivity(this);
		mSycBtn = (Button) findViewById(R.id.syc_btn);
		mQuitBtn = (Button) findViewById(R.id.syc_quit);
		mQrBtn = (Button) findViewById(R.id.syc_qr);
		mSycBtn.setOnClickListener(this);
		mQuitBtn.setOnClickListener(this);
		mQrBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		QQConnect user = QQConnectList.getInstance().activedUser;
		if (v == mSycBtn) {
			// No account is kept, for example after sign-out, so the user is sent to sign in
			// instead.
			if (user == null) {
				startActivity(new Intent(this, LoginDefaultActivity.class));
				finish();
				return;
			}
			// No timeout listener is given, so a timeout shows no message.
			ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
					getString(R.string.loading_data_prompt_string), 30L, null);
			HttpsComposer.Login(this, handler, user.getUserID(), user.getPassword());
		} else if (v == mQrBtn) {
			// numberchange false opens TelephoneActivity in add mode, which goes on to scanning
			// the watch's code.
			startActivity(new Intent(this, TelephoneActivity.class).putExtra("numberchange", false));
		} else if (v == mQuitBtn) {
			TorneNexApplication.exitAll();
		}
	}
}
