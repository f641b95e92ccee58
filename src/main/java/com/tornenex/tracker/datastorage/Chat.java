/*
 * Holds one chat message as stored and shown by the app. The constructor takes one content value
 * and files it by type: either the text itself, or a file name turned into a local AMR or JPG path
 * through FileUtils. GetKey gives the identity a message is looked up by, and GetAmrDuration fills
 * in the voice length by walking the AMR file's frames. The progress views are transient, so they
 * are dropped when a message is serialized.
 */
package com.tornenex.tracker.datastorage;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornenex.tracker.utils.FileUtils;
import com.tornenex.tracker.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * One chat message between the account and a watch: text (type 1), voice (2, AMR) or image (3, JPG),
 * sent (direction 1) or received (direction 2). States: 0 sending, 1 send failed, 2 sent, 3 receiving,
 * 4 received, 5 watch offline or not confirmed.
 */
public class Chat implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Taken from the active account when the message is built, not from the caller.
	 */
	public String userID;
	public String imei;
	public int type;
	public int direction;
	/** The message's date, milliseconds. */
	public long dateInterval;
	public int hasRead;
	public int state;
	/** Where the file lies on the server, for a message still to download. */
	public String servicePath;
	public int roleIndexReceived;
	public int isGroup;
	/** When the message was stored here, milliseconds; the display order. */
	public long localDateInterval;
	public int totalSegment = 0;
	public int currentSegment = 0;
	public ChatContent content;
	/** The views of the row that shows the message while it arrives. */
	public transient ProgressBar receivingProgressBar;
	public transient TextView receivingPersentTv;

	/** The text of a text message, or the file of a voice or image message. */
	public static class ChatContent implements Serializable {
		private static final long serialVersionUID = 1L;
		public String text;
		public String voiceName;
		public String voicePath;
		public String imageName;
		public String imagePath;
		/** Length of the voice, seconds. */
		public int duration;

		/** Reads the length of the voice from its AMR file: 20 ms a frame. */
		public void GetAmrDuration() {
			// Without a file path the duration keeps its current value.
			if (voicePath == null) {
				return;
			}
			// Frame bytes after the one-byte frame header, by AMR-NB mode.
			final int[] sizes = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
			InputStream in = null;
			long frames = 0;
			try {
				in = new FileInputStream(voicePath);
				// The first 6 bytes are the AMR file's magic header. A file shorter than that
				// counts no frames.
				if (in.skip(6) == 6) {
					int header;
					while ((header = in.read()) != -1) {
						// Bits 3 to 6 of the frame header pick the mode: header 0x3C gives (0x3C
						// >> 3) & 0x0f = 7, so 31 bytes are skipped. A truncated last frame is not
						// counted.
						int size = sizes[(header >> 3) & 0x0f];
						if (in.skip(size) < size) {
							break;
						}
						frames++;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Rounded up to whole seconds: 251 frames are 5020 ms and give (5020 + 999) / 1000 =
			// 6, and no frames give 0.
			duration = (int) ((frames * 20 + 999) / 1000);
		}
	}

	/**
	 * @param contentValue the text of a text message; the file name, without folder or extension,
	 *                     of a voice or image message
	 */
	public Chat(Context context, String imei, int type, int direction, Date date, int hasRead, int state,
				String servicePath, int roleIndexReceived, int isGroup, String contentValue, Date localDate) {
		this.userID = QQConnectList.getInstance().activeUserID;
		this.imei = imei;
		this.type = type;
		this.direction = direction;
		this.dateInterval = date.getTime();
		this.hasRead = hasRead;
		this.state = state;
		this.servicePath = servicePath;
		this.roleIndexReceived = roleIndexReceived;
		this.isGroup = isGroup;
		this.localDateInterval = localDate.getTime();
		this.content = new ChatContent();
		// Any type other than 2 or 3 keeps the value as text, like a text message.
		if (type == 1) {
			content.text = contentValue;
		} else if (type == 2) {
			content.voiceName = contentValue;
			content.voicePath = FileUtils.GetAmrAudioPath(context, contentValue);
		} else if (type == 3) {
			content.imageName = contentValue;
			content.imagePath = FileUtils.GetJpgImagePath(context, contentValue);
		} else {
			content.text = contentValue;
		}
	}

	/** The text, or the file name, that the message was made with. */
	public String GetContentValue() {
		if (type == 2) {
			return content.voiceName;
		} else if (type == 3) {
			return content.imageName;
		}
		return content.text;
	}

	/**
	 * The message's identity. A received one is user, watch, date to the second and "voi" or "img",
	 * the key its segments and its offline file name carry; a sent one is user, watch, date in
	 * milliseconds and "s".
	 */
	public String GetKey() {
		// A sent message's key uses the full millisecond time, while a received one uses the date
		// formatted to the second. So received messages of one type from one watch within the same
		// second map to one key.
		if (direction == 1) {
			return userID + imei + dateInterval + "s";
		}
		String typeStr = type == 2 ? "voi" : (type == 3 ? "img" : "");
		return userID + imei + Utils.stringFromDateWithFormat(new Date(dateInterval), Utils.sdf_yMdHms_nocommond) + typeStr;
	}

	/** The local file of a voice or image message. */
	public String GetFilePath() {
		return type == 3 ? content.imagePath : content.voicePath;
	}

	/** The thumbnail beside the image file. */
	public String GetNailImageFilePath() {
		String path = content.imagePath == null ? "" : content.imagePath;
		// "x/a.jpg" gives "x/a_nail.jpg". A path without ".jpg" just gets "_nail.jpg" appended,
		// and a missing path gives "_nail.jpg" alone.
		return path.endsWith(".jpg") ? path.substring(0, path.length() - 4) + "_nail.jpg" : path + "_nail.jpg";
	}
}
