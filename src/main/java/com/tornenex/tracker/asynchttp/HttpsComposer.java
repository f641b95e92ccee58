/*
 * Static entry points for account-level requests. Each builds an AccountRequest with the page, the
 * message code and the Handler, fills its params and starts it. Requests that need the signed-in
 * account go through signedIn, which takes the credentials from QQConnectList's active user; Login
 * instead reads the stored token from the same singleton. AccountRequest reports every outcome
 * under its fixed what, and anonymous subclasses override payload to narrow the reply to the part
 * a caller needs.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's requests. Each reply reaches the Handler as msg.what = the request (1 Login,
 * 2 getIdentify, 3 push messages, 4 offline chats, 5 discover, 7 GetLogDev), msg.arg1 = the state
 * (0 done, 1 the server's error code in msg.arg2, 2 no answer) and msg.obj = what was fetched.
 */
public class HttpsComposer
{
	/** The address of the API when the setting is not given. */
	public static final String DEFAULT_API_BASE = "https://app.tracker.example/php/appif/";
	/** The setting (a system property) that points the app at another API, e.g. http://127.0.0.1:8080/php/appif/. */
	public static final String API_BASE_SETTING = "tracker.api.base";
	/** The platform this app reports for its sign-in. */
	static final int LOGIN_PLATFORM = 12;

	/** The address of one page of the API, e.g. getApiUrl("getdevphone.php"); the one place the setting is read. */
	public static String getApiUrl(String page)
	{
		// The property is read on every call, so setting it at runtime redirects later requests.
		String base = System.getProperty(API_BASE_SETTING, DEFAULT_API_BASE);
		// The slash is added only when missing: a base ending in "appif" with "login.php" gives
		// the same address as a base ending in "appif/".
		return base.endsWith("/") ? base + page : base + "/" + page;
	}

	/** The device last signed in to the account: obj = {"T": its token, "P": its platform}. */
	public static void GetLogDev(Context context, Handler handler, String account, String password)
	{
		AccountRequest request = new AccountRequest("getlogdev.php", 7, handler, context);
		request.params.put("u", account);
		request.params.put("p", password);
		request.start();
	}

	/** Signs in this phone; obj = the reply, {"B": [the account's watches]}. Error 239: wrong password. */
	public static void Login(Context context, Handler handler, String account, String password)
	{
		AccountRequest request = new AccountRequest("login.php", 1, handler, context);
		request.params.put("u", account);
		request.params.put("p", password);
		String token = QQConnectList.getInstance().token;
		// A missing token is sent as "", so the "t" parameter is always present.
		request.params.put("t", token == null ? "" : token);
		request.params.put("f", String.valueOf(LOGIN_PLATFORM));
		request.start();
	}

	/** The account's notifications; obj = {"N": [...]}. */
	public static void GetPushMessages(Context context, Handler handler)
	{
		signedIn(new AccountRequest("getpushmsg.php", 3, handler, context));
	}

	/** The voice and photo files the watches sent while the phone was away; obj = [{"U": base URL, "P": "name,name"}]. */
	public static void GetOfflineMessages(Context context, Handler handler)
	{
		signedIn(new AccountRequest("getofflinemsg.php", 4, handler, context)
		{
			@Override
			Object payload(JSONObject json) throws JSONException
			{
				return json.getJSONArray("O");
			}
		});
	}

	/** Where the account's discover messages are; obj = the URL. */
	public static void GetDiscoverMessages(Context context, Handler handler)
	{
		signedIn(new AccountRequest("getdiscover.php", 5, handler, context)
		{
			@Override
			Object payload(JSONObject json) throws JSONException
			{
				return json.getString("D");
			}
		});
	}

	/** Sends an SMS code to the number, for a new password. Error 230: a code sent before is still valid. */
	public static void getIdentify(Context context, Handler handler, String phoneNumber)
	{
		AccountRequest request = new AccountRequest("getidentify.php", 2, handler, context);
		request.params.put("u", phoneNumber);
		request.start();
	}

	/**
	 * With no active user the request is never started, and the Handler gets no message for it at
	 * all.
	 */
	private static void signedIn(AccountRequest request)
	{
		QQConnect user = QQConnectList.getInstance().activedUser;
		if (user != null)
		{
			request.params.put("u", user.getUserID());
			request.params.put("p", user.getPassword());
			request.start();
		}
	}

	/**
	 * Reports with what = the request, arg1 = 0, 1 or 2 and arg2 = the error code; unlike the
	 * watch requests, it uses the four-argument send.
	 */
	static class AccountRequest extends AynscRequest
	{
		private final int what;

		AccountRequest(String page, int what, Handler handler, Context context)
		{
			super(page, handler, context);
			this.what = what;
		}

		/**
		 * A hook for anonymous subclasses; the default hands the whole reply on as obj.
		 */
		Object payload(JSONObject json) throws JSONException
		{
			return json;
		}

		@Override
		protected void onReply(JSONObject json) throws JSONException
		{
			// A JSONException from payload, such as a missing "O" or "D", leaves the method before
			// send is called.
			send(what, 0, 0, payload(json));
		}

		@Override
		protected void onError(int code)
		{
			send(what, 1, code, null);
		}

		@Override
		protected void onNoAnswer()
		{
			send(what, 2, 0, null);
		}
	}
}
