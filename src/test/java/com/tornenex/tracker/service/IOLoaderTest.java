package com.tornenex.tracker.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue.PackageStatusManager;
import com.tornenex.tracker.stubs.WatchSocketServer;
import com.tornenex.tracker.utils.GlobalAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/** Chats, a photo request and a command go through IOLoader to the watch's socket stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IOLoaderTest
{
	private static final String ACCOUNT = "13800138000";
	private static final String WATCH = "861234567890123";

	private Application app;
	private WatchSocketServer server;

	@Before
	public void setUp() throws Exception
	{
		// The singletons keep the Context of the test that made them; each test has a new one.
		for (Object[] singleton : new Object[][] { { IOLoader.class, "defaultObject" },
				{ IOPackageStatusManagerQueue.class, "defaultOject" }, { DataBaseAdapter.class, "instance" } }) {
			Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		server = new WatchSocketServer(0);
		System.setProperty("tracker.socket.host", "127.0.0.1");
		System.setProperty("tracker.socket.port", String.valueOf(server.getPort()));
		app = RuntimeEnvironment.getApplication();
		QQConnectList.getInstance().CreateNewUser(app, ACCOUNT, "123456");
		IOLoader.getInstance(app);
		app.sendBroadcast(new Intent(GlobalAction.ActionCreator(app, "AppLoginSuccess")));
	}

	@After
	public void tearDown() throws Exception
	{
		app.sendBroadcast(new Intent(GlobalAction.ActionCreator(app, "AppLogoutSuccess")));
		shadowOf(Looper.getMainLooper()).idle();
		server.close();
	}

	@Test
	public void textToAnsweringWatchEndsSent() throws Exception
	{
		IOLoader.getInstance(app).SendTextPackage(WATCH, "hello");

		awaitBroadcast("SendChatSuccess");
		assertEquals("hello", new String(server.lastTexts.get(WATCH.substring(0, 14)), StandardCharsets.UTF_8));
		assertEquals(2, storedChat(WATCH).state);
	}

	@Test
	public void textToOfflineWatchEndsOffline() throws Exception
	{
		server.offlineWatches.add(WATCH);
		IOLoader.getInstance(app).SendTextPackage(WATCH, "are you there");

		awaitBroadcast("SendChatOffline");
		assertEquals(5, storedChat(WATCH).state);
		assertTrue(server.lastTexts.isEmpty());
	}

	@Test
	public void photoArrivesInSegmentsAndIsSaved() throws Exception
	{
		Button button = new Button(app);
		IOLoader.getInstance(app).SendGetPhotoPackage(WATCH, (byte) 0, (byte) 0, button,
				new String[] { "wait", "getting", "progress", "done" }, new Screen());

		Chat chat = awaitBroadcast("ReceiveChatSegmentFinish");
		assertTrue(chat.totalSegment > 1);
		assertArrayEquals(server.lastPhotos.get(WATCH.substring(0, 14)), Files.readAllBytes(Paths.get(chat.GetFilePath())));
		assertEquals(4, storedChat(WATCH).state);
		await(button::isEnabled);
	}

	@Test
	public void findWatchStatusReachesButtonAndButtonComesBack() throws Exception
	{
		final Button find = new Button(app);
		find.setTag("12");
		Screen screen = new Screen();
		IOLoader.getInstance(app).SendCommandPackage(WATCH, (byte) 12, (byte) 0, find,
				new String[] { "finding", "found" }, screen);

		assertFalse(find.isEnabled());
		assertEquals("finding", find.getText().toString());
		await(() -> "found".equals(find.getText().toString()));
		await(find::isEnabled);
		assertTrue(screen.finished);
	}

	private Chat storedChat(String imei)
	{
		return DataBaseAdapter.GetDBAdapter(app).GetChatsList(ACCOUNT, imei, 0, 1).get(0);
	}

	private Chat awaitBroadcast(final String name) throws Exception
	{
		final String action = GlobalAction.ActionCreator(app, name);
		final Intent[] found = new Intent[1];
		await(() -> {
			for (Intent intent : shadowOf(app).getBroadcastIntents()) {
				if (action.equals(intent.getAction())) {
					found[0] = intent;
				}
			}
			return found[0] != null;
		});
		return (Chat) found[0].getSerializableExtra("chat");
	}

	/** Idles the main looper until the condition holds, for up to 10 s. */
	private static void await(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** What a screen does with the status of its request: it lets the manager go once done. */
	private static class Screen implements IOPackageStatusManagerQueue.PackageStatusManagerCallBack
	{
		boolean finished;

		public void PackageStatusManagerNormal(PackageStatusManager manager) {}

		public void PackageStatusManagerFinish(PackageStatusManager manager)
		{
			finished = true;
			IOPackageStatusManagerQueue.getInstance(null).ClearManager(manager.sequence);
		}

		public void PackageStatusManagerTimeout(PackageStatusManager manager) {}

		public void PackageStatusManagerFailed(PackageStatusManager manager) {}

		public void PackageStatusManagerOffline(PackageStatusManager manager) {}
	}
}
