/*
 * Drives a countdown on a TextView. While ticking, it disables the view and, for time 1 or 10,
 * shows a Chinese label plus the remaining time. On finish, it re-enables the view and sets the
 * end string resource. Colours are applied only when set through the four-argument constructor.
 */
package com.tornenex.tracker.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.miretec.tracker.R;

public class MyCountTimer extends CountDownTimer {
	public static int TIME_COUNT = 1000 * 60;// 倒计时60s

	private TextView btn;
	private int endStrRid;
	private int normalColor;
	private int timingColor;

	private int time = 1;

	public MyCountTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	public MyCountTimer(long millisInFuture, long countDownInterval,
			TextView btn, int endStrRid) {
		super(millisInFuture, countDownInterval);
		this.btn = btn;
		this.endStrRid = endStrRid;
	}

	public MyCountTimer(TextView btn) {
		super(TIME_COUNT, 1000);// 参数依次为总时长,和计时的时间间隔
		this.btn = btn;
		this.endStrRid = R.string.lgoin_tv_register;
	}

	public MyCountTimer(TextView btn, int untilTime) {
		super(untilTime, 1000);// 参数依次为总时长,和计时的时间间隔
		this.btn = btn;
		this.endStrRid = R.string.lgoin_tv_register;
	}

	public MyCountTimer(TextView tv_verify, int normalColor, int timingColor,
			int time) {
		// The total length scales with time: time 10 gives 60000 * 10 = 600000 ms, ten minutes.
		this(tv_verify, TIME_COUNT * time);
		this.normalColor = normalColor;
		this.timingColor = timingColor;
		this.time = time;
	}

	@Override
	public void onFinish() {// 计时完毕时触发
		// 0 means unset; any other color value is applied.
		if (normalColor != 0) {
			btn.setTextColor(normalColor);
		}
		btn.setText(endStrRid);
		btn.setEnabled(true);
	}

	@Override
	public void onTick(long millisUntilFinished) {// 计时过程显示
		if (timingColor != 0) {
			btn.setTextColor(timingColor);
		}
		btn.setEnabled(false);

		// 验证码
		if (time == 1) {
			btn.setText("重新注册" + Utils.formatTimeByLength(millisUntilFinished));
		}
		// 邀请码
		else if (time == 10) {
			btn.setText("邀请码有效时间"
					+ Utils.formatTimeByLength(millisUntilFinished));
		}
	}
}
