package com.tornenex.tracker.asynchttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tornenex.tracker.StandIns;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	/** Idles the main looper until a reply arrives, for up to 10 s. */
	private Message awaitReply() throws InterruptedException
	{
		for (int i = 0; i < 200 && replies.isEmpty(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertFalse("no reply", replies.isEmpty());
		return replies.remove(0);
	}

	@Test
	public void signInReplyGivesTheAccountItsWatches() throws Exception
	{
		HttpsComposer.Login(context, handler, "13800000001", "123456");
		Message msg = awaitReply();
		assertEquals(1, msg.what);
		assertEquals(0, msg.arg1);
		QQConnectList.getInstance().CreateNewUser(context, "13800000001", "123456");
		QQConnect user = QQConnectList.getInstance().activedUser;
		user.AddLoginBuddies((JSONObject) msg.obj);
		assertEquals(2, user.getAllValidBuddies().size());
		assertEquals("861234567890010", user.getActiveBuddy().getImei());
		assertTrue(user.getActiveBuddy().isAdmin());
		assertEquals("Baobao", user.getActiveBuddy().getNickName());
		assertEquals("861234567890028", user.getBuddyWithIndex(2).getImei());
	}

	@Test
	public void wrongPasswordReachesTheCallerAsErrorCode239() throws Exception
	{
		HttpsComposer.Login(context, handler, "13800000001", "000000");
		Message msg = awaitReply();
		assertEquals(1, msg.what);
		assertEquals(1, msg.arg1);
		assertEquals(239, msg.arg2);
	}

	@Test
	public void requestWithNoAnswerEndsInTheFailurePath() throws Exception
	{
		server.stop();
		long start = System.currentTimeMillis();
		HttpsComposer.Login(context, handler, "13800000001", "123456");
		Message msg = awaitReply();
		System.out.println("no answer after " + (System.currentTimeMillis() - start) + " ms");
		assertEquals(1, msg.what);
		assertEquals(2, msg.arg1);
		assertNotNull(msg);
	}
}
