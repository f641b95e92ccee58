/*
 * Runs a multi-step subscribe screen whose steps are all in one layout and are switched by
 * visibility: an IMEI and password info step, a new-password step, a family role grid and a
 * nickname step. The back button's tag ("role" or "nickname") and the int sec record the current
 * step. back() reads both to choose which step to restore, or to leave for CaptureActivity. The
 * subscribe button runs startSub(), which checks the input and calls sumbitSubInfo(). That call
 * starts SendSubscribeInfoAynsc with the shared handler, whose messages show a toast, a dialog,
 * the role step, or BabyInfoActivity on success.
 */
package com.tornenex.tracker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.SendSubscribeInfoAynsc;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.GalleryAdapter;
import com.tornenex.tracker.model.RoleResName;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.ArrayList;
import java.util.List;

public class SubscribeActivity extends AtttacBaseActivity implements View.OnClickListener{
	private ImageButton mBackBtn;
	/**
	 * Six step dots, also added in order to dotlist so changeDotSelect can address them by index 0
	 * to 5.
	 */
	private ImageView iv_dot1,iv_dot2,iv_dot3,iv_dot4,iv_dot5,iv_dot6;
	private EditText mRoleEditText;
	private EditText mOldSubPswEt;
	private EditText mNewSubPswEt1;
	private EditText mNewSubPswEt2;
	private EditText mAccountEditText;
	private EditText phone_edittext;
	private TextView tv_title;
	private Button mSubscribeButton;
	private TextView mTvSubscribeProblem;
	private EditText mNickNameEt;
	private BuddyRole mBuddyRole;
	private LinearLayout ll_info_container,ll_psw_container;
	private TextView tv_hide;
	private LinearLayout ll_gray_bg;
	private LinearLayout ll_set_time;
	private RelativeLayout rl_cover;
	private String currentImei;
	private GridView familyGridView;
	private GalleryAdapter galleryadapter;
	private LinearLayout ll_family_container;
	private LinearLayout ll_nickname_container;
	private TextView familyNextTv;
	private String mImei;
	private String mOldPsw;
	private String imei,passward;
	private String device_phone;
	private String mNickName;
	private String roles="";
	private List<RoleResName> roleList;
	
	/**
	 * Built once in initHandler; the no-argument Handler binds to the looper of the thread running
	 * onCreate, so handleMessage runs on the UI thread.
	 */
	private Handler handler;
	//切换布局
	private List<ImageView> dotlist=new ArrayList<ImageView>();
	/**
	 * Step mode: 1 by default and replaced by the Integer in a what==4 message; toNextView and
	 * back() only act on 0 and 1, so other values leave the button text and panes as they are.
	 */
	private int sec=1;
	/**
	 * Six characters by default, so the nickname branch of startSub passes its 6 to 9 length check
	 * even when the new-password step was never shown.
	 */
	private String mNewPsw="000000";
	
	private EditText et_nickName;
	
