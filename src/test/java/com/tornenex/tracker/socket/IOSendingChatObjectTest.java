/*
 * Follows the chat row that IOSendingChatObject stores through a send. Building the object stores
 * the row at state 0, IOSendSuccess sets it to 2, and with no reply from the watch it ends at 5
 * with a finish event. A voice that is never marked sent is stored at 1 and reported offline, and
 * DeviceOffline right after building stores 5. Rows are found by user, watch and the chat's
 * dateInterval, so two chats in one test need different times.
 */
package com.tornenex.tracker.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A chat being sent is stored at once, and its stored state follows the send and the watch's reply. */
@RunWith(RobolectricTestRunner.class)
public class IOSendingChatObjectTest
{
	private static final String USER = "13800000001";
	private static final String IMEI = "860000000000001";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private final IOSendingChatObject.IOSendingChatInterface callbacks = new IOSendingChatObject.IOSendingChatInterface()
	{
		public void IOSendingChatInitBlock(IOSendingChatObject task) { events.add("init"); }
		public void IOSendingChatSuccessBlock(IOSendingChatObject task) { events.add("success"); }
		public void IOSendingChatFinishBlock(IOSendingChatObject task) { events.add("finish"); }
		public void IOSendingChatOfflineBlock(IOSendingChatObject task) { events.add("offline"); }
		public void IOSendingChatTimeoutBlock(IOSendingChatObject task) { events.add("timeout"); }
	};

	@Before
	public void signIn()
	{
		// The chat rows belong to USER, so that user is created before each test.
		QQConnectList.getInstance().CreateNewUser(context, USER, "secret");
	}

	private int storedState(IOSendingChatObject task)
	{
		return DataBaseAdapter.GetDBAdapter(context).GetChat(USER, IMEI, new Date(task.chat.dateInterval), 1, 0).state;
	}

	private void idleUntil(String event) throws InterruptedException
	{
		// Waits on real time as well as the looper, about 10 s at most.
		for (int i = 0; i < 200 && !events.contains(event); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(event + " never came", events.contains(event));
	}

	@Test
	public void sentTextGoesFromSendingToSentToUnconfirmedInOneRow() throws Exception
	{
		IOSendingChatObject task = new IOSendingChatObject(context, callbacks, 0, 300, IMEI, "hello");
		// The row is stored as soon as the task is built, at state 0, before anything is sent.
		assertEquals(0, storedState(task));

		task.IOSendSuccess();
		assertEquals(2, storedState(task));

		idleUntil("finish");
		// After the wait with no watch reply, the same row moves to 5; the list holding exactly
		// one chat shows no second row was made.
		assertEquals(5, storedState(task));
		assertEquals(1, DataBaseAdapter.GetDBAdapter(context).GetChatsList(USER, IMEI, 0, 20).size());
		assertEquals("hello", DataBaseAdapter.GetDBAdapter(context).GetChatsList(USER, IMEI, 0, 20).get(0).content.text);
	}

	@Test
	public void voiceNeverSentIsStoredFailedAndReportedOffline() throws Exception
	{
		IOSendingChatObject task = new IOSendingChatObject(context, callbacks, 0, 300, IMEI, "voice1", 1);
		// A voice that is never marked sent reports offline by itself after a wait.
		idleUntil("offline");
		assertEquals(1, storedState(task));
	}

	@Test
	public void watchReplyEndsTheWait() throws Exception
	{
		IOSendingChatObject offline = new IOSendingChatObject(context, callbacks, 0, 300, IMEI, "a");
		offline.DeviceOffline();
		assertEquals(5, storedState(offline));

		// 5 ms apart, so the second chat gets a different dateInterval in milliseconds and its own
		// row.
		Thread.sleep(5);
		IOSendingChatObject received = new IOSendingChatObject(context, callbacks, 0, 300, IMEI, "b");
		received.IOSendSuccess();
		received.DeviceReceivedSuccess();
		// After 600 ms of real time with the looper idled, the watch's reply keeps this row at 2,
		// while the offline row stays at 5.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, storedState(received));
		assertEquals(5, storedState(offline));
	}
}
