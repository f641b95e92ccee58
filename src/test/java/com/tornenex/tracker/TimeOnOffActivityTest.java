package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.QQConnectList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The watch's timed power on/off, through TimeOnOffActivity against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TimeOnOffActivityTest extends StandIns
{
	private final Context context = RuntimeEnvironment.getApplication();
	private TimeOnOffActivity activity;

	private void open(String stored) throws Exception
	{
		// Seeded before sign-in so the watch data in the login reply already carries this TP.
		server.watch(WATCH).put("TP", stored);
		signIn(context, "13800000001", "123456");
		// isOpen is false exactly when the stored value starts with "ff"; for example "ff:ff
		// ff:ff" opens the screen switched off.
		Intent intent = new Intent(context, TimeOnOffActivity.class).putExtra("isOpen", !stored.startsWith("ff"));
		activity = Robolectric.buildActivity(TimeOnOffActivity.class, intent).setup().get();
		// 100 ms of looper time lets work the screen posted during setup run before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a row to show the picker, sets the hour and minute through AlarmActivityTest.pick,
	 * then closes the picker with tv_hide; the row's time text is checked after that.
	 */
	private void pickRow(int row, int hour, int minute)
	{
		activity.findViewById(row).performClick();
		assertTrue(activity.findViewById(R.id.ll_set_time).isShown());
		View picker = activity.findViewById(R.id.timePicker);
		AlarmActivityTest.pick(picker, R.id.hour, hour);
		AlarmActivityTest.pick(picker, R.id.minute, minute);
		activity.findViewById(R.id.tv_hide).performClick();
	}

	@Test
	public void showsTheSchedule() throws Exception
	{
		open("07:00 22:00");
		assertTrue(activity.findViewById(R.id.ib_switch).isSelected());
		assertTrue(activity.findViewById(R.id.ll_result).isShown());
		assertEquals("07:00", text(R.id.top_turnon_time_tv));
		assertEquals("22:00", text(R.id.top_turnoff_time_tv));
	}

	@Test
	public void setsTheOnAndOffTimesAndSaves() throws Exception
	{
		open("ff:ff ff:ff");
		// With no schedule the set container starts hidden, and clicking the switch is what shows
		// it.
		assertFalse(activity.findViewById(R.id.ll_set_container).isShown());
		activity.findViewById(R.id.ib_switch).performClick();
		assertTrue(activity.findViewById(R.id.ll_set_container).isShown());
		pickRow(R.id.ll_on_container, 7, 0);
		pickRow(R.id.ll_off_container, 21, 30);
		assertEquals("07:00", text(R.id.tv_on_time));
		assertEquals("21:30", text(R.id.tv_off_time));
		activity.findViewById(R.id.time_on_off_save_tv).performClick();
		await(() -> "07:00 21:30".equals(server.watch(WATCH).getString("TP")));
		await(() -> "21:30".equals(text(R.id.top_turnoff_time_tv)));
		assertEquals("07:00", text(R.id.top_turnon_time_tv));
		// After a successful save, the save button is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.time_on_off_save_tv).getVisibility());
	}

	@Test
	public void cancelsTheSchedule() throws Exception
	{
		open("07:00 22:00");
		activity.findViewById(R.id.ib_switch).performClick();
		// Switching an existing schedule off asks first in a dialog, and the left button confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
		await(() -> "ff:ff ff:ff".equals(server.watch(WATCH).getString("TP")));
		await(() -> !activity.findViewById(R.id.ib_switch).isSelected());
		// The active buddy's own copy is updated as well, not only the server's value.
		assertEquals("ff:ff ff:ff", QQConnectList.getInstance().GetActivedBuddy().getTimingPowerOff());
		assertFalse(activity.findViewById(R.id.ll_set_container).isShown());
	}
}
