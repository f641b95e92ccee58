/*
 * Robolectric tests that drive AlarmActivity through its views. They check what reaches the HTTP
 * test server under the watch's "AT" key and what lands in the active buddy. Each test seeds that
 * key, signs in and opens the screen through open. Saves run off the main thread, so results are
 * awaited, and the main looper is then idled so the list can redraw. The tests pair stored values
 * with the rows shown, for example "41 07:30" with 07:30 on Sun,Sat, and treat "00 00:00" as
 * having no alarm.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.swipemenulistview.SwipeMenuLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The watch's alarm, through AlarmActivity against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest extends StandIns
{
	private final Context context = RuntimeEnvironment.getApplication();
	private AlarmActivity activity;

	/** Sets one wheel of the picker as a finger does, ending in a value change. */
	static void pick(View picker, int id, int value)
	{
		NumberPicker wheel = (NumberPicker) picker.findViewById(id);
		int old = wheel.getValue();
		// setValue alone does not call the value-change listener, so the listener is fetched from
		// the shadow and called by hand, as a finger's change would call it.
		wheel.setValue(value);
		shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
	}

	private void open(String account, String password, String storedAlarm) throws Exception
	{
		server.watch(WATCH).put("AT", storedAlarm);
		signIn(context, account, password);
		// isOpen is false only for the empty value "00 00:00".
		Intent intent = new Intent(context, AlarmActivity.class).putExtra("isOpen", !storedAlarm.equals("00 00:00"));
		activity = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private ListView list()
	{
		return (ListView) activity.findViewById(R.id.alarm_listview);
	}

	private String row(int id)
	{
		// Reads only the first row, the only one these tests ever have.
		return ((TextView) list().getChildAt(0).findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
	}

	@Test
	public void showsTheWatchAlarm() throws Exception
	{
		open("13800000001", "123456", "41 07:30");
		assertEquals(1, list().getCount());
		assertEquals("07:30", row(R.id.tv_time));
		assertEquals("Sun,Sat", row(R.id.tv_week));
		// With one alarm stored, both the empty notice and the add button stay hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.none_clock_notice_rl).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_add).getVisibility());
	}

	@Test
	public void addsAnAlarmWithItsDaysAndTime() throws Exception
	{
		open("13800000001", "123456", "00 00:00");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.none_clock_notice_rl).getVisibility());
		click(R.id.tv_add);
		assertTrue(activity.findViewById(R.id.ll_set_time).isShown());
		click(R.id.tv_mon);
		click(R.id.tv_tue);
		View picker = activity.findViewById(R.id.timePicker);
		pick(picker, R.id.hour, 6);
		pick(picker, R.id.minute, 45);
		click(R.id.sure_tv);
		// The await covers the HTTP round trip. After it, the server record and the active buddy
		// must hold the same string.
		await(() -> list().getCount() == 1);
		assertEquals("79 06:45", server.watch(WATCH).getString("AT"));
		assertEquals("79 06:45", QQConnectList.getInstance().GetActivedBuddy().getAlarmTime());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("06:45", row(R.id.tv_time));
		assertEquals("Sun,Wed,Thu,Fri,Sat", row(R.id.tv_week));
		assertEquals(View.GONE, activity.findViewById(R.id.ll_set_time).getVisibility());
	}

	@Test
	public void changesTheAlarm() throws Exception
	{
		open("13800000001", "123456", "41 07:30");
		list().performItemClick(list().getChildAt(0), 0, 0);
		assertTrue(activity.findViewById(R.id.ll_set_time).isShown());
		// Editing an existing alarm starts with the confirm button hidden. The tap on Mon is the
		// change that gets saved, turning "41 07:30" into "43 07:30".
		assertEquals(View.GONE, activity.findViewById(R.id.sure_tv).getVisibility());
		click(R.id.tv_mon);
		click(R.id.sure_tv);
		await(() -> "43 07:30".equals(server.watch(WATCH).getString("AT")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, list().getCount());
		assertEquals("Sun,Mon,Sat", row(R.id.tv_week));
	}

	@Test
	public void deletesTheAlarmBySwipingTheRow() throws Exception
	{
		open("13800000001", "123456", "41 07:30");
		SwipeMenuLayout row = (SwipeMenuLayout) list().getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A leftward drag at the row's vertical middle, from x 300 to 40 in steps of 20 under one
		// down time, opens the swipe menu. The 500 ms idle lets its animation finish.
		list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		for (int x = 280; x >= 40; x -= 20)
		{
			list().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(row.isOpen());
		((ViewGroup) row.getMenuView()).getChildAt(0).performClick();
		// The menu's first item asks for confirmation through a NoticeDialog, and its left button
		// confirms the delete.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
		await(() -> "00 00:00".equals(server.watch(WATCH).getString("AT")));
		await(() -> list().getCount() == 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.none_clock_notice_rl).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_add).getVisibility());
	}

	@Test
	public void aFailedSaveSaysSo() throws Exception
	{
		// Only the watch's admin may set its alarm: the stand-in refuses the other family member.
		open("13800000002", "222222", "00 00:00");
		click(R.id.tv_add);
		click(R.id.tv_sun);
		click(R.id.sure_tv);
		await(() -> activity.getString(R.string.set_alarm_fail).equals(ShadowToast.getTextOfLatestToast()));
		// A refused save leaves both the server's value and the empty list as they were.
		assertEquals("00 00:00", server.watch(WATCH).getString("AT"));
		assertEquals(0, list().getCount());
	}
}
