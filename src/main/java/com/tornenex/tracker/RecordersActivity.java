/*
 * Loads the signed-in account's stored notification rows from DataBaseAdapter once in onCreate and
 * shows them in a ListView through an inner adapter. Each row shows its time, the sender and its
 * text, plus a dot when it was unread. After the rows are read, the database is told that all of
 * the account's messages are read. With no signed-in account the list stays empty and the empty
 * view shows.
 */
package com.tornenex.tracker;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.service.TorneNexApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's notification messages that the main screen fetched and stored, newest first. Those
 * not seen before carry the unread mark; opening the screen marks them all read.
 */
public class RecordersActivity extends AtttacBaseActivity {
	/**
	 * Starts as an empty list so that getCount works when no account is signed in and the database
	 * is never read.
	 */
	private List<ContentValues> messages = new ArrayList<ContentValues>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorder);
		TorneNexApplication.addActivity(this);

		findViewById(R.id.record_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		QQConnect user = QQConnectList.getInstance().activedUser;
		if (user != null) {
			DataBaseAdapter db = DataBaseAdapter.GetDBAdapter(this);
			// The rows are fetched before SetNotificationMessagesRead runs, so they still carry
			// the hasread values from before this visit.
			messages = db.GetNotificationMessages(user.getUserID());
			db.SetNotificationMessagesRead(user.getUserID());
		}
		ListView listView = (ListView) findViewById(R.id.record_listview);
		// An empty list shows the none_notification_rl view instead of a blank list.
		listView.setEmptyView(findViewById(R.id.none_notification_rl));
		listView.setAdapter(new MessagesAdapter(user));
	}

	private class MessagesAdapter extends BaseAdapter {
		/**
		 * May be null; every row then falls back to showing the raw IMEI.
		 */
		private final QQConnect user;

		MessagesAdapter(QQConnect user) {
			this.user = user;
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the ID; the adapter declares no stable IDs.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and every field below is set again so no old text
			// survives.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.records_item, parent, false);
			}
			ContentValues message = messages.get(position);
			String imei = message.getAsString("imei");
			// The message's "imei" is looked up among the account's watches; a missing watch or an
			// empty nickname shows the IMEI instead.
			Buddy buddy = user == null ? null : user.getBuddyWithID(imei);
			String name = buddy == null ? null : buddy.getNickName();
			((TextView) convertView.findViewById(R.id.recorder_time)).setText(message.getAsString("time"));
			((TextView) convertView.findViewById(R.id.recorder_imei)).setText(name == null || name.length() == 0 ? imei : name);
			((TextView) convertView.findViewById(R.id.tv_msg)).setText(message.getAsString("content"));
			// hasread 0 shows the dot. INVISIBLE rather than GONE keeps the dot's space, so read
			// and unread rows line up.
			convertView.findViewById(R.id.iv_unread).setVisibility(
					message.getAsInteger("hasread") == 0 ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
