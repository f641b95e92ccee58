package com.tornenex.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.stubs.WatchSocketServer;
import com.tornenex.tracker.utils.GlobalAction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import trackerstub.TrackerHttpStandIn;

/**
 * What the tests share: the HTTP stand-in, started for each test of a class that extends this one
 * with the API setting pointed at it; signing in through it as the sign-in screen does; the socket
 * stand-in; and idling the main looper until a state is reached.
 */
public abstract class StandIns
{
	/** The seeded watch, whose admin is 13800000001. */
	public static final String WATCH = "861234567890010";
	/**
	 * Replaced before every test by startServer; subclasses seed watch data through it, as in
	 * server.watch(WATCH).
	 */
	protected TrackerHttpStandIn server;

	@Before
	public void startServer() throws Exception
	{
		server = TrackerHttpStandIn.start();
		System.setProperty(HttpsComposer.API_BASE_SETTING, server.baseUrl());
	}

	@After
	public void stopServer()
	{
		server.stop();
		// Clearing the setting and the active user keeps one test's server URL and account from
		// reaching the next test.
		System.clearProperty(HttpsComposer.API_BASE_SETTING);
		QQConnectList.getInstance().activedUser = null;
	}

	/** Idles the main looper until the condition holds, for up to 10 s. */
	public static void await(Callable<Boolean> condition) throws Exception
	{
		// At most 200 rounds of 50 ms of looper time each. The 20 ms real sleep lets replies from
		// background threads post to the looper, and the next idle runs them.
		for (int i = 0; i < 200 && !condition.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// Checked once more after the loop, so a condition that became true on the last round
		// still passes; otherwise the test fails with "timed out".
		assertTrue("timed out", condition.call());
	}

	/** Signs the account in through the stand-in, as the sign-in screen does, keeping its watches. */
	public static void signIn(Context context, String account, String password) throws Exception
	{
		// A one-element array lets the anonymous Handler hand the reply back to this method.
		final Message[] reply = new Message[1];
		HttpsComposer.Login(context, new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Copied with Message.obtain because the Message given to handleMessage is
				// recycled once it returns.
				reply[0] = Message.obtain(msg);
			}
		}, account, password);
		await(() -> reply[0] != null);
		// CreateNewUser comes first because the next step reads activedUser; the reply's obj is
		// taken as the login JSON holding the watches.
		QQConnectList.getInstance().CreateNewUser(context, account, password);
		QQConnectList.getInstance().activedUser.AddLoginBuddies((JSONObject) reply[0].obj);
	}

	/** Starts the socket stand-in on a free port and points the socket setting at it, with new socket singletons. */
	public static WatchSocketServer startWatchServer() throws Exception
	{
		// Dropped first so IOLoader, the queue and the database adapter are built anew, not reused
		// from an earlier test's Context.
		dropSocketSingletons();
		WatchSocketServer watch = new WatchSocketServer(0);
		System.setProperty("tracker.socket.host", "127.0.0.1");
		System.setProperty("tracker.socket.port", String.valueOf(watch.getPort()));
		return watch;
	}

	/** IOLoader connects and logs in, as after the app's sign-in. */
	public static void connect(Context context)
	{
		IOLoader.getInstance(context);
		// getInstance comes first so IOLoader already exists, built with this Context, when the
		// sign-in broadcast goes out.
		context.sendBroadcast(new Intent(GlobalAction.ActionCreator(context, "AppLoginSuccess")));
	}

	/** IOLoader lets the link go, as after the app's sign-out, and the socket stand-in stops. */
	public static void disconnect(Context context, WatchSocketServer watch) throws IOException
	{
		context.sendBroadcast(new Intent(GlobalAction.ActionCreator(context, "AppLogoutSuccess")));
		shadowOf(Looper.getMainLooper()).idle();
		watch.close();
	}

	/** The socket singletons keep the Context of the test that made them. */
	public static void dropSocketSingletons() throws Exception
	{
		// Each pair names a class and its static singleton field, which is set to null by
		// reflection. The names must match the declared fields exactly, or getDeclaredField
		// throws.
		for (Object[] singleton : new Object[][] { { IOLoader.class, "defaultObject" },
				{ IOPackageStatusManagerQueue.class, "defaultOject" }, { DataBaseAdapter.class, "instance" } })
		{
			Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
