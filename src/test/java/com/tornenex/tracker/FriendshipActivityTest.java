/*
 * Tests the watch's friend circle in FriendshipActivity. Before each test, two friends are written
 * into the watch record, the account signs in, and the screen is built and given window focus.
 * `friend` finds a friend's avatar by the name placed after it in the circle layout, and the tests
 * wait on that lookup for the avatars to load and for a delete to take effect.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.utils.FileUtils;
import com.tornenex.tracker.widget.circularimage.CircularImage;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;


/** The watch's friends, through FriendshipActivity against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendshipActivityTest extends StandIns
{
	private final Context context = RuntimeEnvironment.getApplication();
	private FriendshipActivity activity;

	@Before
	public void openScreen() throws Exception
	{
		// Two friends: the first has an empty `AV` and the second has `leo.jpg`.
		server.watch(WATCH).put("friends", new JSONArray(
				"[{N:'TGVv',AV:'',I:'861234567890009'},{N:'TWF4',AV:'leo.jpg',I:'861234567890008'}]"));
		signIn(context, "13800000001", "123456");
		ActivityController<FriendshipActivity> controller = Robolectric.buildActivity(FriendshipActivity.class).setup();
		// The screen gets window focus, as it would once shown on a device, before any test looks
		// for the friend circles.
		controller.windowFocusChanged(true);
		activity = controller.get();
	}

	/** The circle shown with that name, or null. */
	private CircularImage friend(String name)
	{
		RelativeLayout circle = (RelativeLayout) activity.findViewById(R.id.friendship_bg_rl);
		// The loop starts at 1 so that `i - 1` is always a valid index; a name at child 0 would
		// have no avatar before it and is not searched.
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
		// The file path is the avatar directory joined with the second friend's `AV` value. The
		// wait ends only when that friend's circle has a drawable and the file exists on disk.
		final File kept = new File(FileUtils.getAvatarDir(context) + "leo.jpg");
		await(() -> friend("Max") != null && friend("Max").getDrawable() != null && kept.exists());
		assertNotNull(friend("Leo").getDrawable());
		assertEquals("Baobao", ((TextView) activity.findViewById(R.id.friendship_title)).getText().toString());
	}

	@Test
	public void deletesAFriendAfterConfirming() throws Exception
	{
		await(() -> friend("Leo") != null);
		// A long press on the avatar opens the delete confirmation; the wait ends once the deleted
		// friend's circle is gone and the other one remains.
		friend("Leo").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
		await(() -> friend("Leo") == null && friend("Max") != null);
		assertEquals(1, server.watch(WATCH).getJSONArray("friends").length());
		assertNull(friend("Leo"));
	}
}
