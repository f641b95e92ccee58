/*
 * Shows and edits a tracked device's scheduled power-on and power-off times, stored on the active
 * buddy as two times joined by a space, with "ff:ff ff:ff" meaning no schedule. On create it fills
 * the labels from that string and sets the switch from the "isOpen" intent extra. Tapping the on
 * or off row slides in a time picker, and a finished selection writes into the chosen label; Save
 * appears only when the label pair differs from the stored string. Save, or confirming the disable
 * dialog, calls submitSwitchMachine, which starts a background sender that reports back through
 * mHandler, and the success callback rewrites the buddy's stored string and the views.
 */
package com.tornenex.tracker;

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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.SendTimingPowerOffAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.NoticeDialog;
import com.tornenex.tracker.widget.pickerview.TimePicker;

public class TimeOnOffActivity extends AtttacBaseActivity implements View.OnClickListener,
		TimePicker.OnFinishSelectListener {

	/**
	 * Initial switch state from the "isOpen" intent extra, false when the extra is absent.
	 */
	private boolean isOpen;
	private TextView tv_save, tv_hide, tv_on_time, tv_off_time;
	private LinearLayout ll_on_container, ll_off_container;
	private LinearLayout ll_gray_bg, ll_set_time, ll_result, ll_set_container;
	/**
	 * Used only for the one-off delayed hide of the picker overlay in onResume.
	 */
	private Handler handler=new Handler();
	/**
	 * Reset in onCreate and incremented in onResume, so the overlay hide is posted on the first
	 * resume only.
	 */
	int count=0;
	private TimePicker timePicker;
	private TextView topCurrentTextView;// 顶部显示开机，关机时间的TextView
	/**
	 * The bottom label (tv_on_time or tv_off_time) that finishSelect writes the picked time into;
	 * it is set when the on or off row is tapped.
	 */
	private TextView currentTextView;
	private RelativeLayout rl_cover;
	private ImageButton btn_back;
	/**
	 * Set to true before a switch tap; updateView's parameter of the same name shadows this field.
	 */
	private boolean isOnclick=false;
	/**
	 * Message codes posted to mHandler; handleMessage reads arg1 as the request flag, where 1
	 * means a disable request.
	 */
	private static final int SET_TIMING_SUCC=0x02;
	private static final int SET_TIMING_FAIL=0x03;
	private TextView tv_top_turnon, tv_top_turnoff, tv_time_title;
	private TextView tv_none_setting;
	private ImageButton ib_switch;
	/**
	 * Created by initHandler in onCreate, so it is bound to the main looper;
	 * SendTimingPowerOffAynsc receives it to post its result.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_on_off);
		TorneNexApplication.addActivity(this);
		count=0;
		isOpen = getIntent().getBooleanExtra("isOpen", false);
		// The handler must exist before any submit, because submitSwitchMachine passes mHandler to
		// the sender.
		initHandler();
		tv_save = (TextView) findViewById(R.id.time_on_off_save_tv);
		tv_hide = (TextView) findViewById(R.id.tv_hide);
		tv_on_time = (TextView) findViewById(R.id.tv_on_time);
		tv_off_time = (TextView) findViewById(R.id.tv_off_time);
		ll_on_container = (LinearLayout) findViewById(R.id.ll_on_container);
		ll_off_container = (LinearLayout) findViewById(R.id.ll_off_container);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		tv_top_turnon = (TextView) findViewById(R.id.top_turnon_time_tv);
		tv_top_turnoff = (TextView) findViewById(R.id.top_turnoff_time_tv);
		tv_time_title = (TextView) findViewById(R.id.tv_time_title);
		tv_none_setting = (TextView) findViewById(R.id.tv_none_setting);
		timePicker.setOnFinishSelectListener(this);
		
		ll_gray_bg = (LinearLayout) findViewById(R.id.ll_gray_bg);
		ll_set_time = (LinearLayout) findViewById(R.id.ll_set_time);
		ll_result = (LinearLayout) findViewById(R.id.ll_result);
		ll_set_container = (LinearLayout) findViewById(R.id.ll_set_container);
		rl_cover = (RelativeLayout) findViewById(R.id.rl_cover);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		ib_switch = (ImageButton) findViewById(R.id.ib_switch);
		
		// updateView(false) below reads this selection to choose the switch image and which panels
		// are visible.
		ib_switch.setSelected(isOpen);
		ll_off_container.setOnClickListener(this);
		ll_on_container.setOnClickListener(this);
		ll_gray_bg.setOnClickListener(this);
		tv_hide.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		ib_switch.setOnClickListener(this);
		ll_gray_bg.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		// The picker overlay starts visible and onResume hides it 30 ms after the first resume.
		ll_gray_bg.setVisibility(View.VISIBLE);
		ll_set_time.setVisibility(View.VISIBLE);
		rl_cover.setVisibility(View.VISIBLE);
		
        // Fills the labels from the stored schedule before updateView(false) decides which panels
        // show.
        getPowerOffTime();
        updateView(false);
	}
	
	/**
	 * Reads the schedule from the QQConnectList active user's buddy; it does nothing without a
	 * user or buddy.
	 */
	private void getPowerOffTime() {
		
        String PowerOnOffTime;
        QQConnect qqConnect = QQConnectList.getInstance().activedUser;
        if (qqConnect != null) {
            Buddy buddy = qqConnect.getActiveBuddy();
            if (buddy != null){
                PowerOnOffTime = buddy.getTimingPowerOff();
                TrackerLog.println(TrackerLog.getFileLineMethod(), "PowerOnOffTime:"+PowerOnOffTime);
                // An empty stored value is treated like the no-schedule marker, so the split below
                // still yields two parts.
                if (PowerOnOffTime.equals(""))
                {
                	PowerOnOffTime = "ff:ff ff:ff";
                }
                
                String[] spiltTime;
                // For example, "07:30 22:00" splits into "07:30" for power-on and "22:00" for
                // power-off.
                spiltTime = PowerOnOffTime.split(" ");
		
                // Only the first part is checked: with no schedule, only the "none" text is shown,
                // and the labels keep their layout defaults.
                if (spiltTime[0].equals("ff:ff")){
            	tv_none_setting.setVisibility(View.VISIBLE);
                }else{
            	tv_on_time.setText(spiltTime[0]);
            	tv_top_turnon.setText(spiltTime[0]);
            	tv_off_time.setText(spiltTime[1]);
            	tv_top_turnoff.setText(spiltTime[1]);
                }
            }
        }
    }
	
	private void initHandler(){
        if(mHandler == null){
        	// The no-argument Handler uses the looper of the calling thread, which here is the UI
        	// thread, so the callbacks may touch views.
        	mHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    int what = msg.what;
                    int flag;
                	flag = msg.arg1;
                    switch(what){
                    case SET_TIMING_SUCC:
                    	ProgressDialogUtils.getInstance().dismissProgressDialog();
                    	// Passes arg1 through, so the callback knows whether a disable or a set
                    	// succeeded.
                    	SetTimingPowerOffSuccCallback(flag);
                    	break;
                    case SET_TIMING_FAIL:
                    	ProgressDialogUtils.getInstance().dismissProgressDialog();
                    	// arg1 equal to 1 selects the close-failed text; any other value selects
                    	// the set-failed text.
                    	Toast.makeText(TimeOnOffActivity.this, (flag==1)?
                    			getString(R.string.close_timing_poweroff_fail): getString(R.string.set_timing_poweroff_fail), Toast.LENGTH_SHORT).show();
                        break;
                    default: break;
                    }
                    super.handleMessage(msg);
                }
            };
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs only once per instance, so later resumes do not hide an overlay the user has
		// opened.
		if(count == 0){
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					ll_gray_bg.setVisibility(View.GONE);
					ll_set_time.setVisibility(View.GONE);
					rl_cover.setVisibility(View.GONE);
				}
			}, 30);
			count++;
		}
		
	}
	
	@Override
    protected void onDestroy() {
        if(mHandler != null){
            // Drops pending sender results so that none reach the views after the activity is
            // destroyed.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
	
	/**
	 * With isOnclick false, it renders panels for the current switch state. With true, it acts as
	 * a switch tap: off to on turns the switch on locally, and on to off either asks for
	 * confirmation or turns off locally. It does nothing without an active buddy.
	 */
	private void updateView(boolean isOnclick) {
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if(buddy != null){
			if (isOnclick) {
				if (!ib_switch.isSelected()) {
					ib_switch.setSelected(true);
		            
		            ib_switch.setImageResource(R.drawable.switch_on);
		            
		            // 显示设置结果
		    		tv_none_setting.setVisibility(View.VISIBLE);
		    		ll_result.setVisibility(View.GONE);
		    		ll_set_container.setVisibility(View.VISIBLE);
		    		// Both labels get the picker's current time; for example, a picker at "08:00"
		    		// gives "08:00 08:00", and Save then shows unless the stored string is exactly
		    		// that.
		    		tv_on_time.setText(timePicker.getTimeToString());
					tv_off_time.setText(timePicker.getTimeToString());
					// Builds the same "on off" string the server is sent, so that equality means
					// nothing needs saving.
					if (buddy.getTimingPowerOff().equals(tv_on_time.getText().toString()+" "+tv_off_time.getText().toString())) {
						tv_save.setVisibility(View.GONE);
					} else {
						tv_save.setVisibility(View.VISIBLE);
					}
				} else {
					// When a schedule is stored, the switch stays on until the server confirms the
					// disable in SetTimingPowerOffSuccCallback.
					if (!(buddy.getTimingPowerOff().equals("ff:ff ff:ff"))) {
						showDialog();
					} else{
						// With no stored schedule there is nothing to cancel on the server, so the
						// switch turns off locally.
						ib_switch.setSelected(false);
						
			            ib_switch.setImageResource(R.drawable.switch_off);
			            
			            // 显示设置结果
			    		ll_result.setVisibility(View.GONE);
			    		tv_none_setting.setVisibility(View.GONE);
			    		ll_set_container.setVisibility(View.GONE);
			    		tv_save.setVisibility(View.GONE);
					}
				}
			} else {
		        if (ib_switch.isSelected()){
					ib_switch.setImageResource(R.drawable.switch_on);
					ll_result.setVisibility(View.VISIBLE);
					tv_none_setting.setVisibility(View.GONE);
					ll_set_container.setVisibility(View.VISIBLE);
					tv_save.setVisibility(View.GONE);
			    }else{
			    	ib_switch.setImageResource(R.drawable.switch_off);
					ll_result.setVisibility(View.GONE);
					tv_none_setting.setVisibility(View.GONE);
					ll_set_container.setVisibility(View.GONE);
					tv_save.setVisibility(View.GONE);
	            }
		    }
		}
		
	}

	/**
	 * The confirmation for disabling a schedule: the left button submits the no-schedule marker
	 * with flag 1, and the right button only dismisses.
	 */
	private void showDialog() {
		String text = getString(R.string.ensure_cancel_timing);
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setTitleText(TorneNexTool.getStringFromR(this, R.string.notification_string))
				.setText1(text)
				.setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.ok_string))
				.setButtonRightText(TorneNexTool.getStringFromR(this, R.string.cancel_string))
				.setButtonLeftClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						submitSwitchMachine("ff:ff ff:ff", 1);
						dialog.dismiss();
					}
				})
				.setButtonRightClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog takes three quarters of the screen width; for example, 1080 px gives 810 px,
		// and the height wraps its content.
		lp.width = 3 * getResources().getDisplayMetrics().widthPixels / 4;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  height: " + lp.height);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();
	}

	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Animation alphaoutAnimation;
		Animation alphainAnimation;
		Animation topoutAnimation;
		Animation topinAnimation;
		switch (id) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_hide:
		case R.id.ll_gray_bg:
			// Hides the picker overlay with a fade and slide-out, but only while it is on screen.
			if (ll_gray_bg.isShown()) {
				alphaoutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
				topoutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
				ll_set_time.startAnimation(topoutAnimation);
				rl_cover.startAnimation(alphaoutAnimation);
				ll_gray_bg.startAnimation(alphaoutAnimation);
				ll_gray_bg.setVisibility(View.GONE);
				ll_set_time.setVisibility(View.GONE);
				rl_cover.setVisibility(View.GONE);
			}
			break;
		case R.id.ib_switch:
			// Marks this as a user toggle, so updateView flips the switch instead of only
			// rendering it.
			isOnclick=true;
			updateView(isOnclick);
			break;
		case R.id.time_on_off_save_tv:
			// Sends the labels as "on off", for example "07:30 22:00", with flag 0 meaning set.
			String sumbitTime=tv_on_time.getText().toString() + " " + tv_off_time.getText().toString();
			submitSwitchMachine(sumbitTime, 0);
			break;
		case R.id.ll_on_container:
			// Records which labels the picker edits before toggling the overlay, so finishSelect
			// writes to the tapped row.
			topCurrentTextView = tv_top_turnon;
			currentTextView = tv_on_time;
			if (ll_gray_bg.isShown()) {
				alphaoutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
				topoutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
				ll_set_time.startAnimation(topoutAnimation);
				ll_gray_bg.startAnimation(alphaoutAnimation);
				rl_cover.startAnimation(alphaoutAnimation);
				ll_gray_bg.setVisibility(View.GONE);
				ll_set_time.setVisibility(View.GONE);
				rl_cover.setVisibility(View.GONE);
			} else {
				rl_cover.setVisibility(View.VISIBLE);
				alphainAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
				topinAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
				ll_set_time.startAnimation(topinAnimation);
				ll_gray_bg.startAnimation(alphainAnimation);
				ll_gray_bg.setVisibility(View.VISIBLE);
				ll_set_time.setVisibility(View.VISIBLE);
				// Seeds the picker with the label's current text so the user edits from the shown
				// value.
				timePicker.setTime(currentTextView.getText().toString());
				tv_time_title.setText(R.string.colck_on_time);
			}

			break;
		case R.id.ll_off_container:
			topCurrentTextView = tv_top_turnoff;
			currentTextView = tv_off_time;
			if (ll_gray_bg.isShown()) {
				alphaoutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
				topoutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
				ll_set_time.startAnimation(topoutAnimation);
				ll_gray_bg.startAnimation(alphaoutAnimation);
				ll_gray_bg.setVisibility(View.GONE);
				ll_set_time.setVisibility(View.GONE);
				rl_cover.setVisibility(View.GONE);
			} else {
				rl_cover.setVisibility(View.VISIBLE);
				alphainAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
				topinAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
				ll_set_time.startAnimation(topinAnimation);
				ll_gray_bg.startAnimation(alphainAnimation);
				ll_gray_bg.setVisibility(View.VISIBLE);
				ll_set_time.setVisibility(View.VISIBLE);
				timePicker.setTime(currentTextView.getText().toString());
				tv_time_title.setText(R.string.colck_off_time);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Does nothing without an active connection and buddy. Otherwise it shows a progress dialog
	 * with a timeout of 60 and a timeout toast, then starts the sender, which reports through
	 * mHandler. deleteflag 1 chooses the closing texts.
	 */
	public void submitSwitchMachine(String sumbitTime, final int deleteflag){
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if(activeQQ != null){
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if(activeBuddy != null){
				TrackerLog.println(TrackerLog.getFileLineMethod(), "sumbitTime:"+sumbitTime);
	            ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
	            		(deleteflag==1)? getString(R.string.closing_timing_poweroff):getString(R.string.setting_timing_poweroff), 60, new ProgressDialogUtils.OnTimeOutListener() {
	                @Override
	                public void onTimeOut(ProgressDialogUtils dialog) {
	                    Toast.makeText(dialog.getmCurContext(),
	                    		(deleteflag==1)? getString(R.string.close_timing_poweroff_timeout): getString(R.string.set_timing_poweroff_timeout), Toast.LENGTH_SHORT).show();
	                }
	            });
	            
	            // The sender receives the account credentials, the device's IMEI, index and role,
	            // the time string, the flag and the handler.
	            new SendTimingPowerOffAynsc(activeQQ.getUserID(),
	                                       activeQQ.getPassword(),
	                                       activeBuddy.getImei(),
	                                       activeBuddy.getIndex(),
	                                       activeBuddy.getRole(),
	                                       sumbitTime,
	                                       deleteflag,
	                                       mHandler,
	                                       TimeOnOffActivity.this).start();
			}
		}
	}
	
	/**
	 * Updates the buddy's stored string so that later comparisons in finishSelect and updateView
	 * use the confirmed value.
	 */
	private void SetTimingPowerOffSuccCallback(int deleteFlag) {
        ProgressDialogUtils.getInstance().dismissProgressDialog();
        
        // 显示设置结果
        tv_none_setting.setVisibility(View.GONE);
        
        QQConnect qqConnect = QQConnectList.getInstance().activedUser;
        if (qqConnect != null) {
            Buddy buddy = qqConnect.getActiveBuddy();
            if (buddy != null){
            	// A disable clears the schedule to the marker, turns the switch off and hides both
            	// panels.
            	if (deleteFlag == 1){
            	    buddy.setTimingPowerOff("ff:ff ff:ff");
            	    ib_switch.setSelected(false);
            		
		            ib_switch.setImageResource(R.drawable.switch_off);
            		
            		ll_result.setVisibility(View.GONE);
            		ll_set_container.setVisibility(View.GONE);
            	}
            	else{
            	    // A set stores the label pair, copies it to the top labels and hides Save,
            	    // because the stored and shown values now match.
            	    buddy.setTimingPowerOff(tv_on_time.getText().toString()+" "+tv_off_time.getText().toString());
            		ll_result.setVisibility(View.VISIBLE);
            		tv_top_turnon.setText(tv_on_time.getText());
            		tv_top_turnoff.setText(tv_off_time.getText());
            		tv_save.setVisibility(View.GONE);
            	}
            }
        }
        
    }


	/**
	 * Called by the picker when a selection finishes: it writes the time into the tapped row's
	 * label, then recomputes whether Save is needed.
	 */
	@Override
	public void finishSelect() {
		if (timePicker.getTimeToString() != null) {
			currentTextView.setText(timePicker.getTimeToString());
		}
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if(buddy != null){
			if (buddy.getTimingPowerOff().equals(tv_on_time.getText().toString()+" "+tv_off_time.getText().toString())) {
				tv_save.setVisibility(View.GONE);
			} else {
				tv_save.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, but the event still goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
