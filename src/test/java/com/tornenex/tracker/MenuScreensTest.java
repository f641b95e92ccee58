/*
 * Tests the screens the left menu leads to under Robolectric: the step history, the notification
 * list, the Bluetooth tag scanner, and the menu entry that opens the scanner. Most tests sign in
 * first with the signIn helper from StandIns and then build the screen directly. The notification
 * and menu tests set the socket properties only after signing in, and tearDown clears them. The
 * tag test needs no account; it fakes the Bluetooth adapter, a device and the device's GATT
 * services through Robolectric shadows.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.utils.BLEUUIDs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The left menu's own screens: a day's track, steps per day, notifications, the Bluetooth tag. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends StandIns
{
	private final Application app = RuntimeEnvironment.getApplication();

	private void signIn() throws Exception
	{
		signIn(app, "13800000001", "123456");
	}

	@After
	public void tearDown()
	{
		// Clears the socket properties that two of the tests set, so they do not carry over into
		// later tests in the same JVM.
		System.clearProperty("tracker.socket.host");
		System.clearProperty("tracker.socket.port");
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void stepsPerDayWithDistanceAndCalories() throws Exception
	{
		signIn();
		HealthListActivity activity = Robolectric.buildActivity(HealthListActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Waits until two days of steps are listed; the idle then runs anything still posted
		// before row 0, today, is built.
		await(() -> list.getAdapter().getCount() == 2);
		shadowOf(Looper.getMainLooper()).idle();
		View today = list.getAdapter().getView(0, null, list);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()),
				text(today, R.id.calendar_today_tv));
		// 4200 steps of 40 cm by a child of 20 kg
		assertEquals("4200 steps", text(today, R.id.step_label_tv));
		// 4200 steps × 40 cm = 168,000 cm, which is shown as 1.68 km.
		assertEquals("1.68 km", text(today, R.id.distance_tv));
		assertEquals("35 kcal", text(today, R.id.calories_tv));
	}

	@Test
	public void notificationsNewestFirstThenRead() throws Exception
	{
		signIn();
		// The socket properties are set only after signing in, and tearDown clears them again.
		System.setProperty("tracker.socket.host", "127.0.0.1");
		System.setProperty("tracker.socket.port", "1");
		DataBaseAdapter db = DataBaseAdapter.GetDBAdapter(app);
		// One unread notification is stored directly and the server holds one more, so the count
		// reaches 2 after the fetch.
		db.AddAllNotificationMessages("13800000001", new JSONObject(
				"{\"M\":[{\"ID\":\"b\",\"I\":\"861234567890010\",\"T\":\"2026-01-06 07:00:00\",\"C\":\"Left the school area\"}]}"));
		// the main screen fetches the stand-in's waiting notification, "Low battery", on focus
		ActivityController<TrackerActivity> main = Robolectric.buildActivity(TrackerActivity.class).setup();
		View badge = main.get().findViewById(R.id.more_unread_flag);
		main.windowFocusChanged(true);
		await(() -> db.GetNotificationMessagesUnreadCount("13800000001") == 2 && badge.getVisibility() == View.VISIBLE);

		RecordersActivity activity = Robolectric.buildActivity(RecordersActivity.class,
				new Intent().putExtra("numberchange", false)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.record_listview);
		assertEquals(2, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("Left the school area", text(newest, R.id.tv_msg));
		// Opening the list marks every notification read in the database, yet the newest row still
		// shows the unread marker it had when it was loaded.
		assertEquals(View.VISIBLE, newest.findViewById(R.id.iv_unread).getVisibility());
		assertEquals(0, db.GetNotificationMessagesUnreadCount("13800000001"));

		// back on the main screen nothing new came: the badge goes off and stays off
		main.windowFocusChanged(true);
		// For about one second of real time, the sleeps let background replies arrive while
		// main-looper tasks run one at a time; after each task the badge must not be visible once
		// it has been seen gone, and it must go off at least once.
		boolean off = false;
		for (int i = 0; i < 50; i++, Thread.sleep(20))
		{
			while (!shadowOf(Looper.getMainLooper()).isIdle())
			{
				shadowOf(Looper.getMainLooper()).runOneTask();
				assertFalse("the badge came on again", off && badge.getVisibility() == View.VISIBLE);
				off |= badge.getVisibility() == View.GONE;
			}
		}
		assertTrue(off);
	}

	@Test
	public void findTheTagAndRingIt()
	{
		// The scan needs these permissions and an enabled adapter; the tag gets a fixed address
		// and the name that its list row starts with.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice tag = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(tag).setName("Tag");
		// the tag's services: the alert level to write and the battery level, 80 %
		final BluetoothGattService alert = new BluetoothGattService(BLEUUIDs.Service.FIND_DEVICE_SERVICE, 0);
		alert.addCharacteristic(new BluetoothGattCharacteristic(BLEUUIDs.Characteristic.FIND_DEVICE,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		final BluetoothGattService battery = new BluetoothGattService(BLEUUIDs.Service.BATTERY_SERVICE, 0);
		BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BLEUUIDs.Characteristic.BATTERY_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_READ, 0);
		level.setValue(new byte[] {80});
		battery.addCharacteristic(level);
		// The interceptor runs when the app connects, so both services are there when the app
		// discovers services.
		shadowOf(tag).setGattConnectionInterceptor(gatt -> {
			shadowOf(gatt).addDiscoverableService(alert);
			shadowOf(gatt).addDiscoverableService(battery);
		});

		ActivityController<BLEScanActivity> controller = Robolectric.buildActivity(BLEScanActivity.class).setup();
		BLEScanActivity activity = controller.get();
		// Feeds one scan result to the registered LE scan callback, with a signal of -60 and an
		// empty scan record.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(tag, -60, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.ble_scan_listview);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(text(list.getAdapter().getView(0, null, list), R.id.ble_scan_item_tv).startsWith("Tag"));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Clicking the row starts a GATT connection; the simulated connect lets the app find the
		// services and read the battery byte, 80.
		shadowOf(tag).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Connected", text(activity.getWindow().getDecorView(), R.id.ble_connect_status_tv));
		assertEquals("Battery 80%", text(activity.getWindow().getDecorView(), R.id.battery_tv));

		activity.findViewById(R.id.ble_btn).performClick();
		BluetoothGatt gatt = shadowOf(tag).getBluetoothGatts().get(0);
		// The ring button writes {2} to the find-device characteristic, and the stop button writes
		// {0}.
		assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());
		activity.findViewById(R.id.ble_stop_play_btn).performClick();
		assertArrayEquals(new byte[] {0}, shadowOf(gatt).getLatestWrittenBytes());
		// Destroying the screen must close its GATT connection.
		controller.destroy();
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void theMenuSaysWhenBluetoothIsOffAndOtherwiseOpensTheTagScreen() throws Exception
	{
		signIn();
		System.setProperty("tracker.socket.host", "127.0.0.1");
		System.setProperty("tracker.socket.port", "1");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// FEATURE_BLUETOOTH_LE is declared but the adapter is off, so the first click shows a
		// toast; once the adapter is enabled, the same click starts BLEScanActivity.
		shadowOf(adapter).setEnabled(false);
		TrackerActivity main = Robolectric.buildActivity(TrackerActivity.class).setup().get();
		main.findViewById(R.id.left_icon).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		main.findViewById(R.id.bluetooth_ll).performClick();
		assertEquals(app.getString(R.string.bluetooth_isnot_open), ShadowToast.getTextOfLatestToast());
		shadowOf(adapter).setEnabled(true);
		main.findViewById(R.id.bluetooth_ll).performClick();
		assertEquals(BLEScanActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
