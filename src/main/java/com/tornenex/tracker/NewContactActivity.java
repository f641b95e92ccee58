/*
 * Shows and edits the contact slots of the active buddy. fetchContracts starts a GetContactAynsc
 * request that reports back on handler, and message 3 makes downloadData rebuild the list from the
 * buddy's stored contact items. downloadData puts the user's own slot first, adds a placeholder
 * row, and wires swipe menus and row clicks. These lead to edit, invite, clear-number,
 * clear-short-number and remove-member actions, most of them limited to admins. Each action
 * confirms through a NoticeDialog, shows a timed progress dialog and starts an async request whose
 * reply comes to handler or cornetHandler, several of whose codes refetch the list.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.GetContactAynsc;
import com.tornenex.tracker.asynchttp.SendChangeContactAynsc;
import com.tornenex.tracker.asynchttp.SendChangeCornetAynsc;
import com.tornenex.tracker.asynchttp.SendDelFamilyAynsc;
import com.tornenex.tracker.asynchttp.SendUnsubscribeInfoAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.model.NewContactListAdapter;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.swipemenulistview.SwipeMenu;
import com.tornenex.tracker.swipemenulistview.SwipeMenuCreator;
import com.tornenex.tracker.swipemenulistview.SwipeMenuItem;
import com.tornenex.tracker.swipemenulistview.SwipeMenuListView;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.NoticeDialog;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.util.ArrayList;

/**
 * The activity is both the click listener for the header views and the swipe listener type, though
 * the swipe callbacks below have empty bodies.
 */
public class NewContactActivity extends AtttacBaseActivity implements View.OnClickListener, SwipeMenuListView.OnSwipeListener, SwipeMenuListView.OnMenuStateChangeListener{

	private SwipeMenuListView family_listview;
	private ImageButton btn_back, btn_refresh;
	private CircleImageView iv_myself;
	private TextView unsurscribed_tv, role_tv,
			telephone_tv, admin_tv, admin_cornet_tv,contact_title_tv;
	
	/**
	 * Same object as this; the remove-member dialog code reaches the activity through it.
	 */
	private Activity mContext;

	private Handler handler;
	/**
	 * 1-based contact slot chosen through a type-2 swipe menu (values 1 to 16 only); saveCornet
	 * sends it and onActivityResult writes into slot localIndex - 1.
	 */
	private int localIndex = 0;
	Buddy activeBuddy;
	/**
	 * 0-based index into mContactList of the number to blank, set just before showDialog(true) so
	 * DeleteFriendTelephone knows which entry to clear.
	 */
	private int deleteIndex = 0;
	/**
	 * The active buddy's own 1-based role index, copied in fetchContracts; downloadData uses it to
	 * move the user's own entry to the top.
	 */
	private int roleIndex = 0;
	
	/**
	 * Contact items in slot order, so slot n is at index n - 1; it is replaced, not copied, from
	 * the buddy on each downloadData.
	 */
	private ArrayList<MyContactItem> mContactList;
	/**
	 * Display order fed to the adapter; it holds the same item objects as mContactList, so a
	 * change to one item shows in both.
	 */
	private ArrayList<MyContactItem> mFriendList = new ArrayList<MyContactItem>();
	private NewContactListAdapter mFamilyListAdapter;
	
	/**
	 * Row position of the entry last opened for editing; refresh and the header avatar reset it to
	 * 0.
	 */
	private int localPosition = 0;
	    
 
    
