/*
 * Wraps a lazily created AsyncHttpClient for form POSTs and turns the library's byte-array
 * callbacks into string callbacks that a subclass must implement. post builds the client on first
 * use, applies the stored timeout and a fixed user agent, and hands the request to one shared
 * response handler. That handler decodes the body and calls onAsyncHttpSuccess or
 * onAsyncHttpFailure. The app version name is looked up once and kept in a static field shared by
 * all instances.
 */
package com.tornenex.tracker.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public abstract class AsyncHttp
{
	AsyncHttpClient client;
	private static String versionName = null;

	public void post(Context context, String url, RequestParams params)
	{
		// A failed lookup leaves versionName null, so the lookup is tried again on the next post.
		if (versionName == null)
		{
			PackageInfo packageInfo;
			try
			{
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}

		if (client == null)
		{
			client = new AsyncHttpClient(false, 80, 1213);
		}

		// The timeout is reapplied on every call, so a setTimeOut made before the client existed
		// still takes effect; the default is 1 * 30 * 1000 = 30000 ms.
		client.setTimeout(timeout);
		client.setUserAgent("yw5kzmlzaa");
		client.post(url, params, responseHandler);
	}

	private int timeout = 1 * 30 * 1000;

	/**
	 * The value is kept and applied on every post, and at once to a client already made.
	 */
	public void setTimeOut(int timeOut)
	{
		this.timeout = timeOut;
		if (client != null)
		{
			client.setTimeout(timeOut);
		}
	}

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler()
	{
		@Override
		public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error)
		{

			TrackerLog.e(TrackerLog.getFileLineMethod(), "onFailure");
			// A null or zero-length body reaches the subclass as an empty string, never null.
			if (null == responseBody || responseBody.length < 1)
			{
				onAsyncHttpFailure(statusCode, headers, "");
			} else
			{
				String response = new String(responseBody);
				TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + response);
				onAsyncHttpFailure(statusCode, headers, response);
			}

		};

		@Override
		public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody)
		{
			// new String(byte[]) decodes with the platform default charset; no body is passed on as "".
			String response = responseBody == null ? "" : new String(responseBody);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + response);
			onAsyncHttpSuccess(statusCode, headers, response);
		}
	};

	public abstract void onAsyncHttpSuccess(int statusCode, Header[] headers, String response);

	public abstract void onAsyncHttpFailure(int statusCode, Header[] headers, String response);

}
