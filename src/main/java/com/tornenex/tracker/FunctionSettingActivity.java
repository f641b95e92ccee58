/*
 * Shows and changes the settings of the tracker that the active user has selected. The active user
 * and device come from the QQConnectList singleton and are read again on each use. Settings
 * requests are started with start() and given `handler`. Their results return as message codes,
 * and initHandler sends each code to a callback that updates the Buddy and the widgets. Interval,
 * push and power-off changes work in three steps: pick a value, send it, then apply it to the
 * Buddy or roll it back when the reply arrives. Most rows first check isAdmin. The find and
 * power-off buttons send command packages, and their progress comes back through the
 * PackageStatusManagerCallBack methods.
 */
package com.tornenex.tracker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.GetDeviceSettingAynsc;
import com.tornenex.tracker.asynchttp.SendDisablePowerOffAynsc;
import com.tornenex.tracker.asynchttp.SendFindSubscribePswAynsc;
import com.tornenex.tracker.asynchttp.SendModifyReportIntervalAynsc;
import com.tornenex.tracker.asynchttp.SendSetTokenAynsc;
import com.tornenex.tracker.asynchttp.SendStepTargetAynsc;
import com.tornenex.tracker.datamanager.DataManageService;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.SetVoltAdapter;
import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.socket.IODefine;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.NoticeDialog;
import com.tornenex.tracker.view.SetVoltGallery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for every row and button, and it is also the status callback
 * for command packages sent from findWatchBtn and powerOffWatchBtn.
 */
