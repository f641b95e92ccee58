/*
 * Stores chats and notifications in one SQLite file through a SQLiteOpenHelper, which creates both
 * tables on first use. Every row carries the account id and every query filters on it, so accounts
 * share the file but not their data. Public methods lock the single instance. The private
 * QueryChats, reached only from them, rebuilds Chat objects from the columns listed in
 * CHAT_COLUMNS.
 */
package com.tornenex.tracker.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tornenex.tracker.datastorage.Chat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's SQLite store: the chats with each watch and the push notification messages, both kept
 * per account. One instance for the process; every method is safe to call from any thread, and the
 * database reopens on demand after CloseTrackerDataBase.
 */
public class DataBaseAdapter {

	private static final String DB_NAME = "tracker.db";
	private static final int DB_VERSION = 1;
	private static final String CHATS = "chats";
	private static final String NOTIFICATIONS = "notifications";
	/**
	 * This SELECT order fixes the cursor indexes used in QueryChats: imei is 0, userid is 14.
	 */
	private static final String CHAT_COLUMNS = "imei, type, direction, date, hasread, state, servicepath, roleindex, "
			+ "isgroup, content, localdate, totalsegment, currentsegment, duration, userid";

	private static DataBaseAdapter instance = null;

	private final Context context;
	private final SQLiteOpenHelper helper;

