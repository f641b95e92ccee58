/*
 * Edits the child's profile for one Buddy of the signed-in account: the active one, or, when
 * "subscribe" is 1, the one whose IMEI came in the intent. Saving is two server calls in a row.
 * SendSetChildDataAynsc sends sex, height and weight, and only when the handler gets what 2 does
 * SendSetBabyInfoAynsc send the encoded nickname and the avatar. One progress dialog spans both
 * calls, and the final success broadcasts a refresh and closes the screen.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.SendSetBabyInfoAynsc;
import com.tornenex.tracker.asynchttp.SendSetChildDataAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The child's data on the watch: nickname, sex, height, weight and avatar, shown and saved to the
 * server. After a new binding (extras "subscribe" 1, "imei" and "nickName") it is the next step.
 */
public class BabyInfoActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/** The step length the watch counts with; the screen does not ask for it. */
	private static final int STEP_LENGTH = 24;
	/**
	 * Request code for the image picker, checked in onActivityResult.
	 */
	private static final int PICK_AVATAR = 1;

	private Buddy mBuddy;
	private EditText mNickNameEt;
	private RadioGroup mSexGroup;
	private SeekBar mHeightBar;
	private SeekBar mWeightBar;
	private TextView mHeightTv;
	private TextView mWeightTv;
	private ImageView mAvatarIv;
	/** The avatar as Base64 PNG text, as the server and Buddy keep it; null for the default one. */
	private String mAvatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_info);
		TorneNexApplication.addActivity(this);
		QQConnect user = TorneNexTool.fetchActiveQQ();
		if (user != null) {
			// With subscribe 1 the watch is looked up by the passed IMEI instead of being taken as
			// the active buddy.
			mBuddy = getIntent().getIntExtra("subscribe", 0) == 1 ? user.getBuddyWithID(getIntent().getStringExtra("imei"))
					: user.getActiveBuddy();
		}
		// Without a signed-in account or a matching buddy there is nothing to edit, so the screen
		// closes before any view is touched.
		if (mBuddy == null) {
			finish();
			return;
		}
		mNickNameEt = (EditText) findViewById(R.id.et_nickname);
		mSexGroup = (RadioGroup) findViewById(R.id.sexRadio);
		mHeightBar = (SeekBar) findViewById(R.id.hight_seekbar);
		mWeightBar = (SeekBar) findViewById(R.id.wight_seekbar);
		mHeightTv = (TextView) findViewById(R.id.baby_info_tv_height);
		mWeightTv = (TextView) findViewById(R.id.baby_info_tv_weight);
		mAvatarIv = (ImageView) findViewById(R.id.baby_info_iv_avatar);
		findViewById(R.id.baby_info_btn_back).setOnClickListener(this);
		findViewById(R.id.baby_info_btn_sure).setOnClickListener(this);
		mAvatarIv.setOnClickListener(this);
		mHeightBar.setOnSeekBarChangeListener(this);
		mWeightBar.setOnSeekBarChangeListener(this);

		String nickName = getIntent().getStringExtra("nickName");
		// A nickname passed in the intent wins over the stored one.
		mNickNameEt.setText(nickName != null ? nickName : mBuddy.getNickName());
		// Sex 1 is boy and 2 is girl. Any other value leaves both radio buttons unchecked, which
		// getSex maps back to 0.
		if (mBuddy.getSex() == 1) {
			mSexGroup.check(R.id.sex_boy);
		} else if (mBuddy.getSex() == 2) {
			mSexGroup.check(R.id.sex_girl);
		}
		mHeightBar.setProgress(mBuddy.getHeight());
		mWeightBar.setProgress(mBuddy.getWeight());
		// Called by hand so the height and weight labels show the stored values at once. It reads
		// both bars itself and ignores its arguments, so null is fine.
		onProgressChanged(null, 0, false);
		mAvatar = mBuddy.getAvatar();
		if (mAvatar != null) {
			mAvatarIv.setImageBitmap(Util.stringtoBitmap(mAvatar));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mHeightTv.setText(getString(R.string.height_string, mHeightBar.getProgress()));
		mWeightTv.setText(getString(R.string.weight_string, mWeightBar.getProgress()));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View v) {
		if (v == mAvatarIv) {
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_AVATAR);
		} else if (v.getId() == R.id.baby_info_btn_sure) {
			save();
		} else {
			finish();
		}
	}

	/** The picked picture becomes a 96x96 PNG avatar. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, another request code or a result with no URI is ignored, which keeps
		// the current avatar.
		if (requestCode != PICK_AVATAR || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		Bitmap picture = null;
		// Any failure to open or read the stream ends with picture null and the file error toast,
		// as does a file decodeStream cannot decode.
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			picture = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			picture = null;
		}
		if (picture == null) {
			Toast.makeText(this, R.string.file_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// Scaled to 96x96 regardless of aspect ratio, with filtering. It is then stored as PNG,
		// where the quality of 100 has no effect, and as Base64 without line breaks, the form
		// mAvatar holds.
		Bitmap avatar = Bitmap.createScaledBitmap(picture, 96, 96, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
		mAvatar = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		mAvatarIv.setImageBitmap(avatar);
	}

	/**
	 * Maps the checked radio button to the server's sex code: 1 for boy, 2 for girl, 0 when none
	 * is checked.
	 */
	private int getSex() {
		int checked = mSexGroup.getCheckedRadioButtonId();
		return checked == R.id.sex_boy ? 1 : checked == R.id.sex_girl ? 2 : 0;
	}

	/** Sex, height and weight first; when the server has them, the nickname and avatar. */
	private void save() {
		String nickName = mNickNameEt.getText().toString().trim();
		if (nickName.length() == 0) {
			Toast.makeText(this, R.string.please_input_nickname, Toast.LENGTH_SHORT).show();
			return;
		}
		// The limit of 12 applies to what getBase64 returns for the trimmed nickname, the same
		// form later sent to the server, not to the typed text.
		if (TorneNexTool.getBase64(nickName).length() > 12) {
			Toast.makeText(this, R.string.error_enter_nickname_length_prompt_string, Toast.LENGTH_SHORT).show();
			return;
		}
		QQConnect user = TorneNexTool.fetchActiveQQ();
		if (user == null) {
			return;
		}
		// The 30-second timeout shows its own toast; otherwise the handler dismisses the dialog
		// once a final result arrives.
		ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
				getString(R.string.changeing_babby_params), 30, new ProgressDialogUtils.OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils dialog) {
						Toast.makeText(dialog.getmCurContext(), R.string.change_babby_params_timeout, Toast.LENGTH_SHORT).show();
					}
				});
		// Only the first of the two calls starts here; the handler chains the second one on what
		// 2.
		new SendSetChildDataAynsc(user.getUserID(), user.getPassword(), mBuddy.getImei(), mBuddy.getIndex(),
				mBuddy.getRole(), mHeightBar.getProgress(), mWeightBar.getProgress(), getSex(), STEP_LENGTH, handler, this,
				mBuddy).start();
	}

	/** what 2: sex, height and weight saved; what 3: nickname and avatar saved; what 1: obj is the failure's text. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 2 chains the second call only while an account is still active. Otherwise it
			// falls through, closes the dialog and shows nothing.
			QQConnect user = TorneNexTool.fetchActiveQQ();
			if (msg.what == 2 && user != null) {
				// The nickname is read from the field again at this point, so an edit made while
				// the first call ran is what gets sent.
				new SendSetBabyInfoAynsc(user.getUserID(), user.getPassword(), mBuddy.getImei(), mBuddy.getIndex(),
						mBuddy.getRole(), TorneNexTool.getBase64(mNickNameEt.getText().toString().trim()), mAvatar,
						handler, BabyInfoActivity.this, mBuddy).start();
				return;
			}
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			if (msg.what == 3) {
				Toast.makeText(BabyInfoActivity.this, R.string.change_babby_params_succ, Toast.LENGTH_SHORT).show();
				// Sent before finish, so receivers of this action learn of the change.
				sendBroadcast(new Intent("refreshLeftFragmentDataAction"));
				finish();
			} else if (msg.what == 1) {
				Toast.makeText(BabyInfoActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
