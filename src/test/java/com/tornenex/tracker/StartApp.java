package com.tornenex.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.stubs.WatchSocketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import trackerstub.TrackerHttpStandIn;

/**
 * The start command (see the README): brings up the stand-ins of stubs/, runs the app from its
 * launcher, TrainsActivity, in Robolectric, signs in as the seeded account on the sign-in screen
 * and saves a PNG of the screen it reaches (the system property start.png, by default
 * target/tracker-screen.png). Not a test: surefire runs it only when asked with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		TrackerHttpStandIn http = TrackerHttpStandIn.start();
		WatchSocketServer socket = new WatchSocketServer(0);
		System.setProperty(HttpsComposer.API_BASE_SETTING, http.baseUrl());
		System.setProperty("tracker.socket.host", "127.0.0.1");
		System.setProperty("tracker.socket.port", String.valueOf(socket.getPort()));

		Activity screen = Robolectric.buildActivity(TrainsActivity.class).setup().get();
		// A second of looper time lets the launcher screen get as far as starting the next screen
		// before follow looks for it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Two hops from the launcher; which screens these are depends on the app, so the next step
		// checks what was reached.
		screen = follow();
		screen = follow();
		// Only the sign-in screen gets input; if the app went straight on, the screen reached is
		// used as it is.
		if (screen instanceof LoginDefaultActivity)
		{
			final Activity login = screen;
			((EditText) login.findViewById(R.id.login_account_et)).setText(System.getProperty("start.account", "13800000001"));
			((EditText) login.findViewById(R.id.login_password_et)).setText(System.getProperty("start.password", "123456"));
			login.findViewById(R.id.login_btn).performClick();
			// The sign-in screen finishing marks the login as handled; the screen it started is
			// then followed.
			await(() -> login.isFinishing());
			screen = follow();
		}
		final Activity reached = screen;
		if (reached instanceof TrackerActivity)
		{
			// On the tracker screen, the test waits until the map container is visible so the PNG
			// shows the map area, not an earlier state.
			await(() -> reached.findViewById(R.id.map_ll).getVisibility() == View.VISIBLE);
		}
		View root = reached.getWindow().getDecorView();
		// A full ARGB_8888 bitmap at the decor view's size. PNG is lossless, so the quality of 100
		// passed below has no effect.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("start.png", "target/tracker-screen.png")).getAbsoluteFile();
		// Parent folders are created so a start.png path into a new folder works; getAbsoluteFile
		// gives a bare file name a parent.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("reached " + reached.getClass().getSimpleName() + "; screen saved to " + png);
		socket.close();
		http.stop();
	}

	/** Opens the screen the current one started, as the system would. */
	private static Activity follow()
	{
		// getNextStartedActivity removes the Intent it returns, so each call follows a later
		// start; null means the current screen started nothing.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("no screen was started", next != null);
		return Robolectric.buildActivity(classOf(next), next).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent)
	{
		try
		{
			// Follows explicit Intents only, whose component names the screen class to build.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void await(Callable<Boolean> condition) throws Exception
	{
		// Up to 300 rounds, about 15 s of looper time, which is longer than StandIns.await allows,
		// to cover the whole sign-in path.
		for (int i = 0; i < 300 && !condition.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}
}
