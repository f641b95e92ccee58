/*
 * Defines the packet constants shared by the socket code: header and length limits, packet type
 * codes in both directions, request status codes, audio quality levels and command codes. It also
 * has helpers that pack digit or hex strings into bytes, one character per 4-bit nibble, and
 * unpack such bytes back into ASCII digits. The helpers return without writing anything when their
 * input or output buffer is null or too short.
 */
package com.tornenex.tracker.socket;

import com.tornenex.tracker.utils.TrackerLog;

import java.io.UnsupportedEncodingException;

public class IODefine {

	public static final byte PKT_TAG = (byte) 0xa7;
	
	public static final short PKT_HEADER_SIZE = 6;
	
	/**
	 * 6 header bytes plus 10 more gives a 16-byte voice send header; 16 plus MAX_VOICE_LEN (19984)
	 * equals MAX_PACKAGE_LEN (20000).
	 */
	public static final short VOICE_SEND_HEADER_SIZE = (short)(PKT_HEADER_SIZE + 10); 
	
	/**
	 * 6 plus 15 gives a 21-byte image receive header; 21 plus MAX_JPG_LEN (19979) also equals
	 * MAX_PACKAGE_LEN (20000).
	 */
	public static final short IMAGE_RECEIVE_HEADER_SIZE = (short)(PKT_HEADER_SIZE + 15);
	
	public static final short CRC_LENGTH = 2;
	
	public static final short MAX_JPG_LEN = 19979;
	
	public static final short MAX_TEXT_LEN = 102;
	
	public static final short MAX_VOICE_LEN = 19984;
	
	public static final short MAX_PACKAGE_LEN = 20000;
	
	public static final short APP_ACCOUNT_LEN = 6;
	
	public static final short DEV_SN_LEN = 7;
	
	public static final short MAX_APP_TOKEN_LEN = 64;
	
	public static class PackageType {
		public static final byte APP_LOGIN_PKT_TYPE = 0x63;
		public static final byte APP_TO_DEV_TEXT_PKT_TYPE = 0x64; 
		public static final byte APP_TO_DEV_VOICE_PKT_TYPE = 0x65; 
		public static final byte APP_TO_DEV_GET_LOC_PKT_TYPE = 0x66;
		public static final byte APP_TO_DEV_GET_VOICE_PKT_TYPE = 0x67; 
		public static final byte APP_TO_DEV_GET_CAM_PKT_TYPE = 0x68;
		public static final byte APP_TO_DEV_SET_CMD_PKT_TYPE = 0x69; 
		
		public static final byte APP_HEARTBEAT_UP_PKT_TYPE = 0x6B;
		public static final byte APP_TO_DEV_GET_ONLINE_STATUS_PKT_TYPE = 0x6A;
		
		
		/**
		 * APP_LOGIN_RSP_PKT_TYPE and APP_DOWNLINK_START_TYPE share 0x6c, so a comparison against
		 * one also matches the other, and a switch cannot list both as case labels.
		 */
		public static final byte APP_LOGIN_RSP_PKT_TYPE = 0x6c;
		public static final byte APP_DOWNLINK_START_TYPE = 0x6c;
		public static final byte APP_FROM_DEV_CAM_PKT_TYPE = 0x6e; 
		public static final byte APP_FROM_DEV_ONLINE_STATUS_PKT_TYPE = 0x6f; 
		public static final byte APP_FROM_DEV_PKT_STATUS_PKT_TYPE = 0x70;
		public static final byte APP_HEARTBEAT_DL_PKT_TYPE = 0x71;
		
		public static final byte APP_FROM_FALIMY_VOICE_PKT_TYPE = 0x72;
		public static final byte APP_DOWNLINK_END_TYPE = 0x73;
		
		public static final byte APP_FROM_DEV_VOICE_PKT_TYPE = 0x6D;
	}
 
	/**
	 * These codes are written as signed bytes because Java bytes cannot hold values above 127; for
	 * example -66 is the byte 0xBE. GET_LOC, GET_VOICE, GET_CAM_SHOT and SET_APPCMD are the types
	 * the status manager gives timeouts for.
	 */
	public static class PackageFromDevStatusType {
		public static final byte DEV_CNF_REQ_END_TYPE 			= -66;
		public static final byte DEV_DOWNLINK_END_TYPE 			= -51;
		public static final byte DEV_HEARTBEAT_DL_PKT_TYPE		= -52;
		
		public static final byte DEV_PAIR_FRIEND_REQ_DL_PKT_TYPE = -55;
		
	    public static final byte GET_CNF_PKT_TYPE = -66;
		