	private DataBaseAdapter(Context context) {
		this.context = context;
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Chats are keyed by account plus the chat's own key, so storing the same message
				// again replaces it.
				db.execSQL("CREATE TABLE " + CHATS + " (userid TEXT NOT NULL, chatkey TEXT NOT NULL, imei TEXT, "
						+ "type INTEGER, direction INTEGER, date INTEGER, hasread INTEGER, state INTEGER, "
						+ "servicepath TEXT, roleindex INTEGER, isgroup INTEGER, content TEXT, localdate INTEGER, "
						+ "totalsegment INTEGER, currentsegment INTEGER, duration INTEGER, "
						+ "PRIMARY KEY (userid, chatkey))");
				// Notifications are keyed by account plus the server's message id.
				db.execSQL("CREATE TABLE " + NOTIFICATIONS + " (userid TEXT NOT NULL, msgid TEXT NOT NULL, "
						+ "imei TEXT, time TEXT, content TEXT, hasread INTEGER, PRIMARY KEY (userid, msgid))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** The store of the running application (a new one only when the application itself is new). */
	public static synchronized DataBaseAdapter GetDBAdapter(Context context) {
		// The instance is rebuilt only when the application context differs; only that context is
		// kept, never the caller's.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new DataBaseAdapter(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void CloseTrackerDataBase() {
		// Closes the open database; the helper opens it again on the next get call.
		helper.close();
	}

	/** Stores the chat, replacing the stored copy of the same message (same key). */
	public synchronized void AddChat(Chat chat) {
		ContentValues values = new ContentValues();
		// userid is NOT NULL, so a chat without an account is stored under the empty id.
		values.put("userid", chat.userID == null ? "" : chat.userID);
		values.put("chatkey", chat.GetKey());
		values.put("imei", chat.imei);
		values.put("type", chat.type);
		values.put("direction", chat.direction);
		values.put("date", chat.dateInterval);
		values.put("hasread", chat.hasRead);
		values.put("state", chat.state);
		values.put("servicepath", chat.servicePath);
		values.put("roleindex", chat.roleIndexReceived);
		values.put("isgroup", chat.isGroup);
		values.put("content", chat.GetContentValue());
		values.put("localdate", chat.localDateInterval);
		values.put("totalsegment", chat.totalSegment);
		values.put("currentsegment", chat.currentSegment);
		values.put("duration", chat.content.duration);
		// Replace drops the old row and writes this one whole, so a chat's read flag or state is
		// updated by storing it again.
		helper.getWritableDatabase().insertWithOnConflict(CHATS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** A page of the chats with the watch, newest first: at most count, after the newest offset. */
	public synchronized List<Chat> GetChatsList(String userId, String imei, int offset, int count) {
		// Order and paging travel in the where text, which QueryChats appends after WHERE; offset
		// 20 and count 20 give the 21st to 40th newest by local date.
		return QueryChats("userid = ? AND imei = ? ORDER BY localdate DESC LIMIT ? OFFSET ?",
				new String[] {userId, imei, String.valueOf(count), String.valueOf(offset)});
	}

	/** The stored message of that watch, date, direction (1 sent, 2 received) and sender's role, or null. */
	public synchronized Chat GetChat(String userId, String imei, Date date, int direction, int roleIndexReceived) {
		// The date matches as milliseconds; when several rows match, the first returned is used.
		List<Chat> chats = QueryChats("userid = ? AND imei = ? AND date = ? AND direction = ? AND roleindex = ?",
				new String[] {userId, imei, String.valueOf(date.getTime()), String.valueOf(direction),
						String.valueOf(roleIndexReceived)});
		return chats.isEmpty() ? null : chats.get(0);
	}

	public synchronized void DeleteChat(String userId, Chat chat) {
		// Only this chat's key under this account is removed.
		helper.getWritableDatabase().delete(CHATS, "userid = ? AND chatkey = ?", new String[] {userId, chat.GetKey()});
	}

	public synchronized void DeleteAllChats(String userId, String imei) {
		helper.getWritableDatabase().delete(CHATS, "userid = ? AND imei = ?", new String[] {userId, imei});
	}

	/** Received chats with the watch that are not read yet. */
	public synchronized long GetUnreadCountOfChats(String userID, String imei) {
		return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), CHATS,
				"userid = ? AND imei = ? AND direction = 2 AND hasread = 0", new String[] {userID, imei});
	}

	/**
	 * Stores the messages of the GetPushMessages reply: {"M":[{"ID":id, "I":imei, "T":time, "C":text}, ...]}.
	 * A message already stored (same ID) is kept as it is.
	 */
	public synchronized void AddAllNotificationMessages(String userID, JSONObject json) {
		// A reply without an M array stores nothing.
		JSONArray array = json.optJSONArray("M");
		if (array == null) {
			return;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			// Entries that are not objects are skipped; missing keys become empty strings through
			// optString.
			if (item == null) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("userid", userID);
			values.put("msgid", item.optString("ID"));
			values.put("imei", item.optString("I"));
			values.put("time", item.optString("T"));
			values.put("content", item.optString("C"));
			values.put("hasread", 0);
			// Ignore on conflict keeps the stored row, so a message fetched again keeps its read
			// flag.
			db.insertWithOnConflict(NOTIFICATIONS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	public synchronized long GetNotificationMessagesUnreadCount(String userID) {
		return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), NOTIFICATIONS,
				"userid = ? AND hasread = 0", new String[] {userID});
	}

	/** The account's notifications, newest first; each row holds msgid, imei, time, content and hasread. */
	public synchronized List<ContentValues> GetNotificationMessages(String userID) {
		List<ContentValues> messages = new ArrayList<ContentValues>();
		// The order is that of the time column compared as text.
		Cursor cursor = helper.getReadableDatabase().query(NOTIFICATIONS,
				new String[] {"msgid", "imei", "time", "content", "hasread"}, "userid = ?", new String[] {userID},
				null, null, "time DESC");
		try {
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				// Copies every selected column into values under its column name.
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				messages.add(values);
			}
		} finally {
			// Closed in finally, so a failure while reading still frees the cursor.
			cursor.close();
		}
		return messages;
	}

	/** Marks all the account's notifications as read. */
	public synchronized void SetNotificationMessagesRead(String userID) {
		ContentValues values = new ContentValues();
		values.put("hasread", 1);
		// Only unread rows are written; rows already read stay untouched.
		helper.getWritableDatabase().update(NOTIFICATIONS, values, "userid = ? AND hasread = 0", new String[] {userID});
	}

	/**
	 * Not synchronized itself; every caller shown here already holds the instance lock.
	 */
	private List<Chat> QueryChats(String where, String[] args) {
		List<Chat> chats = new ArrayList<Chat>();
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"SELECT " + CHAT_COLUMNS + " FROM " + CHATS + " WHERE " + where, args);
		try {
			while (cursor.moveToNext()) {
				// Columns 0 to 10 go through the constructor; 11 to 14 are set on the built chat
				// afterwards.
				Chat chat = new Chat(context, cursor.getString(0), cursor.getInt(1), cursor.getInt(2),
						new Date(cursor.getLong(3)), cursor.getInt(4), cursor.getInt(5), cursor.getString(6),
						cursor.getInt(7), cursor.getInt(8), cursor.getString(9), new Date(cursor.getLong(10)));
				chat.totalSegment = cursor.getInt(11);
				chat.currentSegment = cursor.getInt(12);
				chat.content.duration = cursor.getInt(13);
				chat.userID = cursor.getString(14);
				chats.add(chat);
			}
		} finally {
			cursor.close();
		}
		return chats;
	}
}
