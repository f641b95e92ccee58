/*
 * Starts password recovery: the user types a phone number, confirms it in a dialog, and the app
 * requests a verification code for it. After checking the input, the confirm dialog shows a
 * loading dialog and calls HttpsComposer.getIdentify with callBackHandler. The handler closes the
 * loading dialog. On success it opens ResetPasswordActivity with the number; on failure it shows a
 * toast.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.NoticeDialog;

public class GetPhoneMsgActivity extends Activity implements View.OnClickListener {

	private ImageButton mBackBtn;
	private EditText mPhoneNumEt;
	private String mPhoneNum;
	private Button mGetMsgBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getphonemsg);
		/**
		 * Add current activity to the app activity list for exiting the
		 * app.
		 */
		TorneNexApplication.addActivity(this);

		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TrackerLog
				.println(TrackerLog.getFileLineMethod(), "onDestroy");
	}

	private void initView() {
		mBackBtn = (ImageButton) findViewById(R.id.iv_back);
		mPhoneNumEt = (EditText) findViewById(R.id.et_telephone);
		mGetMsgBtn = (Button) findViewById(R.id.get_phone_msg_btn);
		mBackBtn.setOnClickListener(this);
		mGetMsgBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mGetMsgBtn) {
			mPhoneNum = mPhoneNumEt.getText().toString();
			// Empty input and input that fails Util.isValidUserID each get their own toast; only a
			// valid number reaches the confirm dialog.
			if (mPhoneNum == null || "".equals(mPhoneNum)) {
				Toast.makeText(this,
						getString(R.string.enter_phone_and_pass),
						Toast.LENGTH_SHORT).show();
			} else if(!Util.isValidUserID(mPhoneNum)){
				Toast.makeText(this,
						getString(R.string.enter_phone_error),
						Toast.LENGTH_SHORT).show();
			} else {
				showDialog();
			}
		} else {
			finish();
		}
	}

	private void startResetPassword() {
		Intent intent = new Intent();
		intent.setClass(GetPhoneMsgActivity.this,
				ResetPasswordActivity.class);
		// ResetPasswordActivity reads the number from the "number" extra.
		intent.putExtra("number", mPhoneNum);
		startActivity(intent);

	}

	Handler callBackHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int errorCode = msg.arg2;

			ProgressDialogUtils.getInstance().dismissProgressDialog();
			// arg1 and arg2 both 0 go straight to the reset screen with no toast. Otherwise arg2
			// 230 shows the success toast and goes on to the reset screen. Any other value stays
			// on this screen with a failure toast.
			if(msg.arg1 == 0 && msg.arg2 == 0){
				startResetPassword();
				return;
			}
			
			if (errorCode == 230) {
				Toast.makeText(GetPhoneMsgActivity.this,
						R.string.identify_send_success, Toast.LENGTH_LONG)
						.show();
				startResetPassword();
			}else{
				Toast.makeText(GetPhoneMsgActivity.this,
						R.string.identify_send_fail, Toast.LENGTH_LONG)
				.show();
			}

		}

	};
	/**
	 * On timeout the loading dialog is just closed; the request is not cancelled, and the handler
	 * can still run later.
	 */
	private ProgressDialogUtils.OnTimeOutListener oTimeOutListener = new ProgressDialogUtils.OnTimeOutListener() {

		@Override
		public void onTimeOut(ProgressDialogUtils dialog) {
			dialog.dismissProgressDialog();
		}
	};

	private void showLoadingDialog() {
		ProgressDialogUtils.getInstance().createProgressDialog(this,
				getString(R.string.wait_string),
				getString(R.string.loading_data_prompt_string),
				8L, oTimeOutListener);
	}
	
	private void showDialog() {
		String text = TorneNexTool.getStringFromR(this, R.string.confirm_phone);
		String text1 = TorneNexTool.getStringFromR(this, R.string.send_msg_dialog_prompt);
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setTitleText(text)
				.setText1(text1)
				.setText2("+86 "+mPhoneNum)
				.setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.ok_string))
				.setButtonRightText(TorneNexTool.getStringFromR(this, R.string.cancel_string))
				.setButtonLeftClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The confirm dialog is dismissed before the loading dialog opens, so only
						// one is on screen at a time.
						dialog.dismiss();
						showLoadingDialog();
						HttpsComposer.getIdentify(GetPhoneMsgActivity.this,
								callBackHandler, mPhoneNum);
					}
				})
				.setButtonRightClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog is three quarters of the screen width; 1080 px gives 810 px.
		lp.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: "+lp.width +"  height: "+lp.height);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();
	}
}
