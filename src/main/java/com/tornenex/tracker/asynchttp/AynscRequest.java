/*
 * Subclasses choose the page and fill params in their constructors, and start() posts them through
 * the inherited AsyncHttp.post. onAsyncHttpSuccess parses the body and routes it. A body that
 * can't be parsed, or an onReply that throws, goes to onNoAnswer; R other than 0 goes to onError;
 * R 0 goes to onReply. A transport failure also goes to onNoAnswer. Every outcome reaches a screen
 * only through send, which drops the message when there is no Handler.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the request classes share: the constructor keeps the Handler (which may be null) and the
 * Context, start() posts the form to one page of the API, and the reply, a JSON object whose "R" is
 * 0 or the server's error code, is handed to onReply or onError. No answer goes to onNoAnswer.
 */
public abstract class AynscRequest extends AsyncHttp
{
	protected final Handler handler;
	protected final Context context;
	/**
	 * Filled before start(); subclasses add their own fields after the super constructor.
	 */
	protected final RequestParams params = new RequestParams();
	private final String page;
	/**
	 * Set only by the watch constructor; with the other constructor it stays null, and buddy()
	 * looks up null.
	 */
	private String imei;

	protected AynscRequest(String page, Handler handler, Context context)
	{
		this.page = page;
		this.handler = handler;
		this.context = context;
	}

	/** A request about one watch of the account: the account, the watch and the account's role on it. */
	protected AynscRequest(String page, String userId, String password, String imei, int index, BuddyRole role, Handler handler,
			Context context)
	{
		this(page, handler, context);
		// Every watch request sends these fields: u, p, i, n and r.
		params.put("u", userId);
		params.put("p", password);
		params.put("i", imei);
		this.imei = imei;
		params.put("n", String.valueOf(index));
		// A null role is sent as 0.
		params.put("r", String.valueOf(role == null ? 0 : role.getRoleIndex()));
	}

	public void start()
	{
		post(context, url(), params);
	}

	protected String url()
	{
		// The full address comes from HttpsComposer for this page.
		return HttpsComposer.getApiUrl(page);
	}

	/** The signed-in account's watch with this request's IMEI, or null. */
	Buddy buddy()
	{
		QQConnect user = QQConnectList.getInstance().activedUser;
		// Looked up when the reply arrives, so a sign-out during the request gives null.
		return user == null ? null : user.getBuddyWithID(imei);
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response)
	{
		JSONObject json;
		try
		{
			json = new JSONObject(response);
		} catch (JSONException e)
		{
			TrackerLog.e(TrackerLog.getFileLineMethod(), "not a reply: " + response);
			onNoAnswer();
			return;
		}
		// A reply without R reads as -1 and goes to onError(-1), never to onReply.
		int code = json.optInt("R", -1);
		if (code != 0)
		{
			onError(code);
			return;
		}
		try
		{
			// A JSONException while reading a success reply is treated as no answer, so the screen
			// gets the network text.
			onReply(json);
		} catch (JSONException e)
		{
			TrackerLog.e(TrackerLog.getFileLineMethod(), e.toString());
			onNoAnswer();
		}
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers, String response)
	{
		onNoAnswer();
	}

	/** The server did the work; the reply is read into the model and the caller told. */
	protected abstract void onReply(JSONObject json) throws JSONException;

	/** The server refused with this code. Most callers take "what=1" with a text to show. */
	protected void onError(int code)
	{
		// arg1 is 0 and obj is the text to show, for example the error string followed by the
		// code.
		send(1, 0, errorText(context, code));
	}

	/** No reply, or one that can not be read. */
	protected void onNoAnswer()
	{
		send(1, 0, TorneNexTool.getStringFromR(context, R.string.error_network_prompt_string));
	}

	protected void send(int what, int arg1, Object obj)
	{
		// arg2 is always 0 on this path.
		send(what, arg1, 0, obj);
	}

	protected void send(int what, int arg1, int arg2, Object obj)
	{
		// Requests started without a Handler still run their onReply work, but nobody is told the
		// result.
		if (handler != null)
		{
			handler.sendMessage(Message.obtain(handler, what, arg1, arg2, obj));
		}
	}

	/** The text a screen shows for a server error code. */
	static String errorText(Context context, int code)
	{
		// The code is appended with no separator, so code 5 gives the error text immediately
		// followed by "5".
		return TorneNexTool.getStringFromR(context, R.string.error) + code;
	}
}
