package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.FileUtils;
import com.tornenex.tracker.widget.circularimage.CircularImage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import trackerstub.TrackerHttpStandIn;

/** The watch's friends, through FriendshipActivity against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendshipActivityTest
{
	private TrackerHttpStandIn server;
	private final Context context = RuntimeEnvironment.getApplication();
	private FriendshipActivity activity;

	@Before
	public void startServer() throws Exception
	{
		server = TrackerHttpStandIn.start();
		System.setProperty(HttpsComposer.API_BASE_SETTING, server.baseUrl());
		server.watch(FenceActivityTest.WATCH).put("friends", new JSONArray(
				"[{N:'TGVv',AV:'',I:'861234567890009'},{N:'TWF4',AV:'leo.jpg',I:'861234567890008'}]"));
		FenceActivityTest.signIn(context, "13800000001", "123456");
		ActivityController<FriendshipActivity> controller = Robolectric.buildActivity(FriendshipActivity.class).setup();
		controller.windowFocusChanged(true);
		activity = controller.get();
	}

	@After
	public void stopServer()
	{
		server.stop();
		System.clearProperty(HttpsComposer.API_BASE_SETTING);
		QQConnectList.getInstance().activedUser = null;
	}

	/** The circle shown with that name, or null. */
	private CircularImage friend(String name)
	{
		RelativeLayout circle = (RelativeLayout) activity.findViewById(R.id.friendship_bg_rl);
		for (int i = 1; i < circle.getChildCount(); i++)
		{
			View child = circle.getChildAt(i);
			if (child instanceof TextView && name.equals(((TextView) child).getText().toString()))
			{
				// Each name is added right after its avatar.
				return (CircularImage) circle.getChildAt(i - 1);
			}
		}
		return null;
	}

	@Test
	public void showsTheFriendsWithNamesAndAvatars() throws Exception
	{
		final File kept = new File(FileUtils.getAvatarDir(context) + "leo.jpg");
		FenceActivityTest.await(() -> friend("Max") != null && friend("Max").getDrawable() != null && kept.exists());
		assertNotNull(friend("Leo").getDrawable());
		assertEquals("Baobao", ((TextView) activity.findViewById(R.id.friendship_title)).getText().toString());
	}

	@Test
	public void deletesAFriendAfterConfirming() throws Exception
	{
		FenceActivityTest.await(() -> friend("Leo") != null);
		friend("Leo").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
		FenceActivityTest.await(() -> friend("Leo") == null && friend("Max") != null);
		assertEquals(1, server.watch(FenceActivityTest.WATCH).getJSONArray("friends").length());
		assertNull(friend("Leo"));
	}
}