		public static final byte SET_APPCMD_PKT_TYPE = -56;
		public static final byte SET_INTERVAL_PKT_TYPE = -71;
		public static final byte SET_ADMIN_PKT_TYPE = -74;
		public static final byte SET_SCHOOL_TIME_PKT_TYPE = -70;
		public static final byte SET_PHONEBOOK_PKT_TYPE = -75;
		public static final byte SET_DISABLE_POWERKEY_PKT_TYPE = -72;
		public static final byte SET_SPORT_SENSOR_PKT_TYPE = -73;
		public static final byte LOGIN_RSP_PKT_TYPE = -76;
		
		public static final byte SET_TIME_PKT_TYPE = -69;
		
		public static final byte GET_LOC_PKT_TYPE = -59;
		public static final byte GET_VOICE_PKT_TYPE = -58;
		public static final byte GET_CAM_SHOT_PKT_TYPE = -57;
		
		public static final byte DEV_NEAR_DEV_RSP_PKT_TYPE = -53;
		public static final byte DEV_PAIRED_FRIEND_RSP_DL_PKT_TYPE = -54;
		
		public static final byte DEV_FROM_APP_TEXT_PKT_TYPE = -60;
		public static final byte DEV_FROM_APP_VOICE_PKT_TYPE = -61;
		/**
		 * (byte)0xC3 is 195 - 256 = -61, the same value as DEV_FROM_APP_VOICE_PKT_TYPE. Likewise
		 * 0xBD below is -67.
		 */
		public static final byte DEV_FROM_APP_PKT_START_TYPE = (byte)0xC3;
		
		public static final byte DEV_TO_DEV_DL_VOICE_PKT_TYPE = -65;
		public static final byte DEV_FRIENDS_UPDATE_PKT_TYPE = (byte)0xBD;
		public static final byte DEV_WEATHER_UPDATE_PKT_TYPE = -68;
	}
	
	/**
	 * Status values run in order from 0 to 4, and the status manager uses them directly as indexes
	 * into a button's title array.
	 */
	public static class PktStatus {
		public static final byte PKT_STATUS_READY = 0;
		public static final byte PKT_STATUS_RECEIVED = 1;
		public static final byte PKT_STATUS_PROCESSING = 2;
		public static final byte PKT_STATUS_COMPLETED = 3;
		public static final byte PKT_STATUS_REJECT = 4;
	}
	
	public static class RecordQualityType {
		//录音质量
		public static final byte AUD_REC_QUALITY_LOW = 0;
		public static final byte AUD_REC_QUALITY_MED = 1;
		public static final byte AUD_REC_QUALITY_HIGH = 2;
		public static final byte AUD_REC_QUALITY_AUTO = 3;
		public static final byte AUD_REC_QUALITY_AMR_4_75 = 4;
		public static final byte AUD_REC_QUALITY_AMR_5_15 = 5;
		public static final byte AUD_REC_QUALITY_AMR_5_9 = 6;
		public static final byte AUD_REC_QUALITY_AMR_6_7 = 7;
		public static final byte AUD_REC_QUALITY_AMR_7_4 = 8;
		public static final byte AUD_REC_QUALITY_AMR_7_95 = 9;
		public static final byte AUD_REC_QUALITY_AMR_10_2 = 10;
		public static final byte AUD_REC_QUALITY_AMR_12_2 = 11;
	}
	
	
	/**
	 * The status manager reads one of these codes from a button's tag string to match a pending
	 * command with its button.
	 */
	public static class PackageCommandType {
        public static final byte APP_LOGINED = 10;
        public static final byte APP_VIB_SET = 11;//震动
        public static final byte APP_SOUND_SET = 12;//响铃
        public static final byte APP_POWER_OFF_DEV = 13;//关机
        public static final byte APP_RESET_DEV = 14;//重启
        public static final byte APP_MUTE_ADMIN_SPEAKER = 15;// 禁言亲人语音
    }
	