public class FunctionSettingActivity extends AtttacBaseActivity implements View.OnClickListener,
		IOPackageStatusManagerQueue.PackageStatusManagerCallBack {

	private RelativeLayout mRlFunctionSaveVolt;
	private CheckBox mBtnSaveVolt;
	private TextView mTv, mTvTitle, tv_anti_poweroff, tv_submin_volt_time, tv_shutdown_disable;
	private CheckBox mBtnPush;
	private TextView mTvPush;
	private SeekBar mSeekBar;
	private ImageButton mBtnBack;
	/**
	 * isPush tracks the push switch. SetTokenCallback flips it when a set-token request succeeds,
	 * and getTokenSuccCallback sets it from the token reply.
	 */
	private boolean isSaveVolt = true, isPush = false;
	/**
	 * Two push labels: index 0 is shown when push is on and index 1 when it is off.
	 */
	private String[] mPush;
	/**
	 * Set to the user ID in retrieveAdminPsw before the request starts, so
	 * SendFindSubscribePswSuccCallback can pass it on.
	 */
	private String numberString;
	private CheckBox mCbNoShutDown;

	/**
	 * Built once in initHandler. Every request in this class reports back to it by message code.
	 */
	private Handler handler;

	private RelativeLayout rl_watch_number, rl_telecontrol, mFunctionMasterPsw, mFunctionSubscribePsw, rl_clock, rl_timing,
			rl_cover, rl_shangeke;
	private LinearLayout ll_telecontrol, ll_gray_bg, ll_set_time, ll_save_volt;

	private ImageView iv_clock, iv_interval, iv_telecontrol_expand, iv_watch_number, iv_shanke, iv_timing;
	/**
	 * isequals is 0 for a new token, 1 for an unchanged one and 2 for none. platform is the "p"
	 * field from the token reply. deleteState is the flag setTokenInfo sends with the token.
	 */
	private int isequals = 2, platform = 0, deleteState;
	private TextView telecontrol_tv, clock_tv, tv_watch_number, timing_tv, clock_switch_tv;

	private TextView save_volt_tv, shangeke_tv, shangeke_switch_tv, tv_hide, tv_volt_time, timing_switch_tv;

	private TextView psw_set;
	private View line1, line2;

	private Button findWatchBtn, powerOffWatchBtn;

	private SetVoltAdapter voltAdapter;
	private SetVoltGallery volt_gallery;
	private RelativeLayout ll_gallery;

	/**
	 * Report intervals in seconds. Gallery position i stands for timeList.get(i), so there are six
	 * choices from 1 to 60 minutes.
	 */
	private List<Integer> timeList = new ArrayList<Integer>();

	/**
	 * Interval in seconds picked in the gallery and sent by submitReportInterval. On success it is
	 * copied to the Buddy. On failure it is reset from the Buddy.
	 */
	private int setVoltTime = 0;
	/**
	 * Counts gallery selections that were not submitted. While it is 0, no selection is sent.
	 */
	private int count = 0;

	/**
	 * Each flag is true when that schedule reads as open in GetSettingSuccCallback. It is passed
	 * to the matching screen as the "isOpen" extra.
	 */
	private boolean classDisable, powerDisable, alarmDisable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_setting);

		TorneNexApplication.addActivity(this);

		// The order matters: the code picks mPush[0] for on and mPush[1] for off.
		mPush = new String[] { getString(R.string.fs_push_on), getString(R.string.fs_push) };
		// These resets mean a recreated activity starts with no token and has to wait for a new
		// token reply.
		platform = 0;
		deleteState = 0;
		isequals = 2;

		// Six intervals are added in ascending order, 60 to 3600 seconds, before the adapter is
		// built, so the gallery shows all six.
		timeList.add(60);
		timeList.add(180);
		timeList.add(300);
		timeList.add(600);
		timeList.add(1800);
		timeList.add(3600);
		voltAdapter = new SetVoltAdapter(this, timeList);
		// Must run before initView. initView calls fetchDeviceInfo, which passes `handler` to its
		// requests.
		initHandler();
		initView();

		// Non-admin users see the admin rows greyed out with rgb 175 and their arrows hidden. Only
		// the anti-power-off checkbox is disabled, so each other row still checks isAdmin in
		// onClick.
		if (!isAdmin()) {
			save_volt_tv.setTextColor(Color.rgb(175, 175, 175));
			tv_watch_number.setTextColor(Color.rgb(175, 175, 175));
			tv_volt_time.setTextColor(Color.rgb(175, 175, 175));
			tv_shutdown_disable.setTextColor(Color.rgb(175, 175, 175));
			iv_interval.setVisibility(View.GONE);
			iv_watch_number.setVisibility(View.GONE);
			shangeke_tv.setTextColor(Color.rgb(175, 175, 175));
			shangeke_switch_tv.setTextColor(Color.rgb(175, 175, 175));
			iv_shanke.setVisibility(View.GONE);
			telecontrol_tv.setTextColor(Color.rgb(175, 175, 175));
			iv_telecontrol_expand.setVisibility(View.GONE);
			clock_tv.setTextColor(Color.rgb(175, 175, 175));
			clock_switch_tv.setTextColor(Color.rgb(175, 175, 175));
			iv_clock.setVisibility(View.GONE);
			timing_tv.setTextColor(Color.rgb(175, 175, 175));
			timing_switch_tv.setTextColor(Color.rgb(175, 175, 175));
			iv_timing.setVisibility(View.GONE);
			tv_anti_poweroff.setTextColor(Color.rgb(175, 175, 175));
			mCbNoShutDown.setEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// The null check keeps an existing handler, so a second call does not replace the one the
		// running requests hold.
		if (null == handler) {
			handler = new Handler() {

				public void handleMessage(android.os.Message msg) {
					// Message codes: 1 and 7 are for the password lookup, 4 and 5 for set-token
					// success and failure, and 11 is the token reply. 9 and 10 are device info
					// success and failure, 2 and 3 are report interval success and failure, 15 is
					// for loaded settings, and 12 and 13 are disable-power-off success and
					// failure.
					switch (msg.what) {
					case 1:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						// The obj for code 1 is a String reason. Any value other than "235", empty
						// or TorneNexTool.TOKEN_ERROR is shown as the toast text as it is.
						String findPwdFailedString = (String) msg.obj;
						// "235" is handled like success: the user is told a code has already been
						// sent and is still valid, and is taken to the password screen. An empty
						// string and TorneNexTool.TOKEN_ERROR dismiss the dialog but show no toast.
						if ("235".equals(findPwdFailedString)) {
							Toast.makeText(FunctionSettingActivity.this,
									R.string.error_sms_verification_code_has_sent_and_valid_prompt_string, Toast.LENGTH_SHORT).show();

							SendFindSubscribePswSuccCallback();
						} else if (!"".equals(findPwdFailedString) && !TorneNexTool.TOKEN_ERROR.equals(findPwdFailedString)) {
							Toast.makeText(FunctionSettingActivity.this, findPwdFailedString, Toast.LENGTH_SHORT).show();
						}
						break;

					case 7:
						SendFindSubscribePswSuccCallback();
						break;
					case 4:
						SetTokenCallback(true);
						break;
					case 11:
						String tokenInfo = (String) msg.obj;
						getTokenSuccCallback(tokenInfo);
						break;
					case 9:
						getFetchDeviceSuccCallback();
						break;
					case 10:
						Toast.makeText(FunctionSettingActivity.this, R.string.get_deviceinfo_failed, Toast.LENGTH_SHORT).show();
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						break;
					case 5:
						SetTokenCallback(false);
						break;
					case 3:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						Toast.makeText(FunctionSettingActivity.this, R.string.close_battery_model_fail, Toast.LENGTH_SHORT).show();
						SetSavaeModifyReportFailCallback();
						break;
					case 2:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						SetSavaeModifyReportSuccCallback();
						break;
					case 15:
						GetSettingSuccCallback();
						break;
					case 12:
						setDisablePowerOffSuccCallback();
						break;

					case 13:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						Toast.makeText(FunctionSettingActivity.this, R.string.set_no_close_failed, Toast.LENGTH_SHORT).show();
						break;

					default:
						break;
					}
					// The base handler still gets every message after the switch, including codes
					// it does not handle.
					super.handleMessage(msg);
				}
			};
		}
	}

	/**
	 * The stored flag is inverted rather than read from the reply. This works because SetShutDown
	 * always sends the opposite of the current flag. The switch image is then set from the new
	 * value.
	 */
	private void setDisablePowerOffSuccCallback() {
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		QQConnect tq = QQConnectList.getInstance().activedUser;
		Buddy tb = null;
		if (tq != null) {
			tb = tq.getActiveBuddy();
			if (tb != null) {
				tb.setDisablePowerOff(!tb.isDisablePowerOff());
				if (tb.isDisablePowerOff()) {
					mCbNoShutDown.setBackgroundResource(R.drawable.switch_on);
				} else {
					mCbNoShutDown.setBackgroundResource(R.drawable.switch_off);
				}
			}
		}
	}

	/**
	 * Rebuilds the interval label, the gallery position and the three schedule labels from the
	 * cached Buddy. onResume also calls it, so values changed on the alarm, timing or class
	 * screens show up when the user returns.
	 */
	private void GetSettingSuccCallback() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "GetSettingSuccCallback");
		QQConnect tq = QQConnectList.getInstance().activedUser;
		Buddy tb = null;
		if (tq != null) {
			tb = tq.getActiveBuddy();
			if (tb != null) {
				// Seconds are shown as whole minutes by integer division. For example, 300 gives
				// "5" and 90 gives "1".
				tv_volt_time.setText(getString(R.string.volt_time, "" + tb.getReportInterval() / 60));
				// Selecting the stored interval's own position fails the submit check in
				// onItemSelected, because that check needs the position's value to differ from the
				// stored interval.
				volt_gallery.setSelection(getVoltTimeIndex());

				// The class schedule counts as off when it is null, empty, or starts with "00".
				// Any other first two characters count as open.
				if (tb.getClassDisableTime() != null && !tb.getClassDisableTime().equals("")) {
					if (tb.getClassDisableTime().substring(0, 2).equals("00")) {
						shangeke_switch_tv.setText(R.string.have_disable);
						classDisable = false;
					} else {
						shangeke_switch_tv.setText(R.string.have_open);
						classDisable = true;
					}
				} else {
					shangeke_switch_tv.setText(R.string.have_disable);
					classDisable = false;
				}
				if (tb.getTimingPowerOff() != null && !tb.getTimingPowerOff().equals("")) {
					// The timed power-off schedule is off only for the exact string "ff:ff ff:ff",
					// or when it is null or empty.
					if (tb.getTimingPowerOff().equals("ff:ff ff:ff")) {
						timing_switch_tv.setText(R.string.have_disable);
						powerDisable = false;
					} else {
						timing_switch_tv.setText(R.string.have_open);
						powerDisable = true;
					}
				} else {
					timing_switch_tv.setText(R.string.have_disable);
					powerDisable = false;
				}
				// The alarm uses the same rule as the class schedule: a "00" prefix, null or empty
				// means off.
				if (tb.getAlarmTime() != null && !tb.getAlarmTime().equals("")) {
					if (tb.getAlarmTime().substring(0, 2).equals("00")) {
						clock_switch_tv.setText(R.string.have_disable);
						alarmDisable = false;
					} else {
						clock_switch_tv.setText(R.string.have_open);
						alarmDisable = true;
					}
				} else {
					clock_switch_tv.setText(R.string.have_disable);
					alarmDisable = false;
				}
			}
		}
	}

	/**
	 * Asks the user to confirm before the password lookup. The text includes the active user ID,
	 * and the left button starts retrieveAdminPsw. Nothing is shown when there is no active user.
	 */
	private void showDialog() {
		QQConnect qq = TorneNexTool.fetchActiveQQ();
		if (null != qq) {
			String text = getString(R.string.cap_send_your_phone, qq.getUserID());
			final NoticeDialog dialog = NoticeDialog.getInstance(this);

			dialog.setTitleText(TorneNexTool.getStringFromR(this, R.string.notification_string)).setText1(text)
					.setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.ok_string))
					.setButtonRightText(TorneNexTool.getStringFromR(this, R.string.cancel_string))
					.setButtonLeftClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							retrieveAdminPsw();
							dialog.dismiss();
						}
					}).setButtonRightClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			Window w = dialog.getWindow();
			android.view.WindowManager.LayoutParams lp = w.getAttributes();
			// The dialog is three quarters of the screen width, for example 810 pixels on a
			// 1080-pixel screen. The attributes are applied before
			// show.
			lp.width = this.getResources().getDisplayMetrics().widthPixels * 3 / 4;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  height: " + lp.height);
			w.setGravity(Gravity.CENTER);
			w.setAttributes(lp);
			dialog.show();
		}

	}

	/**
	 * Opens ChangePswActivity with the "tracker.action.masterpsw" action. The user ID goes under
	 * the "unmber" key, spelled as ChangePswActivity reads it.
	 */
	private void SendFindSubscribePswSuccCallback() {
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		Intent intent = new Intent(this, ChangePswActivity.class);
		intent.putExtra("unmber", numberString);
		intent.setAction("tracker.action.masterpsw");
		startActivity(intent);
	}

	/**
	 * Device info success only refreshes the interval label from the Buddy. The gallery and
	 * schedule labels are left as they are.
	 */
	private void getFetchDeviceSuccCallback() {
		ProgressDialogUtils.getInstance().dismissProgressDialog();

		QQConnect tq = QQConnectList.getInstance().activedUser;
		Buddy tb = null;
		if (tq != null) {
			tb = tq.getActiveBuddy();
			if (tb != null) {
				tv_volt_time.setText(getString(R.string.volt_time, "" + tb.getReportInterval() / 60));
			}
		}
	}

	/**
	 * Handles the token reply: "t" is the token and "p" is the platform. If the JSON does not
	 * parse, the dialog is dismissed and nothing else changes.
	 */
	private void getTokenSuccCallback(String tokenInfo) {
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		QQConnect tq = QQConnectList.getInstance().activedUser;
		Buddy tb = null;
		if (tq != null) {
			tb = tq.getActiveBuddy();

			if (tb != null) {
				JSONObject json = null;
				try {
					json = new JSONObject(tokenInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (json != null) {
					String token = Util.getStringFromJson(json, "t");
					platform = Util.getIntegerFromJson(json, "p");
					Util.getIntegerFromJson(json, "c");
					Util.getIntegerFromJson(json, "r");

					if (token != null && token.length() > 0) {
						// The token is compared without regard to case. A different token replaces
						// the global one and sets isequals to 0. The same token sets it to 1.
						// setTokenInfo reads isequals next.
						if (!token.equalsIgnoreCase(QQConnectList.getInstance().token)) {
							QQConnectList.getInstance().token = token;
							isequals = 0;
						} else {
							isequals = 1;
						}
						// setTokenInfo returns true only for an unchanged token with platform 2.
						// In every other case push is shown as off here, and a later message 4
						// flips it on through SetTokenCallback.
						boolean isSuccess = setTokenInfo(tb.getImei(), tb.getIndex(), tb.getRoleIndex());
						tb.setReceiveNotificationEnable(isSuccess);
						isPush = isSuccess;
						mBtnPush.setChecked(isPush);
						mTvPush.setText(isPush ? mPush[0] : mPush[1]);
						if (isPush) {
							mBtnPush.setBackgroundResource(R.drawable.switch_on);
						} else {
							mBtnPush.setBackgroundResource(R.drawable.switch_off);
						}

					} else {
						// With no token in the reply, push is forced off and isequals goes back to
						// 2, so setTokenInfo would send nothing.
						isequals = 2;
						tb.setReceiveNotificationEnable(false);
						isPush = false;
						mBtnPush.setBackgroundResource(R.drawable.switch_off);
						mBtnPush.setChecked(isPush);
						mTvPush.setText(mPush[1]);
					}
				}
			}
		}

	}

	/**
	 * Linear search of timeList for the Buddy's interval. For example, 600 gives index 3. It
	 * returns 0 when there is no user, no Buddy, or no match, such as 120, so an unknown interval
	 * shows the 1-minute choice.
	 */
	private int getVoltTimeIndex() {
		int setTime = 0;
		QQConnect tq = QQConnectList.getInstance().activedUser;
		Buddy tb = null;
		if (tq == null)
			return setTime;
		tb = tq.getActiveBuddy();
		if (tb == null)
			return setTime;
		if (timeList == null || timeList.size() < 1)
			return setTime;
		for (int i = 0; i < timeList.size(); i++) {
			if (timeList.get(i) == tb.getReportInterval()) {
				return i;
			}

		}
		return setTime;
	}

	/**
	 * Returns the Buddy's interval in seconds, or 0 when there is no active user or Buddy.
	 */
	private int getIntervalTime() {
		int Interval = 0;
		QQConnect tq = QQConnectList.getInstance().activedUser;
		Buddy tb = null;
		if (tq == null)
			return Interval;
		tb = tq.getActiveBuddy();
		if (tb == null)
			return Interval;
		return tb.getReportInterval();
	}

	/**
	 * isequals returns to 2 first, whatever the outcome. On success, isPush flips, because onClick
	 * sends deleteState 1 when push is on and 0 when it is off. On failure, isPush stays as it was
	 * and only the label is set again.
	 */
	private void SetTokenCallback(boolean SuccFailFlag) {
		isequals = 2;
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		QQConnect tq = QQConnectList.getInstance().activedUser;
		Buddy tb = null;
		if (tq != null) {
			tb = tq.getActiveBuddy();
			if (tb != null) {
				if (SuccFailFlag) {
					String info = null;
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					// Push that was on and is now confirmed gets the "closed" message and the off
					// image. Otherwise push becomes on with the success message.
					if (isPush) {
						info = TorneNexTool.getStringFromR(this, R.string.close_push_succ);
						isPush = false;
						mBtnPush.setBackgroundResource(R.drawable.switch_off);
					} else {
						isPush = true;
						info = TorneNexTool.getStringFromR(this, R.string.setting_successful_string);
						mBtnPush.setBackgroundResource(R.drawable.switch_on);
					}
					Toast.makeText(FunctionSettingActivity.this, info, Toast.LENGTH_SHORT).show();
					mBtnPush.setChecked(isPush);
					mTvPush.setText(isPush ? mPush[0] : mPush[1]);
					// The Buddy's cached notification flag follows the new state, so the next
					// onCreate reads it in initView.
					tb.setReceiveNotificationEnable(isPush);

				} else {
					String info = null;
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					// The failure message depends on which change was tried: closing when push was
					// on, setting when it was off.
					if (isPush) {
						info = TorneNexTool.getStringFromR(this, R.string.close_push_fail);
					} else {
						info = TorneNexTool.getStringFromR(this, R.string.setting_failed_string);
					}
					Toast.makeText(FunctionSettingActivity.this, info, Toast.LENGTH_SHORT).show();
					mTvPush.setText(isPush ? mPush[0] : mPush[1]);
				}
			}
		}
	}

	/**
	 * Only runs after the server accepted setVoltTime, so the Buddy's stored interval and the
	 * label in minutes become the chosen value.
	 */
	private void SetSavaeModifyReportSuccCallback() {
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		QQConnect tq = QQConnectList.getInstance().activedUser;
		Buddy tb = null;
		if (tq != null) {
			tb = tq.getActiveBuddy();
			if (tb != null) {
				tb.setReportInterval(setVoltTime);
				tv_volt_time.setText(getString(R.string.volt_time, "" + tb.getReportInterval() / 60));

			}
		}

	}

	/**
	 * Rolls back a rejected or timed-out change. setVoltTime gets the stored interval again, and
	 * the gallery moves back to that value's position.
	 */
	private void SetSavaeModifyReportFailCallback() {
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		QQConnect tq = QQConnectList.getInstance().activedUser;
		Buddy tb = null;
		if (tq != null) {
			tb = tq.getActiveBuddy();
			if (tb != null) {
				setVoltTime = tb.getReportInterval();
				volt_gallery.setSelection(getVoltTimeIndex());
			}
		}
	}

	private void initView() {
		rl_timing = (RelativeLayout) findViewById(R.id.function_timing_switch_rl);
		timing_tv = (TextView) findViewById(R.id.function_timing_tv);
		timing_switch_tv = (TextView) findViewById(R.id.function_timing_switch_tv);
		iv_timing = (ImageView) findViewById(R.id.function_timing_iv);

		mTv = (TextView) findViewById(R.id.function_tv);
		mTvPush = (TextView) findViewById(R.id.function_tv_push);

		tv_shutdown_disable = (TextView) findViewById(R.id.shutdown_disable_tv);
		mSeekBar = (SeekBar) findViewById(R.id.function_seekbar);
		mBtnPush = (CheckBox) findViewById(R.id.function_ibtn_push);
		mBtnBack = (ImageButton) findViewById(R.id.function_btn_back);
		mBtnSaveVolt = (CheckBox) findViewById(R.id.function_ibtn_save_volt);
		mRlFunctionSaveVolt = (RelativeLayout) findViewById(R.id.function_rl_save_volt);
		rl_watch_number = (RelativeLayout) findViewById(R.id.function_rl_watch_number);
		mFunctionMasterPsw = (RelativeLayout) findViewById(R.id.function_rl_master_psw);
		mFunctionSubscribePsw = (RelativeLayout) findViewById(R.id.function_rl_subscribe_psw);
		ll_telecontrol = (LinearLayout) findViewById(R.id.ll_telecontrol);
		rl_telecontrol = (RelativeLayout) findViewById(R.id.rl_telecontrol);
		rl_shangeke = (RelativeLayout) findViewById(R.id.rl_shangeke);
		rl_clock = (RelativeLayout) findViewById(R.id.function_rl_clock);
		mTvTitle = (TextView) findViewById(R.id.function_tv_title);
		tv_submin_volt_time = (TextView) findViewById(R.id.tv_submin_volt_time);
		mCbNoShutDown = (CheckBox) findViewById(R.id.shutdown_set_cb);
		// Uses the same view id as tv_shutdown_disable, so both fields point to the same TextView.
		tv_anti_poweroff = (TextView) findViewById(R.id.shutdown_disable_tv);
		tv_hide = (TextView) findViewById(R.id.tv_hide);
		ll_gray_bg = (LinearLayout) findViewById(R.id.ll_gray_bg);
		ll_set_time = (LinearLayout) findViewById(R.id.ll_set_time);
		ll_save_volt = (LinearLayout) findViewById(R.id.ll_save_volt);
		ll_gallery = (RelativeLayout) findViewById(R.id.ll_gallery);
		volt_gallery = (SetVoltGallery) findViewById(R.id.volt_gallery);
		rl_cover = (RelativeLayout) findViewById(R.id.rl_cover);
		tv_volt_time = (TextView) findViewById(R.id.tv_volt_time);

		iv_telecontrol_expand = (ImageView) findViewById(R.id.iv_telecontrol_expand);
		iv_interval = (ImageView) findViewById(R.id.iv_interval);
		iv_watch_number = (ImageView) findViewById(R.id.iv_watch_number);
		iv_clock = (ImageView) findViewById(R.id.function_iv_clock);
		psw_set = (TextView) findViewById(R.id.psw_set);
		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
		iv_shanke = (ImageView) findViewById(R.id.shange_next);
		shangeke_switch_tv = (TextView) findViewById(R.id.shange_switch_tv);
		telecontrol_tv = (TextView) findViewById(R.id.telecontrol_tv);
		save_volt_tv = (TextView) findViewById(R.id.save_volt_tv);
		tv_watch_number = (TextView) findViewById(R.id.watch_number_tv);
		shangeke_tv = (TextView) findViewById(R.id.shangeke_tv);
		clock_tv = (TextView) findViewById(R.id.function_tv_clock_setting);
		clock_switch_tv = (TextView) findViewById(R.id.function_tv_clock_switch);

		findWatchBtn = (Button) findViewById(R.id.find_watch_btn);
		powerOffWatchBtn = (Button) findViewById(R.id.power_off_watch_btn);

		// These tags match the command bytes sent from onClick. The status callbacks use
		// them to tell the two buttons apart.
		findWatchBtn.setTag(String.valueOf(IODefine.PackageCommandType.APP_SOUND_SET));
		powerOffWatchBtn.setTag(String.valueOf(IODefine.PackageCommandType.APP_POWER_OFF_DEV));

		// Both expandable sections start collapsed with right-pointing arrows. onClick switches
		// each arrow to next_down when its section opens.
		ll_telecontrol.setVisibility(View.GONE);
		ll_gallery.setVisibility(View.GONE);
		iv_telecontrol_expand.setImageResource(R.drawable.next);
		iv_interval.setImageResource(R.drawable.next);
		iv_watch_number.setImageResource(R.drawable.next);
		mBtnBack.setOnClickListener(this);
		rl_clock.setOnClickListener(this);
		rl_telecontrol.setOnClickListener(this);
		rl_timing.setOnClickListener(this);
		mRlFunctionSaveVolt.setOnClickListener(this);
		rl_watch_number.setOnClickListener(this);
		mFunctionMasterPsw.setOnClickListener(this);
		mFunctionSubscribePsw.setOnClickListener(this);
		tv_submin_volt_time.setOnClickListener(this);
		rl_shangeke.setOnClickListener(this);
		tv_hide.setOnClickListener(this);
		ll_save_volt.setOnClickListener(this);
		ll_gray_bg.setOnClickListener(this);

		mBtnPush.setOnClickListener(this);
		mBtnSaveVolt.setOnClickListener(this);
		mCbNoShutDown.setOnClickListener(this);

		findWatchBtn.setOnClickListener(this);
		powerOffWatchBtn.setOnClickListener(this);

		mTvTitle.setText(TorneNexTool.getNicName());
		isPush = false;
		mBtnPush.setChecked(isPush);
		mTvPush.setText(isPush ? mPush[0] : mPush[1]);
		// 低电量
		isSaveVolt = false;
		mBtnSaveVolt.setChecked(isSaveVolt);

		// The master password row and its label and separator lines are hidden for everyone.
		psw_set.setVisibility(View.GONE);
		line1.setVisibility(View.GONE);
		line2.setVisibility(View.GONE);
		mFunctionMasterPsw.setVisibility(View.GONE);

		// The adapter is set before the listener, and `count` keeps the selection that comes from
		// the layout from being submitted.
		volt_gallery.setAdapter(voltAdapter);
		QQConnect tq = QQConnectList.getInstance().activedUser;
		if (tq != null) {
			// The listeners below keep this Buddy instance even if a different device becomes
			// active while the screen is open.
			final Buddy tb = tq.getActiveBuddy();
			if (tb != null) {
				if (tb.isDisablePowerOff()) {
					mCbNoShutDown.setBackgroundResource(R.drawable.switch_on);
				} else {
					mCbNoShutDown.setBackgroundResource(R.drawable.switch_off);
				}

				volt_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
						// setVoltTime follows every selection, even the ones that are not
						// submitted. submitReportInterval always sends the position last selected.
						setVoltTime = timeList.get(position);
						// Restyling only happens above API 15. Every cached item view goes back to
						// plain minutes at size 30, then the selected one is highlighted at size
						// 20 with a minutes suffix. For example, 1800 becomes "30".
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							for (int i = 0; i < timeList.size(); i++) {
								if (voltAdapter.getMap().get(i) != null) {
									((TextView) voltAdapter.getMap().get(i)).setBackgroundResource(R.drawable.tv_set_volt_bg);
									((TextView) voltAdapter.getMap().get(i)).setText("" + timeList.get(i) / 60);
									((TextView) voltAdapter.getMap().get(i)).setTextSize(30);
								}
							}
							// A null view returns before the submit check, so that selection
							// neither submits nor increments `count`.
							if (view == null)
								return;
							view.setBackgroundResource(R.drawable.tv_set_volt_select_bg);
							((TextView) view).setText(timeList.get(position) / 60 + "分钟");
							((TextView) view).setTextSize(20);
						}
						// the first selection comes from the initial layout and must not be submitted
						if ((tb.getReportInterval() != timeList.get(position)) && count != 0) {
							// Once `count` is above 0, any selection whose seconds differ from the
							// Buddy's submits at once. For example, with 300 stored, moving to
							// position 3 sends 600. Picking the stored value only increments
							// `count`.
							submitReportInterval();
						} else {
							count++;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

				volt_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					}
				});

				mBtnPush.setChecked(tb.getReceiveNotificationEnable());
				// The save-volt box is checked only when the interval is exactly 600 seconds,
				// which is 10 minutes.
				mBtnSaveVolt.setChecked(tb.getReportInterval() == 10 * 60);
				// Progress p stands for a step target of p*100+100, so p 49 gives 5000. Each
				// change is written to the Buddy at once, but the target is sent only when the
				// drag ends.
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						mTv.setText((progress * 100 + 100) + "");

						tb.setStepTargetValue(progress * 100 + 100);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						new SendStepTargetAynsc(tq.getUserID(), tq.getPassword(), tb.getImei(), tb.getIndex(), tb.getRole(),
								tb.getStepTargetValue(), null, FunctionSettingActivity.this).start();
					}
				});
				// This inverts the mapping above: a target of 5000 gives progress 49. Setting
				// progress fires onProgressChanged, which writes the same target back.
				mSeekBar.setProgress((tb.getStepTargetValue() - 100) / 100);
				mTv.setText(tb.getStepTargetValue() + "");
				// This 60-second dialog covers the device info and settings fetch. It is dismissed
				// by the handler callbacks, and its timeout only shows a toast.
				ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
						getString(R.string.getting_fuction_setting), 60L, new ProgressDialogUtils.OnTimeOutListener() {

							@Override
							public void onTimeOut(ProgressDialogUtils progressdialog) {
								TrackerLog.println(TrackerLog.getFileLineMethod(), "fetch token and deviceinfo timeout!");
								Toast.makeText(progressdialog.getmCurContext(), R.string.get_deviceinfo_timeout, Toast.LENGTH_SHORT).show();
							}
						});
				fetchDeviceInfo();
				RefreshCommandController();
			}
		}
	}

	@Override
	protected void onResume() {
		// Rebuilds the labels from the cached Buddy before super.onResume. The values may still be
		// stale until fetchDeviceInfo's replies arrive.
		TrackerLog.println(TrackerLog.getFileLineMethod(), "onResume");
		GetSettingSuccCallback();
		super.onResume();
	}

	/**
	 * Starts two requests for the active device, both with `handler`: DataManageService's device
	 * info fetch and GetDeviceSettingAynsc. The Buddy and labels are updated from their messages.
	 */
	public void fetchDeviceInfo() {
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ != null) {
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if (activeBuddy == null) {
				return;
			}
			DataManageService.getInstance().fetchDeviceInfo(activeBuddy, handler, this);

			// 获取具体信息
			new GetDeviceSettingAynsc(activeQQ.getUserID(), activeQQ.getPassword(), activeBuddy.getImei(), activeBuddy.getIndex(),
					activeBuddy.getRole(), handler, this).start();
		}
	}

	/**
	 * Registers each remote-control button with the status queue for the active device's imei,
	 * with this activity as the callback.
	 */
	private void RefreshCommandController() {
		Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
		if (activeBuddy != null) {
			IOPackageStatusManagerQueue.getInstance(this).NeedRefreshCommandController(activeBuddy.imei, findWatchBtn, this);
			IOPackageStatusManagerQueue.getInstance(this).NeedRefreshCommandController(activeBuddy.imei, powerOffWatchBtn, this);
		}
	}

	@Override
	public void onClick(View v) {
		// Back in the title bar works like the hardware Back key: it closes the cover if it is
		// open and otherwise finishes.
		if (v == mBtnBack) {
			if (ll_gray_bg.isShown()) {
				hideCover();
			} else {
				finish();
			}
		} else if (v == mBtnPush) {
			QQConnect tq = QQConnectList.getInstance().activedUser;
			Buddy tb = null;
			if (tq != null) {
				// The Buddy is looked up by the active index, and that same index is sent as the
				// device index.
				int buddyIndex = tq.getActiveBuddyIndex();
				tb = tq.getBuddyWithIndex(buddyIndex);
				if (tb != null) {
					// This local value, not the deleteState field, is sent: 1 when push is on now
					// and 0 when it is off. It is the opposite request from the current state.
					int deleteState = 0;
					if (isPush) {
						deleteState = 1;
					}
					ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
							getString(R.string.setting_string), 60L, new ProgressDialogUtils.OnTimeOutListener() {

								@Override
								public void onTimeOut(ProgressDialogUtils progressdialog) {
									TrackerLog.println(TrackerLog.getFileLineMethod(), "fetch token  timeout!");
									Toast.makeText(progressdialog.getmCurContext(), R.string.error_network_prompt_string,
											Toast.LENGTH_SHORT).show();
								}
							});

					QQConnect qq = TorneNexTool.fetchActiveQQ();
					if (qq != null) {
						// Sends the global token and the platform from the last token reply. Its
						// result comes back as message 4 or 5.
						new SendSetTokenAynsc(qq.getUserID(), qq.getPassword(), tb.getImei(), buddyIndex, tb.getRoleIndex(),
								deleteState, QQConnectList.getInstance().token, platform, handler, this).start();
					}

				}
			}

		} else if (v == mCbNoShutDown) {
			SetShutDown();
		} else if (v == mFunctionMasterPsw) {
			if (isAdmin()) {
				// Admins get a confirmation dialog first, and the lookup starts from its OK
				// button.
				showDialog();
			} else {
				showToast();
			}
		} else if (v == tv_hide) {
			// nothing to do
		} else if (v == ll_save_volt || v == mRlFunctionSaveVolt) {
			if (isAdmin()) {
				// Opens or closes the interval gallery, and the arrow image switches with it.
				if (ll_gallery.isShown()) {
					ll_gallery.setVisibility(View.GONE);
					iv_interval.setImageResource(R.drawable.next);
				} else {
					ll_gallery.setVisibility(View.VISIBLE);
					iv_interval.setImageResource(R.drawable.next_down);
				}
			} else {
				showToast();
			}
		} else if (v == rl_watch_number) {

			if (isAdmin()) {
				Intent intent_tv = new Intent(FunctionSettingActivity.this, TelephoneActivity.class);
				// The "numberchange" extra opens TelephoneActivity to change a number.
				intent_tv.putExtra("numberchange", true);
				startActivity(intent_tv);
			} else {
				showToast();
			}

		} else if (v == mFunctionSubscribePsw) {
			if (isAdmin()) {
				// Unlike the master password row, this starts the lookup right away, with no
				// confirmation.
				retrieveAdminPsw();
			} else {
				showToast();
			}
		} else if (v == tv_submin_volt_time) {
			// Sends setVoltTime, the last gallery selection, then closes the cover if it is
			// showing.
			submitReportInterval();
			if (ll_gray_bg.isShown()) {
				hideCover();
			}
		} else if (v == rl_clock) {
			if (isAdmin()) {
				Intent intent = new Intent();
				intent.setClass(this, AlarmActivity.class);
				// Each schedule screen gets the matching open flag from GetSettingSuccCallback as
				// "isOpen".
				intent.putExtra("isOpen", alarmDisable);
				startActivity(intent);
			} else {
				showToast();
			}
		} else if (v == rl_timing) {
			if (isAdmin()) {
				Intent intent_timing = new Intent(FunctionSettingActivity.this, TimeOnOffActivity.class);
				intent_timing.putExtra("isOpen", powerDisable);
				startActivity(intent_timing);
			} else {
				showToast();
			}
		} else if (v == rl_shangeke) {
			if (isAdmin()) {
				Intent intent = new Intent(FunctionSettingActivity.this, ShangKeActivity.class);
				TrackerLog.println(TrackerLog.getFileLineMethod(), "Function classDisable=" + classDisable);
				intent.putExtra("isOpen", classDisable);
				startActivity(intent);
			} else {
				showToast();
			}
		} else if (v == rl_telecontrol) {
			if (isAdmin()) {
				if (ll_telecontrol.isShown()) {
					ll_telecontrol.setVisibility(View.GONE);
					iv_telecontrol_expand.setImageResource(R.drawable.next);
				} else {
					ll_telecontrol.setVisibility(View.VISIBLE);
					iv_telecontrol_expand.setImageResource(R.drawable.next_down);
				}
			} else {
				showToast();
			}
		} else if (v == findWatchBtn) {
			Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
			if (activeBuddy != null) {
				// The titles array holds the button text for the in-progress and done states. The
				// command goes to the active device's imei with a zero argument, and findWatchBtn
				// is passed as its controller.
				String[] findTitle = new String[] { getString(R.string.remote_control_finding),
						getString(R.string.remote_control_found) };
				IOLoader.getInstance(this).SendCommandPackage(activeBuddy.imei, IODefine.PackageCommandType.APP_SOUND_SET, (byte) 0, findWatchBtn,
						findTitle, this);
			}
		} else if (v == powerOffWatchBtn) {
			Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
			if (activeBuddy != null) {
				// Same flow as finding the watch, but with the power-off command and its two
				// texts.
				String[] powerOffTitle = new String[] { getString(R.string.remote_control_powering_off),
						getString(R.string.remote_control_powered_off) };
				IOLoader.getInstance(this).SendCommandPackage(activeBuddy.imei, IODefine.PackageCommandType.APP_POWER_OFF_DEV, (byte) 0, powerOffWatchBtn,
						powerOffTitle, this);
			}
		}

	}

	@Override
	public void PackageStatusManagerNormal(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		if (manager != null) {
			Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
			if (activeBuddy != null && manager.imei.equals(activeBuddy.imei) && manager.commandStatus == IODefine.PktStatus.PKT_STATUS_READY) {
			}
		}
	}

	@Override
	public void PackageStatusManagerFailed(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		// Only failures for the active device produce a toast. The message names whichever
		// button's tag matches the manager's controller tag.
		if (manager != null) {
			Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
			if (activeBuddy != null && manager.imei.equals(activeBuddy.imei)) {
				if (manager.parentController.getTag() != null) {
					if (manager.parentController.getTag() == powerOffWatchBtn.getTag()) {
						Toast.makeText(
								FunctionSettingActivity.this,
								getString(R.string.function_failed_formate,
										getString(R.string.remote_control_poweroff_watch)), Toast.LENGTH_SHORT).show();
					} else if (manager.parentController.getTag() == findWatchBtn.getTag()) {
						Toast.makeText(
								FunctionSettingActivity.this,
								getString(R.string.function_failed_formate,
										getString(R.string.remote_control_find_watch)), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	public void PackageStatusManagerFinish(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		// When a command finishes, its button gets its default text back. The manager is removed
		// from the queue by its sequence, but only when the controller has a tag.
		if (manager != null) {
			Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
			if (activeBuddy != null && manager.imei.equals(activeBuddy.imei)) {
				if (manager.parentController.getTag() != null) {
					if (manager.parentController.getTag() == powerOffWatchBtn.getTag()) {
						powerOffWatchBtn.setText(R.string.remote_control_poweroff_watch);
					} else if (manager.parentController.getTag() == findWatchBtn.getTag()) {
						findWatchBtn.setText(R.string.remote_control_find_watch);
					}
					IOPackageStatusManagerQueue.getInstance(this).ClearManager(manager.sequence);
				}
			}
		}
	}

	@Override
	public void PackageStatusManagerOffline(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		// A toast names the active device when the device is offline.
		if (manager != null) {
			Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
			if (activeBuddy != null && manager.imei.equals(activeBuddy.imei)) {
				Toast.makeText(this, getString(R.string.offline_prompt, activeBuddy.getNickName()), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void PackageStatusManagerTimeout(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		// Unlike the other callbacks, this looks the Buddy up by the manager's imei among all of
		// the user's devices, not just the active one. Timeouts for any of them reset the buttons.
		if (manager != null) {
			QQConnect qq = QQConnectList.getInstance().activedUser;
			if (qq != null) {
				Buddy activeBuddy = qq.getBuddyWithID(manager.imei);
				if (activeBuddy != null) {
					if (manager.parentController.getTag() != null) {
						String title = "";
						if (manager.parentController.getTag() == powerOffWatchBtn.getTag()) {
							powerOffWatchBtn.setText(R.string.remote_control_poweroff_watch);
							title = activeBuddy.getNickName()
									+ getString(R.string.function_timeout_formate, getString(R.string.remote_control_poweroff_watch));
						} else if (manager.parentController.getTag() == findWatchBtn.getTag()) {
							findWatchBtn.setText(R.string.remote_control_find_watch);
							title = activeBuddy.getNickName()
									+ getString(R.string.function_timeout_formate, getString(R.string.remote_control_find_watch));
						}
						Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Shows the grey overlay and slides up the time panel. Then it moves the gallery to the stored
	 * interval and sets setVoltTime to it, so submitting right away sends the current value.
	 */
	private void showCover() {
		rl_cover.setVisibility(View.VISIBLE);
		Animation showanim = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
		Animation showbottom = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
		ll_set_time.startAnimation(showbottom);
		ll_gray_bg.startAnimation(showanim);
		ll_gray_bg.setVisibility(View.VISIBLE);

		ll_set_time.setVisibility(View.VISIBLE);

		volt_gallery.setSelection(getVoltTimeIndex());
		setVoltTime = getIntervalTime();

	}

	/**
	 * Fades out and hides the overlay, background and panel, in the reverse order of showCover.
	 */
	private void hideCover() {
		Animation closeanim = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
		Animation closebottom = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
		ll_set_time.startAnimation(closebottom);
		rl_cover.startAnimation(closeanim);
		ll_gray_bg.startAnimation(closeanim);
		ll_gray_bg.setVisibility(View.GONE);
		ll_set_time.setVisibility(View.GONE);

		rl_cover.setVisibility(View.GONE);

	}

	/**
	 * 设置无法关机
	 */
	private void SetShutDown() {

		// The first lookup only checks admin rights. The device is then fetched again and checked
		// with isValid before sending.
		QQConnect user = QQConnectList.getInstance().activedUser;
		Buddy tb = null;
		if (user != null) {
			tb = user.getActiveBuddy();
			if (tb != null) {
				// 管理员操作
				if (tb.isAdmin()) {
					QQConnect activedUser = QQConnectList.getInstance().activedUser;
					if (activedUser == null || !activedUser.isValid())
						return;
					tb = activedUser.getActiveBuddy();
					if (tb == null || !tb.isValid())
						return;
					String phoneNumber = tb.getPhoneNumber();
					// The device must have a phone number that Util.isPhoneNumber accepts, or
					// nothing is sent.
					if (!Util.isPhoneNumber(phoneNumber)) {
						Toast.makeText(this, R.string.error_enter_phonenumber_invalid_prompt_string, Toast.LENGTH_SHORT).show();
						return;
					}
					// Sends 1 when power-off is not yet disabled and 0 when it is.
					setDisablePowerOff(!tb.isDisablePowerOff() ? 1 : 0);
				} else {
					mCbNoShutDown.setChecked(mCbNoShutDown.isChecked());
					Toast.makeText(this, R.string.not_admin, Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
	}

	/**
	 * Sends the flag with a 30-second dialog. Message 12 leads to setDisablePowerOffSuccCallback,
	 * and message 13 shows a failure toast.
	 */
	private void setDisablePowerOff(final int flag) {
		QQConnect qq = TorneNexTool.fetchActiveQQ();
		if (qq != null) {
			Buddy tb = qq.getActiveBuddy();
			if (tb == null) {
				return;
			}
			ProgressDialogUtils.getInstance().createProgressDialog(this,
					TorneNexTool.getStringFromR(this, R.string.setting_string), getString(R.string.wait_string), 30L,
					new ProgressDialogUtils.OnTimeOutListener() {

						@Override
						public void onTimeOut(ProgressDialogUtils progressdialog) {
							TrackerLog.println(TrackerLog.getFileLineMethod(), "set disable power off timeout!");
							Toast.makeText(progressdialog.getmCurContext(), R.string.set_no_close_timeout, Toast.LENGTH_SHORT).show();
						}
					});

			new SendDisablePowerOffAynsc(qq.getUserID(), qq.getPassword(), tb.getImei(), tb.getIndex(), tb.getRole(), flag, handler, this)
					.start();
		}
	}

	/**
	 * Clears the stored IMEI answer, shows a 60-second dialog, and sends the password lookup for
	 * the active device. Message 7 or a "235" reason opens the password screen.
	 */
	public void retrieveAdminPsw() {
		QQConnect qq = TorneNexTool.fetchActiveQQ();
		Buddy tb = null;
		if (qq != null) {
			tb = qq.getActiveBuddy();
			if (tb != null) {
				TorneNexTool.clearImeiAnswer();

				ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
						getString(R.string.setting_string), 60L, new ProgressDialogUtils.OnTimeOutListener() {

							@Override
							public void onTimeOut(ProgressDialogUtils progressdialog) {
								TrackerLog.println(TrackerLog.getFileLineMethod(), "timeout!");
								Toast.makeText(progressdialog.getmCurContext(), R.string.error_network_prompt_string, Toast.LENGTH_SHORT)
										.show();
							}
						});

				// Saved before start so the success callback can pass the user ID to
				// ChangePswActivity.
				numberString = qq.getUserID();
				new SendFindSubscribePswAynsc(qq.getUserID(), qq.getPassword(), tb.getImei(), tb.getRole(), tb.getIndex(), handler, this)
						.start();
			}
		}
	}

	/**
	 * isequals 2 means no token, so this returns false without any request. With an unchanged
	 * token (1), platform 2 returns true and platform 6 returns false, and neither sends a
	 * request. Every other case sends SendSetTokenAynsc and returns false at once; the outcome
	 * arrives later as handler message 4 or 5.
	 */
	public boolean setTokenInfo(String imei, int index, int roleIndex) {
		boolean isSuccess = false;

		QQConnect qq = TorneNexTool.fetchActiveQQ();

		if (null == qq)
			return isSuccess;

		if (2 == isequals) {
			isSuccess = false;
			return isSuccess;
		} else {
			if (1 == isequals) {
				if (2 == platform) {

					isSuccess = true;
					return isSuccess;
				} else if (6 == platform) {

					isSuccess = false;
					return isSuccess;
				} else if (5 == platform) {
					// With an unchanged token, only platform 5 sends with deleteState 1. Every
					// platform other than 2, 5 or 6 sends 0.
					deleteState = 1;
				} else {
					deleteState = 0;
				}
			} else if (isequals == 0) {
				// With a new token, platform 5 and 6 both set deleteState to 1. With an unchanged
				// token, only 5 does, because 6 has already returned.
				if (5 == platform || 6 == platform) {
					deleteState = 1;
				} else {
					deleteState = 0;
				}
			}
			// Sends the deleteState field, not the local value from onClick. The reply arrives as
			// message 4 or 5 and is handled by SetTokenCallback.
			new SendSetTokenAynsc(qq.getUserID(), qq.getPassword(), imei, index, roleIndex, deleteState,
					QQConnectList.getInstance().token, platform, handler, this).start();
		}
		return isSuccess;
	}

	/**
	 * 
	 * 提交领取 间隔
	 */
	public void submitReportInterval() {
		QQConnect qq = TorneNexTool.fetchActiveQQ();
		if (qq != null) {
			Buddy tb = qq.getActiveBuddy();
			if (tb == null) {
				return;
			}

			ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
					getString(R.string.setting_string), 60L, new ProgressDialogUtils.OnTimeOutListener() {

						@Override
						public void onTimeOut(ProgressDialogUtils progressdialog) {
							TrackerLog.println(TrackerLog.getFileLineMethod(), "close_battery_model_timeout!");
							Toast.makeText(progressdialog.getmCurContext(), R.string.close_battery_model_timeout, Toast.LENGTH_SHORT).show();
							SetSavaeModifyReportFailCallback();
						}
					});
			new SendModifyReportIntervalAynsc(qq.getUserID(), qq.getPassword(), tb.getImei(), tb.getIndex(), tb.getRole(), setVoltTime,
					handler, this).start();
		}
	}

	/**
	 * 是否是管理员
	 */
	private boolean isAdmin() {
		// Returns false when there is no active user or device, so those screens act as for a
		// non-admin.
		boolean isMaster = false;
		QQConnect tq = QQConnectList.getInstance().activedUser;
		Buddy tb = null;
		if (tq != null) {
			tb = tq.getActiveBuddy();
			if (tb != null) {
				if (tb.isAdmin()) {
					isMaster = true;
				}
			}
		}
		return isMaster;
	}

	private void showToast() {
		Toast.makeText(this, TorneNexTool.getStringFromR(this, R.string.not_admin), Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the cover when it is showing; otherwise the screen finishes. Other keys go on
		// as usual.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			// Returning super's result passes every key except Back on as usual. Back is always
			// consumed by returning true.
			return super.onKeyDown(keyCode, event);
		}
		if (ll_gray_bg.isShown()) {
			hideCover();
		} else {
			this.finish();
		}

		return true;
	}

}
