/*
 * Checks, using AsyncHttp with empty callbacks, that a timeout set after one post still applies to
 * the client for the next post. Both posts go to port 1 on loopback, and only the client's timeout
 * is read afterwards.
 */
package com.tornenex.tracker.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The base that every request posts through. */
@RunWith(RobolectricTestRunner.class)
public class AsyncHttpTest
{
	@Test
	public void aTimeoutSetBetweenPostsHoldsForTheNextPost()
	{
		Context context = RuntimeEnvironment.getApplication();
		AsyncHttp request = new AsyncHttp()
		{
			@Override
			public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response)
			{
			}

			@Override
			public void onAsyncHttpFailure(int statusCode, Header[] headers, String response)
			{
			}
		};
		// The first post runs before setTimeOut, so the value has to survive whatever client setup
		// that post did.
		request.post(context, "http://127.0.0.1:1/", new RequestParams());
		request.setTimeOut(5000);
		request.post(context, "http://127.0.0.1:1/", new RequestParams());
		assertEquals(5000, request.client.getTimeout());
	}
}