	/**
	 * Packs a string of decimal digits two per byte, with the first digit in the high nibble. A
	 * non-digit becomes nibble 0x0E, and an odd-length string pads its last low nibble with 0x0E.
	 * Example: "135" gives 0x13, 0x5E. The method needs outBuf.length * 2 >= the string length.
	 */
	public static void PhoneString2BCD(String strBuf, byte[] outBuf) {
		if (strBuf == null || strBuf.length() == 0) 
			return;
		if (outBuf == null || (outBuf.length * 2) < strBuf.length()) {
			return;
		}
		byte[] buf = new byte[strBuf.length() + 1];
		try {
			// Only as many encoded bytes are copied as the string has chars, so each char is
			// expected to encode to a single UTF-8 byte.
			System.arraycopy(strBuf.getBytes("UTF-8"), 0, buf, 0, strBuf.length());
			int i;
			for (i = 0; i < (strBuf.length()>>1); i++) {
				byte tmpHex = buf[i * 2];
				if (tmpHex >= 0x30 && tmpHex <= 0x39) {
					tmpHex = (byte) (tmpHex - 0x30);
				} else {
					tmpHex = 0x0E;
				}		
				outBuf[i] = (byte) (tmpHex << 4);

				tmpHex = buf[i * 2 + 1];
				if (tmpHex >= 0x30 && tmpHex <= 0x39) {
					tmpHex = (byte) (tmpHex - 0x30);
				} else {
					tmpHex = 0x0E;
				}

				outBuf[i] |= tmpHex;
			}
			// After the loop, i equals length / 2, so buf[i * 2] is the unpaired last character.
			if ((strBuf.length() & 0x01) == 0x01) {
				byte tmpHex = buf[i * 2];
				if (tmpHex >= 0x30 && tmpHex <= 0x39) {
					tmpHex = (byte) (tmpHex - 0x30);
				} else {
					tmpHex = 0x0E;
				}
				outBuf[i] = (byte) (tmpHex << 4);
				outBuf[i] |= 0x0E;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses 2 * lenth hex characters into lenth bytes, high nibble first. Both upper and lower
	 * case A-F are accepted, and any other non-hex character becomes 0. Example: "1aF3" with lenth
	 * 2 gives 0x1A, 0xF3.
	 */
	public static void String2BCD(int lenth, String strBuf, byte[] outBuf) {
		/*
		 * 本函数认为String一定为CHAR型,UTF-8编码
		 */
		if (strBuf == null || lenth == 0) {
			return;
		}
		if (strBuf.length() < (lenth * 2) || outBuf == null || outBuf.length < lenth) {
			return;
		}
		byte[] buf = new byte[strBuf.length() + 1];
		try {
			System.arraycopy(strBuf.getBytes("UTF-8"), 0, buf, 0, strBuf.length());	// UTF-8编码
			buf[strBuf.length()] = 0;// make sure string end with '\0'
			TrackerLog.println(TrackerLog.getFileLineMethod(), "lenth=" + strBuf.length());
			for (int i = 0; i < lenth; ++i) {
				byte tmpHex = buf[i * 2];
				if (tmpHex >= 0x41 && tmpHex <= 0x46) {
					tmpHex = (byte) (tmpHex + 10 - 0x41); // A-F--->10-15
				} else if (tmpHex >= 0x61 && tmpHex <= 0x66) { // a-f
					tmpHex = (byte) (tmpHex + 10 - 0x61); // a-f--->10-15
				} else if (tmpHex >= 0x30 && tmpHex <= 0x39) { // 0-9
					tmpHex = (byte) (tmpHex - 0x30);
				} else {
					tmpHex = 0x00;
				}

				outBuf[i] = (byte) (tmpHex << 4);

				tmpHex = buf[i * 2 + 1];
				if (tmpHex >= 0x41 && tmpHex <= 0x46) {
					tmpHex = (byte) (tmpHex + 10 - 0x41); // A-F--->10-15
				} else if (tmpHex >= 0x61 && tmpHex <= 0x66) { // a-f
					tmpHex = (byte) (tmpHex + 10 - 0x61); // a-f--->10-15
				} else if (tmpHex >= 0x30 && tmpHex <= 0x39) { // 0-9
					tmpHex = (byte) (tmpHex - 0x30);
				} else {
					tmpHex = 0x00;
				}

				outBuf[i] |= tmpHex;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expands each input byte into two ASCII digits, high nibble first. A nibble above 9 becomes a
	 * 0 byte. Example: 0x13, 0x5E with temp_length 2 gives '1','3','5',0 and then a trailing 0.
	 * The method stops early when either array runs out.
	 */
	public static void BCD2String(int temp_length, byte[] str_out, byte[] cmd_in) {
		int i = 0, j = 0;
		byte bct;
		
		for (i = 0; i < (temp_length); ++i) { // Decode CMD
			if (i >= cmd_in.length || j >= str_out.length) 
				return;
			bct = (byte) (cmd_in[i] & 0x0F);
			str_out[j] = (byte) ((cmd_in[i] & 0xF0) >> 4);
			if (str_out[j] > 0x09) {
				str_out[j] = 0x00; // Not Support !
				++j;
			} else {
				str_out[j] += 0x30;
				++j;
			}
			if (bct > 0x09) {
				str_out[j] = 0x00; // Not Support !
				++j;
			} else {
				str_out[j] = (byte) (bct + 0x30);
				++j;
			}
			
		}
		// The terminating zero lands at index 2 * temp_length, so a full decode needs str_out to
		// hold 2 * temp_length + 1 bytes.
		str_out[j] = 0x00;
	}
}
