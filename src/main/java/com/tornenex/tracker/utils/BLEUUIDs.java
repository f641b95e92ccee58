/*
 * Holds the GATT UUIDs the tracker code looks up, grouped as services and characteristics; each is
 * a 16-bit short value placed inside the Bluetooth base UUID, and the FFE0 to FFE2 values are not
 * given further meaning here.
 */
package com.tornenex.tracker.utils;

import java.util.UUID;

public class BLEUUIDs
{
	public static class Service
	{
		public final static UUID KEEP = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
		public final static UUID FIND_DEVICE_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
		public final static UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
		public final static UUID CUSTOM = UUID.fromString("0000FFE0-0000-1000-8000-00805f9b34fb");
	}

	public static class Characteristic
	{
		/**
		 * 0x2902 is the standard Client Characteristic Configuration descriptor, written to switch
		 * notifications on, even though it sits in this characteristic group.
		 */
		public final static UUID CHAR_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
		public final static UUID FIND_DEVICE = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
		public final static UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
		/**
		 * Same value as FIND_DEVICE, 0x2A06, so the two names are interchangeable.
		 */
		public final static UUID WARNING_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
		public final static UUID WARNING_NOTIFY = UUID.fromString("0000FFE1-0000-1000-8000-00805f9b34fb");
		public final static UUID WRITE_PHONEUUID = UUID.fromString("0000FFE2-0000-1000-8000-00805f9b34fb");
	}
}
