/*
 * Robolectric tests that walk the binding screens end to end against the HTTP test server. They
 * cover the watch's phone number, the QR scan and admin passcode, the family role, the child's
 * data and the SMS password reset. Each screen hands over by starting the next activity, and
 * next() turns that intent into a running activity so extras pass along as they would in the app.
 * Checks read the watch record from the server and the active buddy from QQConnectList.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.view.NoticeDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/** Binding a watch, its number, the child's data and a forgotten password, through the screens against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BindWatchTest extends StandIns
{
	@After
	public void closeProgressDialog()
	{
		// Dismisses any progress dialog a screen left open through ProgressDialogUtils' shared
		// instance, so none carries into the next test.
		ProgressDialogUtils.getInstance().dismissProgressDialog();
	}

	private static <T extends Activity> T next(Activity from, Class<T> type)
	{
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// screen can be taken only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** A preview frame (NV21) of the camera's size with the QR code of the text in it. */
	private static byte[] frameWithCode(String text, Camera.Size size) throws Exception
	{
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		// An NV21 frame is a full-size luminance plane followed by half as many chroma bytes,
		// hence width*height*3/2. For 640x480 that is 460800 bytes, each starting at 200, a light
		// grey.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 200);
		for (int y = 0; y < code.getHeight(); y++)
		{
			for (int x = 0; x < code.getWidth(); x++)
			{
				// Only the luminance plane carries the code. The 200x200 matrix is copied in at an
				// offset of 20 pixels, with dark modules as 10, so the preview must be at least
				// 220 pixels wide and tall. At width 640, module (0,0) lands at 20*640+20 = 12820.
				frame[(y + 20) * size.width + x + 20] = (byte) (code.get(x, y) ? 10 : 200);
			}
		}
		return frame;
	}

	private SubscribeActivity subscribe(Activity capture, String nickname)
	{
		SubscribeActivity subscribe = next(capture, SubscribeActivity.class);
		GridView roles = (GridView) subscribe.findViewById(R.id.family_gridview);
		// This always picks the first role, so two subscriptions to one watch ask for the same
		// role, which the second test relies on.
		roles.performItemClick(null, 0, 0);
		subscribe.findViewById(R.id.family_next_tv).performClick();
		type(subscribe, R.id.et_nickname, nickname);
		subscribe.findViewById(R.id.subscribe_button).performClick();
		return subscribe;
	}

	@Test
	public void bindsAScannedWatchThenTheChildsData() throws Exception
	{
		signIn(RuntimeEnvironment.getApplication(), "13800000003", "333333");
		TelephoneActivity telephone = Robolectric.buildActivity(TelephoneActivity.class).setup().get();
		type(telephone, R.id.et_telephone, "13900000033");
		telephone.findViewById(R.id.telephone_btn).performClick();

		// The camera permission must be granted before the capture screen starts. Camera.open then
		// returns Robolectric's shadow camera, whose preview size shapes the frame.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CaptureActivity capture = next(telephone, CaptureActivity.class);
		Camera camera = Camera.open();
		// Passing the frame straight to onPreviewFrame drives the decoding path; the decoded
		// number is expected in the input box.
		capture.onPreviewFrame(frameWithCode("861234567890036", camera.getParameters().getPreviewSize()), camera);
		assertEquals("861234567890036", ((EditText) capture.findViewById(R.id.qrcode_input)).getText().toString());
		// The server accepts passcode 000000 and refuses 999999, as the next test shows.
		type(capture, R.id.passcode_edittext, "000000");
		capture.findViewById(R.id.qrcode_scan_button).performClick();

		final SubscribeActivity subscribe = subscribe(capture, "Tom");
		// The number typed on the telephone screen travels through the intents as device_phone.
		assertEquals("13900000033", subscribe.getIntent().getStringExtra("device_phone"));
		await(() -> subscribe.isFinishing());
		BabyInfoActivity baby = next(subscribe, BabyInfoActivity.class);
		assertEquals("Tom", ((EditText) baby.findViewById(R.id.et_nickname)).getText().toString());
		((RadioGroup) baby.findViewById(R.id.sexRadio)).check(R.id.sex_boy);
		((SeekBar) baby.findViewById(R.id.hight_seekbar)).setProgress(95);
		((SeekBar) baby.findViewById(R.id.wight_seekbar)).setProgress(15);
		baby.findViewById(R.id.baby_info_btn_sure).performClick();
		await(() -> baby.isFinishing());

		JSONObject watch = server.watch("861234567890036");
		assertEquals("13800000003", watch.getString("admin"));
		assertEquals(95, watch.getInt("H"));
		assertEquals(15, watch.getInt("W"));
		// N holds the server's form of the nickname and is compared as a literal. S is 1 after the
		// boy button here and 2 after the girl button in editsTheChildsData.
		assertEquals(1, watch.getInt("S"));
		assertEquals("VG9t", watch.getString("N"));
		assertEquals("13900000033", watch.getString("phone"));
	}

	@Test
	public void aWrongAdminPasswordAndATakenRoleEachSaySo() throws Exception
	{
		signIn(RuntimeEnvironment.getApplication(), "13800000003", "333333");
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		type(capture, R.id.qrcode_input, "861234567890010");
		type(capture, R.id.passcode_edittext, "999999");
		capture.findViewById(R.id.qrcode_scan_button).performClick();
		subscribe(capture, "Bo");
		// The wrong passcode is reported by toast, and only after the subscribe step.
		await(() -> "Wrong admin password".equals(ShadowToast.getTextOfLatestToast()));

		capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		type(capture, R.id.qrcode_input, "861234567890010");
		type(capture, R.id.passcode_edittext, "000000");
		capture.findViewById(R.id.qrcode_scan_button).performClick();
		subscribe(capture, "Bo");
		// The correct passcode gets further, but the first role is expected to be taken already on
		// this watch, which a NoticeDialog reports.
		await(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
		String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_tv1)).getText().toString();
		assertTrue(text, text.endsWith(" is taken on this watch"));
	}

	@Test
	public void changesTheWatchNumberAndRefusesABadOne() throws Exception
	{
		signIn(RuntimeEnvironment.getApplication(), "13800000001", "123456");
		final TelephoneActivity telephone = Robolectric.buildActivity(TelephoneActivity.class,
				new Intent().putExtra("numberchange", true)).setup().get();
		EditText number = (EditText) telephone.findViewById(R.id.et_telephone);
		// With numberchange set, the screen opens on the active watch's current number.
		assertEquals("13900000001", number.getText().toString());
		number.setText("12345");
		telephone.findViewById(R.id.telephone_btn).performClick();
		// The toast is checked with no await, so the short number is refused within the click
		// itself.
		assertEquals("Invalid phone number", ShadowToast.getTextOfLatestToast());

		number.setText("13900000009");
		telephone.findViewById(R.id.telephone_btn).performClick();
		await(() -> telephone.isFinishing());
		assertEquals("13900000009", server.watch("861234567890010").getString("phone"));
		// A good number must land both on the server and in the local buddy.
		assertEquals("13900000009", QQConnectList.getInstance().activedUser.getActiveBuddy().getPhoneNumber());
	}

	@Test
	public void editsTheChildsData() throws Exception
	{
		signIn(RuntimeEnvironment.getApplication(), "13800000001", "123456");
		final BabyInfoActivity baby = Robolectric.buildActivity(BabyInfoActivity.class).setup().get();
		assertEquals("Baobao", ((EditText) baby.findViewById(R.id.et_nickname)).getText().toString());
		assertEquals(110, ((SeekBar) baby.findViewById(R.id.hight_seekbar)).getProgress());
		type(baby, R.id.et_nickname, "Bao");
		((RadioGroup) baby.findViewById(R.id.sexRadio)).check(R.id.sex_girl);
		// The avatar tap starts a picker. The test answers it with RESULT_OK and a content URI,
		// whose bytes come from the Base64 literal registered on the content resolver.
		baby.findViewById(R.id.baby_info_iv_avatar).performClick();
		Uri picture = Uri.parse("content://pictures/1");
		shadowOf(baby.getContentResolver()).registerInputStream(picture,
				new ByteArrayInputStream(android.util.Base64.decode(
						"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0)));
		shadowOf(baby).receiveResult(shadowOf(baby).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
		baby.findViewById(R.id.baby_info_btn_sure).performClick();
		await(() -> baby.isFinishing());

		JSONObject watch = server.watch("861234567890010");
		Buddy buddy = QQConnectList.getInstance().activedUser.getActiveBuddy();
		assertEquals("QmFv", watch.getString("N"));
		assertEquals(2, watch.getInt("S"));
		assertEquals("Bao", buddy.getNickName());
		assertNotNull(buddy.getAvatar());
		// The uploaded avatar must be the same value locally and on the server.
		assertEquals(buddy.getAvatar(), watch.getString("AV"));
	}

	@Test
	public void forgottenPasswordIsSetAfterTheSmsCodeAndABadNumberIsRefused() throws Exception
	{
		final GetPhoneMsgActivity getCode = Robolectric.buildActivity(GetPhoneMsgActivity.class).setup().get();
		type(getCode, R.id.et_telephone, "12345");
		getCode.findViewById(R.id.get_phone_msg_btn).performClick();
		assertEquals("That is not a valid phone number", ShadowToast.getTextOfLatestToast());
		type(getCode, R.id.et_telephone, "13899999999");
		getCode.findViewById(R.id.get_phone_msg_btn).performClick();
		// Sending a code first asks for confirmation through a NoticeDialog, and its left button
		// confirms. The send to 13899999999 is expected to fail at the server.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
		await(() -> "The code could not be sent".equals(ShadowToast.getTextOfLatestToast()));

		type(getCode, R.id.et_telephone, "13800000002");
		getCode.findViewById(R.id.get_phone_msg_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
		// peekNextStartedActivity leaves the intent queued, so next() below can still take it.
		await(() -> shadowOf(getCode).peekNextStartedActivity() != null);
		final ResetPasswordActivity reset = next(getCode, ResetPasswordActivity.class);
		type(reset, R.id.et_code, server.smsCode("13800000002"));
		type(reset, R.id.et_new_psw, "654321");
		type(reset, R.id.et_new_psw_again, "654321");
		reset.findViewById(R.id.psw_submit).performClick();
		await(() -> reset.isFinishing());
		assertEquals("com.tornenex.tracker.LoginDefaultActivity",
				shadowOf(reset).getNextStartedActivity().getComponent().getClassName());

		// Signing in again with the new password shows that the reset reached the server.
		signIn(RuntimeEnvironment.getApplication(), "13800000002", "654321");
		assertEquals(1, QQConnectList.getInstance().activedUser.getAllValidBuddies().size());
	}
}
