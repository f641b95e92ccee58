/*
 * Stateless static helpers. The validators return false for null, while MD5, the file-name helpers
 * and the JSON readers need non-null input. The JSON readers return a default instead of throwing.
 * File names are split at the last dot, Base64 images decode to null on failure, and toasts are
 * posted to the UI thread.
 */
package com.tornenex.tracker.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Toast;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks of user input, JSON fields, file names and digests.
 */
public class Util
{
	/** An account is a mobile number: 11 digits starting with 1. */
	public static boolean isValidUserID(String userID)
	{
		// matches must cover the whole string, so both "1380013800" (10 digits) and " 13800138000"
		// (leading space) fail.
		return userID != null && userID.matches("1\\d{10}");
	}

	/** A mobile number: 11 digits starting with 1. */
	public static boolean isPhoneNumber(String number)
	{
		return number != null && number.matches("1\\d{10}");
	}

	/** A watch's IMEI: 15 digits. */
	public static boolean isIMEI(String imei)
	{
		return imei != null && imei.matches("\\d{15}");
	}

	public static boolean isValidToken(String token)
	{
		// trim removes surrounding whitespace first, so a token of only spaces fails.
		return token != null && token.trim().length() > 0;
	}

	/** The MD5 digest of the text's UTF-8 bytes, as 32 lower-case hex digits. */
	public static String MD5(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
			{
				// b & 0xff gives a value from 0 to 255, and %02x pads it to exactly two digits, so
				// 10 prints as "0a".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The field as text, or "" when it is missing. */
	public static String getStringFromJson(JSONObject json, String key)
	{
		return json.optString(key, "");
	}

	/** The field as a number, or 0 when it is missing or not a number. */
	public static int getIntegerFromJson(JSONObject json, String key)
	{
		// optInt also parses numeric text and truncates fractions, so "12" gives 12 and 3.7 gives
		// 3.
		return json.optInt(key, 0);
	}

	/** The field as a flag: true, "true" or a non-zero number; false when missing. */
	public static boolean getBooleanFromJson(JSONObject json, String key)
	{
		Object value = json.opt(key);
		if (value instanceof Boolean)
		{
			return (Boolean) value;
		}
		if (value instanceof Number)
		{
			// intValue truncates, so 0.5 counts as false.
			return ((Number) value).intValue() != 0;
		}
		// Text "TRUE" in any case, or exactly "1", gives true; "0", "yes" and a missing field give
		// false.
		return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
	}

	/** The file name without its extension. */
	public static String getFileNameNoEx(String fileName)
	{
		int dot = fileName.lastIndexOf('.');
		// Only the last dot splits, so "a.tar.gz" gives "a.tar" and ".nomedia" gives "".
		return dot >= 0 ? fileName.substring(0, dot) : fileName;
	}

	/** The extension after the last dot, or "" when there is none. */
	public static String getExtensionName(String fileName)
	{
		int dot = fileName.lastIndexOf('.');
		// "a.tar.gz" gives "gz"; a trailing dot, as in "a.", gives "".
		return dot >= 0 ? fileName.substring(dot + 1) : "";
	}

	/** An image given as Base64 text, or null when it does not decode. */
	public static Bitmap stringtoBitmap(String string)
	{
		try
		{
			byte[] bytes = Base64.decode(string, Base64.DEFAULT);
			// decodeByteArray returns null when the bytes are not an image, so both ways of
			// failing yield null.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	/** Shows the message as a toast on the activity's UI thread; the title is only logged. */
	public static void toastMessage(final Activity activity, final String message, String title)
	{
		TrackerLog.println(TrackerLog.getFileLineMethod(), title + ": " + message);
		// runOnUiThread runs the toast at once when already on the UI thread and posts it
		// otherwise, so this may be called from a worker thread.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
