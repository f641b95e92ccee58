/*
 * Fetches the active watch's daily step records with GetStepsAynsc and shows them through an
 * adapter that reads the JSONArray held in days. The handler swaps in the array on what 3 and
 * refreshes the list; until then the empty view shows. Without an active buddy no request is made
 * and the list stays empty.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.GetStepsAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The active watch's steps per day, newest first, with the distance and calories the server
 * reckons for them.
 */
public class HealthListActivity extends AtttacBaseActivity {
	/**
	 * Starts empty so the adapter has a valid length before the server answers; it is only ever
	 * replaced whole, never edited.
	 */
	private JSONArray days = new JSONArray();
	private BaseAdapter adapter;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_list_layout);
		TorneNexApplication.addActivity(this);
		// The handler must exist before the request below, which is given it.
		initHandler();

		findViewById(R.id.health_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String nickName = TorneNexTool.getNicName();
		if (nickName != null && nickName.length() > 0) {
			((TextView) findViewById(R.id.health_title)).setText(nickName);
		}
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		adapter = new DaysAdapter();
		listView.setAdapter(adapter);

		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		Buddy activeBuddy = activeQQ == null ? null : activeQQ.getActiveBuddy();
		if (activeBuddy != null) {
			ProgressDialogUtils.getInstance().createProgressDialog(this, null,
					getString(R.string.loading_data_prompt_string), 0, null);
			new GetStepsAynsc(activeQQ.getUserID(), activeQQ.getPassword(), activeBuddy.getImei(),
					activeBuddy.getIndex(), activeBuddy.getRole(), handler, this).start();
		}
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				if (msg.what == 3) {
					// Each element is an object with D as the day text, S as steps, M as metres
					// and C as calories, as getView reads them.
					days = (JSONArray) msg.obj;
					adapter.notifyDataSetChanged();
				} else if (msg.what == 1) {
					Toast.makeText(HealthListActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private class DaysAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return days.length();
		}

		@Override
		public Object getItem(int position) {
			return days.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.health_list_item, parent, false);
			}
			// Missing keys give empty text or 0 through optString and optInt. Metres become
			// kilometres: M 2350 is passed as 2.35 to the distance format.
			JSONObject day = days.optJSONObject(position);
			((TextView) convertView.findViewById(R.id.calendar_today_tv)).setText(day.optString("D"));
			((TextView) convertView.findViewById(R.id.step_label_tv)).setText(
					getString(R.string.step_format, day.optInt("S")));
			((TextView) convertView.findViewById(R.id.distance_tv)).setText(
					getString(R.string.distance, day.optInt("M") / 1000.0));
			((TextView) convertView.findViewById(R.id.calories_tv)).setText(
					getString(R.string.calories_format, day.optInt("C")));
			return convertView;
		}
	}
}
