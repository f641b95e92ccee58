/*
 * Reads a phone number, checks it with Util.isPhoneNumber and branches on the numberchange extra,
 * which is read once in onCreate. In change mode the screen retitles itself, prefills the active
 * watch's number and sends the new one with SendSetDevicePhoneAynsc. The answer comes back on the
 * Handler. In add mode the number is passed on to CaptureActivity, and this screen closes without
 * contacting the server.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.SendSetDevicePhoneAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.Util;

/**
 * The watch's own phone number. With the extra "numberchange" true it changes the number of the
 * active watch on the server; otherwise it takes the number of the watch being added and goes on
 * to scan the watch's code (CaptureActivity, extra "device_phone").
 */
public class TelephoneActivity extends Activity implements View.OnClickListener {

	private ImageButton mBackBtn;
	private EditText mPhoneEt;
	private Button mSureBtn;
	/**
	 * Fixed in onCreate; it decides the title, the button text and what confirming does.
	 */
	private boolean numberChange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.telephone);
		TorneNexApplication.addActivity(this);
		numberChange = getIntent().getBooleanExtra("numberchange", false);
		mBackBtn = (ImageButton) findViewById(R.id.telephone_back);
		mPhoneEt = (EditText) findViewById(R.id.et_telephone);
		mSureBtn = (Button) findViewById(R.id.telephone_btn);
		mBackBtn.setOnClickListener(this);
		mSureBtn.setOnClickListener(this);
		// Add mode keeps the layout's own title and button text and an empty field.
		if (numberChange) {
			((TextView) findViewById(R.id.telephone_title)).setText(R.string.watch_number_string);
			mSureBtn.setText(R.string.save_string);
			Buddy buddy = TorneNexTool.getActiveBuddy();
			if (buddy != null) {
				// Prefilled so the user edits the current number rather than retyping it.
				mPhoneEt.setText(buddy.getPhoneNumber());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button and the confirm button have listeners, so any other click means
		// back.
		if (v != mSureBtn) {
			finish();
			return;
		}
		// Trimmed before the check so spaces around the number don't make it invalid.
		String number = mPhoneEt.getText().toString().trim();
		if (!Util.isPhoneNumber(number)) {
			Toast.makeText(this, R.string.error_enter_phonenumber_invalid_prompt_string, Toast.LENGTH_SHORT).show();
		} else if (numberChange) {
			changeNumber(number);
		} else {
			// Finishing here means that going back from scanning skips this step.
			startActivity(new Intent(this, CaptureActivity.class).putExtra("device_phone", number));
			finish();
		}
	}

	private void changeNumber(String number) {
		QQConnect user = TorneNexTool.fetchActiveQQ();
		Buddy buddy = user == null ? null : user.getActiveBuddy();
		// With no account or active watch, nothing is sent and no dialog opens.
		if (buddy == null) {
			return;
		}
		ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
				getString(R.string.setting_string), 30, new ProgressDialogUtils.OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils dialog) {
						Toast.makeText(dialog.getmCurContext(), R.string.request_timeout, Toast.LENGTH_SHORT).show();
					}
				});
		// The Buddy itself is passed along with its IMEI, index and role.
		new SendSetDevicePhoneAynsc(user.getUserID(), user.getPassword(), buddy.getImei(), buddy.getIndex(),
				buddy.getRole(), number, handler, this, buddy).start();
	}

	/** what 2: the number was changed (and kept in the Buddy); what 1: obj is the text of the failure. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed on every message, even on codes this handler ignores.
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			if (msg.what == 2) {
				Toast.makeText(TelephoneActivity.this, R.string.setting_successful_string, Toast.LENGTH_SHORT).show();
				// Success closes the screen; on failure it stays with the typed number for a
				// retry.
				finish();
			} else if (msg.what == 1) {
				Toast.makeText(TelephoneActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
