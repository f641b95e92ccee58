/*
 * Drives IOPackageStatusManagerQueue with a button and a recording callback, feeding it
 * ReceivePackageStatus broadcasts as the socket layer would. The button shows a title for each
 * stage and stays disabled while the request is live. It ignores statuses for another packet type
 * and is enabled again when the finish callback arrives. The queue is a singleton that keeps a
 * Context, so it is dropped before each test. events records callback names, so the test can wait
 * for finish and check that timeout never fired.
 */
package com.tornenex.tracker.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.tornenex.tracker.utils.GlobalAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A request to the watch shows its status on its button, and frees the button when it ends. */
@RunWith(RobolectricTestRunner.class)
public class IOPackageStatusManagerQueueTest
{
	private static final String IMEI = "860000000000003";
	/**
	 * Titles by stage: the test sees the first when the request is added, the second on RECEIVED
	 * and the fourth on COMPLETED.
	 */
	private static final String[] TITLES = { "asking", "recording", "working", "done" };

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private final IOPackageStatusManagerQueue.PackageStatusManagerCallBack callBack = new IOPackageStatusManagerQueue.PackageStatusManagerCallBack()
	{
		public void PackageStatusManagerNormal(IOPackageStatusManagerQueue.PackageStatusManager m) { events.add("normal"); }
		public void PackageStatusManagerFinish(IOPackageStatusManagerQueue.PackageStatusManager m) { events.add("finish"); }
		public void PackageStatusManagerTimeout(IOPackageStatusManagerQueue.PackageStatusManager m) { events.add("timeout"); }
		public void PackageStatusManagerFailed(IOPackageStatusManagerQueue.PackageStatusManager m) { events.add("failed"); }
		public void PackageStatusManagerOffline(IOPackageStatusManagerQueue.PackageStatusManager m) { events.add("offline"); }
	};

	private void status(int type, int status)
	{
		// The broadcast carries the watch IMEI, the packet type and the status; idling delivers it
		// on the main looper, so the button can be checked right after.
		context.sendBroadcast(new Intent(GlobalAction.ActionCreator(context, "ReceivePackageStatus"))
				.putExtra("imei", IMEI).putExtra("type", type).putExtra("status", status));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleUntil(String event) throws InterruptedException
	{
		// Real sleep as well as idling, because finish comes only after time passes; the wait is
		// up to about 5 s.
		for (int i = 0; i < 100 && !events.contains(event); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(event + " never came", events.contains(event));
	}

	/** The queue keeps the first Context it is given; each test has a new application. */
	@Before
	public void newQueue() throws Exception
	{
		Field queue = IOPackageStatusManagerQueue.class.getDeclaredField("defaultOject");
		queue.setAccessible(true);
		queue.set(null, null);
	}

	@Test
	public void photoRequestButtonShowsEachStatusThenComesBack() throws Exception
	{
		Button button = new Button(context);
		// Adding the request sets the first title and disables the button before any status
		// arrives.
		IOPackageStatusManagerQueue.getInstance(context).AddPackageStatusManager(1, button, IMEI,
				IODefine.PackageFromDevStatusType.GET_CAM_SHOT_PKT_TYPE, TITLES, callBack);
		assertEquals("asking", button.getText().toString());
		assertFalse(button.isEnabled());

		// A status for the voice packet type does not touch a camera-shot request, so the title
		// stays the same.
		status(IODefine.PackageFromDevStatusType.GET_VOICE_PKT_TYPE, IODefine.PktStatus.PKT_STATUS_RECEIVED);
		assertEquals("asking", button.getText().toString());
		status(IODefine.PackageFromDevStatusType.GET_CAM_SHOT_PKT_TYPE, IODefine.PktStatus.PKT_STATUS_RECEIVED);
		assertEquals("recording", button.getText().toString());
		status(IODefine.PackageFromDevStatusType.GET_CAM_SHOT_PKT_TYPE, IODefine.PktStatus.PKT_STATUS_COMPLETED);
		assertEquals("done", button.getText().toString());
		// Completed shows the last title but keeps the button disabled until the finish callback.
		assertFalse(button.isEnabled());

		idleUntil("finish");
		assertTrue(button.isEnabled());
		assertFalse(events.contains("timeout"));
		// the ended request is no longer in the queue to take over another button
		assertFalse(IOPackageStatusManagerQueue.getInstance(context).NeedRefreshController(IMEI,
				IODefine.PackageFromDevStatusType.GET_CAM_SHOT_PKT_TYPE, new Button(context)));
	}
}
