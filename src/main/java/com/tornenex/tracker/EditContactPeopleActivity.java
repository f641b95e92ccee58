/*
 * Edits one numbered contact slot of the active tracked buddy: its avatar, nickname, telephone
 * number and short number, plus promotion to admin and removal. initView reads the slot's current
 * values from the launching intent and keeps them as a baseline, and the save button shows only
 * while some field differs from that baseline. A save tap starts at most one change request,
 * picked in the order telephone, then avatar with nickname, then short number. Each request is
 * handed the shared handler, which dismisses the progress dialog and then starts the next pending
 * change or finishes the activity. Slots 1 to 6 and higher slots get different controls and
 * different delete behaviour.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.SendAdminChangeAynsc;
import com.tornenex.tracker.asynchttp.SendChangeAvatarAndNicknameAynsc;
import com.tornenex.tracker.asynchttp.SendChangeContactAynsc;
import com.tornenex.tracker.asynchttp.SendChangeCornetAynsc;
import com.tornenex.tracker.asynchttp.SendDelFamilyAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.ecogallery.EcoGallery;
import com.tornenex.tracker.ecogallery.EcoGalleryAdapterView;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.model.NewGalleryAdapter;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.NoticeDialog;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.util.ArrayList;

/**
 * Receives its own clicks and the avatar gallery's selection events; edits from either path end in
 * checkSaveButtonVisable, so the save button always reflects the current form.
 */
