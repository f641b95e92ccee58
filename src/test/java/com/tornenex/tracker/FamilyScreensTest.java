/*
 * Drives the family screen (NewContactActivity) and the screens it starts, and checks both what
 * they show and what ends up in the watch record that `server.watch(WATCH)` returns. Every test
 * first signs in through the base class's `signIn`, and only then builds an activity, because the
 * screens load the signed-in account's active watch. The helpers `openFamily`, `row`, `tapRow`,
 * `swipe` and `confirm` share the `family` field, so `openFamily` (or an explicit build) must come
 * first. The main looper runs only when a test advances it, through `idle()` or the base class's
 * `await`, so timed UI work happens at those points.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.ecogallery.EcoGallery;
import com.tornenex.tracker.swipemenulistview.SwipeMenuLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The family and numbers on the watch, the invitation and the role grid, against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class FamilyScreensTest extends StandIns
{
	/**
	 * The Robolectric application, handed to `signIn` so the sign-in and the screens built
	 * afterwards share one application state.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by `openFamily` or by a test that builds the screen itself; `list()`, `row`, `tapRow`
	 * and `swipe` all read it, so calling them before it is set throws a NullPointerException.
	 */
	private NewContactActivity family;

	/**
	 * Advances the main looper's clock by 300 ms, which runs posted tasks and delayed callbacks
	 * due in that window, such as swipe animations and gallery selection changes.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Signs in and opens the family screen once both of its fetches have come back. */
	private void openFamily(String account, String password) throws Exception
	{
		// Signing in has to finish before the activity is built, because the screen reads the
		// active watch while it is being created.
		signIn(context, account, password);
		family = Robolectric.buildActivity(NewContactActivity.class).setup().get();
		// The tests read rows up to position 8, so this waits for at least eight rows before going
		// on.
		await(() -> list().getCount() > 7);
		// The screen makes two fetches, and each one can install a new adapter. This loop sleeps
		// 300 ms of real time so background work can finish, then idles the looper, and it repeats
		// until the same adapter object survives a whole pass. Without it, a test could read a
		// child view that is about to be replaced.
		ListAdapter seen;
		do
		{
			seen = list().getAdapter();
			Thread.sleep(300);
			idle();
		} while (seen != list().getAdapter());
	}

	private ListView list()
	{
		return (ListView) family.findViewById(R.id.family_listview);
	}

	private String row(int position, int id)
	{
		// `getChildAt` counts only the children on screen, so the first visible position is
		// subtracted to turn an adapter position into a child index. For example, position 7 with
		// the first visible position at 0 gives child 7. The tall `h1400dp` qualifier is what
		// keeps every row on screen.
		View row = list().getChildAt(position - list().getFirstVisiblePosition());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a row of the family screen and opens the screen it starts. */
	private <T extends Activity> T tapRow(int position, Class<T> screen)
	{
		// Unlike `row`, this uses the position directly as the child index, so it assumes the list
		// has not scrolled. The position is also passed as the row id.
		list().performItemClick(list().getChildAt(position), position, position);
		// The next intent the family screen started has to name the expected class. That same
		// intent is then used to build the target screen, so the target receives the extras the
		// family screen put in it.
		Intent intent = shadowOf(family).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Swipes a row of the family screen open and taps its menu item. */
	private void swipe(int position, int item)
	{
		SwipeMenuLayout row = (SwipeMenuLayout) list().getChildAt(position);
		// The vertical middle of the row, in the list's coordinates, so every event of the gesture
		// lands on that row.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The gesture goes down at x=340, moves left in 20 px steps from 320 to 20 (sixteen
		// moves), and comes up at 20. That is a 320 px right-to-left drag, which must be enough to
		// open the row's menu.
		list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 340, y, 0));
		for (int x = 320; x >= 20; x -= 20)
		{
			list().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, y, 0));
		idle();
		// The row must be open before a menu item is tapped; `item` is the menu child's index,
		// counted from 0.
		assertTrue(row.isOpen());
		((ViewGroup) row.getMenuView()).getChildAt(item).performClick();
	}

	/**
	 * Taps the left button of the most recently created dialog. A test calls this right after the
	 * action that shows the dialog; if no dialog has appeared, `getLatestDialog()` returns null
	 * and this line throws.
	 */
	private static void confirm()
	{
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
	}

	private static void type(Activity screen, int id, String text)
	{
		((TextView) screen.findViewById(id)).setText(text);
	}

	/**
	 * Reads one member from the watch record's `family` object by its slot key. `optJSONObject`
	 * gives null for a missing slot, and `removesAMember` relies on that to check a deletion.
	 */
	private JSONObject member(String slot) throws Exception
	{
		return server.watch(WATCH).getJSONObject("family").optJSONObject(slot);
	}

	/**
	 * In the list, row 0 is the signed-in admin's number with the admin badge, rows 1 and 2 are
	 * family members, row 6 is labelled `other_member`, and row 7 is the first other number.
	 */
	@Test
	public void listsTheFamilyAndOtherNumbersWithTheAdminMarkedAndRefreshes() throws Exception
	{
		openFamily("13800000001", "123456");
		assertEquals("13800000001", ((TextView) family.findViewById(R.id.telephone_tv)).getText().toString());
		assertEquals(View.VISIBLE, family.findViewById(R.id.admin_lable_tv).getVisibility());
		assertEquals("13800000001", row(0, R.id.family_group_tv_number));
		assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.family_child_iv_admin).getVisibility());
		assertEquals("Mum", row(1, R.id.family_group_tv_name));
		assertEquals("601", row(1, R.id.tv_short_num));
		assertEquals(View.GONE, list().getChildAt(1).findViewById(R.id.family_child_iv_admin).getVisibility());
		assertEquals("Grandfather", row(2, R.id.family_group_tv_name));
		assertEquals(family.getString(R.string.other_member), row(6, R.id.family_group_tv_name));
		assertEquals("13700000001", row(7, R.id.family_group_tv_number));

		// The member's short number is changed on the server only. The row can show `602` only if
		// the refresh button fetches the family again.
		member("2").put("S", "602");
		family.findViewById(R.id.btn_refresh).performClick();
		await(() -> "602".equals(row(1, R.id.tv_short_num)));
	}

	@Test
	public void ownAvatarTappedWhileTheFamilyIsNotLoadedDoesNothing() throws Exception
	{
		signIn(context, "13800000001", "123456");
		// The server is stopped after signing in, so the family fetch cannot complete, and tapping
		// the own avatar must start no screen.
		server.stop();
		family = Robolectric.buildActivity(NewContactActivity.class).setup().get();
		family.findViewById(R.id.family_iv_admin).performClick();
		assertNull(shadowOf(family).getNextStartedActivity());
	}

	@Test
	public void editsAMembersNicknameAvatarAndShortNumber() throws Exception
	{
		openFamily("13800000001", "123456");
		EditContactPeopleActivity edit = tapRow(1, EditContactPeopleActivity.class);
		// The save button starts hidden; the test makes its edits before it taps that button.
		assertEquals(View.GONE, edit.findViewById(R.id.ensure_tv).getVisibility());
		type(edit, R.id.et_name, "Mama");
		edit.findViewById(R.id.baby_info_iv_avatar).performClick();
		idle();
		EcoGallery gallery = (EcoGallery) edit.findViewById(R.id.choose_avatar_gallery);
		// The gallery opens with this member's current avatar selected, at position 1. The saved
		// `A` value checked below is 3 after position 2 is chosen.
		assertEquals(1, gallery.getSelectedItemPosition());
		// The gallery's children are only the views on screen, so the selected view's child index
		// plus one gives the next avatar's view.
		View next = gallery.getChildAt(gallery.indexOfChild(gallery.getSelectedView()) + 1);
		float x = (next.getLeft() + next.getRight()) / 2f, y = next.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 10 ms apart, make a tap on the centre of the next
		// avatar.
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertEquals(2, gallery.getSelectedItemPosition());
		edit.findViewById(R.id.tv_hide).performClick();
		type(edit, R.id.et_phone, "602");
		edit.findViewById(R.id.ensure_tv).performClick();
		await(edit::isFinishing);
		// Each of the three edits must land in the slot-2 member's record once the edit screen
		// finishes.
		assertEquals("TWFtYQ==", member("2").getString("N"));
		assertEquals(3, member("2").getInt("A"));
		assertEquals("602", member("2").getString("S"));
	}

	@Test
	public void changesAnotherNumber() throws Exception
	{
		// a watch with no other numbers set yet still has their slots
		server.watch(WATCH).remove("others");
		openFamily("13800000001", "123456");
		// Row 8 is the second other number, so after saving, index 1 of `others` holds the new
		// number and index 0 stays an empty string.
		EditContactPeopleActivity edit = tapRow(8, EditContactPeopleActivity.class);
		type(edit, R.id.et_cel_lphone, "13700000002");
		edit.findViewById(R.id.ensure_tv).performClick();
		await(edit::isFinishing);
		assertEquals("", server.watch(WATCH).getJSONArray("others").getString(0));
		assertEquals("13700000002", server.watch(WATCH).getJSONArray("others").getString(1));
	}

	@Test
	public void makesAnotherMemberTheAdmin() throws Exception
	{
		openFamily("13800000001", "123456");
		EditContactPeopleActivity edit = tapRow(1, EditContactPeopleActivity.class);
		edit.findViewById(R.id.upto_admin_btn).performClick();
		confirm();
		await(edit::isFinishing);
		// The watch's `admin` becomes the slot-2 member's number once the dialog is confirmed.
		assertEquals("13800000002", server.watch(WATCH).getString("admin"));
	}

	@Test
	public void removesAMember() throws Exception
	{
		openFamily("13800000001", "123456");
		EditContactPeopleActivity edit = tapRow(1, EditContactPeopleActivity.class);
		edit.findViewById(R.id.delete_member_btn).performClick();
		confirm();
		await(edit::isFinishing);
		// After the delete is confirmed, the slot-2 member is gone from the record, so `member`
		// returns null.
		assertNull(member("2"));
	}

	@Test
	public void clearsAShortNumberAndAnotherNumberBySwiping() throws Exception
	{
		openFamily("13800000001", "123456");
		// Menu item 0 on a member row clears that member's short number. The test waits first for
		// the server, then for the row to show the change.
		swipe(1, 0);
		confirm();
		await(() -> "".equals(member("2").getString("S")));
		await(() -> "".equals(row(1, R.id.tv_short_num)));
		// Lets the list finish redrawing after the first clear, so the next swipe acts on the
		// current child views.
		idle();
		// On row 7, menu item 0 clears the first other number, which is index 0 of `others`.
		swipe(7, 0);
		confirm();
		await(() -> "".equals(server.watch(WATCH).getJSONArray("others").getString(0)));
		await(() -> "".equals(row(7, R.id.family_group_tv_number)));
	}

	@Test
	public void aMemberWhoIsNotTheAdminIsRefused() throws Exception
	{
		// Signed in as the second member, who is not the admin, so the unsubscribe button and the
		// admin label stay hidden.
		openFamily("13800000002", "222222");
		assertEquals(View.GONE, family.findViewById(R.id.family_tv_unsubscribe).getVisibility());
		assertEquals(View.GONE, family.findViewById(R.id.admin_lable_tv).getVisibility());
		list().performItemClick(list().getChildAt(1), 1, 1);
		assertNull(shadowOf(family).getNextStartedActivity());
		assertEquals(family.getString(R.string.no_admin_no_oper), ShadowToast.getTextOfLatestToast());
		// The toast is cleared here, so the next assertion proves that the swipe itself showed a
		// new refusal toast.
		ShadowToast.reset();
		swipe(1, 1);
		assertEquals(family.getString(R.string.no_admin_no_oper), ShadowToast.getTextOfLatestToast());
		// Slot 1 still holds the admin, which shows the refused actions changed nothing on the
		// server.
		assertEquals("13800000001", member("1").getString("U"));
	}

	@Test
	public void leavesTheWatchAfterConfirming() throws Exception
	{
		openFamily("13800000001", "123456");
		family.findViewById(R.id.family_tv_unsubscribe).performClick();
		confirm();
		await(family::isFinishing);
		assertNull(member("1"));
		// After leaving, the account's active watch is no longer `WATCH` but the other IMEI
		// asserted here.
		assertEquals("861234567890028", QQConnectList.getInstance().GetActivedBuddy().getImei());
	}

	@Test
	public void invitesANumberNotYetRegisteredWithItsCodeAndAPassword() throws Exception
	{
		openFamily("13800000001", "123456");
		// Row 2 is a member row that opens the invitation screen rather than the edit screen.
		InviteActivity invite = tapRow(2, InviteActivity.class);
		type(invite, R.id.invite_vf1_et, "13800000009");
		invite.findViewById(R.id.invite_vf1_btn).performClick();
		confirm();
		// Confirming sends a code to the new number; the second page, with the password fields,
		// shows only after the server replies.
		await(() -> invite.findViewById(R.id.invite_vf2_et_psw1).isShown());
		assertEquals(invite.getString(R.string.error_sms_invitation_code_has_sent_and_valid_prompt_string),
				ShadowToast.getTextOfLatestToast());
		// The invitation code is read from what the server recorded as sent to that number.
		type(invite, R.id.invite_vf2_et, server.smsCode("13800000009"));
		type(invite, R.id.invite_vf2_et_psw1, "654321");
		type(invite, R.id.invite_vf2_et_psw2, "654321");
		invite.findViewById(R.id.invite_vf2_btn).performClick();
		await(invite::isFinishing);
		assertEquals("13800000009", member("3").getString("U"));
		// Signing in as the invited number with the chosen password must make `WATCH` that
		// account's active watch.
		signIn(context, "13800000009", "654321");
		assertEquals(WATCH, QQConnectList.getInstance().GetActivedBuddy().getImei());
	}

	@Test
	public void picksARoleFromTheGridOfSix() throws Exception
	{
		// The role picker is built alone, without signing in, because the grid shows a fixed set
		// of six roles.
		FamilySelectorActivity selector = Robolectric.buildActivity(FamilySelectorActivity.class).setup().get();
		GridView grid = (GridView) selector.findViewById(R.id.family_gridview);
		assertEquals(6, grid.getCount());
		assertEquals("Grandfather", ((TextView) grid.getChildAt(2).findViewById(R.id.family_group_tv_name)).getText().toString());
		// After the tap, only the tapped cell carries the highlight colour and the other cells
		// stay transparent.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		idle();
		assertEquals(Color.rgb(0xBB, 0xDE, 0xFB), ((ColorDrawable) grid.getChildAt(2).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) grid.getChildAt(0).getBackground()).getColor());
	}
}
