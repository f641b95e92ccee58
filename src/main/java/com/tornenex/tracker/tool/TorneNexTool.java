/*
 * Static helpers used from the screens. The active account comes from the QQConnectList singleton
 * and the active watch from that account, and each step yields null when nothing is there. The
 * class also reads resource strings, converts UTF-8 text to and from Base64, and decodes bitmaps
 * with 16-bit colour. The security answer is a single static field shared by every caller:
 * getCurrentAnswer reads it and clearImeiAnswer resets it.
 */
package com.tornenex.tracker.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Helpers shared by the screens: the active account and watch, resource texts, Base64 text.
 */
public class TorneNexTool
{
	/** The failure text a request hands its screen when the account's token was refused; screens show no toast for it. */
	public static final String TOKEN_ERROR = "token_error";

	/** The security answer that goes with the next admin request of the active watch; "" when none is kept. */
	private static String imeiAnswer = "";

	public static String getStringFromR(Context context, int resId)
	{
		return context.getString(resId);
	}

	public static boolean isEmpty(String text)
	{
		// Null and a zero-length string count as empty; text of only spaces, such as " ", does
		// not.
		return text == null || text.length() == 0;
	}

	public static QQConnect fetchActiveQQ()
	{
		return QQConnectList.getInstance().activedUser;
	}

	/** The active watch of the signed-in account, or null. */
	public static Buddy getActiveBuddy()
	{
		QQConnect qq = fetchActiveQQ();
		return qq == null ? null : qq.getActiveBuddy();
	}

	/** The nickname of the active watch, or null when there is none. */
	public static String getNicName()
	{
		Buddy buddy = getActiveBuddy();
		return buddy == null ? null : buddy.getNickName();
	}

	public static String getCurrentAnswer()
	{
		return imeiAnswer;
	}

	public static void clearImeiAnswer()
	{
		imeiAnswer = "";
	}

	public static String getBase64(String text)
	{
		try
		{
			// NO_WRAP leaves out the line breaks that Base64.DEFAULT inserts every 76 characters,
			// so the result is a single line.
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this cannot happen in practice; it is
			// rethrown unchecked so that callers need no catch.
			throw new IllegalStateException(e);
		}
	}

	/** The UTF-8 text that the Base64 text encodes; text that is not Base64 is given back as it is. */
	public static String getdecodeBase64(String text)
	{
		try
		{
			// The DEFAULT decoder also accepts line breaks, so output from getBase64 decodes back
			// to its input. Bytes that are not valid UTF-8 are not rejected; String replaces them
			// with replacement characters.
			return new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
		} catch (IllegalArgumentException e)
		{
			return text;
		} catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Decodes a drawable resource with 16-bit colour; the caller recycles it. */
	public static Bitmap readBitMap(Context context, int resId)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 takes 2 bytes per pixel instead of ARGB_8888's 4 and drops alpha, which halves
		// the bitmap's memory.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream in = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(in, null, options);
	}
}