public class EditContactPeopleActivity extends AtttacBaseActivity implements
		View.OnClickListener, EcoGalleryAdapterView.OnItemSelectedListener{
	private TextView tv_sure;
	private RelativeLayout rl_gray_bg;
	private Button btn_upto_admin, btn_del_member;
	private ImageButton back, btn_tel_clear, btn_name_clear, btn_shortNum_clear;
	private EditText cornetNum, telephoneNum, tv_name;
	private TextView tv_title;
	/**
	 * Both are one-based. roleIndex is the slot number, so its list index is roleIndex - 1.
	 * avatarIndex is the avatar number, so its resIDs index and gallery position are avatarIndex -
	 * 1. Both default to 1 when the intent lacks them.
	 */
	private int roleIndex, avatarIndex;
	private LinearLayout ll_container, ll_cover_bg, ll_choose_avatar;
	private Activity mContext;
	private TextView tv_hide;
	private CircleImageView head;
	/**
	 * Contact items of the active buddy, read at the end of initView. It stays null when no buddy
	 * is active, and the click handlers test for null before indexing it.
	 */
	private ArrayList<MyContactItem> mContactList;
	/**
	 * Active buddy captured once at the end of initView; the admin checks and the command-string
	 * builders use it.
	 */
	private Buddy buddy;
	private RelativeLayout rl_shortNum;
	private TextView tv_shortNum, tv_telephone;

	private EcoGallery galleryAvatar;
	private ImageView iv_dot1, iv_dot2, iv_dot3, iv_dot4, iv_dot5, iv_dot6,
			iv_dot7, iv_dot8, iv_dot9, iv_dot10, iv_dot11, iv_dot12, iv_dot13,
			iv_dot14, iv_dot15, iv_dot16, iv_dot17, iv_dot18, iv_dot19,
			iv_dot20;
	/**
	 * Page dots in gallery order, so dot i marks gallery position i; filled in initView.
	 */
	private ArrayList<ImageView> dot_list = new ArrayList<ImageView>();
	private NewGalleryAdapter galleryadapter;
	/**
	 * Original slot values from the intent, never null once initView has run. Every change check
	 * compares against them, and nothing here updates them after a request succeeds.
	 */
	private String telephone, short_number, nickName;

	/**
	 * Twenty avatar drawables. Gallery position p shows resIDs[p], so an avatar number from the
	 * intent must lie in 1..20 for the lookups in initView to hit an entry.
	 */
	int[] resIDs = new int[] { R.drawable.contact_avatar1,
			R.drawable.contact_avatar2, R.drawable.contact_avatar3,
			R.drawable.contact_avatar4, R.drawable.contact_avatar5,
			R.drawable.contact_avatar6, R.drawable.contact_avatar7,
			R.drawable.contact_avatar8, R.drawable.contact_avatar9,
			R.drawable.contact_avatar10, R.drawable.contact_avatar11,
			R.drawable.contact_avatar12, R.drawable.contact_avatar13,
			R.drawable.contact_avatar14, R.drawable.contact_avatar15,
			R.drawable.contact_avatar16, R.drawable.contact_avatar17,
			R.drawable.contact_avatar18, R.drawable.contact_avatar19,
			R.drawable.contact_avatar20 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TorneNexApplication.addActivity(this);
		try {
			setContentView(R.layout.new_cornet_edit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Must be set before initView, whose dip2px call and toasts use it.
		mContext = this;
		initView();
	}

	private void initView() {
		galleryAvatar = (EcoGallery) findViewById(R.id.choose_avatar_gallery);
		iv_dot1 = (ImageView) findViewById(R.id.iv_dot1);
		iv_dot2 = (ImageView) findViewById(R.id.iv_dot2);
		iv_dot3 = (ImageView) findViewById(R.id.iv_dot3);
		iv_dot4 = (ImageView) findViewById(R.id.iv_dot4);
		iv_dot5 = (ImageView) findViewById(R.id.iv_dot5);
		iv_dot6 = (ImageView) findViewById(R.id.iv_dot6);
		iv_dot7 = (ImageView) findViewById(R.id.iv_dot7);
		iv_dot8 = (ImageView) findViewById(R.id.iv_dot8);
		iv_dot9 = (ImageView) findViewById(R.id.iv_dot9);
		iv_dot10 = (ImageView) findViewById(R.id.iv_dot10);
		iv_dot11 = (ImageView) findViewById(R.id.iv_dot11);
		iv_dot12 = (ImageView) findViewById(R.id.iv_dot12);
		iv_dot13 = (ImageView) findViewById(R.id.iv_dot13);
		iv_dot14 = (ImageView) findViewById(R.id.iv_dot14);
		iv_dot15 = (ImageView) findViewById(R.id.iv_dot15);
		iv_dot16 = (ImageView) findViewById(R.id.iv_dot16);
		iv_dot17 = (ImageView) findViewById(R.id.iv_dot17);
		iv_dot18 = (ImageView) findViewById(R.id.iv_dot18);
		iv_dot19 = (ImageView) findViewById(R.id.iv_dot19);
		iv_dot20 = (ImageView) findViewById(R.id.iv_dot20);
		dot_list.add(iv_dot1);
		dot_list.add(iv_dot2);
		dot_list.add(iv_dot3);
		dot_list.add(iv_dot4);
		dot_list.add(iv_dot5);
		dot_list.add(iv_dot6);
		dot_list.add(iv_dot7);
		dot_list.add(iv_dot8);
		dot_list.add(iv_dot9);
		dot_list.add(iv_dot10);
		dot_list.add(iv_dot11);
		dot_list.add(iv_dot12);
		dot_list.add(iv_dot13);
		dot_list.add(iv_dot14);
		dot_list.add(iv_dot15);
		dot_list.add(iv_dot16);
		dot_list.add(iv_dot17);
		dot_list.add(iv_dot18);
		dot_list.add(iv_dot19);
		dot_list.add(iv_dot20);
		tv_title = (TextView) findViewById(R.id.psw_title);
		tv_name = (EditText) findViewById(R.id.et_name);
		head = (CircleImageView) findViewById(R.id.baby_info_iv_avatar);
		btn_upto_admin = (Button) findViewById(R.id.upto_admin_btn);
		btn_del_member = (Button) findViewById(R.id.delete_member_btn);
		cornetNum = (EditText) findViewById(R.id.et_phone);
		telephoneNum = (EditText) findViewById(R.id.et_cel_lphone);
		back = (ImageButton) findViewById(R.id.ib_back);
		btn_tel_clear = (ImageButton) findViewById(R.id.ib_tel_clear);
		btn_name_clear = (ImageButton) findViewById(R.id.ib_name_clear);
		btn_shortNum_clear = (ImageButton) findViewById(R.id.ib_short_num_clear);
		tv_sure = (TextView) findViewById(R.id.ensure_tv);
		rl_gray_bg = (RelativeLayout) findViewById(R.id.rl_cover);
		ll_cover_bg = (LinearLayout) findViewById(R.id.ll_gray_bg);
		ll_choose_avatar = (LinearLayout) findViewById(R.id.ll_set_avatar);
		tv_hide = (TextView) findViewById(R.id.tv_hide);
		rl_shortNum = (RelativeLayout) findViewById(R.id.short_num_rl);
		tv_shortNum = (TextView) findViewById(R.id.tv_short_num);
		tv_telephone = (TextView) findViewById(R.id.tv_telephone);
		ll_container = (LinearLayout) findViewById(R.id.container_ll);
		tv_name.addTextChangedListener(textWatcher);
		cornetNum.addTextChangedListener(textWatcher);
		telephoneNum.addTextChangedListener(textWatcher);
		ll_cover_bg.setVisibility(View.VISIBLE);
		galleryadapter = new NewGalleryAdapter(this, resIDs);
		galleryAvatar.setAdapter(galleryadapter);
		// roleIndex and avatar fall back to 1; the three string extras may be absent and are
		// normalised just below.
		roleIndex = getIntent().getIntExtra("roleIndex", 1);
		short_number = getIntent().getStringExtra("number");
		telephone = getIntent().getStringExtra("telephone");
		avatarIndex = getIntent().getIntExtra("avatar", 1);
		nickName = getIntent().getStringExtra("nickName");
		// A new slot is opened with none of these; its fields start empty.
		short_number = short_number == null ? "" : short_number;
		telephone = telephone == null ? "" : telephone;
		nickName = nickName == null ? "" : nickName;
		galleryAvatar.setSelection(avatarIndex - 1);
		tv_title.setText(TorneNexTool.getNicName());
		// setText fires the text watcher registered above, so checkSaveButtonVisable already runs
		// here. It calls equals on short_number, telephone and nickName, which is why those fields
		// are normalised to non-null first.
		tv_name.setText(nickName);

		// An empty telephone hides the delete button, so only slots that arrive with a number can
		// be removed or cleared from here.
		if (telephone != null && !"".equals(telephone)) {
			telephoneNum.setText(telephone);
		} else {
			btn_del_member.setVisibility(View.GONE);
		}

		// Slots 1 to 6: the telephone cannot be edited here and its clear button is hidden. If the
		// active buddy's own role index equals this slot, neither promote nor delete is offered.
		if (roleIndex <= 6) {
			btn_tel_clear.setVisibility(View.GONE);
			telephoneNum.setEnabled(false);
			// A local lookup that shadows the field, because the field is only assigned further
			// down.
			Buddy buddy = TorneNexTool.getActiveBuddy();
			if (buddy != null) {
				if (buddy.getRoleIndex() == roleIndex) {
					btn_upto_admin.setVisibility(View.GONE);
					btn_del_member.setVisibility(View.GONE);
				}
			}

		} else {
			// Slots above 6 have no short number row, so the container shrinks to 102 dp. At
			// density 2.0, dip2px gives (int)(102 × 2 + 0.5) = 204 px. These slots also cannot be
			// promoted to admin.
			rl_shortNum.setVisibility(View.GONE);
			tv_shortNum.setVisibility(View.GONE);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, dip2px(mContext, 102));
			ll_container.setLayoutParams(layoutParams);
			btn_upto_admin.setVisibility(View.GONE);
			tv_telephone.setText(getText(R.string.cellphone_short));
			telephoneNum.setHint(getText(R.string.other_member_hint));
		}
		if (short_number != null || !"".equals(short_number)) {
			cornetNum.setText(short_number);
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(), "position:"
				+ roleIndex);
		// The initial avatar is drawn as the background; later gallery picks set the image
		// instead, in onItemSelected.
		head.setBackgroundResource(resIDs[avatarIndex - 1]);
		tv_sure.setOnClickListener(this);
		btn_upto_admin.setOnClickListener(this);
		btn_del_member.setOnClickListener(this);
		back.setOnClickListener(this);
		head.setOnClickListener(this);
		ll_cover_bg.setOnClickListener(this);
		tv_hide.setOnClickListener(this);
		btn_tel_clear.setOnClickListener(this);
		btn_name_clear.setOnClickListener(this);
		btn_shortNum_clear.setOnClickListener(this);
		galleryAvatar.setOnItemSelectedListener(this);

		buddy = TorneNexTool.getActiveBuddy();
		if (buddy != null) {
			mContactList = buddy.getContactItems();
		}
		// Runs once every field holds its original value, so the save button starts hidden unless
		// the gallery selection already differs from avatarIndex.
		checkSaveButtonVisable();
	}

	/**
	 * Shared by the name, short number and telephone fields. Every keystroke, and every setText
	 * call, re-runs checkSaveButtonVisable.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			checkSaveButtonVisable();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Shows tv_sure only when at least one of avatar, short number, telephone or nickname differs
	 * from its baseline. The gallery position is zero-based, hence the +1: avatar 3 from the
	 * intent matches position 2. The comparisons are exact string matches, so typing a number back
	 * to its original value hides the button again.
	 */
	private void checkSaveButtonVisable() {
		int galleryIndex = galleryAvatar.getSelectedItemPosition() + 1;
		String short_num_et = cornetNum.getText().toString();
		String telephone_et = telephoneNum.getText().toString();
		String nickName_tv = tv_name.getText().toString();
		if (avatarIndex == galleryIndex
				&& short_number.equals(short_num_et)
				&& telephone.equals(telephone_et)
				&& nickName.equals(nickName_tv)) {
			tv_sure.setVisibility(View.GONE);
		} else {
			tv_sure.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Hides the soft keyboard before any action, using the decor view's window token. If the
		// window has no decor view or no token yet, this step is skipped.
		View v1 = getWindow().peekDecorView();

		if (v1 != null && v1.getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v1.getWindowToken(), 0);
		}
		if (v == btn_upto_admin) {
			// Promote: the slot must exist in the contact list, hold a number of exactly 11
			// characters, and the active buddy must be an admin. Each failed condition gets its
			// own toast, except a missing slot, which does nothing.
			if (mContactList != null && mContactList.size() > roleIndex - 1) {
				MyContactItem contactItem = mContactList.get(roleIndex - 1);
				if (!"".equals(contactItem.getNumber()) && contactItem.getNumber().length() == 11) {
					if (buddy.isAdmin()) {
						showEnterDialog(contactItem.getNumber(),
								BuddyRole.getRole(contactItem.getRoleIndex()));
					} else {
						Toast.makeText(mContext, R.string.no_admin_no_oper, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mContext, R.string.no_attention_no_up_adminer,Toast.LENGTH_SHORT).show();
				}
			}
		} else if (v == tv_sure) {
			// An empty telephone field is refused only when the stored slot number is also empty,
			// so clearing an existing number still goes through.
			String sumbitTel = telephoneNum.getText().toString();
			if (sumbitTel.equals("") && buddy.getContactItems().get(roleIndex-1).getNumber().equals("")) {
				Toast.makeText(mContext,
						getString(R.string.phone_empty), Toast.LENGTH_SHORT)
						.show();
			} else {
				// Only one request starts per tap. The handler continues the chain: after message
				// 6 it sends a pending avatar/nickname change and then a short number change, and
				// after message 2 only the short number change remains.
				if (checkTelephoneChange()) {
					sendChangeTelephoneCommand(sumbitTel);
				} else if (checkAvatarOrNickNameChange()) {
						sendChangeAvatarAndNicknameCommand();
				} else if (checkShortNumChange()) {
					sendChangeShortNumCommand();
				}
			}
		} else if (v == back) {
			finish();
		} else if (v == btn_del_member) {
			// Slots 1 to 6 are removed through the SendDelFamilyAynsc dialog, which needs admin
			// rights and an 11-character number; with any other length nothing happens.
			if (roleIndex <= 6 && roleIndex >= 1) {
				if (mContactList != null && mContactList.size() > roleIndex - 1) {

					if (buddy.isAdmin()) {
						TrackerLog.println(TrackerLog.getFileLineMethod(),
								"position:" + roleIndex);
						MyContactItem contactItem = mContactList
								.get(roleIndex - 1);
						TrackerLog.println(TrackerLog.getFileLineMethod(),
								"unsubscribe---------");
						if (contactItem.getNumber().length() == 11) {
							TrackerLog.println(TrackerLog.getFileLineMethod(),
									"unsubscribe---------");
							showDelFamilyDialog(contactItem.getNumber(),
									BuddyRole.getRole(contactItem.getRoleIndex()));
						}
					} else {
						Toast.makeText(mContext, R.string.no_admin_no_oper, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// Other slots are not removed; once the admin check passes and the dialog is
				// confirmed, their telephone is cleared by sending an empty number.
				Buddy buddy = TorneNexTool.getActiveBuddy();
				if (buddy != null) {
					if (buddy.isAdmin()) {
						showDialog(true);
					} else {
						Toast.makeText(mContext, R.string.no_admin_no_oper, Toast.LENGTH_SHORT).show();
					}
				}
			}
		} else if (v == head) {
			// Toggles the avatar chooser. isShown() is true only when ll_cover_bg and all of its
			// ancestors are visible, so the branch depends on the whole overlay and not just on
			// this view's own flag.
			checkSaveButtonVisable();
			if (ll_cover_bg.isShown()) {
				Animation alpha_out = AnimationUtils.loadAnimation(this,
						R.anim.alpha_out);
				Animation top_out = AnimationUtils.loadAnimation(this,
						R.anim.push_bottom_out);
				ll_choose_avatar.startAnimation(top_out);
				ll_cover_bg.startAnimation(alpha_out);
				ll_cover_bg.setVisibility(View.GONE);
				ll_choose_avatar.setVisibility(View.GONE);
				rl_gray_bg.setVisibility(View.GONE);
			} else {
				rl_gray_bg.setVisibility(View.VISIBLE);
				Animation alpha_in = AnimationUtils.loadAnimation(this,
						R.anim.alpha_in);
				Animation top_in = AnimationUtils.loadAnimation(this,
						R.anim.push_bottom_in);
				ll_choose_avatar.startAnimation(top_in);
				ll_cover_bg.startAnimation(alpha_in);
				ll_cover_bg.setVisibility(View.VISIBLE);
				ll_choose_avatar.setVisibility(View.VISIBLE);
			}
		} else if (v == ll_cover_bg) {
			// Tapping the dimmed background or tv_hide can only close the chooser, never open it.
			if (ll_cover_bg.isShown()) {
				Animation alpha_out = AnimationUtils.loadAnimation(this,
						R.anim.alpha_out);
				Animation top_out = AnimationUtils.loadAnimation(this,
						R.anim.push_bottom_out);
				ll_choose_avatar.startAnimation(top_out);
				ll_cover_bg.startAnimation(alpha_out);
				ll_cover_bg.setVisibility(View.GONE);
				ll_choose_avatar.setVisibility(View.GONE);
				rl_gray_bg.setVisibility(View.GONE);
			}
		} else if (v == tv_hide) {
			if (ll_cover_bg.isShown()) {
				Animation alpha_out = AnimationUtils.loadAnimation(this,
						R.anim.alpha_out);
				Animation top_out = AnimationUtils.loadAnimation(this,
						R.anim.push_bottom_out);
				ll_choose_avatar.startAnimation(top_out);
				ll_cover_bg.startAnimation(alpha_out);
				ll_cover_bg.setVisibility(View.GONE);
				ll_choose_avatar.setVisibility(View.GONE);
				rl_gray_bg.setVisibility(View.GONE);
			}
		} else if (v == btn_name_clear) {
			// This explicit check still sees the old text. The setText below fires the text
			// watcher, which checks again with the field empty; the same holds for the two clear
			// buttons that follow.
			checkSaveButtonVisable();
			tv_name.setText("");
		} else if (v == btn_tel_clear) {
			checkSaveButtonVisable();
				telephoneNum.setText("");
		} else if (v == btn_shortNum_clear) {
			checkSaveButtonVisable();
				cornetNum.setText("");
		}
	}

	/**
	 * A confirmation dialog. When isClearFriendTel is true, its OK button sends an empty telephone
	 * for this slot, and both buttons close the dialog. Its width is three quarters of the screen,
	 * for example 810 px on a display 1080 px wide.
	 */
	private void showDialog(final boolean isClearFriendTel) {
		String title = TorneNexTool.getStringFromR(this, R.string.login_warning);
		String text1 = "";
		if (isClearFriendTel) {
			text1 = TorneNexTool.getStringFromR(this, R.string.clear_friend_tel);
		} else {
			text1 = TorneNexTool.getStringFromR(this, R.string.send_empty_cornet);
		}
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setTitleText(title).setText1(text1)
				.setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.ok_string))
				.setButtonRightText(TorneNexTool.getStringFromR(this, R.string.cancel_string))
				.setButtonLeftClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isClearFriendTel) {
							sendChangeTelephoneCommand("");
						}
						dialog.dismiss();
					}
				})
				.setButtonRightClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
		lp.height = LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width
				+ "  height: " + lp.height);
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);
		dialog.show();
	}

	private void DeleteFriendTelephone() {
		ArrayList<String> telephones = new ArrayList<String>();
		if (mContactList != null && mContactList.size() > 0) {
			for (int i=0;i<mContactList.size();i++) {
				telephones.add(mContactList.get(i).getNumber());
			}
			// Blanks this slot's entry: slot roleIndex is at index roleIndex - 1.
			telephones.set(roleIndex - 1, "");
			StringBuffer sbBuffer = new StringBuffer();
			int len = telephones.size();
			if(len != 0){
				for(int i=6;i<len;i++){
					sbBuffer.append(telephones.get(i)).append(",");
				}
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "command:" + sbBuffer.toString());
			QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
			if (activeQQ != null) {
				Buddy activeBuddy = activeQQ.getActiveBuddy();
				if (activeBuddy != null) {
					ProgressDialogUtils.getInstance().createProgressDialog(this, TorneNexTool.getStringFromR(this, R.string.setting_string),getString(R.string.wait_string),60, new ProgressDialogUtils.OnTimeOutListener() {
						@Override
						public void onTimeOut(ProgressDialogUtils dialog) {
							Toast.makeText(dialog.getmCurContext(), R.string.change_contact_timeout, Toast.LENGTH_SHORT).show();
						}
					});
					SendChangeContactAynsc aynsc = new SendChangeContactAynsc(
							activeQQ.getUserID(), activeQQ.getPassword(),
							activeBuddy.getImei(), activeBuddy.getIndex(),
							activeBuddy.getRole(), sbBuffer.toString(), handler, this,
							activeBuddy);
						aynsc.start();
				}
			}
		}


	}

	/**
	 * Sends an already built contact string for the active buddy through SendChangeContactAynsc.
	 * The progress dialog goes up first, with timeout argument 60 and a timeout toast. Nothing
	 * happens when no QQConnect or buddy is active.
	 */
	private void sendTelephoneCommand(String telephoneStr) {
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ != null) {
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if (activeBuddy != null) {
				ProgressDialogUtils.getInstance().createProgressDialog(this, TorneNexTool.getStringFromR(this, R.string.setting_string),getString(R.string.wait_string),60, new ProgressDialogUtils.OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils dialog) {
						Toast.makeText(dialog.getmCurContext(), R.string.change_contact_timeout, Toast.LENGTH_SHORT).show();
					}
				});
				SendChangeContactAynsc aynsc = new SendChangeContactAynsc(
						activeQQ.getUserID(), activeQQ.getPassword(),
						activeBuddy.getImei(), activeBuddy.getIndex(),
						activeBuddy.getRole(), telephoneStr, handler, this,
						activeBuddy);
				aynsc.start();
			}
		}
	}

	/**
	 * Accepts an empty number, which clears the slot, any value of 3 to 7 characters, or whatever
	 * Util.isPhoneNumber accepts. For example, "12345" passes on length alone, while "12" is sent
	 * only if Util.isPhoneNumber accepts it. buddy.createNumberStr merges the new value into the
	 * string for the whole contact list. When buddy is null or roleIndex exceeds the list size,
	 * the string stays empty and is still sent.
	 */
	private void sendChangeTelephoneCommand(String newTel) {
		String telephoneStr = "";
		if ((newTel.equals("")) || (newTel.length() >= 3 && newTel.length() <= 7) ||
				Util.isPhoneNumber(newTel)) {
			if(buddy != null) {
				if(roleIndex <= buddy.getContactItems().size()) {
					telephoneStr = buddy.createNumberStr(true, roleIndex, newTel);
				}
			}
			sendTelephoneCommand(telephoneStr);
		} else {
			Toast.makeText(mContext,
					getString(R.string.error_enter_phonenumber_invalid_prompt_string), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * An empty field is sent as "000", and "000" typed by hand is refused, so that value stands
	 * only for an empty short number. Any other value must be 3 to 7 characters long: "1234" is
	 * sent, while "12" or "12345678" get cornet_error.
	 */
	private void sendChangeShortNumCommand() {
		String cornet = cornetNum.getText().toString();
		if ("".equals(cornet)) {
			changeCornet("000");
		} else {
			if (cornet.length() > 2 && cornet.length() < 8 && !cornet.equals("000")) {
				changeCornet(cornet);
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.cornet_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Refuses an empty nickname, and one whose TorneNexTool.getBase64 result is longer than 12
	 * characters. Both command strings are built by buddy for this slot, and both go out in a
	 * single request.
	 */
	private void sendChangeAvatarAndNicknameCommand() {
		String nickName = tv_name.getText().toString();
		if (nickName.equals("")) {
			Toast.makeText(mContext,
					getString(R.string.error_enter_nickname_is_null_prompt_string), Toast.LENGTH_SHORT).show();
		} else {
			String nickNameBase64 = TorneNexTool.getBase64(nickName);
			if(nickNameBase64.length() > 12) {
				Toast.makeText(mContext,
						getString(R.string.error_enter_nickname_length_prompt_string), Toast.LENGTH_SHORT).show();
			}else {
				String avatarCommand = "";
				String nickNameCommand = "";
				if(buddy != null) {
					if(roleIndex <= buddy.getContactItems().size()) {
						// Shadows the field: this is the newly chosen avatar, one-based, while the
						// field keeps the original value.
						int avatarIndex = galleryAvatar.getSelectedItemPosition() +1;
						avatarCommand = buddy.createAvatarStr(true, roleIndex, String.valueOf(avatarIndex));
						nickNameCommand = buddy.createNickNameStr(true, roleIndex, nickName);
					}
				}
				setAvatarAndNickname(avatarCommand, nickNameCommand);
			}
		}
	}

	/**
	 * These checks compare the current field text with the intent baseline. The handler calls them
	 * again after each reply to decide which request comes next.
	 */
	private boolean checkTelephoneChange() {
		String currentTel = telephoneNum.getText().toString();
		if (!telephone.equals(currentTel)) {
			return true;
		}
		return false;
	}

	private boolean checkShortNumChange() {
		String currentShortNum = cornetNum.getText().toString();
		if (!short_number.equals(currentShortNum)) {
			return true;
		}
		return false;
	}

	private boolean checkAvatarOrNickNameChange() {
		// Compares in zero-based gallery terms: avatar 3 against position 2 counts as unchanged.
		if(avatarIndex - 1 != galleryAvatar.getSelectedItemPosition() ||
			!nickName.equals(tv_name.getText().toString())) {
			return true;
		}
		return false;
	}

	/**
	 * Asks to make familyNumber's slot the admin; a number that is not 11 characters shows no
	 * dialog. On OK, a progress dialog with timeout argument 10 is raised on the UI thread and
	 * SendAdminChangeAynsc starts with the fixed "000000" argument and
	 * TorneNexTool.getCurrentAnswer(). The confirm dialog closes only when an active user exists.
	 * Its width is two thirds of the screen, for example 720 px of 1080.
	 */
	private void showEnterDialog(String familyNumber, final BuddyRole buddyRole) {
		if (familyNumber.length() == 11) {
			final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
			dialog.setText1(mContext.getString(R.string.fla_tv_sure, familyNumber))
					.setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
					.setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
					.setButtonLeftClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// runOnUiThread runs the block at once when already on the UI thread,
							// as inside this click listener, and queues it otherwise.
							mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string), "", 10, new ProgressDialogUtils.OnTimeOutListener() {
										@Override
										public void onTimeOut(ProgressDialogUtils dialog) {
											TrackerLog.println(TrackerLog.getFileLineMethod(), "change admin timeout!");
											Toast.makeText(dialog.getmCurContext(), R.string.change_admin_timeout, Toast.LENGTH_SHORT).show();
										}
									});
								}
							});
							QQConnect activedUser = QQConnectList.getInstance().activedUser;
							if (activedUser != null) {
								SendAdminChangeAynsc adminChangeAynsc = new SendAdminChangeAynsc(
										activedUser.getUserID(), activedUser.getPassword(), buddy.getImei(),
										"000000", buddy.getRole(), buddy.getIndex(),
										buddyRole, handler, mContext, TorneNexTool.getCurrentAnswer());
								adminChangeAynsc.start();
								dialog.dismiss();
							}
						}
					}).setButtonRightClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = mContext.getResources().getDisplayMetrics().widthPixels * 2 / 3;
			lp.height = LayoutParams.WRAP_CONTENT;
			TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  height: " + lp.height);
			dialogWindow.setGravity(Gravity.CENTER);
			dialogWindow.setAttributes(lp);
			dialog.show();
		}
	}

	/**
	 * Follows the same flow as showEnterDialog, but starts SendDelFamilyAynsc with the number to
	 * remove and shows del_member_timeout on timeout. Here the caller checks the number length.
	 */
	private void showDelFamilyDialog(final String familyNumber, final BuddyRole buddyRole) {
		final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
		dialog.setText1(mContext.getString(R.string.fla_tv_del, familyNumber))
				.setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
				.setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
				.setButtonLeftClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string), "", 10, new ProgressDialogUtils.OnTimeOutListener() {
									@Override
									public void onTimeOut(ProgressDialogUtils dialog) {
										TrackerLog.println(TrackerLog.getFileLineMethod(), "del family timeout!");
										Toast.makeText(dialog.getmCurContext(), R.string.del_member_timeout, Toast.LENGTH_SHORT).show();
									}
								});
							}
						});

						QQConnect activedUser = QQConnectList.getInstance().activedUser;
						if (activedUser != null) {
							SendDelFamilyAynsc familyAynsc = new SendDelFamilyAynsc(
									activedUser.getUserID(), activedUser.getPassword(), buddy.getImei(),
									"000000", buddy.getRole(), buddy.getIndex(),
									familyNumber, buddyRole, handler, mContext, TorneNexTool.getCurrentAnswer());
							familyAynsc.start();
							dialog.dismiss();
						}
					}
				}).setButtonRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = mContext.getResources().getDisplayMetrics().widthPixels * 2 / 3;
		lp.height = LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  height: " + lp.height);
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);
		dialog.show();
	}

	/**
	 * Unlike the contact and avatar requests, SendChangeCornetAynsc receives roleIndex and the
	 * bare short number rather than a string built for the whole list.
	 */
	private void changeCornet(String cornet) {
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ != null) {
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if (activeBuddy != null) {
				ProgressDialogUtils.getInstance().createProgressDialog(this, TorneNexTool.getStringFromR(this, R.string.setting_string),getString(R.string.wait_string),60, new ProgressDialogUtils.OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils dialog) {
						Toast.makeText(dialog.getmCurContext(), R.string.change_cornet_timeout, Toast.LENGTH_SHORT).show();
					}
				});
				SendChangeCornetAynsc aynsc = new SendChangeCornetAynsc(
						activeQQ.getUserID(), activeQQ.getPassword(),
						activeBuddy.getImei(), activeBuddy.getIndex(),
						activeBuddy.getRole(), handler, roleIndex, cornet, this,
						activeBuddy);
				aynsc.start();
			}
		}
	}

	/**
	 * Both strings arrive already built by sendChangeAvatarAndNicknameCommand. This method only
	 * adds the account credentials and the buddy's identity, then starts one request with the same
	 * 60 timeout pattern.
	 */
	private void setAvatarAndNickname(String avatarStr, String nickNameStr) {
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ != null) {
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if (activeBuddy != null) {
				ProgressDialogUtils.getInstance().createProgressDialog(this, TorneNexTool.getStringFromR(this, R.string.setting_string),getString(R.string.wait_string),60, new ProgressDialogUtils.OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils dialog) {
						Toast.makeText(dialog.getmCurContext(), R.string.rq_change_timeout, Toast.LENGTH_SHORT).show();
					}
				});
				SendChangeAvatarAndNicknameAynsc aynsc = new SendChangeAvatarAndNicknameAynsc(
						activeQQ.getUserID(), activeQQ.getPassword(),
						activeBuddy.getImei(), activeBuddy.getIndex(),
						activeBuddy.getRole(), avatarStr, nickNameStr, handler, this,
						activeBuddy);
				aynsc.start();
			}
		}
	}

	/**
	 * Marks the dot at index blue and every other dot gray; an index outside 0..19 leaves them all
	 * gray.
	 */
	private void changeDotSelect(int index) {
		if (dot_list != null && dot_list.size() >= 1) {
			for (int i = 0; i < dot_list.size(); i++) {
				if (i == index) {
					dot_list.get(i).setImageResource(R.drawable.dot_blue);
				} else {
					dot_list.get(i).setImageResource(R.drawable.dot_gray);
				}
			}
		}
	}

	@Override
	public void onItemSelected(EcoGalleryAdapterView<?> parent, View view,
			int position, long id) {
		checkSaveButtonVisable();
		for (int i = 0; i < 20; i++) {
			if (position == i) {

				galleryadapter.setIsSeleted(position);
			}
			galleryadapter.notifyDataSetChanged();
		}
		changeDotSelect(position);

		head.setImageResource(resIDs[position]);
	}

	@Override
	public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
	}

	/**
	 * This Handler is built without a Looper, so it binds to the thread that constructs the
	 * activity, and its messages run there. Every message first dismisses the progress dialog,
	 * including codes not handled below.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			switch (msg.what) {
			case 1:
				// Error reply: msg.obj carries the text to show, and the activity stays open.
				String errorString = (String) msg.obj;
				Toast.makeText(EditContactPeopleActivity.this, errorString, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				// Continues the save chain with a pending short number change, or otherwise closes
				// the activity.
				if(checkShortNumChange()) {
					sendChangeShortNumCommand();
				}else {
					mContext.finish();
				}
				break;
			case 5:
				ProgressDialogUtils.getInstance().dismissProgressDialog();
					mContext.finish();
				break;
			case 6:
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				// Continues with a pending avatar/nickname change, then a short number change, or
				// otherwise closes. These checks still compare against the original baseline
				// values.
				if(checkAvatarOrNickNameChange()) {
					sendChangeAvatarAndNicknameCommand();
				}else if(checkShortNumChange()) {
					sendChangeShortNumCommand();
				}else {
					mContext.finish();
				}
				break;
			case 7:
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				mContext.finish();
				break;
			case 11:
				Intent intent = new Intent();
				// Returns the short number field's text to the caller under "number" with result
				// code 99, then closes.
				intent.putExtra("number", cornetNum.getText().toString());
				setResult(99, intent);
				finish();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 根据屏幕分辩率将单位由像素转成dp
	 * 
	 * @param context
	 *            上下文
	 * @param pxValue
	 *            像素值
	 * @return 返回dp值
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest whole number: 301
		// px at density 2.0 gives 150.5 + 0.5 = 151.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 根据屏幕分辩率将单位由dp转成像素
	 * 
	 * @param context
	 *            上下文
	 * @param dpValue
	 *            dp值
	 * @return 返回像素值
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Uses the same rounding: 7 dp at density 1.5 gives 10.5 + 0.5 = 11 px.
		return (int) (dpValue * scale + 0.5f);
		
	}

}
