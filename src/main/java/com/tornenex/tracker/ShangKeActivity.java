/*
 * Loads the active watch's stored quiet-hours string into seven day toggles and four time labels.
 * If the string doesn't fit the expected pattern, it uses a default instead. Tapping a day toggles
 * it. Tapping a time opens a TimePicker overlay, and finishSelect writes the picked time back into
 * the tapped label. Saving and turning off both go through submit. submit rebuilds the string from
 * the views with createCommand, remembers it in pending and sends it with SendClassDisableAynsc.
 * The handler copies pending into the Buddy only when the answer is success. The switch's selected
 * state is the on/off flag that onClick reads.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.SendClassDisableAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.widget.pickerview.TimePicker;

/**
 * The active watch's class-time quiet hours (started with "isOpen", whether they are on): a
 * morning and an afternoon period and the week days they hold on. They are kept as
 * "xx HH:MM-HH:MM HH:MM-HH:MM", the days as a hex mask (bit 0 Sunday … bit 6 Saturday); mask
 * "00" means off, and turning them off sends the same periods with that mask.
 */
public class ShangKeActivity extends AtttacBaseActivity implements View.OnClickListener,
		TimePicker.OnFinishSelectListener {

	/**
	 * Mask 3e is binary 0111110, so bits 1 to 5 are set: Monday to Friday, from 08:00 to 11:30 and
	 * from 14:00 to 17:00.
	 */
	private static final String DEFAULT_TIME = "3e 08:00-11:30 14:00-17:00";
	/**
	 * Index i here is bit i of the day mask, so Sunday comes first and Saturday is bit 6.
	 */
	private static final int[] WEEK_IDS = { R.id.tv_sun, R.id.tv_mon, R.id.tv_tue, R.id.tv_wed, R.id.tv_thu, R.id.tv_fri,
			R.id.tv_sat };
	/**
	 * Indexes 0 and 1 are the morning start and end; 2 and 3 are the afternoon start and end.
	 */
	private static final int[] TIME_IDS = { R.id.tv_morn_start, R.id.tv_morn_end, R.id.tv_noon_start, R.id.tv_noon_end };

	private ImageButton ib_switch;
	private View sure_tv, ll_set_container, rl_cover;
	private TextView tv_time_title;
	private TimePicker timePicker;
	private final TextView[] weekViews = new TextView[7];
	private final TextView[] timeViews = new TextView[4];
	/**
	 * The label that the open picker writes back to.
	 */
	private TextView currentTextView;
	/** The value sent last, kept in the Buddy once the watch has it. */
	private String pending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shang_ke_activity);
		TorneNexApplication.addActivity(this);
		ib_switch = (ImageButton) findViewById(R.id.ib_switch);
		sure_tv = findViewById(R.id.sure_tv);
		ll_set_container = findViewById(R.id.ll_set_container);
		rl_cover = findViewById(R.id.rl_cover);
		tv_time_title = (TextView) findViewById(R.id.tv_time_title);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setOnFinishSelectListener(this);
		for (int i = 0; i < 7; i++) {
			weekViews[i] = (TextView) findViewById(WEEK_IDS[i]);
			weekViews[i].setOnClickListener(this);
		}
		for (int i = 0; i < 4; i++) {
			timeViews[i] = (TextView) findViewById(TIME_IDS[i]);
			timeViews[i].setOnClickListener(this);
		}
		for (int id : new int[] { R.id.btn_back, R.id.ib_switch, R.id.sure_tv, R.id.tv_hide, R.id.ll_gray_bg }) {
			findViewById(id).setOnClickListener(this);
		}
		Buddy buddy = TorneNexTool.getActiveBuddy();
		String stored = buddy == null ? "" : buddy.getClassDisableTime();
		// The pattern needs two hex digits, a space and two HH:MM-HH:MM ranges. Anything else,
		// including the empty string used when there is no watch, falls back to DEFAULT_TIME, so
		// showTime's parsing always has a valid string.
		showTime(stored.matches("\\p{XDigit}{2} \\d\\d:\\d\\d-\\d\\d:\\d\\d \\d\\d:\\d\\d-\\d\\d:\\d\\d") ? stored : DEFAULT_TIME);
		// The switch comes from the caller's extra, not from the stored mask.
		showSwitch(getIntent().getBooleanExtra("isOpen", false));
	}

	private void showTime(String time) {
		// The first two characters are read as hex; for example, "41" is 65, which sets bits 0 and
		// 6, Sunday and Saturday.
		int mask = Integer.parseInt(time.substring(0, 2), 16);
		// A stored off mask of 00 would select no day, so the default days are shown, keeping at
		// least one day selected.
		if (mask == 0) {
			mask = Integer.parseInt(DEFAULT_TIME.substring(0, 2), 16);
		}
		for (int i = 0; i < 7; i++) {
			weekViews[i].setSelected((mask & 1 << i) != 0);
		}
		// Skips the "xx " prefix and splits on hyphens and spaces; "08:00-11:30 14:00-17:00" gives
		// 08:00, 11:30, 14:00 and 17:00.
		String[] times = time.substring(3).split("[- ]");
		for (int i = 0; i < 4; i++) {
			timeViews[i].setText(times[i]);
		}
	}

	private void showSwitch(boolean on) {
		// The selected state doubles as the on/off flag that onClick tests.
		ib_switch.setSelected(on);
		ib_switch.setImageResource(on ? R.drawable.switch_on : R.drawable.switch_off);
		// When off, the editing area and the confirm button are hidden.
		ll_set_container.setVisibility(on ? View.VISIBLE : View.GONE);
		sure_tv.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	/** The shown periods with this day mask, e.g. "3e 08:00-11:30 14:00-17:00". */
	private String createCommand(int mask) {
		// %02x pads with a zero and uses lower case: mask 0 gives "00", and mask 10 gives "0a".
		return String.format("%02x %s-%s %s-%s", mask, timeViews[0].getText(), timeViews[1].getText(), timeViews[2].getText(),
				timeViews[3].getText());
	}

	private int weekMask() {
		int mask = 0;
		for (int i = 0; i < 7; i++) {
			// For example, Monday and Wednesday give 1<<1 | 1<<3 = 10, sent as "0a".
			mask |= weekViews[i].isSelected() ? 1 << i : 0;
		}
		return mask;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			finish();
		} else if (id == R.id.ib_switch) {
			Buddy buddy = TorneNexTool.getActiveBuddy();
			// Turning on only shows the editor; nothing is sent until the confirm button is
			// tapped.
			if (!ib_switch.isSelected()) {
				showSwitch(true);
			} else if (buddy != null && buddy.getClassDisableTime().length() > 2 && !buddy.getClassDisableTime().startsWith("00")) {
				// Stored as on: the watch is told to turn them off, and the switch follows its answer.
				submit(createCommand(0), 1);
			} else {
				// Stored as off (no watch, a string of two characters or fewer, or mask 00): only
				// the view changes and nothing is sent.
				showSwitch(false);
			}
		} else if (id == R.id.sure_tv) {
			// Flag 0 sends the shown periods with the selected days.
			submit(createCommand(weekMask()), 0);
		} else if (id == R.id.tv_hide || id == R.id.ll_gray_bg) {
			// Closing the overlay this way doesn't write the picker's time; only finishSelect
			// does.
			rl_cover.setVisibility(View.GONE);
		} else if (v instanceof TextView && v.getParent() == weekViews[0].getParent()) {
			// At least one day stays selected.
			v.setSelected(!v.isSelected());
			// Because of this, the confirm button never sends mask 00, which would mean off.
			if (weekMask() == 0) {
				v.setSelected(true);
			}
		} else if (v instanceof TextView) {
			// Every clickable TextView left at this point is one of the four time labels.
			currentTextView = (TextView) v;
			// The overlay title comes from which pair the label belongs to.
			boolean morning = v == timeViews[0] || v == timeViews[1];
			tv_time_title.setText(morning ? R.string.morning_string : R.string.afternoon_string);
			// The picker opens at the label's current time.
			timePicker.setTime(currentTextView.getText().toString());
			rl_cover.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void finishSelect() {
		// Guards against a finish before any time label was tapped.
		if (currentTextView != null) {
			currentTextView.setText(timePicker.getTimeToString());
		}
	}

	/** flag 0 sets the quiet hours, 1 turns them off; the answer comes to handler as 2 or 3, arg1 = flag. */
	private void submit(final String classTime, final int flag) {
		QQConnect qq = TorneNexTool.fetchActiveQQ();
		Buddy buddy = qq == null ? null : qq.getActiveBuddy();
		// With no account or watch, nothing is sent and no dialog opens.
		if (buddy == null) {
			return;
		}
		// On timeout the listener only toasts; the request isn't cancelled here.
		ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
				getString(flag == 1 ? R.string.cancling_class_disable : R.string.setting_class_disable), 60L,
				new ProgressDialogUtils.OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils dialog) {
						Toast.makeText(dialog.getmCurContext(),
								flag == 1 ? R.string.cancle_class_disable_timeout : R.string.set_class_disable_timeout, Toast.LENGTH_SHORT)
								.show();
					}
				});
		// Set before the request starts so the handler stores exactly what was sent. A second
		// submit before the answer replaces it.
		pending = classTime;
		new SendClassDisableAynsc(qq.getUserID(), qq.getPassword(), buddy.getImei(), buddy.getIndex(), buddy.getRole(), classTime, flag,
				handler, this).start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			if (msg.what == 2) {
				Buddy buddy = TorneNexTool.getActiveBuddy();
				if (buddy != null) {
					// Only success updates the Buddy, so the switch test in onClick then sees the
					// new mask. For example, after turning off, the Buddy holds "00 …", so the
					// next off tap changes only the view.
					buddy.setClassDisableTime(pending);
				}
				Toast.makeText(ShangKeActivity.this, R.string.setting_successful_string, Toast.LENGTH_SHORT).show();
				// arg1 carries the flag, so only a successful turn-off hides the editor.
				if (msg.arg1 == 1) {
					showSwitch(false);
				}
			} else if (msg.what == 3) {
				// On failure the switch and the fields keep what the user set.
				Toast.makeText(ShangKeActivity.this, msg.arg1 == 1 ? R.string.cancle_class_disable_fail : R.string.set_class_disable_fail,
						Toast.LENGTH_SHORT).show();
			}
		}
	};
}
