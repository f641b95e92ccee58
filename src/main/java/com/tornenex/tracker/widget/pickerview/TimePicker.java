/*
 * Two NumberPicker wheels from the su_time_picker layout, hours 0-23 and minutes 0-59, both shown
 * with two digits and both reporting to this view. The value and scroll callbacks share one
 * mScrolling flag across both wheels. A value change that arrives while no scroll is running calls
 * finishSelect at once. Changes during a drag or fling are held back and reported once, when the
 * scroll returns to idle.
 */
package com.tornenex.tracker.widget.pickerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.miretec.tracker.R;

/**
 * An hour (00-23) and minute (00-59) picker, read and set as "HH:MM". The listener hears when a
 * wheel comes to rest on a new value.
 */
public class TimePicker extends LinearLayout implements NumberPicker.OnValueChangeListener,
		NumberPicker.OnScrollListener {

	public interface OnFinishSelectListener {
		void finishSelect();
	}

	/**
	 * One formatter serves both the wheels' display and getTimeToString, so hour 7 and minute 5
	 * give "07:05".
	 */
	private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			return String.format("%02d", value);
		}
	};

	private NumberPicker mHour;
	private NumberPicker mMinute;
	private OnFinishSelectListener mListener;
	private boolean mScrolling;

	public TimePicker(Context context) {
		this(context, null);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.su_time_picker, this, true);
		mHour = (NumberPicker) findViewById(R.id.hour);
		mMinute = (NumberPicker) findViewById(R.id.minute);
		setUp(mHour, 23);
		setUp(mMinute, 59);
	}

	private void setUp(NumberPicker picker, int max) {
		picker.setMinValue(0);
		picker.setMaxValue(max);
		picker.setFormatter(TWO_DIGITS);
		picker.setOnValueChangedListener(this);
		picker.setOnScrollListener(this);
	}

	public void setOnFinishSelectListener(OnFinishSelectListener listener) {
		mListener = listener;
	}

	public String getTimeToString() {
		return TWO_DIGITS.format(mHour.getValue()) + ":" + TWO_DIGITS.format(mMinute.getValue());
	}

	/**
	 * Takes "HH:MM"; anything else (such as "ff:ff" or an empty row) leaves the picker as it is.
	 */
	public void setTime(String time) {
		// For example, "8 : 15" splits into two parts that trim to 8 and 15, while "12:30:00" has
		// three parts and is ignored. NumberPicker.setValue does not call onValueChange, so
		// setTime never fires finishSelect.
		String[] parts = time == null ? new String[0] : time.split(":");
		if (parts.length != 2) {
			return;
		}
		try {
			int hour = Integer.parseInt(parts[0].trim());
			int minute = Integer.parseInt(parts[1].trim());
			mHour.setValue(hour);
			mMinute.setValue(minute);
		} catch (NumberFormatException e) {
			// not a time: keep the current one
		}
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// While a fling runs the value passes many steps; only the last one counts.
		if (!mScrolling && mListener != null) {
			mListener.finishSelect();
		}
	}

	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
		boolean wasScrolling = mScrolling;
		// Any state other than idle counts as scrolling. Only the change back to idle reports, so
		// one fling gives one finishSelect.
		mScrolling = scrollState != SCROLL_STATE_IDLE;
		if (wasScrolling && !mScrolling && mListener != null) {
			mListener.finishSelect();
		}
	}
}
