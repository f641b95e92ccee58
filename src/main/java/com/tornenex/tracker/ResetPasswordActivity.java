/*
 * Checks the typed code and the new password, then sends the number, code and password with
 * SendResetPasswordAynsc while a progress dialog shows. The answer arrives on the Handler. On
 * success it goes back to LoginDefaultActivity with FLAG_ACTIVITY_CLEAR_TOP, so the screens above
 * it close. On failure it toasts the server's text and leaves the form filled for another try.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.SendResetPasswordAynsc;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.utils.ProgressDialogUtils;

/**
 * The second step of a forgotten password: the SMS code sent to the account's number (extra
 * "number") and the new password, twice. The server sets it, and the sign-in screen comes back.
 */
public class ResetPasswordActivity extends Activity implements View.OnClickListener {

	/**
	 * The number from the previous step; it fills the prompt and is sent with the request.
	 */
	private String mNumber;
	private EditText mCodeEt;
	private EditText mPswEt;
	private EditText mPswAgainEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resetpassword);
		TorneNexApplication.addActivity(this);
		mNumber = getIntent().getStringExtra("number");
		((TextView) findViewById(R.id.reset_phoneNum)).setText(getString(R.string.code_had_send_to, mNumber));
		mCodeEt = (EditText) findViewById(R.id.et_code);
		mPswEt = (EditText) findViewById(R.id.et_new_psw);
		mPswAgainEt = (EditText) findViewById(R.id.et_new_psw_again);
		findViewById(R.id.psw_back).setOnClickListener(this);
		findViewById(R.id.psw_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only back and submit have listeners, so any other click is the back button.
		if (v.getId() != R.id.psw_submit) {
			finish();
			return;
		}
		String code = mCodeEt.getText().toString().trim();
		// The code is trimmed but the password is not, so leading or trailing spaces count toward
		// its length.
		String psw = mPswEt.getText().toString();
		if (code.length() == 0) {
			Toast.makeText(this, R.string.code_empty, Toast.LENGTH_SHORT).show();
		} else if (psw.length() < 6 || psw.length() > 9) {
			Toast.makeText(this, R.string.error_enter_password_length_prompt_string, Toast.LENGTH_SHORT).show();
		} else if (!psw.equals(mPswAgainEt.getText().toString())) {
			Toast.makeText(this, R.string.error_enter_password_not_match_prompt_string, Toast.LENGTH_SHORT).show();
		} else {
			// On timeout the listener only shows a toast; nothing here cancels the request, which
			// can still answer afterwards.
			ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
					getString(R.string.retrieving_password_string), 30, new ProgressDialogUtils.OnTimeOutListener() {
						@Override
						public void onTimeOut(ProgressDialogUtils dialog) {
							Toast.makeText(dialog.getmCurContext(), R.string.request_timeout, Toast.LENGTH_SHORT).show();
						}
					});
			// The request reports back through handler, which posts to this activity's main
			// thread.
			new SendResetPasswordAynsc(mNumber, code, psw, handler, this).start();
		}
	}

	/** what 2: the password was set; what 1: obj is the text of the failure. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed on every message, including codes this handler ignores.
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			if (msg.what == 2) {
				Toast.makeText(ResetPasswordActivity.this, R.string.change_psw_succ, Toast.LENGTH_SHORT).show();
				// Back to the sign-in screen, which opened the forgotten-password steps.
				startActivity(new Intent().setClassName(ResetPasswordActivity.this, "com.tornenex.tracker.LoginDefaultActivity")
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				// Also finished explicitly, because the sign-in screen is started by its class
				// name.
				finish();
			} else if (msg.what == 1) {
				// Failure keeps the typed values so the user can correct the code and resend.
				Toast.makeText(ResetPasswordActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
