/*
 * Runs the two-step flow for inviting a member by phone number. In step one the user enters a
 * number, confirms it in a dialog, and addFamily starts a SendAddFamilyAynsc request. Every
 * request gets the one shared handler, and its message codes drive the screen: 4 and 5 (and the
 * strings "234" and "230" under code 11) switch to step two, 3 broadcasts success and finishes,
 * and 1, 2 and 11 report errors. In step two mBtnRequest validates the code, the nickname and, for
 * unregistered numbers, the new passwords, then calls SubmitData, which starts
 * VerifyRequestUserReg. The fields mRequestNumber, isRegistered, requestCode, psw1, imei and
 * requestRoleIndex are written by clicks and handler messages and read when each request starts.
 */
package com.tornenex.tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.SendAddFamilyAynsc;
import com.tornenex.tracker.asynchttp.SendRequestUserAynsc;
import com.tornenex.tracker.asynchttp.SendVerifyRequestUserRegAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.ProgressDialogUtils.OnTimeOutListener;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.NoticeDialog;

/**
 * 
 * [邀请成员]
 *
 */
@SuppressLint("HandlerLeak") 
public class InviteActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * mBtnGetCode submits step one (number entry) and mBtnRequest submits step two (code entry).
	 */
	private Button mBtnRequest, mBtnGetCode;
	private EditText mEtRequestCode, mEtNumber, mEtNewPsw1, mEtNewPsw2,
			 mEtNickName, mEtAdminPsw;
	private TextView mTvNumber, mTvNoRegisted;
	private String mRequestNumber;
	private Handler handler;
	/**
	 * Starts true, so step two skips the new-password checks until a handler message switches it
	 * to unregistered mode.
	 */
	private boolean isRegistered = true;
	private boolean isFirstPage = true;
	private Activity mContext;
	private ImageButton mBtnBack;
	private ImageButton ib_last_back;
	private TextView tv_title;
	/**
	 * Replaced in InitView by the "imei" intent extra, which is null when the extra is absent, or
	 * later by setImei; passed to both request types.
	 */
	private String imei = "";
	private String adminPsw;
	/**
	 * Falls back to 1 when the intent has no "roleIndex" extra.
	 */
	private int requestRoleIndex;
	private String requestCode;
	private String psw1;
	
	/**
	 * Only reveals the unregistered-only views and never hides them, so after one call with false
	 * they stay visible even if a later call passes true.
	 */
	private void scrollToVf2(boolean isRegistered){
		this.isRegistered = isRegistered;
		mTvNumber.setText(mRequestNumber);
		if (!isRegistered) {
			mTvNoRegisted.setVisibility(View.VISIBLE);
			mEtNewPsw1.setVisibility(View.VISIBLE);
			mEtNewPsw2.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		setContentView(R.layout.fragment_invite);
		mContext = this;
		// The handler must exist before any click can start a request, because each async sender
		// is given the handler field.
		initHandler();
		InitView();

	}

	private void InitView() {
		
		mBtnBack = (ImageButton) findViewById(R.id.invite_close_btn);
		mBtnRequest = (Button) findViewById(R.id.invite_vf2_btn);
		mBtnGetCode = (Button) findViewById(R.id.invite_vf1_btn);
		mTvNumber = (TextView) findViewById(R.id.invite_vf2_number);
		mEtNumber = (EditText) findViewById(R.id.invite_vf1_et);
		mEtRequestCode = (EditText) findViewById(R.id.invite_vf2_et);
		mTvNoRegisted = (TextView) findViewById(R.id.invite_vf2_tv_request);
		mEtNewPsw1 = (EditText) findViewById(R.id.invite_vf2_et_psw1);
		mEtNewPsw2 = (EditText) findViewById(R.id.invite_vf2_et_psw2);
		mEtAdminPsw = (EditText) findViewById(R.id.invite_vf2_et_admin_psw);
		mEtNickName = (EditText) findViewById(R.id.invite_vf2_et_nickname);
		ib_last_back=(ImageButton) findViewById(R.id.ib_last_back);
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText(TorneNexTool.getNicName());
		
		// The nickname and admin password inputs stay hidden, but clearText still clears them and
		// the nickname text is still encoded and length-checked in onClick.
		mEtNickName.setVisibility(View.GONE);
		mEtAdminPsw.setVisibility(View.GONE);
		mEtNumber.setHint(mContext.getString(R.string.get_code_input_number_et,
				mContext.getString(R.string.length)));

		mBtnRequest.setOnClickListener(this);
		mBtnGetCode.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		ib_last_back.setOnClickListener(this);
		
		// These intent values can later be overridden by setImei.
		imei = getIntent().getStringExtra("imei");
		requestRoleIndex = getIntent().getIntExtra("roleIndex", 1);
	}
	
	/**
	 * The null check keeps a single handler, so requests that are already running keep posting to
	 * the same instance.
	 */
	private void initHandler() {
		if (handler == null) {
			
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					
					case 1:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						String errorString = (String)msg.obj;
						// The error text is matched against the localized check_timeout string; a
						// match shows the expiry toast and clears the step-two inputs instead of
						// opening a dialog.
						if (TorneNexTool.getStringFromR(mContext, R.string.check_timeout).equals(errorString)) {
							Toast.makeText(mContext, R.string.error_sms_invitation_code_expire_prompt_string, Toast.LENGTH_SHORT).show();
							clearText();
						} else if(!"".equals(errorString) && !TorneNexTool.TOKEN_ERROR.equals(errorString)){
							showMsgDialog(errorString);
						}
						break;
					case 2:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						Toast.makeText(mContext, R.string.invite_member_failed, Toast.LENGTH_SHORT).show();
						clearText();
						break;
						
					case 3:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						clearText();
						// getCurrentFocus returns null when no view has focus; the empty catch
						// lets the broadcast and finish below run anyway.
						try {
							InputMethodManager imm = (InputMethodManager) mContext
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(mContext.getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						} catch (Exception e) {
						}
						// Other components registered for the "addFamilySuccessful" action receive
						// this before the activity closes.
						mContext.sendBroadcast(new Intent().setAction("addFamilySuccessful"));
						finish();
						break;
					case 4:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						// Code 4 enters step two in unregistered mode, which reveals the password
						// fields; code 5 below enters it in registered mode.
						isRegistered = false;
						scrollToVf2(false);
						break;
					case 5:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						isRegistered = true;
						scrollToVf2(true);
						break;
					case 11:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						String errorStr = (String)msg.obj;
						// msg.obj is compared as text: "234" and "230" both show the already-sent
						// toast and move to step two, "234" in unregistered mode and "230" in
						// registered mode.
						if ("234".equals(errorStr)) {
							Toast.makeText(mContext, R.string.error_sms_invitation_code_has_sent_and_valid_prompt_string, Toast.LENGTH_SHORT).show();
							isRegistered = false;
							scrollToVf2(false);
						} else if ("230".equals(errorStr)) {
							Toast.makeText(mContext, R.string.error_sms_invitation_code_has_sent_and_valid_prompt_string, Toast.LENGTH_SHORT).show();
							isRegistered = true;
							scrollToVf2(true);
						}else if (!"".equals(errorStr) && !TorneNexTool.TOKEN_ERROR.equals(errorStr)){
							Toast.makeText(mContext, errorStr, Toast.LENGTH_SHORT).show();
							showTokenErrorDialog(errorStr);
						}
						break;
					}
					// Codes not listed in the switch fall through to the base handler and change
					// nothing on screen.
					super.handleMessage(msg);
				}

			};
		}	
	}
	
	private void showMsgDialog(String text) {
		final NoticeDialog dialogOne = NoticeDialog.getInstance(mContext);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "dialogOne---");
		dialogOne.setTitleText(TorneNexTool.getStringFromR(mContext, R.string.cue))
				 .setButtonText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
				 .setText1(text)
                 .setButtonClickListener(new OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         dialogOne.dismiss();
                     }
                     
                 });
		Window dialogWindow = dialogOne.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The dialog width is the screen width minus Utils.dip2px(mContext, 80), and the height
        // wraps its content.
        lp.width = mContext.getResources().getDisplayMetrics().widthPixels
                - Utils.dip2px(mContext, 80);
        lp.height = LayoutParams.WRAP_CONTENT;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialogOne.show();
	}
	
	
	@Override
	public void onClick(View v) {
		
		// The number is checked with Util.isPhoneNumber before the confirmation dialog opens; the
		// stored mRequestNumber is later read by every request.
		if (v == mBtnGetCode) {		// 获得邀请码
			mRequestNumber = mEtNumber.getText().toString();
			if (Util.isPhoneNumber(mRequestNumber)) {
				showDialog(mRequestNumber);
			}else{
				Toast.makeText(mContext, R.string.error_enter_phonenumber_invalid_prompt_string, Toast.LENGTH_SHORT).show();
			}
			
		} else if (v == ib_last_back) {
			// Clears the number and the step-two inputs but leaves isRegistered and the revealed
			// password views as they are.
			mEtNumber.setText("");
			clearText();
		} else if (v == mBtnRequest) {		//邀请
			TrackerLog.println(TrackerLog.getFileLineMethod(), "mBtnRequest---");
			requestCode = mEtRequestCode.getText().toString();
			mEtAdminPsw.getText().toString();
			// The code must be exactly 6 characters, so "12345" or "1234567" is rejected before
			// any request starts.
			if (requestCode.length() != 6 ) {
				Toast.makeText(mContext, R.string.error_sms_invitation_code_prompt_string , Toast.LENGTH_SHORT).show();
			}
			else {
				// Base64.DEFAULT wraps lines and adds a trailing newline. For example, 21 bytes
				// encode to 28 characters plus the newline (29), which passes, while 22 bytes give
				// 32 plus the newline (33), which exceeds the 32-character limit.
				String nicknameBase64 = Base64.encodeToString(mEtNickName.getText()
				        .toString().getBytes(), Base64.DEFAULT);
				if (nicknameBase64.length() > 32) {
					Toast.makeText(mContext, R.string.error_enter_nickname_length_prompt_string, Toast.LENGTH_SHORT).show();
				} else {
					// Registered numbers submit right away; only unregistered ones must supply
					// matching new passwords.
					if (isRegistered) {
						SubmitData("VerifyRequestUserReg", TorneNexTool.getCurrentAnswer());
					}else{
						psw1 = mEtNewPsw1.getText().toString();
						String psw2 = mEtNewPsw2.getText().toString();
						
						// Each password must be 6 to 9 characters inclusive, so 5 or 10 characters
						// fail. psw1 is kept in a field because SubmitData reads it later.
						if (psw1.length() < 6 || psw1.length() >9) {
							Toast.makeText(mContext, R.string.error_enter_password_length_prompt_string, Toast.LENGTH_SHORT).show();
						} else if (psw2.length() < 6 || psw2.length() > 9) {
							Toast.makeText(mContext, R.string.error_enter_password_length_prompt_string, Toast.LENGTH_SHORT).show();
						} else if (!psw1.equals(psw2)) {
							Toast.makeText(mContext, R.string.error_enter_password_not_match_prompt_string, Toast.LENGTH_SHORT).show();
						} else {
							SubmitData("VerifyRequestUserReg", TorneNexTool.getCurrentAnswer());
						}
					}
					
				}
				
			}
		} else if (v == mBtnBack) {
			finish();
		}
		
	}
	
	/**
	 * mEtNumber is left untouched, so the step-one number stays on screen after errors.
	 */
	private void clearText() {
		mEtNickName.getText().clear();
		mEtAdminPsw.getText().clear();
		
		mEtNewPsw1.getText().clear();
		mEtNewPsw2.getText().clear();
		mEtRequestCode.getText().clear();
	}
	
	private void showDialog(String number) {
		
		final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
		dialog.setTitleText(TorneNexTool.getStringFromR(mContext, R.string.confirm_phone))
				.setText1("+86 " + number)
				.setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
				.setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
				.setButtonLeftClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
				    	// Confirming passes the literal "000000" as the admin password, along with
				    	// the stored number, request code, imei and role index.
				    	addFamily("000000", mRequestNumber, requestCode, imei, requestRoleIndex);
					}
				})
				.setButtonRightClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Three quarters of the screen width, for example 1080 px gives 810 px.
		lp.width = mContext.getResources().getDisplayMetrics().widthPixels * 3 / 4;
		lp.height = LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  " + "height: "+lp.height);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp); 
		dialog.show();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 100 is handled: the "type" and "questioninfo" extras are passed to
		// SubmitData, and other results only reach the superclass.
		if (100 == resultCode) {
			String type = data.getExtras().getString("type");
			String questioninfo = data.getExtras().getString("questioninfo");
			SubmitData(type, questioninfo);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Dispatches on type. "addFamily" and "VerifyRequestUserReg" each show a 30-second progress
	 * dialog that toasts a network error on timeout, then start the matching request; any other
	 * type does nothing.
	 */
	public void SubmitData(String type, String questioninfo) {
		if ("addFamily".equals(type)) {

			ProgressDialogUtils
					.getInstance()
					.createProgressDialog(
							mContext,
							TorneNexTool.getStringFromR(mContext, R.string.cue),
							TorneNexTool.getStringFromR(mContext, R.string.inviting_please_wait),
							30, new OnTimeOutListener() {

								@Override
								public void onTimeOut(
										ProgressDialogUtils dialog) {
							            Toast.makeText(mContext,
							            		R.string.error_network_prompt_string, Toast.LENGTH_SHORT)
							                    .show();
								
								}
							}).show();
			addFamily(adminPsw, mRequestNumber, requestCode, imei, requestRoleIndex);
		} else if ("VerifyRequestUserReg".equals(type)) {

			ProgressDialogUtils
					.getInstance()
					.createProgressDialog(
							mContext,
							TorneNexTool.getStringFromR(mContext, R.string.cue),
							TorneNexTool.getStringFromR(mContext, R.string.inviting_please_wait),
							30, new OnTimeOutListener() {

								@Override
								public void onTimeOut(
										ProgressDialogUtils dialog) {
						            Toast.makeText(mContext,
						            		R.string.error_network_prompt_string, Toast.LENGTH_SHORT)
						                    .show();
								}
							}).show();
			// Passes the adminPsw field and an empty nickname; psw1 is only set if the
			// unregistered branch of onClick has run.
			VerifyRequestUserReg(adminPsw, imei, mRequestNumber, psw1, requestCode, requestRoleIndex, "", questioninfo);
		}
	}
	

	/**
	 * Starts SendRequestUserAynsc only when there is an active connection with an active buddy;
	 * otherwise the call does nothing.
	 */
	public void requestUser(String userNumber) {
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ != null) {
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if (activeBuddy != null) {
				new SendRequestUserAynsc(userNumber, handler, mContext).start();
			}
		}
	}
	
	private void showTokenErrorDialog(String text) {
		final NoticeDialog dialogOne = NoticeDialog.getInstance(mContext);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "dialogOne---");
		dialogOne.setTitleText(TorneNexTool.getStringFromR(mContext, R.string.cue))
				 .setButtonText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
				 .setText1(text)
                 .setButtonClickListener(new OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         dialogOne.dismiss();
                     }
                     
                 });
		Window dialogWindow = dialogOne.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = mContext.getResources().getDisplayMetrics().widthPixels
                - Utils.dip2px(mContext, 80);
        lp.height = LayoutParams.WRAP_CONTENT;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialogOne.show();
	}
	

	/**
	 * Combines the active account's ID and password and the active buddy's imei, role, index and
	 * nickname with the request values; the reply is delivered through the shared handler.
	 */
	public void VerifyRequestUserReg(String buddyPsw, String imei,
			String requstNymber, String requstPsw, String requestCode,
			int requestRoleIndex, String nickName,
			final String questioninfo) {

		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ != null) {
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if (activeBuddy != null) {
				new SendVerifyRequestUserRegAynsc(activeQQ.getUserID(),
						activeQQ.getPassword(), activeBuddy.getImei(),
						buddyPsw, activeBuddy.getRole(), activeBuddy
								.getIndex(), requstNymber, requstPsw,
						requestCode, requestRoleIndex,
						activeBuddy.getNickName(), handler, mContext,
						questioninfo).start();

			}
		}

	}

	/**
	 * Needs an active connection and buddy, and uses the imei parameter rather than the buddy's
	 * own imei. The progress dialog is built with a 60-second timeout, and the outcome arrives as
	 * handler messages.
	 */
	public void addFamily(String adminPsw, String requstNymber, String requestCode,
			String imei, int requestRoleIndex) {
		
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ != null) {
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if (activeBuddy != null) {
				ProgressDialogUtils
						.getInstance()
						.createProgressDialog(
								mContext,mContext.getString(R.string.wait_string),
								mContext.getString(R.string.inviting_please_wait),
								60, new OnTimeOutListener() {

									@Override
									public void onTimeOut( ProgressDialogUtils dialog) {
										Toast.makeText(dialog.getmCurContext(),
												R.string.invite_member_timeout,
												Toast.LENGTH_SHORT).show();
									}
								});

				new SendAddFamilyAynsc(activeQQ.getUserID(), activeQQ
						.getPassword(), imei, adminPsw, activeBuddy.getRole(),
						activeBuddy.getIndex(), requstNymber,
				requestRoleIndex, handler, mContext).start();
			}
		}
	}
	
	/**
	 * Lets a caller replace the target imei and role index that InitView read from the intent.
	 */
	public void setImei(String imei, int requestRoleIndex) {
		this.imei = imei;
		this.requestRoleIndex = requestRoleIndex;
	}
	
}
