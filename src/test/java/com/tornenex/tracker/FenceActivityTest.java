/*
 * Tests the watch's safe-area fence list in FenceActivity against the watch record the server
 * keeps. `open` signs in, builds the screen, and waits until no dialog is showing before it treats
 * the fences as loaded. `seedFences` replaces the record's fences before a test opens the screen,
 * or in one case afterwards, so that the screen's list and the server's list differ. Each test
 * then acts on rows and checks the UI, the toasts and the server record.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.QQConnectList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;


/** The watch's safe-area fences, through FenceActivity against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FenceActivityTest extends StandIns
{
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Replaced on each call to `open`, so a test that opens the screen twice goes on with the
	 * newer screen.
	 */
	private FenceActivity activity;

	/** Opens the screen once the account is signed in, and waits for the fences to come. */
	private void open(String account, String password) throws Exception
	{
		signIn(context, account, password);
		activity = Robolectric.buildActivity(FenceActivity.class).setup().get();
		// Loading counts as done once the latest dialog is either absent or no longer showing; the
		// 100 ms idle after it lets the list lay out its rows.
		await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private ListView list()
	{
		return (ListView) activity.findViewById(R.id.fence_list_view);
	}

	private int visibility(int id)
	{
		return activity.findViewById(id).getVisibility();
	}

	/** Taps a row's delete button and confirms in the dialog. */
	private void deleteRow(int position)
	{
		list().getChildAt(position).findViewById(R.id.fence_delete).performClick();
		// The idle runs the click's posted work so the confirmation dialog exists before the left
		// button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
	}

	private void seedFences(int count) throws Exception
	{
		// Fence `i` gets id `i` and radius `100 * i`, so a count of 2 gives ids 1 and 2 with radii
		// 100 and 200. A count of 0 stores an empty array.
		JSONArray fences = new JSONArray();
		for (int i = 1; i <= count; i++)
		{
			fences.put(new JSONObject("{I:" + i + ",N:'SG9tZQ==',LA:22.5,LO:114.1,R:" + (100 * i) + "}"));
		}
		server.watch(WATCH).put("fences", fences);
	}

	@Test
	public void listsTheFencesOrSaysThereAreNone() throws Exception
	{
		open("13800000001", "123456");
		// The default record holds one fence named School with a 300 m radius, and the title shows
		// the watch's name.
		assertEquals(1, list().getChildCount());
		View row = list().getChildAt(0);
		assertEquals("School", ((TextView) row.findViewById(R.id.fence_title_name)).getText().toString());
		assertEquals("Radius: 300 m", ((TextView) row.findViewById(R.id.fence_radius)).getText().toString());
		assertEquals(View.GONE, visibility(R.id.none_fence_ll));
		assertEquals("Baobao", ((TextView) activity.findViewById(R.id.fence_title_tv)).getText().toString());

		// With no fences on the server, opening again shows the empty notice instead of rows.
		seedFences(0);
		open("13800000001", "123456");
		assertEquals(0, list().getCount());
		assertEquals(View.VISIBLE, visibility(R.id.none_fence_ll));
		assertEquals(activity.getString(R.string.none_fence_notice),
				((TextView) activity.findViewById(R.id.none_fence_tv)).getText().toString());
	}

	@Test
	public void deletesAFenceAfterConfirming() throws Exception
	{
		seedFences(2);
		open("13800000001", "123456");
		// Deleting row 1 removes fence id 2, so fence id 1 is the one left on the server.
		assertEquals(2, list().getChildCount());
		deleteRow(1);
		await(() -> list().getCount() == 1);
		assertEquals(1, server.watch(WATCH).getJSONArray("fences").getJSONObject(0).getInt("I"));
		// The shown list and the one the screen deletes from stay the same after a delete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		deleteRow(0);
		await(() -> list().getCount() == 0);
		assertEquals(0, server.watch(WATCH).getJSONArray("fences").length());
	}

	@Test
	public void aRefusedDeleteShowsTheServerError() throws Exception
	{
		open("13800000001", "123456");
		// The fences are emptied on the server after the screen has loaded, so the shown row no
		// longer exists there and the delete is refused. The toast is the error string followed by
		// the server's code, and the row stays.
		seedFences(0);
		deleteRow(0);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.error) + 244, ShadowToast.getTextOfLatestToast());
		assertEquals(1, list().getCount());
	}

	@Test
	public void aMemberWhoIsNotAdminIsRefused() throws Exception
	{
		// A member who is not the admin sees no add button and the `havnot_add_fence_notice` text.
		open("13800000002", "222222");
		assertEquals(View.GONE, visibility(R.id.fence_btn_add));
		assertEquals(activity.getString(R.string.havnot_add_fence_notice),
				((TextView) activity.findViewById(R.id.none_fence_tv)).getText().toString());
		deleteRow(0);
		assertEquals(activity.getString(R.string.no_admin_no_oper), ShadowToast.getTextOfLatestToast());
		// The 300 ms idle gives any delete request time to arrive; the server must still hold its
		// one fence.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(1, server.watch(WATCH).getJSONArray("fences").length());
	}

	@Test
	public void addHandsOverToTheMapWhileASlotIsFree() throws Exception
	{
		open("13800000001", "123456");
		activity.findViewById(R.id.fence_btn_add).performClick();
		// With a free slot, the add button sends the `startaddfence` broadcast, finishes the
		// screen, and leaves a fence to edit on the active watch.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("tracker.action.startaddfence", sent.get(sent.size() - 1).getAction());
		assertTrue(activity.isFinishing());
		assertNotNull(QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList().getModifyFence());

		seedFences(3);
		open("13800000001", "123456");
		// Broadcasts pile up over the whole test, so their count is taken before the click; with
		// three fences the count must stay the same and only the limit toast shows.
		int broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		activity.findViewById(R.id.fence_btn_add).performClick();
		assertEquals(activity.getString(R.string.fence_top_limit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(broadcasts, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}
}