	/**
	 * initRoleList must run before initView, because initView builds the GalleryAdapter from
	 * roleList.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_subscribe);	
		TorneNexApplication.addActivity(this);
		currentImei = "";
		initRoleList();
		initHandler();
		initView();	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hides any keyboard left open when the screen returns to the foreground.
		hideSoftInput();
	}
	
	//初始化头像列表
	private void initRoleList(){
		// Six entries in grid order, so grid positions 0 to 5 map to these roles and match the
		// bound of the selection loop in the item click handler.
		roleList=new ArrayList<RoleResName>();
		roleList.add(new RoleResName(R.drawable.contact_avatar1, R.string.role_name_father_string, BuddyRole.FATHER.getRoleIndex()));
		roleList.add(new RoleResName(R.drawable.contact_avatar2, R.string.role_name_mother_string, BuddyRole.MOTHER.getRoleIndex()));
		roleList.add(new RoleResName(R.drawable.contact_avatar3, R.string.role_name_grandfather_string, BuddyRole.GRANDFATHER.getRoleIndex()));
		roleList.add(new RoleResName(R.drawable.contact_avatar4, R.string.role_name_grandmother_string, BuddyRole.GRANDMOTHER.getRoleIndex()));
		roleList.add(new RoleResName(R.drawable.contact_avatar5, R.string.role_name_grandpapa_string, BuddyRole.GRANDPAPA.getRoleIndex()));
		roleList.add(new RoleResName(R.drawable.contact_avatar6, R.string.role_name_grandma_string, BuddyRole.GRANDMA.getRoleIndex()));			
	}
	
	private void initHandler(){
		if (handler==null) {
			handler = new Handler(){
				public void handleMessage(Message msg){
					// Every message first closes the progress dialog opened by sumbitSubInfo,
					// whatever its code.
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					switch(msg.what){
					case 2:
						// Reuses this activity's own intent, so its extras (imei, password,
						// device_phone) are carried on to BabyInfoActivity along with the added
						// ones.
						subscribeSuccess(getIntent());//跳转成功界面
						break;
					case 3: 
						// This local shadows the roles field; the field itself is not changed.
						String roles=(String) msg.obj;
						showMyDialog(roles);
						break;
					case 1:
						String smgString = (String) msg.obj;
						// Empty messages and the token-error marker are dropped without a toast.
						if (!"".equals(smgString) && !TorneNexTool.TOKEN_ERROR.equals(smgString)) {
							Toast.makeText(SubscribeActivity.this, smgString, Toast.LENGTH_SHORT).show();
						}
						break;
					case 4:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						// msg.obj must be an Integer here; the cast throws otherwise.
						sec=(Integer) msg.obj;
						toNextView();
						break;
					case 10:
						int errorCode = (Integer) msg.obj;
						// Each known code maps to one toast string; any other code shows nothing.
						switch(errorCode) 
						{
						case 238:
							Toast.makeText(SubscribeActivity.this, TorneNexTool.getStringFromR(SubscribeActivity.this,R.string.had_follow), Toast.LENGTH_SHORT).show();
							break;
						case 247:
							Toast.makeText(SubscribeActivity.this, TorneNexTool.getStringFromR(SubscribeActivity.this,R.string.has_been_subscribed), Toast.LENGTH_SHORT).show();
							break;
						case 249:
							Toast.makeText(SubscribeActivity.this, TorneNexTool.getStringFromR(SubscribeActivity.this,R.string.error_enter_admin_password_length_prompt_string), Toast.LENGTH_SHORT).show();
							// Only this code also clears the admin password field so it can be
							// typed again.
							mOldSubPswEt.getText().clear();
							break;
						case 253:
							Toast.makeText(SubscribeActivity.this, TorneNexTool.getStringFromR(SubscribeActivity.this,R.string.add_follow_fail), Toast.LENGTH_SHORT).show();
							break;
						default:
							break;
						}
						break;
					}
					super.handleMessage(msg);
				}
			};
		}
	}
    
	private void initView(){
		// FATHER is the default until a grid item is tapped, and it matches the first roleList
		// entry.
		mBuddyRole = BuddyRole.FATHER;
		mBackBtn = (ImageButton) findViewById(R.id.subscribe_back);
		mRoleEditText = (EditText) findViewById(R.id.role_edittext);
		mOldSubPswEt = (EditText) findViewById(R.id.passcode_edittext);
		mNewSubPswEt1 = (EditText) findViewById(R.id.subscribe_change_psw);
		mNewSubPswEt2 = (EditText) findViewById(R.id.subscribe_change_psw_again);
		mAccountEditText = (EditText) findViewById(R.id.account_edittext);
		phone_edittext=(EditText) findViewById(R.id.phone_edittext);
		tv_title=(TextView) findViewById(R.id.tv_title);
		mSubscribeButton = (Button) findViewById(R.id.subscribe_button);
		mTvSubscribeProblem = (TextView) findViewById(R.id.subscribe_problem);
		mNickNameEt = (EditText)findViewById(R.id.nickname_edittext);
		ll_info_container=(LinearLayout) findViewById(R.id.ll_info_container);
		ll_psw_container=(LinearLayout) findViewById(R.id.ll_psw_container);
		tv_hide=(TextView) findViewById(R.id.tv_hide);
		ll_gray_bg= (LinearLayout) findViewById(R.id.ll_gray_bg);
		ll_set_time = (LinearLayout) findViewById(R.id.ll_set_time);
		rl_cover = (RelativeLayout) findViewById(R.id.rl_cover);
		
		ll_family_container=(LinearLayout) findViewById(R.id.ll_family_container);
		familyGridView=(GridView) findViewById(R.id.family_gridview);
		familyGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));//设置gridview每个item颜色
		familyNextTv=(TextView) findViewById(R.id.family_next_tv);
		familyNextTv.setOnClickListener(this);
		familyGridView=(GridView) findViewById(R.id.family_gridview);
		
		ll_nickname_container=(LinearLayout) findViewById(R.id.ll_nickname_container);
		et_nickName=(EditText) findViewById(R.id.et_nickname);
		
		iv_dot1=(ImageView) findViewById(R.id.iv_dot1);
		iv_dot2=(ImageView) findViewById(R.id.iv_dot2);
		iv_dot3=(ImageView) findViewById(R.id.iv_dot3);
		iv_dot4=(ImageView) findViewById(R.id.iv_dot4);
		iv_dot5=(ImageView) findViewById(R.id.iv_dot5);
		iv_dot6=(ImageView) findViewById(R.id.iv_dot6);
		dotlist.add(iv_dot1);
		dotlist.add(iv_dot2);
		dotlist.add(iv_dot3);
		dotlist.add(iv_dot4);
		dotlist.add(iv_dot5);
		dotlist.add(iv_dot6);
		
		// The tag "role" marks the first stage; back() leaves for CaptureActivity while it is set.
		mBackBtn.setTag("role");
		mRoleEditText.setText(mBuddyRole.getRoleName(this));
		mRoleEditText.setOnTouchListener(new roleEditTextTouch());
		mSubscribeButton.setOnClickListener(new subscribeButtonPressed());
		tv_hide.setOnClickListener(this);
		mBackBtn.setOnClickListener(new backButtonPressed());
		mTvSubscribeProblem.setOnClickListener(this);
		// The hint string is formatted with the length resource as its argument.
		phone_edittext.setHint(getString(R.string.get_code_input_number_et, getString(R.string.length)));
		ll_gray_bg.setOnClickListener(this);
		
		galleryadapter = new GalleryAdapter(this, roleList);
		familyGridView.setAdapter(galleryadapter);
		
		// These intent extras are read once here and are what sumbitSubInfo sends, not the text
		// typed into the account field.
		device_phone = getIntent().getStringExtra("device_phone");
		
		imei=getIntent().getStringExtra("imei");
		passward=getIntent().getStringExtra("password");
		getIntent().getIntExtra("input",0);
		
		familyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// getRole can return null for an index it does not know; in that case the role
				// falls back to FATHER.
				RoleResName role=(RoleResName) galleryadapter.getItem(position);
				BuddyRole buddyRole=BuddyRole.getRole(role.getRoleIndex());
				if (buddyRole!=null) {
					mBuddyRole=buddyRole;
				}else{
					mBuddyRole = BuddyRole.FATHER;
				}
				// Only positions 0 to 5 are ever marked selected, and the adapter is refreshed on
				// each pass.
				for(int j = 0; j <6; j++)
				{
					if (position==j) 
					{
						galleryadapter.setIsSeleted(position);
					}
					galleryadapter.notifyDataSetChanged();	
				}
			}
		});
	}
	
	//滑动两边
	private void changeDotSelect(int index){	
		// An empty or null list returns at once; an index outside the list paints every dot gray.
		if (dotlist==null||dotlist.size()<1) {
			return;
		}
		for(int i=0;i<dotlist.size();i++){
			if (i==index) {
				dotlist.get(i).setImageResource(R.drawable.dot_blue);
			}else{
				dotlist.get(i).setImageResource(R.drawable.dot_gray);
			}
		}
	}
	//订阅成功，跳转至宝贝动态
	private void subscribeSuccess(Intent intent){
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		// The flag and the nickname ride on the reused intent for BabyInfoActivity, and finish()
		// then removes this screen from the back stack.
		intent.putExtra("subscribe", 1);
		intent.putExtra("nickName", mNickName);
		intent.setClass(this, BabyInfoActivity.class);
		startActivity(intent);
		finish();
	}
	//已经有相同角色，显示
	private void showMyDialog(String role){
		String text;
		// A role string longer than one character is shown with the role_follow suffix; an empty
		// or one-character string gives the follow_full text instead.
		if(role.length()>1){
			text=role + TorneNexTool.getStringFromR(this, R.string.role_follow);
		}else{
			text=TorneNexTool.getStringFromR(this,R.string.follow_full);
		 }	
		TrackerLog.println(TrackerLog.getFileLineMethod(),"text: " + text);
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setText1(text)
			  .setButtonText(TorneNexTool.getStringFromR(this,R.string.ok_string))
			  .setButtonClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
		});
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The dialog spans the screen width minus the pixel value Utils.dip2px returns for 40, is
		// centred, and wraps its content in height.
		lp.width = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(this, 40);
		lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);
		dialog.show();
	}
	
	public void onClick(View v) 
	{
		// Clicks are matched by view identity, and views this method does not list are ignored.
		if(v == mTvSubscribeProblem) 
		{
			String text = TorneNexTool.getStringFromR(this, R.string.call_contact_service);
			showCallDialog(text);		
		}
		else if (v == tv_hide||v==ll_gray_bg) {
			// The panel is hidden only if it is showing, but the keyboard is hidden in either
			// case.
			if (ll_gray_bg.isShown()) 
			{
				Animation alphaoutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
				Animation topoutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
				// The exit animations are started before the views are set GONE so they can play
				// while the views leave.
				ll_set_time.startAnimation(topoutAnimation);
				rl_cover.startAnimation(alphaoutAnimation);
				ll_gray_bg.startAnimation(alphaoutAnimation);
				ll_gray_bg.setVisibility(View.GONE);		
				ll_set_time.setVisibility(View.GONE);
				rl_cover.setVisibility(View.GONE);
			}
			hideSoftInput();
		}
		else if (v==familyNextTv) {
			ll_family_container.setVisibility(View.GONE);
			familyNextTv.setVisibility(View.GONE);
			ll_nickname_container.setVisibility(View.VISIBLE);
			tv_title.setText(getString(R.string.sub_nickname_string));
			// Setting the tag to "nickname" makes back() return to the role step instead of
			// leaving the screen.
			mBackBtn.setTag("nickname");
			hideSoftInput();
		}
	}
	private void showCallDialog(String text) {
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setText1(text)
			  .setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.yes_string))
			  .setButtonRightText(TorneNexTool.getStringFromR(this,R.string.no_string))
			  .setButtonLeftClickListener(new View.OnClickListener()
			  {
				@Override
				public void onClick(View v) 
				{
					// ACTION_CALL starts dialing straight away, which needs the CALL_PHONE
					// permission; without it startActivity throws a SecurityException.
					Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + "4000000000"));
					startActivity(intent);
					dialog.dismiss();
				}
		  }).setButtonRightClickListener(new View.OnClickListener()
		  {
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
				}
		  });
		
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(this, 40);
		lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);
		dialog.show();
	}

	private void toNextView(){
				// Shows the role grid and hides the info and password steps; sec then picks the
				// button label, with 0 giving subscribe_next and 1 giving subscribe_string.
				tv_title.setText(R.string.sub_role_string);
				ll_family_container.setVisibility(View.VISIBLE);
				familyNextTv.setVisibility(View.VISIBLE);
				ll_info_container.setVisibility(View.GONE);
				ll_psw_container.setVisibility(View.GONE);
				if(sec == 0)
				{
					mSubscribeButton.setText(R.string.subscribe_next);
					mTvSubscribeProblem.setVisibility(View.GONE);
					mSubscribeButton.setTag("next");	
				}
				else if(1 == sec)
				{
					mSubscribeButton.setText(R.string.subscribe_string);
					mSubscribeButton.setTag("next");
					mTvSubscribeProblem.setVisibility(View.GONE);
				}
				// The account field is filled with currentImei and locked so it cannot be edited
				// after this step.
				mAccountEditText.setText(currentImei);
				mAccountEditText.setEnabled(false);
				hideSoftInput();
	}
	
	public static void closeBoard(Context mcontext) 
	{
		// toggleSoftInput flips the keyboard state, so this shows the keyboard if it is hidden
		// instead of only hiding it.
		InputMethodManager imm = (InputMethodManager) mcontext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) 
		{
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}
	
	private String nicknameBase64;
	private void startSub() 
	{
		// The branch depends on which step is visible: the new-password step checks and stores the
		// password, and any other step checks the nickname against mNewPsw.
		if(ll_psw_container.isShown()){
			String newSubPsw1 = mNewSubPswEt1.getText().toString();
			String newSubPsw2 = mNewSubPswEt2.getText().toString();
								
			// Both entries must be 6 to 9 characters long; for example "12345" fails and
			// "123456789" passes, and both fields are cleared on any failure.
			if(newSubPsw1.length() <6 ||newSubPsw1.length()>9 || newSubPsw2.length() < 6 || newSubPsw2.length() > 9){
				Toast.makeText(SubscribeActivity.this, R.string.error_enter_new_admin_password_length_prompt_string, Toast.LENGTH_SHORT).show();
				mNewSubPswEt1.getText().clear();
				mNewSubPswEt2.getText().clear();
				return;
			}
				if(!newSubPsw1.equals(newSubPsw2)) 
				{
					Toast.makeText(SubscribeActivity.this, R.string.error_enter_password_not_match_prompt_string, Toast.LENGTH_SHORT).show();
					mNewSubPswEt1.getText().clear();
					mNewSubPswEt2.getText().clear();
					return;
				}							
				TorneNexTool.getStringFromR(this, R.string.set_password_protection);
				mNewPsw = newSubPsw1;
				// Both branches submit the same question info "10".
				String questioninfo="10";
				sumbitSubInfo(questioninfo);
		}else{
				TorneNexTool.getStringFromR(this, R.string.answer_question);
				mNickName = et_nickName.getText().toString().trim();
				if(mNickName.equals("")){
					Toast.makeText(SubscribeActivity.this, R.string.please_input_nickname, Toast.LENGTH_SHORT).show();
					return;
				}
				// The limit applies to the length of the string getBase64 returns, not to the
				// length of the nickname itself.
				nicknameBase64=TorneNexTool.getBase64(mNickName);
				if(nicknameBase64.length()>12){
					Toast.makeText(SubscribeActivity.this, R.string.error_enter_nickname_length_prompt_string, Toast.LENGTH_SHORT).show();
					return;
				}
				if("".equals(mNewPsw)){
					Toast.makeText(SubscribeActivity.this, R.string.passcode_input_hint_string, Toast.LENGTH_SHORT).show();
					return ;
				}
				// mNewPsw still holds "000000" unless the password step replaced it, so this check
				// only fails for a stored password outside 6 to 9 characters.
				int len = mNewPsw.length();
				if(len < 6 || len > 9)
				{
					Toast.makeText(SubscribeActivity.this, R.string.error_enter_password_length_prompt_string, Toast.LENGTH_SHORT).show();
					return ;
				}															
				String questioninfo="10";
				sumbitSubInfo(questioninfo);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only result code 100 with a "subscribe" type resubmits, using the question info that the
		// returned intent carries.
		if(data != null  && 100==resultCode) 
		{
	        String type = data.getExtras().getString("type");
	        String questioninfo = data.getExtras().getString("questioninfo");
	        if("subscribe".equals(type))
	        {
				sumbitSubInfo(questioninfo);
	        }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void sumbitSubInfo(final String questionifno)
	{
		// Without an active user the method returns with no dialog and no request.
		QQConnect currUser = QQConnectList.getInstance().activedUser;
		if(null == currUser) 
		{
			return;
		}
		hideSoftInput();
		// The progress dialog takes a timeout value of 10; it is closed either by the first
		// handler message or by the timeout callback, which shows a toast.
		ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string), getString(R.string.subscribing_prompt_string),
				10, new ProgressDialogUtils.OnTimeOutListener() 
		{
			@Override
			public void onTimeOut(ProgressDialogUtils dlg) 
			{
				TrackerLog.println(TrackerLog.getFileLineMethod(), "subscribe timeout!");
				Toast.makeText(dlg.getmCurContext(), R.string.subscribe_timeout_string, Toast.LENGTH_SHORT).show();
			}
		});
		// The MD5 digest of the intent's password extra is sent, not the password typed on this
		// screen.
		String sumbitpsw=Util.MD5(passward);
		
		// nicknameBase64 is the value last set by startSub; the request reports back through
		// handler on the message codes handled in initHandler.
		SendSubscribeInfoAynsc sendInfo = new SendSubscribeInfoAynsc(currUser.getUserID(),currUser.getPassword(),imei,currUser.getFirstValidBuddyIndex(imei),mBuddyRole.getRoleIndex(),sumbitpsw,nicknameBase64,"",handler,this,questionifno,device_phone);
		sendInfo.start();		
	}
	
	private void	getCheckSec(String imei){
		// An invalid IMEI shows a toast and leaves currentImei unchanged.
		if(!Util.isIMEI(imei)){
			Toast.makeText(SubscribeActivity.this, R.string.error_enter_imei_length_prompt_string, Toast.LENGTH_SHORT).show();
			return;
		}
		currentImei = imei;
		QQConnect currUser = TorneNexTool.fetchActiveQQ();
    	// currentImei has already been stored before this check, so it stays set even when no
    	// active user is found.
    	if (null == currUser) 
    	{
    		return;
    	}	
    	toNextView();
	}
	
	
	/**
	 * 校验IMEI、昵称和管理员密码
	 */
	private boolean checkInfo()
	{
		boolean checkResult=true;
		// Checks run in order and the IMEI and nickname failures return at once; the password
		// checks only set the result to false.
		mImei = mAccountEditText.getText().toString();
		if(!Util.isIMEI(mImei)){
			checkResult=false;
			Toast.makeText(SubscribeActivity.this, R.string.error_enter_imei_length_prompt_string, Toast.LENGTH_SHORT).show();
			return checkResult;
		}
		mNickName=mNickNameEt.getText().toString().trim();
	    // Base64.DEFAULT adds a trailing newline, so 21 bytes encode to 28 + 1 = 29 characters and
	    // pass, while 22 bytes give 32 + 1 = 33 and fail.
	    final String nicknameBase64 = Base64.encodeToString(mNickName.getBytes(), Base64.DEFAULT);
	    if(nicknameBase64.length()>32){
	    	checkResult=false;
	    	Toast.makeText(SubscribeActivity.this, R.string.error_enter_nickname_length_prompt_string, Toast.LENGTH_SHORT).show();
	    	return checkResult;
	    }
	    if(mNickName.equals("")){
	    	checkResult=false;
	    	Toast.makeText(SubscribeActivity.this, R.string.please_input_nickname, Toast.LENGTH_SHORT).show();
	    	return checkResult;
	    }
		String oldPsw = mOldSubPswEt.getText().toString();
		// mOldPsw is updated only when the password is 6 to 9 characters long.
		if(oldPsw.equals(""))
		{
			checkResult=false;
			Toast.makeText(SubscribeActivity.this, R.string.enter_admin_password_placeholder_string, Toast.LENGTH_SHORT).show();
		}
		else if(oldPsw.length() < 6 || oldPsw.length() > 9)
		{
			checkResult=false;
			Toast.makeText(SubscribeActivity.this, R.string.error_enter_password_length_prompt_string, Toast.LENGTH_SHORT).show();
		}
		else
		{
			mOldPsw = oldPsw;
		}
		return checkResult;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Returns true for the back key without calling super, which reports the key as handled;
		// every other key returns false.
		boolean result = true;
		switch(keyCode) 
		{
		    case KeyEvent.KEYCODE_BACK:
		    	if (ll_gray_bg.isShown()) 
		    	{
					Animation alphaoutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
					Animation topoutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
					ll_set_time.startAnimation(topoutAnimation);
					rl_cover.startAnimation(alphaoutAnimation);
					ll_gray_bg.startAnimation(alphaoutAnimation);
					ll_gray_bg.setVisibility(View.GONE);		
					ll_set_time.setVisibility(View.GONE);
					rl_cover.setVisibility(View.GONE);
		        }else{
		        	back();
		        }
		        break;
		    default:
		        result = false;
		        break;
		}
		return result;
	}
	
	
	private void back(){
		// The tag decides the result: "role" leaves for CaptureActivity, and any other tag
		// restores the step for the current sec and resets the tag to "role".
		String tagString=mBackBtn.getTag().toString();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "tagString="+tagString);
		if ("role".equals(tagString)) {
			startActivity(new Intent().setClass(this, CaptureActivity.class));
			finish();
		}else{
			mBackBtn.setTag("role");
			ll_nickname_container.setVisibility(View.GONE);
			// sec 1 returns to the role grid, sec 0 returns to the info step, and any other value
			// only hides the nickname step.
			if(1==sec){
				tv_title.setText(getString(R.string.sub_role_string));
				ll_family_container.setVisibility(View.VISIBLE);
				familyNextTv.setVisibility(View.VISIBLE);
				ll_info_container.setVisibility(View.GONE);
				ll_psw_container.setVisibility(View.GONE);
				mSubscribeButton.setTag("next");
				mSubscribeButton.setText(R.string.subscribe_next);
			}else if (sec==0) {
				ll_info_container.setVisibility(View.VISIBLE);
				ll_family_container.setVisibility(View.GONE);
				familyNextTv.setVisibility(View.GONE);
				ll_psw_container.setVisibility(View.GONE);
				mSubscribeButton.setTag("next");
				mTvSubscribeProblem.setVisibility(View.GONE);
				mSubscribeButton.setText(R.string.subscribe_next);
			}
			
		}
		hideSoftInput();
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// super.onBackPressed() already finishes the activity; then either a broadcast is sent to
		// move to the map view when the active user has a valid buddy, or CaptureActivity is
		// started.
		super.onBackPressed();
		QQConnect user = QQConnectList.getInstance().activedUser;  
		if(user != null && user.hasValidBuddy()) 
		{
			Intent itt = new Intent();
			itt.setAction("tracker.action.movetomapview");
			sendBroadcast(itt);
		} else {
			startActivity(new Intent().setClass(this, CaptureActivity.class));
		}
		finish();
	}
	
	private class backButtonPressed implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			
			// Any exception raised while hiding the panel or going back is printed and not passed
			// on.
			try {
				hideSoftInput();
				if (ll_gray_bg.isShown()) 
		    	{
					Animation alphaoutAnimation = AnimationUtils.loadAnimation(SubscribeActivity.this, R.anim.alpha_out);
					Animation topoutAnimation = AnimationUtils.loadAnimation(SubscribeActivity.this, R.anim.push_bottom_out);
					ll_set_time.startAnimation(topoutAnimation);
					rl_cover.startAnimation(alphaoutAnimation);
					ll_gray_bg.startAnimation(alphaoutAnimation);
					ll_gray_bg.setVisibility(View.GONE);		
					ll_set_time.setVisibility(View.GONE);
					rl_cover.setVisibility(View.GONE);
		        }else{
					back();
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}		
	}
	
	private class subscribeButtonPressed implements View.OnClickListener{
		@Override
		public void onClick(View v) {			
			// The keyboard is hidden after startSub, whether or not the validation passed.
			startSub();
			hideSoftInput();
		}	
	}
	

	private class roleEditTextTouch implements View.OnTouchListener{	
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideSoftInput();
			TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
			// The panel opens only on ACTION_UP; other touch actions are just logged.
			if(event.getAction() == MotionEvent.ACTION_UP ) 
			{
				// The cover is made visible before the panel and backdrop animate in.
				rl_cover.setVisibility(View.VISIBLE);
				Animation alphainAnimation = AnimationUtils.loadAnimation(SubscribeActivity.this, R.anim.alpha_in);
				Animation topinAnimation = AnimationUtils.loadAnimation(SubscribeActivity.this, R.anim.push_bottom_in);
				ll_set_time.startAnimation(topinAnimation);
				ll_gray_bg.startAnimation(alphainAnimation);
				ll_gray_bg.setVisibility(View.VISIBLE);		
				ll_set_time.setVisibility(View.VISIBLE);
			}
			else
			{
				TrackerLog.println(TrackerLog.getFileLineMethod(), "action=" + event.getAction());
			}
			// Returning false lets the EditText still handle the touch itself.
			return false;
		}
	}
	
	//隐藏软键盘
		private void hideSoftInput(){
			  // peekDecorView returns null before the window's decor exists, and the token is null
			  // before the view is attached; in either case the method does nothing.
			  View v = this.getWindow().peekDecorView();
			  if (v != null && v.getWindowToken() != null) {
				  InputMethodManager inputmanger = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				  inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);
			  }
		}
}
