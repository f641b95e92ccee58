/*
 * Drives the app's activities under Robolectric through the splash hand-off, sign-in, the main map
 * screen, its left drawer and the screens the drawer opens, with the server field from StandIns
 * answering the app. The helpers build on each other: signIn fills in and submits the login screen
 * and waits until it finishes or shows a toast; openMain passes the intent that signIn returned to
 * TrackerActivity and waits for the map; openMenu and slide move the drawer by hand. Started
 * activities are taken one at a time from Robolectric's queue, so each test must read them in the
 * order they were started. The signed-in user lives in the QQConnectList singleton, which
 * forgetTheAccount clears after each test.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.utils.TrackerShareData;
import com.tornenex.tracker.view.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The start, sign-in and the main screen (map and left menu), against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StandIns
{
	/**
	 * Credentials the server accepts; signing in with them shows a watch named Baobao, and the
	 * drawer's watch list has two entries.
	 */
	static final String ACCOUNT = "13800000001", PASSWORD = "123456";
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void noSocketServer()
	{
		// Runs before every test and points these properties at loopback port 1, so whatever reads
		// them does not reach a real socket host.
		System.setProperty("tracker.socket.host", "127.0.0.1");
		System.setProperty("tracker.socket.port", "1");
	}

	@After
	public void forgetTheAccount()
	{
		// The singleton outlives a single test, so without this the next test would start with an
		// account already chosen; only the ID is cleared here.
		QQConnectList.getInstance().activeUserID = null;
	}

	private Intent nextStarted()
	{
		// Removes and returns the oldest intent started since the last call, or null when none is
		// waiting, so each call uses up one intent.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Signs in on the sign-in screen; gives what it started. */
	private Intent signIn(String account, String password) throws Exception
	{
		LoginDefaultActivity login = Robolectric.buildActivity(LoginDefaultActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_account_et)).setText(account);
		((EditText) login.findViewById(R.id.login_password_et)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		// Success finishes the login screen and failure shows a toast; a toast left over from an
		// earlier step would end this wait at once, which is why callers reset ShadowToast before
		// signing in again.
		await(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		// Null when the sign-in failed and nothing was started.
		return nextStarted();
	}

	/** Signs in and opens the main screen, waiting for the watch's position on the map. */
	private ActivityController<TrackerActivity> openMain() throws Exception
	{
		Intent main = signIn(ACCOUNT, PASSWORD);
		// The intent from the login screen is passed on, so TrackerActivity starts as it would
		// after a real sign-in.
		ActivityController<TrackerActivity> controller = Robolectric.buildActivity(TrackerActivity.class, main).setup();
		await(() -> controller.get().findViewById(R.id.map_ll).getVisibility() == View.VISIBLE);
		return controller;
	}

	/** Opens the left menu with its button, letting the drawer slide as the screen's frames would. */
	static void openMenu(TrackerActivity main)
	{
		main.findViewById(R.id.left_icon).performClick();
		slide(main);
	}

	static void slide(TrackerActivity main)
	{
		// Robolectric draws no frames, so the drawer's settle animation moves only when
		// computeScroll is called: 40 steps of 20 ms plus a final 100 ms give 900 ms of
		// main-looper time, and the last idle runs the callbacks posted once the drawer has
		// stopped.
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.id_drawerLayout);
		for (int i = 0; i < 40; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The IMEI of the watch shown. */
	static String watch()
	{
		// Reads the signed-in user's active buddy, so the result changes when another watch is
		// picked in the menu, and it throws a NullPointerException if nobody is signed in.
		return QQConnectList.getInstance().activedUser.getActiveBuddy().getImei();
	}

	static String text(TrackerActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsTheSplashThenSignInWhenNobodyIsSignedIn() throws Exception
	{
		// The splash starts nothing at once; after one second of looper time it has started
		// TrackerActivity and is finishing.
		TrainsActivity splash = Robolectric.buildActivity(TrainsActivity.class).setup().get();
		assertNull(nextStarted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent main = nextStarted();
		assertEquals(TrackerActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// With nobody signed in, TrackerActivity starts the login screen and finishes itself.
		TrackerActivity tracker = Robolectric.buildActivity(TrackerActivity.class, main).setup().get();
		assertEquals(LoginDefaultActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(tracker.isFinishing());
	}

	@Test
	public void signingInShowsTheWatchOnTheMap() throws Exception
	{
		TrackerActivity main = openMain().get();
		// A successful sign-in saves the account as the last active user, and the map shows the
		// watch's name, its position to five decimals and the time of its fix.
		assertEquals(ACCOUNT, TrackerShareData.GetShareInstance(context).GetLastActivedUserID());
		assertEquals("Baobao", text(main, R.id.map_title_view));
		assertEquals("22.54300, 114.05700", text(main, R.id.map_tv_address));
		assertEquals("08:30:00", text(main, R.id.map_tv_time));
		assertFalse(main.isFinishing());
	}

	@Test
	public void aWrongPasswordSaysSo() throws Exception
	{
		// A refused sign-in starts nothing, so signIn returns null and no user becomes active.
		assertNull(signIn(ACCOUNT, "654321"));
		assertEquals(context.getString(R.string.login_psw_error), ShadowToast.getTextOfLatestToast());
		assertNull(QQConnectList.getInstance().activedUser);
	}

	@Test
	public void anAccountWithoutWatchesIsOfferedToAddOne() throws Exception
	{
		// This account has no watches, so sign-in leads to SycBuddyListActivity, and that screen's
		// syc_qr button goes on to TelephoneActivity.
		Intent next = signIn("13800000003", "333333");
		assertEquals(SycBuddyListActivity.class.getName(), next.getComponent().getClassName());
		SycBuddyListActivity syc = Robolectric.buildActivity(SycBuddyListActivity.class, next).setup().get();
		syc.findViewById(R.id.syc_qr).performClick();
		assertEquals(TelephoneActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void theLeftMenuShowsTheWatchesSwitchesAndOpensEachEntry() throws Exception
	{
		TrackerActivity main = openMain().get();
		openMenu(main);
		assertTrue(((DrawerLayout) main.findViewById(R.id.id_drawerLayout)).isDrawerOpen(Gravity.LEFT));
		assertEquals("Baobao", text(main, R.id.qqinfo_nickname_textview));
		HorizontalListView watches = (HorizontalListView) main.findViewById(R.id.avatars_list);
		// The list has two entries: clicking position 0 makes buddy index 2 ("Mii") active and
		// retitles both the menu and the map; position 1 is used further down to start
		// TelephoneActivity.
		assertEquals(2, watches.getAdapter().getCount());

		watches.performItemClick(watches.getChildAt(0), 0, 0);
		assertEquals(2, QQConnectList.getInstance().activedUser.getActiveBuddyIndex());
		assertEquals("Mii", text(main, R.id.qqinfo_nickname_textview));
		assertEquals("Mii", text(main, R.id.map_title_view));

		// entries and screens are parallel arrays, so entry i must start screens[i] and both
		// arrays must keep the same length and order; two different entries lead to
		// NewContactActivity.
		int[] entries = { R.id.buddy_setting_rl_lasted_position, R.id.buddy_setting_rl_sport, R.id.buddy_setting_rl_safe,
				R.id.buddy_setting_rl_setting, R.id.buddy_family_rl_babyinfo, R.id.contact_rl_setting, R.id.friendship_rl,
				R.id.push_notification_ll, R.id.setting_password_submit, R.id.qqinfo_avatar_imagebutton };
		Class<?>[] screens = { WayPointListActivity.class, HealthListActivity.class, FenceActivity.class,
				FunctionSettingActivity.class, NewContactActivity.class, NewContactActivity.class, FriendshipActivity.class,
				RecordersActivity.class, LogoutPswActivity.class, BabyInfoActivity.class };
		for (int i = 0; i < entries.length; i++)
		{
			// The menu is reopened on every round, and the started intent is read only after
			// slide, so a start that is posted while the drawer closes is already in the queue.
			openMenu(main);
			main.findViewById(entries[i]).performClick();
			slide(main);
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
		openMenu(main);
		watches.performItemClick(watches.getChildAt(1), 1, 1);
		slide(main);
		assertEquals(TelephoneActivity.class.getName(), nextStarted().getComponent().getClassName());
		openMenu(main);
		main.findViewById(R.id.bluetooth_ll).performClick();
		// Nothing in this test declares FEATURE_BLUETOOTH_LE, and the menu toasts that the device
		// does not support Bluetooth; MenuScreensTest declares the feature and expects a different
		// message.
		assertEquals(context.getString(R.string.device_not_support_bluetooth), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTrackOfADayIsDrawnAndAHandedPositionShown() throws Exception
	{
		TrackerActivity main = openMain().get();
		openMenu(main);
		main.findViewById(R.id.buddy_setting_rl_lasted_position).performClick();
		slide(main);
		// The date picker is set to today before confirming, and the main screen then shows the
		// day's track as a range from its first time to its last.
		WayPointListActivity days = Robolectric.buildActivity(WayPointListActivity.class, nextStarted()).setup().get();
		java.util.Calendar today = java.util.Calendar.getInstance();
		((android.widget.DatePicker) days.findViewById(R.id.datepicker)).updateDate(today.get(java.util.Calendar.YEAR),
				today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DAY_OF_MONTH));
		days.findViewById(R.id.waypoint_btn_yes).performClick();
		await(() -> text(main, R.id.map_tv_time).equals("08:00:00 - 08:30:00"));

		// A broadcast carrying lat and lng extras becomes the position shown on the map; idle
		// delivers it on the main looper, and both values are printed to five decimals, so 22.6
		// appears as 22.60000.
		main.sendBroadcast(new Intent("tracker.action.location").putExtra("lat", 22.6).putExtra("lng", 114.1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("22.60000, 114.10000", text(main, R.id.map_tv_address));
	}

	@Test
	public void messagesAreFetchedOnFocusStoredAndCounted() throws Exception
	{
		ActivityController<TrackerActivity> controller = openMain();
		TrackerActivity main = controller.get();
		// Gaining focus starts the fetch; the wait covers one unread notification, one unread chat
		// for the shown watch and one discover item, all stored from the server's replies.
		controller.windowFocusChanged(true);
		DataBaseAdapter db = DataBaseAdapter.GetDBAdapter(main);
		QQConnect user = QQConnectList.getInstance().activedUser;
		await(() -> db.GetNotificationMessagesUnreadCount(ACCOUNT) == 1 && db.GetUnreadCountOfChats(ACCOUNT, watch()) == 1
				&& user.GetDiscoverUnreadCount() == 1);
		// A second focus event arrives after the counts are stored, so this time the badge refresh
		// sees them and turns on the flag.
		controller.windowFocusChanged(true);
		await(() -> main.findViewById(R.id.more_unread_flag).getVisibility() == View.VISIBLE);
		// the badges come from the counts of the stored messages
		assertEquals(R.drawable.chatting_unread_fragment, shadowOf(((android.widget.ImageView) main.findViewById(R.id.map_chat_btn)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.unread_discover, shadowOf(((android.widget.ImageView) main.findViewById(R.id.map_discover_btn)).getDrawable()).getCreatedFromResId());
	}

	/** Opens the fence list from the main screen and taps its add button: the map takes the new fence. */
	private TrackerActivity startAddingAFence() throws Exception
	{
		TrackerActivity main = openMain().get();
		// FenceActivity is built while the main screen stays open; the wait makes sure the watch's
		// one existing fence has loaded before the add button is clicked.
		FenceActivity fences = Robolectric.buildActivity(FenceActivity.class).setup().get();
		await(() -> QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList().getAllValidFences().size() == 1);
		fences.findViewById(R.id.fence_btn_add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.fence_bottom_rl).getVisibility());
		// The three labels join as "Radius: " + "300" + "m", the radius a new fence starts with.
		assertEquals("Radius: 300m", text(main, R.id.radius_name_textview) + text(main, R.id.radius_textview) + text(main, R.id.radius_meter_textview));
		((EditText) main.findViewById(R.id.name_edittext)).setText("Park");
		return main;
	}

	@Test
	public void aFenceIsAddedOnTheMap() throws Exception
	{
		TrackerActivity main = startAddingAFence();
		main.findViewById(R.id.save_button).performClick();
		// The server's list grows from one fence to two; the new fence at index 1 gets id 2, the
		// watch's shown latitude (22.543) and the 300 m radius.
		await(() -> server.watch(watch()).getJSONArray("fences").length() == 2);
		await(() -> main.findViewById(R.id.fence_bottom_rl).getVisibility() == View.GONE);
		org.json.JSONObject fence = server.watch(watch()).getJSONArray("fences").getJSONObject(1);
		assertEquals(2, fence.getInt("I"));
		assertEquals(22.543, fence.getDouble("LA"), 1e-9);
		assertEquals(300, fence.getInt("R"));
		assertEquals(context.getString(R.string.set_fence_succ), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefusedFenceSaysSoAndStaysOpen() throws Exception
	{
		TrackerActivity main = startAddingAFence();
		// With entry "1" removed from the watch's family object on the server, the save is
		// refused, so the panel stays open and no fence is stored.
		server.watch(watch()).getJSONObject("family").remove("1");
		main.findViewById(R.id.save_button).performClick();
		await(() -> context.getString(R.string.set_fence_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, main.findViewById(R.id.fence_bottom_rl).getVisibility());
		assertEquals(1, server.watch(watch()).getJSONArray("fences").length());
	}

	@Test
	public void signingOutForgetsTheAccountAndLeavesTheMainScreen() throws Exception
	{
		TrackerActivity main = openMain().get();
		// Logging out from the account screen also finishes the main screen, clears the active
		// user and blanks the saved password.
		LogoutPswActivity account = Robolectric.buildActivity(LogoutPswActivity.class).setup().get();
		account.findViewById(R.id.login_set_rl_logout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertEquals(LoginDefaultActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(QQConnectList.getInstance().activedUser);
		assertEquals("", TrackerShareData.GetShareInstance(context).GetLastActivedUserPassword());
	}

	@Test
	public void theAccountPasswordIsChangedFromTheAccountScreen() throws Exception
	{
		// The test only needs a signed-in user, so what signIn started is ignored.
		signIn(ACCOUNT, PASSWORD);
		LogoutPswActivity account = Robolectric.buildActivity(LogoutPswActivity.class).setup().get();
		account.findViewById(R.id.login_set_rl_modify_loginpsw).performClick();
		ChangePswActivity change = Robolectric.buildActivity(ChangePswActivity.class, nextStarted()).setup().get();
		((EditText) change.findViewById(R.id.login_password_old_title)).setText("654321");
		((EditText) change.findViewById(R.id.et_new_psw)).setText("abcdef");
		((EditText) change.findViewById(R.id.et_new_psw_again)).setText("abcdef");
		change.findViewById(R.id.psw_submit).performClick();
		// The wrong old password is rejected first; with the correct one the screen finishes and
		// the new password is stored both in memory and in the shared data.
		String wrongOld = context.getString(R.string.error_enter_old_password_prompt_string);
		await(() -> wrongOld.equals(ShadowToast.getTextOfLatestToast()));
		((EditText) change.findViewById(R.id.login_password_old_title)).setText(PASSWORD);
		change.findViewById(R.id.psw_submit).performClick();
		await(change::isFinishing);
		assertEquals("abcdef", QQConnectList.getInstance().activedUser.getPassword());
		assertEquals("abcdef", TrackerShareData.GetShareInstance(context).GetLastActivedUserPassword());
		// Resetting the toast keeps the previous message from ending signIn's wait too early;
		// after that the old password is refused and the new one is accepted.
		ShadowToast.reset();
		assertNull(signIn(ACCOUNT, PASSWORD));
		ShadowToast.reset();
		assertNotNull(signIn(ACCOUNT, "abcdef"));
	}

	@Test
	public void backPressedTwiceExits() throws Exception
	{
		TrackerActivity main = openMain().get();
		// The first back press only shows a toast and keeps the screen open.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(context.getString(R.string.pushdown_again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		SecurityManager before = System.getSecurityManager();
		final int[] exitStatus = { -1 };
		// The second press calls System.exit: this manager records the status and throws so the
		// test JVM keeps running, and it allows every other check so the finally block can put
		// back the previous manager.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(java.security.Permission perm)
			{
			}

			@Override
			public void checkExit(int status)
			{
				exitStatus[0] = status;
				throw new SecurityException("exit");
			}
		});
		try
		{
			main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} catch (SecurityException e)
		{
		} finally
		{
			System.setSecurityManager(before);
		}
		assertTrue(main.isFinishing());
		// The -1 would still be there if exit had never been called, so 0 shows the exit happened
		// and asked for status 0.
		assertEquals(0, exitStatus[0]);
	}
}
