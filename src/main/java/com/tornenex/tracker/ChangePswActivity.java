/*
 * One layout serves two flows, chosen by whether the "unmber" extra is present, and mNumber being
 * null marks the account-password flow throughout. The admin flow sends the SMS code and the new
 * password, along with the active buddy's IMEI, role and index, through
 * SendChangeSubscribePswAynsc. The account flow sends the old and new passwords through
 * SendChangePswAynsc. Both report to the same handler. For the account flow only, the handler
 * writes the new password into the active account and both stored credential pairs, so later
 * sign-ins use it.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.SendChangePswAynsc;
import com.tornenex.tracker.asynchttp.SendChangeSubscribePswAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerShareData;

/**
 * The second step of the admin-password recovery of the active watch: the SMS code sent to the
 * admin's number (extra "unmber") and the new admin password, twice, sent to the server.
 * Opened without "unmber" (from the account screen), it changes the account's own password: the
 * old one and the new one twice; the kept credentials then follow the new one.
 */
public class ChangePswActivity extends AtttacBaseActivity implements View.OnClickListener {

	private EditText mCodeEt;
	private EditText mPswEt;
	private EditText mPswAgainEt;
	private EditText mOldPswEt;
	/**
	 * Null selects the account-password flow; otherwise it fills the code-sent text.
	 */
	private String mNumber;
	/**
	 * Saved at submit, so the handler stores exactly the password that was sent.
	 */
	private String mNewPsw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_modify_psw);
		TorneNexApplication.addActivity(this);
		mNumber = getIntent().getStringExtra("unmber");
		((TextView) findViewById(R.id.tv_unmber)).setText(getString(R.string.code_had_send_to, mNumber));
		mOldPswEt = (EditText) findViewById(R.id.login_password_old_title);
		// Account flow: the SMS part is hidden and the old-password field is shown.
		if (mNumber == null) {
			((TextView) findViewById(R.id.psw_title)).setText(R.string.logout_tv_change_psw);
			findViewById(R.id.ll_master_container).setVisibility(View.GONE);
			mOldPswEt.setVisibility(View.VISIBLE);
		}
		mCodeEt = (EditText) findViewById(R.id.et_code);
		mPswEt = (EditText) findViewById(R.id.et_new_psw);
		mPswAgainEt = (EditText) findViewById(R.id.et_new_psw_again);
		findViewById(R.id.psw_back).setOnClickListener(this);
		findViewById(R.id.psw_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.psw_submit) {
			finish();
			return;
		}
		if (mNumber == null) {
			changeAccountPassword();
			return;
		}
		QQConnect qq = TorneNexTool.fetchActiveQQ();
		Buddy buddy = qq == null ? null : qq.getActiveBuddy();
		// With no signed-in account or no active watch, the submit does nothing and shows no
		// message.
		if (buddy == null) {
			return;
		}
		String code = mCodeEt.getText().toString().trim();
		String psw = mPswEt.getText().toString();
		if (code.length() == 0) {
			Toast.makeText(this, R.string.code_empty, Toast.LENGTH_SHORT).show();
		} else if (psw.length() < 6 || psw.length() > 9) {
			Toast.makeText(this, R.string.error_enter_new_admin_password_length_prompt_string, Toast.LENGTH_SHORT).show();
		} else if (!psw.equals(mPswAgainEt.getText().toString())) {
			Toast.makeText(this, R.string.error_enter_password_not_match_prompt_string, Toast.LENGTH_SHORT).show();
		} else {
			// If the server never answers, the 60-second timeout toast is all the user sees;
			// otherwise the handler dismisses the dialog.
			ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
					getString(R.string.retrieving_password_string), 60L, new ProgressDialogUtils.OnTimeOutListener() {
						@Override
						public void onTimeOut(ProgressDialogUtils dialog) {
							Toast.makeText(dialog.getmCurContext(), R.string.change_admin_psw_timeout, Toast.LENGTH_SHORT).show();
						}
					});
			new SendChangeSubscribePswAynsc(qq.getUserID(), qq.getPassword(), buddy.getImei(), buddy.getRole(), buddy.getIndex(), code, psw,
					handler, this).start();
		}
	}

	private void changeAccountPassword() {
		QQConnect qq = TorneNexTool.fetchActiveQQ();
		if (qq == null) {
			return;
		}
		String old = mOldPswEt.getText().toString();
		String psw = mPswEt.getText().toString();
		// Both the old and the new password must be 6 to 9 characters long, so an old one outside
		// that range is refused locally.
		if (old.length() < 6 || old.length() > 9 || psw.length() < 6 || psw.length() > 9) {
			Toast.makeText(this, R.string.error_enter_password_length_prompt_string, Toast.LENGTH_SHORT).show();
		} else if (!psw.equals(mPswAgainEt.getText().toString())) {
			Toast.makeText(this, R.string.error_enter_password_not_match_prompt_string, Toast.LENGTH_SHORT).show();
		} else {
			ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
					getString(R.string.logout_tv_change_psw), 60L, new ProgressDialogUtils.OnTimeOutListener() {
						@Override
						public void onTimeOut(ProgressDialogUtils dialog) {
							Toast.makeText(dialog.getmCurContext(), R.string.change_psw_timeout, Toast.LENGTH_SHORT).show();
						}
					});
			mNewPsw = psw;
			// The old password comes from the field, not from the stored credentials.
			new SendChangePswAynsc(qq.getUserID(), old, psw, handler, this).start();
		}
	}

	/** what 2: the new (admin or account) password was set; what 1: obj is the text of the failure. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is closed on every message, including kinds this handler ignores.
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			// mNumber tells the two successes apart, since both flows use what 2.
			if (msg.what == 2 && mNumber == null) {
				// The in-memory account and both stored pairs are updated together, so later
				// automatic and manual sign-ins use the new password.
				TorneNexTool.fetchActiveQQ().setPassword(mNewPsw);
				TrackerShareData shareData = TrackerShareData.GetShareInstance(ChangePswActivity.this);
				shareData.SetLastActivedUserPassword(mNewPsw);
				shareData.SetLastLoginUserPassword(mNewPsw);
				Toast.makeText(ChangePswActivity.this, R.string.change_psw_succ, Toast.LENGTH_SHORT).show();
				finish();
			} else if (msg.what == 2) {
				Toast.makeText(ChangePswActivity.this, R.string.change_admin_psw_succ, Toast.LENGTH_SHORT).show();
				finish();
			} else if (msg.what == 1) {
				Toast.makeText(ChangePswActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
