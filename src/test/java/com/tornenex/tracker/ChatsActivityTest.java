/*
 * Robolectric tests of ChatsActivity against the watch socket server. Each test seeds chats in the
 * local database, opens the screen and drives its views, then checks the adapter's rows, the
 * database and what the server received. setUp signs in an account with one watch buddy and
 * connects, and tearDown disconnects and stops the server. Sending, recording and fetching finish
 * on other threads, so results are awaited and the main looper is idled for posted UI work. The
 * server keys what it received by the first 14 characters of the watch id, hence
 * WATCH.substring(0, 14).
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.tornenex.tracker.StandIns.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.ChatCellAdapter;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.stubs.WatchSocketServer;
import com.tornenex.tracker.utils.FileUtils;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.MsgListView;

import org.json.JSONObject;
import trackerstub.TrackerHttpStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

/** The chat screen with the watch, against the watch's socket stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatsActivityTest
{
	private static final String ACCOUNT = "13800138000";
	private static final String WATCH = "861234567890123";

	private Application app;
	private WatchSocketServer server;
	private ChatsActivity activity;
	/**
	 * Holds the AMR file written by the latest record call, so tests can check that a dropped take
	 * was deleted.
	 */
	private File take;

	@Before
	public void setUp() throws Exception
	{
		server = StandIns.startWatchServer();
		app = RuntimeEnvironment.getApplication();
		QQConnectList.getInstance().CreateNewUser(app, ACCOUNT, "123456");
		// The screen is expected to show this buddy's nickname as Tom.
		QQConnectList.getInstance().activedUser.AddLoginBuddies(
				new JSONObject("{\"B\":[{\"IN\":1,\"I\":\"" + WATCH + "\",\"N\":\"VG9t\"}]}"));
		StandIns.connect(app);
	}

	@After
	public void tearDown() throws Exception
	{
		StandIns.disconnect(app, server);
	}

	@Test
	public void opensWithNewestAtBottomAndPullLoadsOlder() throws Exception
	{
		long now = System.currentTimeMillis();
		// Stores twenty-five chats one minute apart, with message 1 the newest and message 25 the
		// oldest.
		for (int i = 1; i <= 25; i++) {
			store(new Chat(app, WATCH, 1, i % 2 + 1, new Date(now - i * 60000L), 1, i % 2 == 0 ? 2 : 4, "", 0, 0,
					"message " + i, new Date(now - i * 60000L)));
		}
		open();
		assertEquals("Tom", ((TextView) activity.findViewById(R.id.tv_nickname)).getText().toString());
		// The first page holds the 20 newest chats, sorted oldest first. The newest is therefore
		// at the bottom, and the list starts scrolled to its last row.
		assertEquals(20, adapter().getCount());
		assertEquals("message 1", chat(19).content.text);
		assertEquals("message 20", chat(0).content.text);
		assertEquals(list().getCount() - 1, list().getLastVisiblePosition());

		pullDown();
		// One pull brings the remaining five in at the top. A second pull finds none, and the
		// screen says so by toast.
		assertEquals(25, adapter().getCount());
		assertEquals("message 25", chat(0).content.text);
		pullDown();
		assertEquals("没有更多记录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendsTextAndRefusesEmptyOne() throws Exception
	{
		open();
		activity.findViewById(R.id.tv_send).performClick();
		assertEquals(activity.getString(R.string.cannot_send_empty_message), ShadowToast.getTextOfLatestToast());
		assertEquals(0, adapter().getCount());

		((TextView) activity.findViewById(R.id.et_content)).setText("hello");
		activity.findViewById(R.id.tv_send).performClick();
		// The input is cleared at once, before the server answers.
		assertEquals("", ((TextView) activity.findViewById(R.id.et_content)).getText().toString());
		// State 2 is what a sent text reaches once the server has it.
		await(() -> adapter().getCount() == 1 && chat(0).state == 2);
		assertEquals("hello", new String(server.lastTexts.get(WATCH.substring(0, 14)), StandardCharsets.UTF_8));
		assertEquals(View.GONE, row(0).findViewById(R.id.pb_sending).getVisibility());
	}

	@Test
	public void recordsVoiceToWatchAndToGroup() throws Exception
	{
		open();
		activity.findViewById(R.id.iv_talk_voice).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chat_record_area_ll).getVisibility());

		// 100 frames of 20 ms make a 2-second take, which the row shows as 2".
		byte[] sent = record(R.id.record_individual_btn, 100, 0);
		await(() -> adapter().getCount() == 1 && chat(0).state == 2);
		assertArrayEquals(sent, server.lastVoices.get(WATCH.substring(0, 14)));
		assertEquals(0, chat(0).isGroup);
		assertEquals("2\"", ((TextView) row(0).findViewById(R.id.tv_chatcontent)).getText().toString());

		byte[] groupTake = record(R.id.record_group_btn, 150, 0);

		await(() -> adapter().getCount() == 2 && chat(1).state == 2);
		assertArrayEquals(groupTake, server.lastVoices.get(WATCH.substring(0, 14)));
		assertEquals(1, chat(1).isGroup);
		// After the group take, the individual button must be usable again.
		assertTrue(activity.findViewById(R.id.record_individual_btn).isEnabled());
	}

	@Test
	public void dropsShortTakeAndCancelsOnSlideUp() throws Exception
	{
		open();
		activity.findViewById(R.id.iv_talk_voice).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		// 40 frames is 0.8 seconds, too short to send, so a toast appears and the file is removed.
		record(R.id.record_individual_btn, 40, 0);
		assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
		assertFalse(take.exists());

		// A moveY of -500 slides the finger up off the button before release, which cancels the
		// take. The popup closes, and a second later no row exists, nothing was sent and the file
		// is gone.
		record(R.id.record_group_btn, 100, -500);
		assertEquals(View.GONE, activity.findViewById(R.id.rcChat_popup).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, adapter().getCount());
		assertTrue(server.lastVoices.isEmpty());
		assertFalse(take.exists());
	}

	@Test
	public void asksWatchForRecordingAndPhoto() throws Exception
	{
		open();
		activity.findViewById(R.id.chat_more_iv).performClick();
		final Button getVoice = (Button) activity.findViewById(R.id.ib_get_voice);
		getVoice.performClick();
		// The button stays disabled while the watch's recording is awaited, then returns with its
		// original title.
		assertFalse(getVoice.isEnabled());
		await(() -> adapter().getCount() == 1 && chat(0).state == 4);
		// A received recording has type 2 and state 4, and its row shows the unread dot.
		assertEquals(2, chat(0).type);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.iv_unread).getVisibility());
		await(() -> getVoice.isEnabled() && getVoice.getText().toString().equals(activity.getString(R.string.get_record_title)));

		final Button getImage = (Button) activity.findViewById(R.id.ib_get_image);
		getImage.performClick();
		assertEquals(activity.getString(R.string.wait_for_get_photo), getImage.getText().toString());
		await(() -> adapter().getCount() == 2 && chat(1).state == 4);
		assertEquals(3, chat(1).type);
		// The photo arrives in several segments. The chat counts them all as received, and a
		// thumbnail file is written.
		assertTrue(chat(1).totalSegment > 1 && chat(1).currentSegment == chat(1).totalSegment);
		assertTrue(new File(chat(1).GetNailImageFilePath()).isFile());
		await(() -> getImage.isEnabled() && getImage.getText().toString().equals(activity.getString(R.string.get_photo_title)));
	}

	@Test
	public void downloadsVoiceAndPhotoFromServerThenPlaysAndShows() throws Exception
	{
		TrackerHttpStandIn http = TrackerHttpStandIn.start();
		try {
			long now = System.currentTimeMillis();
			String files = http.baseUrl() + "files/";
			// Both chats carry a download URL on the HTTP server, so their rows start with the
			// download icon shown.
			store(new Chat(app, WATCH, 2, 2, new Date(now - 120000), 0, 4, files + "afd_13800000001_861234567890010_20260105081000.amr_1", 0, 0,
					ACCOUNT + WATCH + "20260105081000voi", new Date(now - 120000)));
			store(new Chat(app, WATCH, 3, 2, new Date(now - 60000), 0, 4, files + "afd_13800000002_861234567890010_20260105082000.jpg_1", 0, 0,
					ACCOUNT + WATCH + "20260105082000img", new Date(now - 60000)));
			open();
			assertEquals(View.VISIBLE, row(0).findViewById(R.id.download_iv).getVisibility());

			row(0).findViewById(R.id.rl_talk_content).performClick();
			// The first tap on a voice row downloads it, and the wait also covers the progress
			// dialog closing.
			await(() -> new File(chat(0).content.voicePath).isFile() && !ShadowDialog.getLatestDialog().isShowing());
			// The media player shadow needs a registered duration for this file, here 1000 ms,
			// before it can play it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat(0).content.voicePath), new ShadowMediaPlayer.MediaInfo(1000, 0));
			row(0).findViewById(R.id.rl_talk_content).performClick();
			// The second tap plays the take: the voice icon becomes selected and the unread dot
			// goes away.
			assertTrue(row(0).findViewById(R.id.iv_voice).isSelected());
			assertEquals(View.GONE, row(0).findViewById(R.id.iv_unread).getVisibility());

			row(1).findViewById(R.id.download_iv).performClick();
			await(() -> new File(chat(1).content.imagePath).isFile() && !ShadowDialog.getLatestDialog().isShowing());
			assertTrue(new File(chat(1).GetNailImageFilePath()).isFile());
			row(1).findViewById(R.id.rl_talk_content).performClick();
			Dialog shown = ShadowDialog.getLatestDialog();
			// Tapping a downloaded photo opens a dialog whose content is an ImageView.
			assertTrue(shown.isShowing() && ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
		} finally {
			// Stopping in finally shuts down the HTTP server even when an assertion fails.
			http.stop();
		}
	}

	@Test
	public void copiesDeletesResendsAndClears() throws Exception
	{
		long now = System.currentTimeMillis();
		// Stores three chats, oldest first: a failed send (state 1), one from the watch (state 4)
		// and a sent one (state 2).
		store(new Chat(app, WATCH, 1, 1, new Date(now - 180000), 1, 1, "", 0, 0, "failed one", new Date(now - 180000)));
		store(new Chat(app, WATCH, 1, 2, new Date(now - 120000), 1, 4, "", 0, 0, "from watch", new Date(now - 120000)));
		store(new Chat(app, WATCH, 1, 1, new Date(now - 60000), 1, 2, "", 0, 0, "sent", new Date(now - 60000)));
		open();

		menu(1, activity.getString(R.string.copy));
		assertEquals("from watch", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		menu(2, activity.getString(R.string.delete_string));
		assertEquals(2, adapter().getCount());
		// Deleting removes the chat from the database too, not only from the adapter.
		assertEquals(2, DataBaseAdapter.GetDBAdapter(app).GetChatsList(ACCOUNT, WATCH, 0, 10).size());

		row(0).findViewById(R.id.iv_send_fail).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
		// The resent text becomes the newest row, so once the server has it the failed one moves
		// from position 0 to position 1.
		await(() -> adapter().getCount() == 2 && chat(1).state == 2 && "failed one".equals(chat(1).content.text));
		assertEquals("failed one", new String(server.lastTexts.get(WATCH.substring(0, 14)), StandardCharsets.UTF_8));

		activity.findViewById(R.id.iv_del).performClick();
		// Clearing asks for confirmation through a NoticeDialog. After its left button, the list
		// and the database are emptied at once, with no await.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
		assertEquals(0, adapter().getCount());
		assertTrue(DataBaseAdapter.GetDBAdapter(app).GetChatsList(ACCOUNT, WATCH, 0, 10).isEmpty());
		assertEquals("删除记录成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineWatchSaysSo() throws Exception
	{
		// With the watch listed as offline on the server, the row ends in state 5 and shows the
		// offline icon.
		server.offlineWatches.add(WATCH);
		open();
		((TextView) activity.findViewById(R.id.et_content)).setText("are you there");
		activity.findViewById(R.id.tv_send).performClick();
		await(() -> adapter().getCount() == 1 && chat(0).state == 5);
		assertEquals(activity.getString(R.string.offline_prompt, "Tom"), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.send_offline_iv).getVisibility());
	}

	private void open()
	{
		activity = Robolectric.buildActivity(ChatsActivity.class).setup().get();
		// 300 ms of main-looper time lets the screen load its first page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private void store(Chat chat)
	{
		DataBaseAdapter.GetDBAdapter(app).AddChat(chat);
	}

	private MsgListView list()
	{
		return (MsgListView) activity.findViewById(android.R.id.list);
	}

	private ChatCellAdapter adapter()
	{
		// MsgListView wraps the adapter to add header or footer views, so the ChatCellAdapter is
		// unwrapped to count only chats.
		return (ChatCellAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private Chat chat(int position)
	{
		return (Chat) adapter().getItem(position);
	}

	private View row(int position)
	{
		// getView is given no view to reuse, so the row is built fresh and reflects the chat's
		// current state even if the list has not redrawn.
		return adapter().getView(position, null, list());
	}

	/** Long-presses the row's message and picks the item of the menu. */
	private void menu(int position, String item)
	{
		row(position).findViewById(R.id.rl_talk_content).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Clicks only the item whose text matches. If none matches, nothing is clicked and the
			// later asserts fail.
			if (item.equals(items.getItem(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pullDown()
	{
		// The selection moves the list to its top before the drag, which then runs from y 10 to
		// 600 in steps of 40.
		list().setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(list(), MotionEvent.ACTION_DOWN, 10);
		for (int y = 40; y <= 600; y += 40) {
			touch(list(), MotionEvent.ACTION_MOVE, y);
		}
		touch(list(), MotionEvent.ACTION_UP, 600);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, int action, float y)
	{
		MotionEvent event = MotionEvent.obtain(0, 0, action, 10, y, 0);
		view.dispatchTouchEvent(event);
		// Each event is recycled after dispatch, because obtain takes events from a shared pool.
		event.recycle();
	}

	/**
	 * Holds the record button, places the AMR of frames 20 ms frames that stands for the take
	 * (the test host's microphone writes none), moves the finger by moveY and lets go.
	 */
	private byte[] record(int buttonId, int frames, float moveY) throws Exception
	{
		// The file is a 6-byte header followed by one 32-byte block per frame, and each block
		// starts with the same frame byte. For example, 100 frames give 6 + 3200 = 3206 bytes.
		byte[] amr = new byte[6 + frames * 32];
		System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, amr, 0, 6);
		for (int i = 6; i < amr.length; i += 32) {
			amr[i] = 0x3C;
		}
		View button = activity.findViewById(buttonId);
		// The file name is built from the current time and must match the one the screen derives
		// for this take. Waiting for the first half of a second lets the write and the press both
		// happen before the clock's second changes.
		while (System.currentTimeMillis() % 1000 > 500) {
			Thread.sleep(10);
		}
		take = new File(FileUtils.GetAmrAudioPath(app, ACCOUNT + WATCH + Utils.sdf_yMdHms_nocommond.format(new Date())));
		Files.write(take.toPath(), amr);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// The press lands near the button's top. The move and the release are both offset by
		// moveY, so a moveY of 0 releases on the button.
		touch(button, MotionEvent.ACTION_DOWN, at[1] + 5);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rcChat_popup).getVisibility());
		touch(button, MotionEvent.ACTION_MOVE, at[1] + moveY);
		touch(button, MotionEvent.ACTION_UP, at[1] + moveY);
		return amr;
	}
}
