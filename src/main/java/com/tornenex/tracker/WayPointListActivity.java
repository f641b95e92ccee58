/*
 * Lets the user pick a date no later than today, turns it into a count of days back, and requests
 * that day's track for the active watch with SendWaypointsAynsc under a progress dialog. The
 * Handler built in initHandler turns the answer into a broadcast. On success it carries the date
 * key from msg.obj and closes this screen. On failure it broadcasts too, then shows a network or
 * numbered error and stays open for another pick.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.SendWaypointsAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;

import java.util.Calendar;

/**
 * Pick a day: its track is fetched into the active watch's Buddy and handed to the main screen with
 * waypointSuccessfulAction (extra "date", the key of Buddy.fetchWaypoints), or waypointFailedAction.
 */
public class WayPointListActivity extends AtttacBaseActivity {
	/**
	 * Milliseconds in one day.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private DatePicker mDatePicker;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.way_point_list);
		TorneNexApplication.addActivity(this);
		// Built before any listener is set, so fetchWaypoints never hands the request a null
		// handler.
		initHandler();

		mDatePicker = (DatePicker) findViewById(R.id.datepicker);
		// Future days can't be picked, so daysBeforeToday is never negative.
		mDatePicker.setMaxDate(System.currentTimeMillis());
		findViewById(R.id.waypoint_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.waypoint_btn_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchWaypoints(daysBeforeToday());
			}
		});
	}

	/** How many days before today the picked day is (0 for today). */
	private int daysBeforeToday() {
		Calendar today = Calendar.getInstance();
		Calendar picked = Calendar.getInstance();
		// set changes only the year, month and day, so picked keeps the current time of day and
		// the difference is a whole number of days.
		picked.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
		// Rounding absorbs a daylight-saving hour: 23 hours / 24 = 0.96 rounds to 1. Picking the
		// 8th while today is the 10th at 15:00 gives 48 hours, which is 2.
		return (int) Math.round((double) (today.getTimeInMillis() - picked.getTimeInMillis()) / DAY);
	}

	private void fetchWaypoints(int pos) {
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		Buddy activeBuddy = activeQQ == null ? null : activeQQ.getActiveBuddy();
		if (activeBuddy == null) {
			// With no watch the request is only logged: no dialog opens and nothing is sent.
			TrackerLog.println(TrackerLog.getFileLineMethod(), "no active watch!");
			return;
		}
		ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
				getString(R.string.querying_string), 10L, new ProgressDialogUtils.OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils dialog) {
						Toast.makeText(dialog.getmCurContext(), R.string.getwaypoint_timeout_string,
								Toast.LENGTH_SHORT).show();
					}
				});
		// pos is the number of days before today, not a calendar date.
		new SendWaypointsAynsc(activeQQ.getUserID(), activeQQ.getPassword(), activeBuddy.getImei(),
				activeBuddy.getIndex(), activeBuddy.getRole(), pos, handler, this).start();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				if (msg.what == 4) {
					// the track is kept on the Buddy under this date key
					sendBroadcast(new Intent("waypointSuccessfulAction").putExtra("date", (String) msg.obj));
					// The main screen picks up the broadcast, so this screen closes.
					finish();
				} else if (msg.what == 2) {
					sendBroadcast(new Intent("waypointFailedAction"));
					Toast.makeText(WayPointListActivity.this, msg.arg1 == 0
							? getString(R.string.error_network_prompt_string)
							: getString(R.string.error) + msg.arg1, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
}