    /**
     * Receives the result of the short-number request sent by saveCornet. Code 11 refetches the
     * whole list; code 1 and every other code show the same error toast. The progress dialog is
     * dismissed first in every case.
     */
    private Handler cornetHandler = new Handler() {
    	public void handleMessage(Message msg) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), msg.what + "");
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			switch (msg.what) {
			case 1:
				Toast.makeText(NewContactActivity.this, R.string.change_cornet_error, Toast.LENGTH_SHORT).show();
				break;
			case 11:
				fetchContracts();
				break;
			default:
				Toast.makeText(NewContactActivity.this, R.string.change_cornet_error, Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TorneNexApplication.addActivity(this);
		// Views must be looked up before fetchContracts, which writes to role_tv, telephone_tv and
		// the visibility of unsurscribed_tv and admin_tv.
		setContentView(R.layout.contact_manage_activity);
		mContext = this;
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		iv_myself = (CircleImageView) findViewById(R.id.family_iv_admin);
		unsurscribed_tv = (TextView) findViewById(R.id.family_tv_unsubscribe);
		role_tv = (TextView) findViewById(R.id.family_tv_admin);
		telephone_tv = (TextView) findViewById(R.id.telephone_tv);
		admin_tv = (TextView) findViewById(R.id.admin_lable_tv);
		admin_cornet_tv = (TextView) findViewById(R.id.conret_tv);

		family_listview = (SwipeMenuListView) findViewById(R.id.family_listview);
		
		
		contact_title_tv = (TextView) findViewById(R.id.family_tv_title);
		contact_title_tv.setText(TorneNexTool.getNicName());
		
		iv_myself.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
		unsurscribed_tv.setOnClickListener(this);
		// Must run before fetchContracts so the contact request is built with a non-null handler
		// to reply to.
		initHandler();
		fetchContracts();
	}
	/**
	 * Builds the two-button menu for view type 2: index 0 clears the short number and index 1
	 * removes the member, matching the index switch in onMenuItemClick.
	 */
	private void createMenu1(SwipeMenu menu) {
		// create "clear short number" item
        SwipeMenuItem item1 = new SwipeMenuItem(
                getApplicationContext());
        // set item background
        item1.setBackground(new ColorDrawable(Color.rgb(0xFE, 0x9D,
                0x01)));
        // set item width
        item1.setWidth(dp2px(80));
        // set item title fontsize
        item1.setTitleSize(16);
        // set item title font color
        item1.setTitleColor(Color.WHITE);
        // set item title
        item1.setTitle(getString(R.string.clear_short_number));
        // add to menu
        menu.addMenuItem(item1);
        // create "delete" item
        SwipeMenuItem item2 = new SwipeMenuItem(
                getApplicationContext());
        // set item background
        item2.setBackground(new ColorDrawable(Color.rgb(0xF9,
                0x3F, 0x25)));
        // set item width
        item2.setWidth(dp2px(80));
         // set item title fontsize
        item2.setTitleSize(16);
        // set item title font color
        item2.setTitleColor(Color.WHITE);
        // set item title and add to menu
        item2.setTitle(getString(R.string.del_member));
        menu.addMenuItem(item2);
	
	}
	/**
	 * Builds the single-button menu for view type 1, so index 0 there means delete or clear,
	 * depending on the row position.
	 */
	private void createMenu2(SwipeMenu menu) {
		SwipeMenuItem item2 = new SwipeMenuItem(
                getApplicationContext());
        // set item background
        item2.setBackground(new ColorDrawable(Color.rgb(0xF9,
                0x3F, 0x25)));
        // set item width
        item2.setWidth(dp2px(80));
         // set item title fontsize
        item2.setTitleSize(16);
        // set item title font color
        item2.setTitleColor(Color.WHITE);
        // set item title and add to menu
        item2.setTitle(getString(R.string.del_member));
        menu.addMenuItem(item2);
	}
	/**
	 * Creates the handler only once, so a later call keeps the same instance that earlier requests
	 * were given.
	 */
	private void initHandler() {
		if (handler == null) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Every known code dismisses the progress dialog first; unknown codes fall
					// through untouched to super.handleMessage.
					switch (msg.what) {
					case 1:
						// 修改联系人失败
						ProgressDialogUtils.getInstance()
								.dismissProgressDialog();
						// For code 1 the sender must put a String in msg.obj, and for code 2 an
						// Integer; any other type makes the cast throw.
						String errorString = (String) msg.obj;
						Toast.makeText(NewContactActivity.this, errorString, Toast.LENGTH_SHORT)
								.show();
						break;

					case 2:
						ProgressDialogUtils.getInstance()
								.dismissProgressDialog();
						int roleindex = (Integer) msg.obj;
						toAddContactView(roleindex);
						break;
					case 3:
						ProgressDialogUtils.getInstance()
								.dismissProgressDialog();
						// Code 3 is the only path that rebuilds the list and its menus from the
						// stored contact items.
						downloadData();
						break;
					case 4:
						ProgressDialogUtils.getInstance()
								.dismissProgressDialog();
						// Code 4 always closes the screen. When the active user has no valid buddy
						// left, it first broadcasts tracker.action.hasNoValidBuddy so other
						// receivers can react.
						QQConnect qqConnect = QQConnectList.getInstance().activedUser;
						if (qqConnect == null) {
							return;
						} else {
							if (qqConnect.hasValidBuddy()) {
								finish();
							} else {
								NewContactActivity.this.sendBroadcast(new Intent().setAction("tracker.action.hasNoValidBuddy"));
								finish();
							}
						}
						break;
					case 5:
						ProgressDialogUtils.getInstance()
								.dismissProgressDialog();
						fetchContracts();
						break;
					case 6:
						ProgressDialogUtils.getInstance()
								.dismissProgressDialog();
						fetchContracts();
						break;
					default:
						break;
					}

					super.handleMessage(msg);
				};
			};
		}
	}

	/**
	 * Opens the edit screen with only the slot index. Non-admins get a toast, and a missing active
	 * user or buddy does nothing.
	 */
	private void toAddContactView(int roleindex) {
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect == null) {
			return;
		}
		activeBuddy = qqConnect.getActiveBuddy();
		if (activeBuddy != null) {
			if ((activeBuddy.isAdmin())) {
				Intent intent = new Intent(this,
						EditContactPeopleActivity.class);
				intent.putExtra("roleIndex", roleindex);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_admin_no_oper, Toast.LENGTH_SHORT).show();
			}
			
		}
	}

	/**
	 * 统一发送联系人
	 */
	public void sendContact(String contacts) {

		// Shows a 60-second setting progress dialog, then sends the same GetContactAynsc request
		// as fetchContracts to handler; the contacts argument is not passed on.
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ == null) {
			return;
		}
		Buddy activeBuddy = activeQQ.getActiveBuddy();
		if (activeBuddy == null) {
			return;
		}
		ProgressDialogUtils.getInstance().createProgressDialog(this,
				TorneNexTool.getStringFromR(this, R.string.setting_string),
				getString(R.string.wait_string), 60, new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils mProgressDialog) {
						Toast.makeText(mProgressDialog.getmCurContext(),
								R.string.change_avatar_timeout,
								Toast.LENGTH_SHORT).show();
					}
				});
		GetContactAynsc getContactAynsc = new GetContactAynsc(
				activeQQ.getUserID(), activeQQ.getPassword(),
				activeBuddy.getImei(), activeBuddy.getIndex(),
				activeBuddy.getRole(), handler, this);
		getContactAynsc.start();
	}

	@Override
	protected void onResume() {
		// Also runs right after onCreate on first start, and each time the user comes back from
		// the edit or invite screens, so edits made there show up.
		fetchContracts();
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "----" + resultCode);
		// Result code 99 carries the new short number under the extra number. It is written into
		// slot localIndex - 1, which needs localIndex to have been set by a type-2 swipe menu, and
		// mFriendList shares that item, so notifyDataSetChanged shows it.
		if (resultCode == 99) {
			if (data != null) {
				mContactList.get(localIndex - 1).setCornetNum(data.getStringExtra("number"));
				mFamilyListAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			localPosition = 0;
			fetchContracts();
			break;
		case R.id.family_iv_admin:
			Buddy buddy = TorneNexTool.getActiveBuddy();
			// The size check keeps roleIndex - 1 inside mContactList; for example, role index 3
			// needs at least 3 items and reads index 2.
			if (buddy != null && mContactList != null && mContactList.size() >= buddy.getRoleIndex()) {
				int roleIndex = buddy.getRoleIndex();
				String telephone = mContactList.get(roleIndex - 1).getNumber();
				int avatarIndex = mContactList.get(roleIndex - 1)
						.getAvatarIndex();
				String nickName = mContactList.get(roleIndex - 1)
						.getNickName();
				// Only admins get the edit screen for their own entry; for others the tap does
				// nothing.
				if (TorneNexTool.getActiveBuddy().isAdmin()) {
					Intent intent = new Intent();
					intent.putExtra("roleIndex", roleIndex);
					intent.putExtra("telephone", telephone);
					intent.putExtra("avatar", avatarIndex);
					intent.putExtra("nickName", nickName);
					intent.putExtra("number", mContactList.get(roleIndex-1).getCornetNum());
					intent.setClass(this, EditContactPeopleActivity.class);
					localPosition = 0;
					startActivity(intent);
				}
			}
			break;
		case R.id.family_tv_unsubscribe:
			// Unsubscribe is offered only when an active user and buddy exist; the visibility set
			// in fetchContracts already hides it from non-admins.
			QQConnect qqConnect = QQConnectList.getInstance().activedUser;
			if (qqConnect != null) {
				Buddy buddy1 = qqConnect.getActiveBuddy();
				if (buddy1 == null) {
					return;
				}
				showEnterDialog(qqConnect.getUserID(), buddy1.getRole());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Refreshes the header from the active buddy, then requests the contact list. The list itself
	 * is only redrawn later, when handler receives code 3 and runs downloadData.
	 */
	public void fetchContracts() {

		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ == null) {
			return;
		}
		activeBuddy = activeQQ.getActiveBuddy();
		if (activeBuddy == null) {
			return;
		}
		if (activeBuddy.getRoleIndex() >= 1
				|| activeBuddy.getRoleIndex() <= 6) {
			// roleIndex keeps its old value only when there is no active buddy, because of the
			// early returns above.
			roleIndex = activeBuddy.getRoleIndex();
		}
		String roleName = BuddyRole.getName(roleIndex, this);
		// The unsubscribe link and admin label are shown to admins and removed from layout (GONE)
		// for everyone else.
		if (activeBuddy.isAdmin()) {
			unsurscribed_tv.setVisibility(View.VISIBLE);
			admin_tv.setVisibility(View.VISIBLE);
		} else {
			unsurscribed_tv.setVisibility(View.GONE);
			admin_tv.setVisibility(View.GONE);
		}
		iv_myself.setImageResource(BuddyRole.getRole(roleIndex)
				.getRoleAvatarId());
		role_tv.setText(roleName);
		String telephone = activeQQ.getUserID();
		if (telephone != null) {
			telephone_tv.setText(telephone);
		}
		// A 30-second timeout shows a toast if no reply has dismissed the dialog by then.
		ProgressDialogUtils.getInstance().createProgressDialog(this,
				getString(R.string.wait_string),
				getString(R.string.getting_contact), 30, new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils mProgressDialog) {
						Toast.makeText(mProgressDialog.getmCurContext(),
								R.string.get_contact_timeout,
								Toast.LENGTH_SHORT).show();
					}
				});
		GetContactAynsc getContactAynsc = new GetContactAynsc(
				activeQQ.getUserID(), activeQQ.getPassword(),
				activeBuddy.getImei(), activeBuddy.getIndex(),
				activeBuddy.getRole(), handler, this);
		getContactAynsc.start();
	}

	/**
	 * Confirms unsubscribing. Only the OK button acts, sending the current answer from
	 * TorneNexTool; the two parameters are not read in the body.
	 */
	private void showEnterDialog(final String familyNumber,
			final BuddyRole buddyRole) {
		String text = getString(R.string.unsubscribe_message);
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setText1(text)
				.setButtonLeftText(getString(R.string.ok_string))
				.setButtonRightText(getString(R.string.cancel_string))
				.setButtonLeftClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sendUnsubscribeInfo(TorneNexTool.getCurrentAnswer());
						dialog.dismiss();
					}
				}).setButtonRightClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog takes two thirds of the screen width, for example 720 px on a 1080 px wide
		// screen.
		lp.width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: "
				+ lp.width + "  height: " + lp.height);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();
	}
	
	private void sendUnsubscribeInfo(String questioninfo) {
		// The progress dialog is created before the active user and buddy are checked, with a
		// 10-second timeout.
		ProgressDialogUtils.getInstance().createProgressDialog(this,
				getString(R.string.wait_string), "", 10,
				new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(
							ProgressDialogUtils mProgressDialog) {
						TrackerLog
								.println(
										TrackerLog
												.getFileLineMethod(),
										"unsubscribe timeout!");
						Toast.makeText(
								mProgressDialog
										.getmCurContext(),
								R.string.unsubscribe_string_timeout,
								Toast.LENGTH_SHORT)
								.show();
					}
				});
		
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if(null != qqConnect){
			Buddy buddy = qqConnect.getActiveBuddy();
			if(null != buddy){
				// The result comes back through handler.
				SendUnsubscribeInfoAynsc sendUnsubscribeInfoAynsc = new SendUnsubscribeInfoAynsc(
						qqConnect.getUserID(), qqConnect.getPassword(),
						buddy.getImei(), buddy.getIndex(),
						buddy.getRole(), "", handler,
						NewContactActivity.this,questioninfo);
				sendUnsubscribeInfoAynsc.start();
			}
		}
	}

  
	private void downloadData() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "downloadData.....");
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect == null) {
			return;
		} else {
			Buddy buddy = qqConnect.getActiveBuddy();
			if (buddy != null) {
				// Takes the buddy's list itself, so the later setType(0) on the user's own entry
				// changes the stored item too.
				mContactList = buddy.getContactItems();
				TrackerLog.println(TrackerLog.getFileLineMethod(), "size of mContactList="+mContactList.size());
				mFriendList.clear();
				
				// 当前用户自己的条目放在列表最前面
				for(int i= 0; i < mContactList.size(); i++){
					if(roleIndex == i+1){
						mContactList.get(i).setType(0);
						mFriendList.add(0, mContactList.get(i));
					}else{
						mFriendList.add(mContactList.get(i));
					}
				}
				// Inserts a placeholder row at position 6, after the first six slots, so the
				// example becomes c2, c0, c1, c3, c4, c5, placeholder, c6, c7. ArrayList.add at
				// index 6 needs at least six items already present.
				mFriendList.add(6, new MyContactItem(0, "", "", 1, "", false, -1));
				// A new adapter is built on each download, and any swipe menu left open on the old
				// rows is closed.
				mFamilyListAdapter = new NewContactListAdapter(this, mFriendList, handler);
				family_listview.setAdapter(mFamilyListAdapter);
				mFamilyListAdapter.notifyDataSetChanged();
				if (family_listview.mTouchView != null) {
					family_listview.mTouchView.smoothCloseMenu();
				}

				// step 1. create a MenuCreator
				SwipeMenuCreator creator = new SwipeMenuCreator() {

					@Override
					public void create(SwipeMenu menu) {
						// The view type comes from the adapter for each row: type 1 gets the
						// delete-only menu and type 2 the clear-short-number plus delete menu;
						// other types get no menu.
						switch (menu.getViewType()) {
						case 1:
							TrackerLog.println(TrackerLog.getFileLineMethod(), "case 1");
							createMenu2(menu);
							break;
						case 2:
							TrackerLog.println(TrackerLog.getFileLineMethod(), "case 2");
							createMenu1(menu);
							break;
						default:
							break;
						}
						
					}
				};
				// set creator
				family_listview.setMenuCreator(creator);

				// step 2. listener item click event
				family_listview
						.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(int position,
									SwipeMenu menu, int index) {
								//传过来的roleIndex 和list的顺序是对应的
								int roleIndex = mFriendList.get(position).getRoleIndex();
								Buddy buddy = TorneNexTool.getActiveBuddy();

								switch (menu.getViewType()) {
								case 1:
									if(index == 0){
										// In a type-1 menu, rows 0 and 6 onward clear a stored
										// number after confirmation, while rows 1 to 5 remove a
										// family member.
										if(position < 1 || position > 5){
											if(!mContactList.get(roleIndex-1).getNumber().equals("")){
												// 已创建联系人，提示是否清除
												deleteIndex = roleIndex-1;
												showDialog(true);
											}
											
										} else {
											if (mContactList != null
													&& mContactList.size() > roleIndex - 1) {
												if (buddy.isAdmin()) {
													TrackerLog.println(
															TrackerLog
																	.getFileLineMethod(), "position:"+roleIndex);
													MyContactItem item = mContactList
															.get(roleIndex - 1);
													TrackerLog.println(
															TrackerLog
																	.getFileLineMethod(),
															"unsubscribe---------");
													// A member is removed only when the stored number
													// has exactly 11 characters; shorter or empty
													// numbers are ignored without a message.
													if (item.getNumber()
															.length() == 11) {
														TrackerLog.println(
																TrackerLog
																		.getFileLineMethod(),
																"unsubscribe---------");
														showDelFamilyDialog(
																item.getNumber(),
																BuddyRole
																		.getRole(item
																				.getRoleIndex()));
													}
												} else {
													Toast.makeText(
															NewContactActivity.this,
															R.string.no_admin_no_oper,
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										}
									}
									break;
								case 2:
									// open
									//当前选中的localIndex
									if(roleIndex >= 1 && roleIndex <= 16){
										localIndex = roleIndex;
									}
									switch (index) {
									case 0:
										
										if (buddy != null) {
											if (buddy.isAdmin()) {
												// Clearing the short number is offered only on the
												// first six rows (positions 0 to 5) and only when
												// one is set; an empty short number does nothing.
												if (position <= 5){
													if(!mContactList.get(roleIndex-1).getCornetNum().equals("")){
														showDialog(false);
													}
												}
						
											} else {
												Toast.makeText(
														NewContactActivity.this,
														R.string.no_admin_no_oper,
														Toast.LENGTH_SHORT)
														.show();
											}
											
										}
										break;
										// delete
									case 1:
										// Same remove-member rule as the type-1 branch: admin
										// only, and the number must have exactly 11 characters.
										if (mContactList != null
												&& mContactList.size() > roleIndex - 1) {
											if (buddy.isAdmin()) {
												TrackerLog.println(
														TrackerLog
																.getFileLineMethod(), "position:"+roleIndex);
												MyContactItem item = mContactList
														.get(roleIndex - 1);
												TrackerLog.println(
														TrackerLog
																.getFileLineMethod(),
														"unsubscribe---------");
												if (item.getNumber()
														.length() == 11) {
													TrackerLog.println(
															TrackerLog
																	.getFileLineMethod(),
															"unsubscribe---------");
													showDelFamilyDialog(
															item.getNumber(),
															BuddyRole
																	.getRole(item
																			.getRoleIndex()));
												}
											} else {
												Toast.makeText(
														NewContactActivity.this,
														R.string.no_admin_no_oper,
														Toast.LENGTH_SHORT)
														.show();
											}
										}
										break;
									}
									break;
								}
								// false : close the menu; true : not close the
								// menu
								return true;
							}
						});

				family_listview
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								String telephone = mFriendList.get(position)
										.getNumber();
								int roleIndex = mFriendList.get(position)
										.getRoleIndex();
								int avatarIndex = mFriendList.get(position)
										.getAvatarIndex();
								String nickName = mFriendList
										.get(position).getNickName();
								String shortNum = mFriendList.get(position).getCornetNum();
								// An empty row within the first six offers an invite to that slot
								// for admins. The placeholder at position 6 is empty too but does
								// nothing; a row with a number opens the edit screen for admins.
								if ((telephone == null || "".equals(telephone))
										&& position <= 6) {
									if (position <= 5) {
										Buddy buddy = TorneNexTool
												.getActiveBuddy();
										if (buddy != null) {
											if (buddy.isAdmin()) {
												String imei = buddy.getImei();
												// Without an IMEI on the buddy the invite screen is
												// not opened.
												if (imei != null) {
													Intent intent = new Intent(
															NewContactActivity.this,
															InviteActivity.class);
													intent.putExtra(
															"roleIndex",
															roleIndex);
													intent.putExtra("imei",
															imei);
													startActivity(intent);
												}
											} else {
												Toast.makeText(
														NewContactActivity.this,
														R.string.no_admin_no_oper,
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
								} else if (TorneNexTool.getActiveBuddy().isAdmin()) {
									Intent intent = new Intent();
									intent.putExtra("roleIndex", roleIndex);
									intent.putExtra("telephone", telephone);
									intent.putExtra("avatar", avatarIndex);
									intent.putExtra("nickName", nickName);
									intent.putExtra("number", shortNum);
									intent.setClass(NewContactActivity.this,
											EditContactPeopleActivity.class);
									// Remembers which row was opened, unlike the header path,
									// which resets this to 0.
									localPosition = position;
									startActivity(intent);
								} else {
									Toast.makeText(NewContactActivity.this, R.string.no_admin_no_oper, Toast.LENGTH_SHORT).show();
								}

							}
						});
			}
		}

	}

	
	/**
	 * 重新设置contactlistview 的高度
	 * 
	 * @param listView
	 */
	public void setContactListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			int len = listAdapter.getCount();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float density = dm.density;
			// Height is 60 dp per row, for example 8 rows at density 2.0 give 960 px; it needs an
			// adapter already set, otherwise nothing changes.
			int totalHeight = (int) (len * density * 60);
			ViewGroup.LayoutParams params = listView.getLayoutParams(); // 取得listView的布局参数parames
			params.height = totalHeight; // 修改布局参数parames的高
			listView.setLayoutParams(params);// 确定listView的高
		}
	}

	
	/**
	 * One confirm dialog serves two actions: true clears a stored number through
	 * DeleteFriendTelephone, and false clears the short number through saveCornet. The choice is
	 * made by the caller from the menu type.
	 */
	private void showDialog(final boolean isClearFriendTel) {
		String title = TorneNexTool.getStringFromR(this,
				R.string.login_warning);
		String deleteString = "";
		if(isClearFriendTel){
			 deleteString = TorneNexTool.getStringFromR(this,
					R.string.clear_friend_tel);
		}else{
			deleteString = TorneNexTool.getStringFromR(this,
					R.string.send_empty_cornet);
		}
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setTitleText(title)
				.setText1(deleteString)
				.setButtonLeftText(
						TorneNexTool.getStringFromR(this, R.string.ok_string))
				.setButtonRightText(
						TorneNexTool.getStringFromR(this, R.string.cancel_string))
				.setButtonLeftClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					    if(isClearFriendTel){
					    	DeleteFriendTelephone();
					    }else{
					    	saveCornet();
					    }
						dialog.dismiss();
					}
				}).setButtonRightClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// This dialog is three quarters of the screen width, for example 810 px on a 1080 px wide
		// screen.
		lp.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: "
				+ lp.width + "  height: " + lp.height);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();
	}
	
	/**
	 * 删除好友
	 */
	private void showDelFamilyDialog(final String number,final BuddyRole role) {
		// Confirms removing the member with this number and role. The number is shown in the
		// message through the fla_tv_del format string.
		final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
		dialog.setText1(mContext.getString(R.string.fla_tv_del, number))
				.setButtonLeftText(
						TorneNexTool.getStringFromR(mContext, R.string.ok_string))
				.setButtonRightText(
						TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
				.setButtonLeftClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 取消关系，直接删掉当前好友
						mContext.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ProgressDialogUtils
								.getInstance()
								.createProgressDialog(
										mContext,
										mContext.getString(R.string.wait_string),
										"",
										10,
										new ProgressDialogUtils.OnTimeOutListener() {

											@Override
											public void onTimeOut(
													ProgressDialogUtils mProgressDialog) {
												TrackerLog
														.println(
																TrackerLog
																		.getFileLineMethod(),
																"del family timeout!");
												Toast.makeText(
														mProgressDialog
																.getmCurContext(),
														R.string.del_member_timeout,
														Toast.LENGTH_SHORT)
														.show();
											}
										});
							}
						});
						QQConnect qqConnect = QQConnectList.getInstance().activedUser;
						if(qqConnect != null){
							Buddy buddy1  = qqConnect.getActiveBuddy();
							if(buddy1 != null){
								// The reply goes to handler. The confirm dialog is dismissed only
								// when an active user and buddy exist; otherwise it stays open.
								SendDelFamilyAynsc sendDelFamilyAynsc = new SendDelFamilyAynsc(qqConnect.getUserID(),
										qqConnect.getPassword(),
										buddy1.getImei(),
										"000000", buddy1.getRole(),
										buddy1.getIndex(),
										number, role,
										handler, mContext,
										TorneNexTool.getCurrentAnswer());
								sendDelFamilyAynsc.start();
								dialog.dismiss();
							}
						}
					}
				}).setButtonRightClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = mContext.getResources().getDisplayMetrics().widthPixels * 2 / 3;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: "
				+ lp.width + "  height: " + lp.height);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();
	
	}
	/**
	 * 提交清空后的短号
	 */
	private void saveCornet() {
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ == null) {
			return;
		}
		Buddy activeBuddy = activeQQ.getActiveBuddy();
		if (activeBuddy == null) {
			return;
		}
		ProgressDialogUtils.getInstance().createProgressDialog(
				NewContactActivity.this,
				TorneNexTool.getStringFromR(NewContactActivity.this,
						R.string.setting_string),
				getString(R.string.wait_string), 60,
				new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(
							ProgressDialogUtils mProgressDialog) {
						Toast.makeText(
								mProgressDialog.getmCurContext(),
								R.string.change_cornet_timeout,
								Toast.LENGTH_SHORT).show();
					}
				});
		
		// Sends "000" as the short number for slot localIndex. The result is handled by
		// cornetHandler, not handler.
		new SendChangeCornetAynsc(activeQQ.getUserID(),
				activeQQ.getPassword(), activeBuddy.getImei(),
				activeBuddy.getIndex(), activeBuddy.getRole(),
				cornetHandler, localIndex, "000",
				NewContactActivity.this, activeBuddy).start();
	}
	
	/**
	 * 根据长号删除联系人的电话号码，注意需要拼接完整的指令
	 */
	private void DeleteFriendTelephone(){
		// Copies every stored number in slot order and blanks the one at deleteIndex. Only entries
		// from index 6 onward are sent, each followed by a comma, so eight slots with deleteIndex
		// 7 give n6 then two commas, with nothing between the commas.
		ArrayList<String> telephones = new ArrayList<String>();
		   // When mContactList is null or empty, nothing is logged or sent.
		   if (mContactList != null && mContactList.size()>0){
			   for (int i = 0; i < mContactList.size(); i++) {
				telephones.add(mContactList.get(i).getNumber());
			    }
			   telephones.set(deleteIndex, "");
			   StringBuffer sbBuffer = new StringBuffer();
			   int len = telephones.size();
			   if(len != 0){
				   for (int i = 6; i < len; i++) {
					   sbBuffer.append(telephones.get(i)+",");
					}
			   }
		TrackerLog.println(TrackerLog.getFileLineMethod(), "command:"+sbBuffer.toString());
		   
		   QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
			if (activeQQ == null) {
				return;
			}
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if (activeBuddy == null) {
				return;
			}
			ProgressDialogUtils.getInstance().createProgressDialog(
					NewContactActivity.this,
					TorneNexTool.getStringFromR(NewContactActivity.this,
							R.string.setting_string),
					getString(R.string.wait_string), 60,
					new ProgressDialogUtils.OnTimeOutListener() {

						@Override
						public void onTimeOut(
								ProgressDialogUtils mProgressDialog) {
							Toast.makeText(
									mProgressDialog.getmCurContext(),
									R.string.change_contact_timeout,
									Toast.LENGTH_SHORT).show();
						}
					});
			// The joined string is the whole list of numbers for slots 7 onward, and the reply
			// goes to handler.
			SendChangeContactAynsc sendChangeContactAynsc = new SendChangeContactAynsc(activeQQ.getUserID(),
					activeQQ.getPassword(), activeBuddy.getImei(),
					activeBuddy.getIndex(), activeBuddy.getRole(),
					sbBuffer.toString(), handler, 
					NewContactActivity.this, activeBuddy);
			 sendChangeContactAynsc.start();
		   }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The four swipe callbacks below have empty bodies; menu behavior lives in the listeners set
	 * in downloadData.
	 */
	@Override
	public void onSwipeStart(int position) {
		// swipe start
		
	}

	@Override
	public void onSwipeEnd(int position) {
		// swipe end
		
	}

	@Override
	public void onMenuOpen(int position) {
		
	}

	@Override
	public void onMenuClose(int position) {
		
	}
    /**
     * Converts dp to whole pixels for the current display, for example 80 dp at density 3.0 gives
     * 240 px, cast down to an int.
     */
    private int dp2px(int dp) {  
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,  
                getResources().getDisplayMetrics());  
    }  
}
