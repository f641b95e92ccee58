/*
 * Tests FunctionSettingActivity and the screens it opens against the watch record the server
 * keeps, plus a watch socket server for the remote-control buttons. Before each test, `pushToken`
 * puts a push token on the connection singleton. `open` signs in, builds the screen, and waits
 * until both the report interval and the push label show text. Each test then taps rows, buttons
 * or key events and checks labels, toasts, started intents, the server's record and the locally
 * held `Buddy`.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.stubs.WatchSocketServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The watch's settings, through FunctionSettingActivity and the screens it opens, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FunctionSettingActivityTest extends StandIns
{
	private static final String ADMIN = "13800000001";
	private final Context context = RuntimeEnvironment.getApplication();
	private FunctionSettingActivity activity;

	@Before
	public void pushToken()
	{
		// The token `tok` matches the `t` entry seeded into the record's `push` map in
		// `loadsTheSettingsOfTheActiveWatch`, so that stored entry belongs to this device.
		QQConnectList.getInstance().token = "tok";
	}

	/** Signs in and opens the settings, which are loaded once the interval shows. */
	private void open(String account, String password) throws Exception
	{
		signIn(context, account, password);
		activity = Robolectric.buildActivity(FunctionSettingActivity.class).setup().get();
		// The settings count as loaded only once the interval text is non-empty and the push label
		// has been filled in; the 300 ms idle then lets the remaining UI updates run.
		await(() -> text(R.id.tv_volt_time).length() > 0 && !"".equals(text(R.id.function_tv_push)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
	}

	private Buddy buddy()
	{
		// The active watch as the client holds it locally, used to check that a saved setting also
		// reached local state.
		return QQConnectList.getInstance().GetActivedBuddy();
	}

	private Intent nextStarted()
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void loadsTheSettingsOfTheActiveWatch() throws Exception
	{
		// A report interval of 600 s shows as `Every 10 min`, and the default of 300 s shows as
		// `Every 5 min`. `DP` 1 marks the power key as locked on the local `Buddy`.
		server.watch(WATCH).put("RI", 600).put("CT", "3e 08:00-11:30 14:00-17:00").put("TP", "07:00 22:00").put("DP", 1)
				.put("push", new JSONObject().put(ADMIN, new JSONObject().put("t", "tok").put("p", 2)));
		open(ADMIN, "123456");
		await(() -> "Push messages: on".equals(text(R.id.function_tv_push)));
		assertTrue(((CheckBox) activity.findViewById(R.id.function_ibtn_push)).isChecked());
		assertEquals("Every 10 min", text(R.id.tv_volt_time));
		assertEquals("On", text(R.id.shange_switch_tv));
		assertEquals("On", text(R.id.function_timing_switch_tv));
		assertEquals("Off", text(R.id.function_tv_clock_switch));
		assertTrue(buddy().isDisablePowerOff());
		assertTrue(activity.findViewById(R.id.shutdown_set_cb).isEnabled());
	}

	@Test
	public void aFamilyMemberSeesTheAdminRowsDisabled() throws Exception
	{
		// For a member who is not the admin, the power-key checkbox is disabled and the
		// watch-number arrow is hidden; tapping that row only shows a toast.
		open("13800000002", "222222");
		assertFalse(activity.findViewById(R.id.shutdown_set_cb).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.iv_watch_number).getVisibility());
		click(R.id.function_rl_watch_number);
		assertEquals("Only the watch's admin can change this", ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted());
	}

	@Test
	public void pushTurnsOnAndOff() throws Exception
	{
		open(ADMIN, "123456");
		assertEquals("Push messages: off", text(R.id.function_tv_push));
		// Turning push on stores `p` 2 for the admin and turning it off stores `p` 6; the label
		// follows each server reply.
		click(R.id.function_ibtn_push);
		await(() -> "Push messages: on".equals(text(R.id.function_tv_push)));
		assertEquals(2, server.watch(WATCH).getJSONObject("push").getJSONObject(ADMIN).getInt("p"));
		click(R.id.function_ibtn_push);
		await(() -> "Push messages: off".equals(text(R.id.function_tv_push)));
		assertEquals(6, server.watch(WATCH).getJSONObject("push").getJSONObject(ADMIN).getInt("p"));
		assertEquals("Push messages are off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changesTheReportInterval() throws Exception
	{
		open(ADMIN, "123456");
		assertEquals("Every 5 min", text(R.id.tv_volt_time));
		click(R.id.function_rl_save_volt);
		Gallery gallery = (Gallery) activity.findViewById(R.id.volt_gallery);
		assertTrue(gallery.isShown());
		// Runs the work posted when the gallery was shown, before the selection changes.
		shadowOf(Looper.getMainLooper()).idle();
		// Gallery position 3 is the 600 s interval; the server value and the local `Buddy` both
		// change to it.
		gallery.setSelection(3);
		await(() -> server.watch(WATCH).getInt("RI") == 600);
		await(() -> "Every 10 min".equals(text(R.id.tv_volt_time)));
		assertEquals(600, buddy().getReportInterval());
	}

	@Test
	public void aRefusedIntervalSaysSoAndGoesBack() throws Exception
	{
		open(ADMIN, "123456");
		// The admin changes on the server after the screen has loaded, so the screen still offers
		// the change but the server refuses it.
		server.watch(WATCH).put("admin", "13800000002");
		click(R.id.function_rl_save_volt);
		Gallery gallery = (Gallery) activity.findViewById(R.id.volt_gallery);
		shadowOf(Looper.getMainLooper()).idle();
		gallery.setSelection(5);
		await(() -> "The report interval could not be changed".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idle();
		// After the refusal, the gallery returns to position 2, which is the 300 s interval still
		// on the server.
		assertEquals(2, gallery.getSelectedItemPosition());
		assertEquals(300, server.watch(WATCH).getInt("RI"));
	}

	@Test
	public void setsTheStepTarget() throws Exception
	{
		open(ADMIN, "123456");
		SeekBar bar = (SeekBar) activity.findViewById(R.id.function_seekbar);
		// Progress 49 shows a target of 5000.
		bar.setProgress(49);
		assertEquals("5000", text(R.id.function_tv));
		// Setting the progress does not call `onStopTrackingTouch`, and the target is sent only
		// from there, so the test calls the listener itself.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		await(() -> server.watch(WATCH).getInt("ST") == 5000);
		assertEquals(5000, buddy().getStepTargetValue());
	}

	@Test
	public void locksAndUnlocksThePowerKey() throws Exception
	{
		open(ADMIN, "123456");
		// Each tap toggles the lock: `DP` goes to 1 on the server and then back to 0, and the
		// local flag follows each change.
		click(R.id.shutdown_set_cb);
		await(() -> server.watch(WATCH).getInt("DP") == 1);
		await(() -> buddy().isDisablePowerOff());
		click(R.id.shutdown_set_cb);
		await(() -> server.watch(WATCH).getInt("DP") == 0);
		await(() -> !buddy().isDisablePowerOff());
	}

	@Test
	public void anInvalidWatchNumberSendsNoLock() throws Exception
	{
		// A watch number that fails validation blocks the lock request before anything is sent.
		server.watch(WATCH).put("phone", "123");
		open(ADMIN, "123456");
		click(R.id.shutdown_set_cb);
		assertEquals(context.getString(R.string.error_enter_phonenumber_invalid_prompt_string), ShadowToast.getTextOfLatestToast());
		// The real-time sleep and the idle give any stray request time to arrive before the test
		// checks that nothing changed.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, server.watch(WATCH).getInt("DP"));
		assertFalse(buddy().isDisablePowerOff());
	}

	@Test
	public void recoversTheAdminPassword() throws Exception
	{
		open(ADMIN, "123456");
		click(R.id.function_rl_subscribe_psw);
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = nextStarted();
		assertEquals(ChangePswActivity.class.getName(), intent.getComponent().getClassName());
		// The extra key `unmber` carries the admin number to the password screen; the server has
		// already recorded a code sent to that number.
		assertEquals(ADMIN, intent.getStringExtra("unmber"));
		String code = server.smsCode(ADMIN);
		assertNotNull(code);

		// Putting a `0` in front gives a code one character longer than the one sent, so it cannot
		// match; the server answers with `Error 231` and the screen stays open.
		ChangePswActivity change = Robolectric.buildActivity(ChangePswActivity.class, intent).setup().get();
		((EditText) change.findViewById(R.id.et_code)).setText("0" + code);
		((EditText) change.findViewById(R.id.et_new_psw)).setText("654321");
		((EditText) change.findViewById(R.id.et_new_psw_again)).setText("654321");
		change.findViewById(R.id.psw_submit).performClick();
		await(() -> "Error 231".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) change.findViewById(R.id.et_code)).setText(code);
		change.findViewById(R.id.psw_submit).performClick();
		// The correct code finishes the screen, and the new password is stored as the watch's
		// `adminPassword`.
		await(change::isFinishing);
		assertEquals("654321", server.watch(WATCH).getString("adminPassword"));
	}

	@Test
	public void aCodeStillValidOpensTheNewPasswordScreen() throws Exception
	{
		open(ADMIN, "123456");
		click(R.id.function_rl_subscribe_psw);
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// Takes the first started intent off the queue, so the wait after the second tap can only
		// match a new start.
		nextStarted();
		click(R.id.function_rl_subscribe_psw);
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(ChangePswActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("A code sent before is still valid", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsAndTurnsOffTheClassTime() throws Exception
	{
		signIn(context, ADMIN, "123456");
		// The class-time screen is opened directly with `isOpen` false, so its settings container
		// starts hidden until the switch is turned on.
		Intent intent = new Intent(context, ShangKeActivity.class).putExtra("isOpen", false);
		Activity shangKe = Robolectric.buildActivity(ShangKeActivity.class, intent).setup().get();
		assertFalse(shangKe.findViewById(R.id.ll_set_container).isShown());
		shangKe.findViewById(R.id.ib_switch).performClick();
		assertTrue(shangKe.findViewById(R.id.ll_set_container).isShown());
		shangKe.findViewById(R.id.tv_morn_start).performClick();
		assertTrue(shangKe.findViewById(R.id.timePicker).isShown());
		// Uses the time-picker helper from `AlarmActivityTest` to set the morning start time to
		// 07:50.
		AlarmActivityTest.pick(shangKe.findViewById(R.id.timePicker), R.id.hour, 7);
		AlarmActivityTest.pick(shangKe.findViewById(R.id.timePicker), R.id.minute, 50);
		shangKe.findViewById(R.id.tv_hide).performClick();
		shangKe.findViewById(R.id.tv_mon).performClick();
		shangKe.findViewById(R.id.sure_tv).performClick();
		// Setting 07:50 and tapping Monday change the stored `CT` string; the same string must
		// reach the local `Buddy`.
		await(() -> "3c 07:50-11:30 14:00-17:00".equals(server.watch(WATCH).getString("CT")));
		await(() -> "3c 07:50-11:30 14:00-17:00".equals(buddy().getClassDisableTime()));

		shangKe.findViewById(R.id.ib_switch).performClick();
		// Switching off changes only the leading field of `CT`, while the times are kept.
		await(() -> "00 07:50-11:30 14:00-17:00".equals(server.watch(WATCH).getString("CT")));
		await(() -> !shangKe.findViewById(R.id.ib_switch).isSelected());
		assertFalse(shangKe.findViewById(R.id.ll_set_container).isShown());
	}

	@Test
	public void findsTheWatchAndPowersItOffOverTheSocket() throws Exception
	{
		// Starts a watch socket server that the client connects to through the base class's
		// `connect`.
		WatchSocketServer watch = startWatchServer();
		try
		{
			open(ADMIN, "123456");
			connect(context);
			click(R.id.rl_telecontrol);
			Button find = (Button) activity.findViewById(R.id.find_watch_btn);
			assertTrue(find.isShown());
			find.performClick();
			// While the find request is out, the button is disabled and shows `Finding…`; after
			// the reply it shows `Found`, and then it returns to its enabled idle text.
			assertFalse(find.isEnabled());
			assertEquals("Finding…", find.getText().toString());
			await(() -> "Found".equals(find.getText().toString()));
			await(() -> find.isEnabled() && "Find the watch".equals(find.getText().toString()));

			Button off = (Button) activity.findViewById(R.id.power_off_watch_btn);
			off.performClick();
			assertEquals("Powering off…", off.getText().toString());
			await(() -> "Powered off".equals(off.getText().toString()));
			await(() -> off.isEnabled() && "Power the watch off".equals(off.getText().toString()));
		} finally
		{
			// Runs even when an assertion fails, so the watch connection made by this test is
			// closed and the socket singletons are dropped before the next test.
			disconnect(context, watch);
			dropSocketSingletons();
		}
	}

	@Test
	public void theRowsOpenTheirScreens() throws Exception
	{
		// With an alarm time set, the alarm row starts AlarmActivity with `isOpen` true; the
		// timing row, which has no data, starts its screen with `isOpen` false.
		server.watch(WATCH).put("AT", "41 07:30");
		open(ADMIN, "123456");
		click(R.id.function_rl_clock);
		Intent intent = nextStarted();
		assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("isOpen", false));
		click(R.id.function_timing_switch_rl);
		intent = nextStarted();
		assertEquals(TimeOnOffActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.getBooleanExtra("isOpen", true));
		click(R.id.function_rl_watch_number);
		intent = nextStarted();
		assertEquals(TelephoneActivity.class.getName(), intent.getComponent().getClassName());
		// The watch-number row starts TelephoneActivity with `numberchange` set to true.
		assertTrue(intent.getBooleanExtra("numberchange", false));
		click(R.id.rl_shangeke);
		assertEquals(ShangKeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void onlyBackClosesTheScreen() throws Exception
	{
		open(ADMIN, "123456");
		// Only the back key finishes the screen; volume up leaves it open.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
