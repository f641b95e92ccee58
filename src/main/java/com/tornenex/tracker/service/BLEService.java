/*
 * Wraps one BluetoothAdapter and at most one GATT connection for the whole process. Scan results
 * and GATT events arrive on Bluetooth threads and are posted through a main-looper Handler. The
 * listener therefore always runs on the main thread, and the one called is whichever is set when
 * the post runs. After connect(), each step starts the next from its callback: the connection
 * change, then service discovery, then a read of the battery level.
 */
package com.tornenex.tracker.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tornenex.tracker.utils.BLEUUIDs;
import com.tornenex.tracker.utils.TrackerLog;

/**
 * The Bluetooth tag: scans for LE devices, connects to one, reads its battery level and rings it
 * through the Immediate Alert service. One instance for the process; the listener is told on the
 * main thread.
 */
public class BLEService
{
	/** Alert levels of the Alert Level characteristic. */
	private static final int ALERT_NONE = 0, ALERT_HIGH = 2;

	/**
	 * Only one listener is held at a time; setListener replaces it and null silences it.
	 */
	public interface BLEListener
	{
		void onDeviceFound(BluetoothDevice device, int rssi);

		void onConnectionChanged(boolean connected);

		void onBatteryLevel(int percent);
	}

	private static BLEService instance;
	private final Context context;
	private final BluetoothAdapter adapter;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BLEListener listener;
	private BluetoothGatt gatt;

	private BLEService(Context context)
	{
		this.context = context.getApplicationContext();
		BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		// The adapter is null on phones without Bluetooth; isBtEnabled() checks for that before
		// any scan call.
		adapter = manager == null ? null : manager.getAdapter();
	}

	public static synchronized BLEService getIntance(Context context)
	{
		// A new instance is made when the method is called with a different application context.
		if (instance == null || instance.context != context.getApplicationContext())
		{
			instance = new BLEService(context);
		}
		return instance;
	}

	/** Whether the phone has a Bluetooth adapter and it is on. */
	public boolean isBtEnabled()
	{
		return adapter != null && adapter.isEnabled();
	}

	public void setListener(BLEListener listener)
	{
		this.listener = listener;
	}

	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (listener != null)
					{
						listener.onDeviceFound(device, rssi);
					}
				}
			});
		}
	};

	@SuppressWarnings("deprecation")
	public boolean startScan()
	{
		// Returns false both when Bluetooth is off and when the system refuses the scan.
		return isBtEnabled() && adapter.startLeScan(scanCallback);
	}

	@SuppressWarnings("deprecation")
	public void stopScan()
	{
		if (isBtEnabled())
		{
			adapter.stopLeScan(scanCallback);
		}
	}

	/** Connects to the tag, dropping the one connected before; the battery level is read once connected. */
	public void connect(BluetoothDevice device)
	{
		disconnect();
		// With autoConnect false, the connection is attempted right away; the gatt is kept so that
		// disconnect, ring and a later connect can reach it.
		gatt = device.connectGatt(context, false, gattCallback);
	}

	public void disconnect()
	{
		if (gatt != null)
		{
			gatt.disconnect();
			// close() follows disconnect() to release the client, and the gatt is nulled so ring()
			// reports false afterwards.
			gatt.close();
			gatt = null;
		}
	}

	/** Makes the connected tag ring, or stop; false when no tag with the alert service is connected. */
	@SuppressWarnings("deprecation")
	public boolean ring(boolean on)
	{
		BluetoothGattCharacteristic alert = characteristic(gatt, BLEUUIDs.Service.FIND_DEVICE_SERVICE,
				BLEUUIDs.Characteristic.FIND_DEVICE);
		if (alert == null)
		{
			return false;
		}
		alert.setValue(new byte[] {(byte) (on ? ALERT_HIGH : ALERT_NONE)});
		// The write is sent without a response, so true means only that the write was accepted for
		// sending, not that the tag rang.
		alert.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		return gatt.writeCharacteristic(alert);
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, java.util.UUID service,
			java.util.UUID characteristic)
	{
		// Returns null at the first missing step, whether gatt, service or characteristic, so
		// callers need a single check.
		BluetoothGattService s = gatt == null ? null : gatt.getService(service);
		return s == null ? null : s.getCharacteristic(characteristic);
	}

	/**
	 * A null connected value marks a battery report; otherwise the battery argument is unused,
	 * which is why the connection callback passes 0.
	 */
	private void tell(final Boolean connected, final int battery)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The listener is read when the post runs, not when it was queued, so a listener
				// cleared in between is not called.
				if (listener == null)
				{
					return;
				}
				if (connected != null)
				{
					listener.onConnectionChanged(connected);
				} else
				{
					listener.onBatteryLevel(battery);
				}
			}
		});
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
		{
			TrackerLog.println(TrackerLog.getFileLineMethod(), "status " + status + ", state " + newState);
			// Any failing status counts as disconnected, even when the new state says connected.
			boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
			if (connected)
			{
				// Discovery starts the battery read; the listener hears of the connection right
				// away, before any service is known.
				g.discoverServices();
			}
			tell(connected, 0);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status)
		{
			BluetoothGattCharacteristic battery = characteristic(g, BLEUUIDs.Service.BATTERY_SERVICE,
					BLEUUIDs.Characteristic.BATTERY_LEVEL);
			// A tag without the battery service stays connected but never reports a level.
			if (status == BluetoothGatt.GATT_SUCCESS && battery != null)
			{
				g.readCharacteristic(battery);
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS && BLEUUIDs.Characteristic.BATTERY_LEVEL.equals(c.getUuid()))
			{
				// Battery Level is one unsigned byte at offset 0 holding a percentage; for
				// example, 0x4B reports 75.
				tell(null, c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
			}
		}
	};
}
