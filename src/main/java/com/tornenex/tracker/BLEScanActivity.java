/*
 * Scans for Bluetooth LE devices for SCAN_PERIOD and lists each one found with its latest signal
 * strength. A tap stops the scan, flips to the second view and asks the shared BLEService to
 * connect. The service reports back through the BLEListener callbacks, which this screen registers
 * in onCreate and clears in onDestroy. Connection state and battery percent appear in the second
 * view, whose buttons ring, stop ringing or disconnect. Scanning starts at once only when the
 * run-time permissions are already held; otherwise it waits for the permission answer.
 */
package com.tornenex.tracker;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.miretec.tracker.R;
import com.tornenex.tracker.service.BLEService;
import com.tornenex.tracker.service.TorneNexApplication;

import java.util.ArrayList;

/**
 * The Bluetooth tag: scans for LE devices and lists them; a tapped one is connected, its battery
 * level shown, and it can be made to ring.
 */
public class BLEScanActivity extends AtttacBaseActivity implements BLEService.BLEListener {
	private static final long SCAN_PERIOD = 10000;
	private BLEService mBLEService;
	/**
	 * Kept in step with rssis: index i of both lists belongs to the same device, which
	 * onDeviceFound and the adapter rely on.
	 */
	private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private final ArrayList<Integer> rssis = new ArrayList<Integer>();
	private final Handler handler = new Handler();
	private BaseAdapter adapter;
	private ViewFlipper mViewFlipper;
	private TextView mSearchTv;
	private TextView mStatusTv;
	private TextView mBatteryTv;

	/**
	 * Ends a scan. It is posted SCAN_PERIOD after each start and is also run straight away on a
	 * tap. With nothing found it shows the not-found text; otherwise it clears the status line.
	 */
	private final Runnable stopScan = new Runnable() {
		@Override
		public void run() {
			mBLEService.stopScan();
			mSearchTv.setText(devices.isEmpty() ? getString(R.string.device_not_found_string) : "");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble);
		TorneNexApplication.addActivity(this);
		mBLEService = BLEService.getIntance(this);
		mBLEService.setListener(this);

		mViewFlipper = (ViewFlipper) findViewById(R.id.ble_vf);
		mSearchTv = (TextView) findViewById(R.id.ble_tv_search);
		mStatusTv = (TextView) findViewById(R.id.ble_connect_status_tv);
		mBatteryTv = (TextView) findViewById(R.id.battery_tv);
		ListView listView = (ListView) findViewById(R.id.ble_scan_listview);
		adapter = new DevicesAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pending timed stop is dropped first, so it cannot fire again after the
				// manual stop below.
				handler.removeCallbacks(stopScan);
				stopScan.run();
				mStatusTv.setText(R.string.ble_connecting);
				mBatteryTv.setText("");
				// Child 1 is the connection view; child 0, the list, is shown again on disconnect.
				mViewFlipper.setDisplayedChild(1);
				mBLEService.connect(devices.get(position));
			}
		});

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.ble_back) {
					finish();
				} else if (id == R.id.ble_scan_btn) {
					scan();
				} else if (id == R.id.ble_btn || id == R.id.ble_stop_play_btn) {
					// ring is passed true for ble_btn and false for ble_stop_play_btn; a false
					// result is shown as the disconnected text.
					if (!mBLEService.ring(id == R.id.ble_btn)) {
						Toast.makeText(BLEScanActivity.this, R.string.bluetooth_disconnect, Toast.LENGTH_SHORT).show();
					}
				} else if (id == R.id.ble_disconnect_btn) {
					mBLEService.disconnect();
					mViewFlipper.setDisplayedChild(0);
				}
			}
		};
		for (int id : new int[] {R.id.ble_back, R.id.ble_scan_btn, R.id.ble_btn, R.id.ble_stop_play_btn,
				R.id.ble_disconnect_btn}) {
			findViewById(id).setOnClickListener(clickListener);
		}

		// Request code 0 is never checked later: onRequestPermissionsResult rechecks the whole set
		// instead.
		String[] permissions = neededPermissions();
		if (hasPermissions(permissions)) {
			scan();
		} else {
			ActivityCompat.requestPermissions(this, permissions, 0);
		}
	}

	/** Scanning and connecting need these at run time: the Bluetooth ones from Android 12, location before. */
	private static String[] neededPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
		}
		return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
	}

	private boolean hasPermissions(String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Rechecks the permissions themselves rather than grantResults, so a partial grant of the
		// two Android 12 permissions does not start a scan.
		if (hasPermissions(neededPermissions())) {
			scan();
		}
	}

	/**
	 * Each scan starts from an empty list. An earlier stop timer and scan are cancelled first, so
	 * two timers never overlap.
	 */
	private void scan() {
		handler.removeCallbacks(stopScan);
		mBLEService.stopScan();
		devices.clear();
		rssis.clear();
		adapter.notifyDataSetChanged();
		// When startScan returns false, the Bluetooth-off text is shown and no stop timer is
		// posted.
		if (mBLEService.startScan()) {
			mSearchTv.setText(R.string.searching);
			handler.postDelayed(stopScan, SCAN_PERIOD);
		} else {
			mSearchTv.setText(R.string.bluetooth_isnot_open);
		}
	}

	@Override
	public void onDeviceFound(BluetoothDevice device, int rssi) {
		// indexOf relies on BluetoothDevice.equals, which compares addresses, so repeat reports of
		// one device only refresh its RSSI. For example, a device seen at -70 and then at -55 dBm
		// stays one row showing -55.
		int index = devices.indexOf(device);
		if (index < 0) {
			devices.add(device);
			rssis.add(rssi);
		} else {
			rssis.set(index, rssi);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onConnectionChanged(boolean connected) {
		mStatusTv.setText(connected ? R.string.ble_connect_baby : R.string.bluetooth_disconnect);
		if (!connected) {
			mBatteryTv.setText("");
		}
	}

	@Override
	public void onBatteryLevel(int percent) {
		mBatteryTv.setText(getString(R.string.battery_level, percent));
	}

	@Override
	protected void onDestroy() {
		// The timer, scan, connection and listener are all released here, so no timed stop fires
		// and no listener call reaches the finished screen.
		handler.removeCallbacks(stopScan);
		mBLEService.stopScan();
		mBLEService.disconnect();
		mBLEService.setListener(null);
		super.onDestroy();
	}

	private class DevicesAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.ble_scan_listview_item, parent, false);
			}
			BluetoothDevice device = devices.get(position);
			String name = device.getName();
			((TextView) convertView.findViewById(R.id.ble_scan_item_tv)).setText(
					(name == null ? device.getAddress() : name + "  " + device.getAddress()) + "  " + rssis.get(position) + " dBm");
			return convertView;
		}
	}
}
