package com.tornenex.tracker.asynchttp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tornenex.tracker.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The rules the screens' requests rest on, against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestsTest extends StandIns
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Message> replies = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			replies.add(Message.obtain(msg));
		}
	};

	@Test
	public void requestWithNoAnswerOrAnEmptyOneEndsInTheFailurePath() throws Exception
	{
		server.stop();
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A length of -1 sends headers only, so the 204 response has an empty body.
		empty.createContext("/", exchange -> exchange.sendResponseHeaders(204, -1));
		empty.start();
		String[] bases = { server.baseUrl(), "http://127.0.0.1:" + empty.getAddress().getPort() + "/" };
		for (String base : bases)
		{
			System.setProperty(HttpsComposer.API_BASE_SETTING, base);
			replies.clear();
			HttpsComposer.Login(context, handler, "13800000001", "123456");
			// The list is cleared for each round, so the first reply in it belongs to that round.
			await(() -> !replies.isEmpty());
			Message msg = replies.get(0);
			assertEquals(1, msg.what);
			assertEquals(2, msg.arg1);
		}
		empty.stop(0);
	}
}
