/*
 * Tests the ProgressDialogUtils singleton on a BaseActivity. A dialog with a timeout argument of 1
 * calls the listener once and closes. A new dialog closes the one before it. Destroying the screen
 * closes the dialog and cancels its pending timeout. timeouts counts listener calls, and idleFor
 * runs the main looper in real time until a timeout is counted or the limit passes.
 */
package com.tornenex.tracker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The shared progress dialog that every request shows: its timeout, and its end with the screen. */
@RunWith(RobolectricTestRunner.class)
public class ProgressDialogUtilsTest
{
	/**
	 * A one-element array lets the anonymous listener count its calls.
	 */
	private final int[] timeouts = { 0 };
	private final ProgressDialogUtils.OnTimeOutListener listener = new ProgressDialogUtils.OnTimeOutListener()
	{
		@Override
		public void onTimeOut(ProgressDialogUtils progressDialogUtils)
		{
			timeouts[0]++;
		}
	};

	private void idleFor(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		// Stops early once a timeout is counted; the sleep lets real time pass for the dialog's
		// timer.
		while (System.currentTimeMillis() < end && timeouts[0] == 0)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void noReplyInTimeCallsTheListenerAndClosesTheDialog() throws Exception
	{
		ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
		// An empty title falls back to the wait_string header, while the message is shown as
		// given.
		ProgressDialog dialog = ProgressDialogUtils.getInstance().createProgressDialog(screen.get(), "", "Sending", 1, listener);
		assertTrue(dialog.isShowing());
		assertEquals(screen.get().getString(R.string.wait_string),
				((TextView) dialog.findViewById(R.id.header_title)).getText().toString());
		assertEquals("Sending", ((TextView) dialog.findViewById(R.id.message)).getText().toString());

		// Up to 5 s, ending as soon as the listener runs.
		idleFor(5000);
		assertEquals(1, timeouts[0]);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aNewDialogClosesTheOneBefore()
	{
		BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
		ProgressDialog first = ProgressDialogUtils.getInstance().createProgressDialog(screen, 0, null);
		// The second call closes the first dialog, so only one shows at a time.
		ProgressDialog second = ProgressDialogUtils.getInstance().createProgressDialog(screen, 0, null);
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
		// Dismissed so the singleton does not carry a showing dialog into the next test.
		ProgressDialogUtils.getInstance().dismissProgressDialog();
	}

	@Test
	public void closingTheScreenDropsThePendingTimeout() throws Exception
	{
		ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
		ProgressDialog dialog = ProgressDialogUtils.getInstance().createProgressDialog(screen.get(), "Title", "", 1, listener);
		// Destroying the screen closes its dialog.
		screen.pause().stop().destroy();
		assertFalse(dialog.isShowing());

		// 1.6 s, longer than the timeout of 1 given above, with no listener call expected.
		idleFor(1600);
		assertEquals(0, timeouts[0]);
	}
}
