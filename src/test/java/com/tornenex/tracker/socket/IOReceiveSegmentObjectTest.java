/*
 * Builds IOReceiveSegmentObject for a user and a watch, then checks the chat row it keeps in
 * DataBaseAdapter. The row is created at construction with state 3 and ends with state 4 and a
 * file holding the joined segments. One test feeds every segment out of order and expects finish.
 * The other feeds only some segments and calls ReceiveSegmentFailed, expecting a timeout event and
 * a file joined from just the segments that came.
 */
package com.tornenex.tracker.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A voice or image that comes in segments is joined in index order into the chat's file. */
@RunWith(RobolectricTestRunner.class)
public class IOReceiveSegmentObjectTest
{
	private static final String USER = "13800000002";
	private static final String IMEI = "860000000000002";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private final IOReceiveSegmentObject.IOReceiveSegmentInterface callbacks = new IOReceiveSegmentObject.IOReceiveSegmentInterface()
	{
		public void IOReceiveSegmentInitBlock(IOReceiveSegmentObject o) { events.add("init"); }
		public void IOReceiveSegmentSuccessBlock(IOReceiveSegmentObject o) { events.add("segment"); }
		public void IOReceiveSegmentTimeoutBlock(IOReceiveSegmentObject o) { events.add("timeout"); }
		public void IOReceiveSegmentFinishBlock(IOReceiveSegmentObject o) { events.add("finish"); }
	};

	@Before
	public void signIn()
	{
		// The chat row is looked up under USER, so that user is created before each test.
		QQConnectList.getInstance().CreateNewUser(context, USER, "secret");
	}

	private Chat stored(Date date)
	{
		// Each test uses its own date, because the row is found by user, watch and the date the
		// receiver was built with.
		return DataBaseAdapter.GetDBAdapter(context).GetChat(USER, IMEI, date, 2, 0);
	}

	@Test
	public void segmentsInAnyOrderAreJoinedByIndexIntoTheVoiceFile() throws Exception
	{
		Date date = new Date(1700000000000L);
		IOReceiveSegmentObject receive = new IOReceiveSegmentObject(context, callbacks, IMEI, date, 2, 3);
		// The row is written when the receiver is built, before any segment arrives.
		assertEquals(3, stored(date).state);

		// Segments arrive as 2, 0, 1, and finish comes with the last missing one. The file is
		// written in index order: the header bytes, then segment 1, then segment 2.
		receive.AddSegmentData(2, new byte[] {7, 8});
		receive.AddSegmentData(0, "#!AMR\n".getBytes("US-ASCII"));
		receive.AddSegmentData(1, new byte[] {4, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});

		assertTrue(events.contains("finish"));
		Chat chat = stored(date);
		assertEquals(4, chat.state);
		// The stored row carries the receiver's key.
		assertEquals(receive.key, chat.GetKey());
		byte[] file = Files.readAllBytes(new File(chat.GetFilePath()).toPath());
		assertArrayEquals(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 4, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 7, 8}, file);
		receive.Clear();
	}

	@Test
	public void failureJoinsTheSegmentsThatCameWithoutGaps() throws Exception
	{
		Date date = new Date(1700000100000L);
		IOReceiveSegmentObject receive = new IOReceiveSegmentObject(context, callbacks, IMEI, date, 3, 3);
		// Index 1 never arrives. On failure, the segments that did come, 0 and 2, are joined in
		// index order with nothing in the gap, giving {1, 3}.
		receive.AddSegmentData(2, new byte[] {3});
		receive.AddSegmentData(0, new byte[] {1});
		receive.ReceiveSegmentFailed();
		receive.Clear();
		// Idled before the checks so anything the failure posted to the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(events.contains("timeout"));
		Chat chat = stored(date);
		assertEquals(4, chat.state);
		assertArrayEquals(new byte[] {1, 3}, Files.readAllBytes(new File(chat.GetFilePath()).toPath()));
	}
}
