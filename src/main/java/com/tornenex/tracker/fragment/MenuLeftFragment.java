/*
 * Builds the left drawer menu. The header shows the active buddy's avatar, nickname and admin
 * crown. A horizontal list shows the other valid buddies greyed out, plus an optional add item.
 * Menu rows forward numeric codes to the host activity. onAttach must run first: it stores the
 * activity and casts it to MenuLeftDataHandle. onCreateView then creates the handler, views and
 * adapter before refreshMoreView fills them. Broadcasts received on the application context and
 * taps on list items rebuild the menu through refreshMoreView. A Handler created on the main
 * thread receives the waypoint query results, dismisses the progress dialog and passes them on to
 * TrackerActivity.
 */
package com.tornenex.tracker.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.BLEScanActivity;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.asynchttp.SendLastWayPositionAynsc;
import com.tornenex.tracker.asynchttp.SendWaypointsAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.BLEService;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.HorizontalListView;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.util.ArrayList;

public class MenuLeftFragment extends Fragment implements View.OnClickListener {

	/**
	 * Host activity seen through the callback interface. Every menu choice reaches it as one
	 * numeric code through handleCloseLeftDrawer.
	 */
	private MenuLeftDataHandle mMenuLeftDataHandle;

	private View view;

	/**
	 * Set in onAttach. Toasts, broadcasts, resources and host calls all go through it, so no
	 * method here works before attachment.
	 */
	private Activity mContext;

	/**
	 * Created once by initHandler and handed to SendWaypointsAynsc, which reports back through the
	 * message codes handled there.
	 */
	private Handler handler;

	private HorizontalListView mListViewAvatar;
	/**
	 * Holds one StreamItem per non-active valid buddy, optionally followed by the add item. Its
	 * contents are rebuilt from scratch by refreshMoreView.
	 */
	private StreamAdapter mBuddyAvatarListAdapter;

	private RelativeLayout mRlLastedPosition, mRlSportData, mRlSafeAera,
			mRlBabyInfo, mRlSettingGloable, mRlBle, mRlFamily;
	private LinearLayout mBtnSetting, mBluetoothLl, mNotificationLl;
	private RelativeLayout contact_rl_setting, friendship_rl;
	private TextView mQQNicknameTextView;
	private ImageView mIvOnlineBuddy;
	private CircleImageView mQQAvatarView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// The cast throws ClassCastException unless the host implements MenuLeftDataHandle, so
		// every host activity must implement it.
		mMenuLeftDataHandle = (MenuLeftDataHandle) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"onCreate---------------------");

		// Each action added here is dispatched by name in mMenuLeftBroadcast.
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction("unsubscribeSuccessfulAction");
		itFilter.addAction("unsubscribeFailedAction");
		itFilter.addAction("refreshLeftFragmentDataAction");
		itFilter.addAction("subscribeSuccessfulAction");
		itFilter.addAction("tracker.action.refreshavatar");
		// Registered on the application, which outlives the activity. With setRetainInstance(true),
		// onCreate and onDestroy are not repeated on configuration changes, so registering and
		// unregistering stay paired.
		mContext.getApplicationContext().registerReceiver(mMenuLeftBroadcast, itFilter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"onCreateView---------------------");
		// With no container no view is inflated, and the handler, views and adapter stay
		// uncreated.
		if (container == null) {
			return null;
		}

		// The handler must exist before fetchWaypoints can hand it to a request.
		initHandler();

		view = inflater.inflate(R.layout.view_more, container, false);

		initView(view);

		// Runs only after initView, because it iterates and refills the adapter created there.
		refreshMoreView();

		// This is called on every view creation; repeating it has no further effect.
		setRetainInstance(true);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"onActivityCreated---------------------");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"onSaveInstanceState---------------------");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"onViewStateInstanceRestored---------------------");
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"onResume---------------------");
	}

	@Override
	public void onPause() {
		super.onPause();

		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"onPause---------------------");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that exception is swallowed here.
			mContext.getApplicationContext().unregisterReceiver(mMenuLeftBroadcast);
		} catch (Exception e) {

		}

		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"onDestroy---------------------");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {

		// Views are compared by identity. mRlBabyInfo has a listener but no action here, so its
		// click does nothing. The numeric codes are passed to the host unchanged.
		if (v == mRlBabyInfo) {
		} else if (v == mBtnSetting) {
			mMenuLeftDataHandle.handleCloseLeftDrawer(10007);
		} else if (v == mRlLastedPosition) {
			mMenuLeftDataHandle.handleCloseLeftDrawer(10001);
		} else if (v == mRlSafeAera) {
			mMenuLeftDataHandle.handleCloseLeftDrawer(10008);
		} else if (v == mRlSettingGloable) {
			mMenuLeftDataHandle.handleCloseLeftDrawer(10005);
		} else if (v == mRlSportData) {
			mMenuLeftDataHandle.handleCloseLeftDrawer(10002);
		} else if(v == contact_rl_setting){
			mMenuLeftDataHandle.handleCloseLeftDrawer(10011);
		} else if(v == friendship_rl){
			mMenuLeftDataHandle.handleCloseLeftDrawer(10012);
		}else if (v == mBluetoothLl) {
			// Bluetooth LE support is checked first, then whether Bluetooth is switched on. The
			// scan screen opens only when both pass, and each failure shows its own toast.
			if (false == mContext.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(mContext, R.string.device_not_support_bluetooth,
						Toast.LENGTH_SHORT).show();
			} else if (!BLEService.getIntance(mContext).isBtEnabled()) {
				Toast.makeText(mContext, R.string.bluetooth_isnot_open,
						Toast.LENGTH_SHORT).show();
			} else {
				mContext.startActivity(new Intent(mContext, BLEScanActivity.class));
			}
		} else if (v == mNotificationLl) {
			mMenuLeftDataHandle.handleCloseLeftDrawer(10013);
		} else if (v == mRlFamily) {
			mMenuLeftDataHandle.handleCloseLeftDrawer(10009);
		} else if (v == mRlBle) {
			if (!mContext.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(mContext, R.string.device_not_support_bluetooth,
						Toast.LENGTH_SHORT).show();
			} else {
				mContext.startActivity(new Intent().setClass(mContext,
						BLEScanActivity.class));
			}
		} else if (v == mQQAvatarView) {
			mMenuLeftDataHandle.handleCloseLeftDrawer(10003);
		}
	}

	private void initView(View parentView) {

		// Every id looked up here must exist in view_more. A missing one leaves a null field, and
		// the setOnClickListener calls below would throw.
		mQQAvatarView = (CircleImageView) parentView
				.findViewById(R.id.qqinfo_avatar_imagebutton);
		mQQNicknameTextView = (TextView) parentView
				.findViewById(R.id.qqinfo_nickname_textview);

		mListViewAvatar = (HorizontalListView) parentView
				.findViewById(R.id.avatars_list);
		mRlLastedPosition = (RelativeLayout) parentView
				.findViewById(R.id.buddy_setting_rl_lasted_position);
		mRlSportData = (RelativeLayout) parentView
				.findViewById(R.id.buddy_setting_rl_sport);
		mRlSafeAera = (RelativeLayout) parentView
				.findViewById(R.id.buddy_setting_rl_safe);
		mRlBabyInfo = (RelativeLayout) parentView
				.findViewById(R.id.buddy_setting_rl_babyinfo);
		mRlSettingGloable = (RelativeLayout) parentView
				.findViewById(R.id.buddy_setting_rl_setting);
		mRlFamily = (RelativeLayout) parentView
				.findViewById(R.id.buddy_family_rl_babyinfo);
		mBtnSetting = (LinearLayout) parentView
				.findViewById(R.id.setting_password_submit);
		mBluetoothLl = (LinearLayout) parentView.findViewById(R.id.bluetooth_ll);
		contact_rl_setting=(RelativeLayout) parentView.findViewById(R.id.contact_rl_setting);
		friendship_rl=(RelativeLayout) parentView.findViewById(R.id.friendship_rl);
		mNotificationLl = (LinearLayout) parentView
				.findViewById(R.id.push_notification_ll);

		mIvOnlineBuddy = (ImageView) parentView
				.findViewById(R.id.online_buddy_admin_iv);

		// Every registered view is routed to onClick. The nickname text and the crown image are
		// not clickable.
		mRlBabyInfo.setOnClickListener(this);
		mRlSettingGloable.setOnClickListener(this);
		mRlSafeAera.setOnClickListener(this);
		mRlLastedPosition.setOnClickListener(this);
		mRlSportData.setOnClickListener(this);
		contact_rl_setting.setOnClickListener(this);
		friendship_rl.setOnClickListener(this);
		mRlFamily.setOnClickListener(this);
		mBtnSetting.setOnClickListener(this);
		mBluetoothLl.setOnClickListener(this);
		mNotificationLl.setOnClickListener(this);
		mQQAvatarView.setOnClickListener(this);

		// A new adapter is created with every new view, so the list stays empty until
		// refreshMoreView refills it.
		mBuddyAvatarListAdapter = new StreamAdapter(mContext);
		mListViewAvatar.setAdapter(mBuddyAvatarListAdapter);
		mListViewAvatar.setOnItemClickListener(ListOnItemClick);// 切换孩子给listview设置监听
	}

	/**
	 * 在map中清除地图覆盖物
	 */
	public void clearMap() {
		// Has an effect only when the host is TrackerActivity; any other host makes this a no-op.
		if (mContext instanceof TrackerActivity) {
			((TrackerActivity) mContext).clearMap();
		}
	}

	/**
	 * 获取最新一个轨迹点
	 * 
	 * @param buddy
	 */
	public void fetchLastWaypoint(Buddy buddy) {

		// If there is no active account, nothing is sent. buddy must be non-null, because its
		// fields are read for the request.
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (null != activeQQ) {
			new SendLastWayPositionAynsc(activeQQ.getUserID(),
					activeQQ.getPassword(), buddy.getImei(), buddy.getIndex(),
					buddy.getRole(), null, mContext).start();
		}
	}

	/**
	 * 转换位图为灰度
	 * 
	 * @param bitmap
	 * @return
	 */
	public static final Bitmap grey(Bitmap bitmap) {
		// Draws the source onto a new ARGB_8888 bitmap of the same size through a zero-saturation
		// color matrix. Each pixel becomes a weighted grey; for example, pure red (255,0,0)
		// becomes about 54 in every channel, and alpha is kept. The source bitmap is neither
		// changed nor recycled, and a null source throws.
		int width, height;
		height = bitmap.getHeight();
		width = bitmap.getWidth();

		Bitmap faceIconGreyBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(faceIconGreyBitmap);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(
				colorMatrix);
		paint.setColorFilter(colorMatrixFilter);
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return faceIconGreyBitmap;
	}

	/**
	 * The no-argument Handler binds to the looper of the calling thread. That is the main thread
	 * here, since this runs from onCreateView.
	 */
	private void initHandler() {
		if (null == handler) {
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// 1 dismisses the progress dialog and closes the menu, 2 only dismisses it,
					// and 4 carries the track's date key as a String in msg.obj. Other values only
					// reach the superclass.
					switch (msg.what) {
					case 1: {
						ProgressDialogUtils.getInstance()
								.dismissProgressDialog();
						CloseLeftMenuCallback();
					}
						break;
					case 2: {
						ProgressDialogUtils.getInstance()
								.dismissProgressDialog();
					}
						break;
					case 4: {
						// 查询轨迹成功
						ProgressDialogUtils.getInstance()
								.dismissProgressDialog();
						// msg.obj must be a String for case 4, or this cast throws
						// ClassCastException.
						String wayPointDateKey = (String) msg.obj;
						SendWaypointsSuccCallback(wayPointDateKey);
					}
						break;
					}
					// The base Handler's handleMessage does nothing, so this adds no behavior for
					// any code.
					super.handleMessage(msg);
				}
			};
		}
	}

	/**
	 * 回调关闭左侧菜单栏
	 */
	private void CloseLeftMenuCallback() {

		// Dismissing again is harmless. The menu closes only if the host is TrackerActivity.
		ProgressDialogUtils.getInstance().dismissProgressDialog();

		if (mContext instanceof TrackerActivity) {
			((TrackerActivity) mContext).CloseLeftMenu();

		}
	}

	/**
	 * A count above zero selects the unread selector; zero or a negative count selects the normal
	 * one. The image is looked up in the activity's view tree, and getResources requires the
	 * fragment to be attached.
	 */
	public void RefreshPushUnreadFlag(long nCount) {
		Drawable d = null;

		if (nCount > 0) {
			d = getResources().getDrawable(
					R.drawable.unread_push_notification_selector);
		} else {
			d = getResources()
					.getDrawable(R.drawable.push_notification_selector);
		}

		ImageView nIvUnread = (ImageView) mContext
				.findViewById(R.id.push_notification_iv);
		nIvUnread.setImageDrawable(d);
	}

	/**
	 * 刷新主界面
	 */
	public void refreshMoreView() {

		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"refreshMoreView---------");

		// Without an active user the existing list is kept as it is, and no broadcast is sent.
		QQConnect activeUser = QQConnectList.getInstance().activedUser;
		if (null == activeUser) {
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"activeQQ is null!");
			return;
		}

		// Each item's bitmap is recycled before the adapter is cleared, so no recycled bitmap is
		// left in the list to be drawn. System.gc is requested once per item.
		for (int i = 0; i < mBuddyAvatarListAdapter.getCount(); i++) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "i:" + i
					+ "  count:  " + mBuddyAvatarListAdapter.getCount());
			StreamItem item = mBuddyAvatarListAdapter.getItem(i);
			if (item != null && item.mBitmap != null) {
				if (!item.mBitmap.isRecycled()) {
					item.mBitmap.recycle();
				}
				item.mBitmap = null;
			}
			System.gc();
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"-----------------------");
		mBuddyAvatarListAdapter.clear();
		int activeBuddyIndex = activeUser.getActiveBuddyIndex();
		ArrayList<Buddy> allValidBuddyArray = activeUser.getAllValidBuddies();
		if (null != allValidBuddyArray && allValidBuddyArray.size() > 0) {
			for (int i = 0; i < allValidBuddyArray.size(); i++) {
				Buddy buddy = allValidBuddyArray.get(i);
				// The condition below keeps only non-active buddies, so selected is always false
				// for the items added here, and getView greys every one of them.
				boolean selected = activeBuddyIndex == buddy.getIndex() ? true
						: false;
				// 当前活动的Buddy显示在顶部头像中，不加入列表
				if (activeBuddyIndex != buddy.getIndex()) {
					// A buddy without an avatar gets the decoded default drawable. Otherwise its
					// avatar string is turned into a bitmap by Util.stringtoBitmap.
					if (null == buddy.getAvatar()) {
						mBuddyAvatarListAdapter.add(new StreamItem(mContext,
								selected, false, true, R.drawable.avatar_default,
								null, CircleImageView.ScaleType.CENTER_INSIDE,
								buddy.getIndex(), buddy.getImei(), buddy
										.getNickName(), buddy.isAdmin()));
					} else {
						mBuddyAvatarListAdapter.add(new StreamItem(
								mContext,
								selected,
								false,
								false,
								R.drawable.avatar_default,
								Util.stringtoBitmap(buddy.getAvatar()),
								CircleImageView.ScaleType.CENTER_INSIDE, buddy
										.getIndex(), buddy.getImei(), buddy
										.getNickName(), buddy.isAdmin()));
					}
				}
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"-----------------------");
			// 当用户数目小于6的时候加入添加按钮
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"-----------------------");
			// The count includes the active buddy. The add item is built as selected, so it is
			// never greyed; it carries index 0, an empty IMEI and the add label.
			if (allValidBuddyArray.size() < QQConnect.MAX_BUDDY_COUNT
					&& isAdded()) {
				mBuddyAvatarListAdapter.add(new StreamItem(mContext, true,
						true, true, R.drawable.add_buddy, null,
						CircleImageView.ScaleType.FIT_CENTER, 0, "",
						mContext.getString(R.string.add_buddy_string), false));
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"-----------------------");
			// The header is refreshed only when at least one valid buddy exists. The changeavatar
			// broadcast follows the refresh.
			showBuddyInfo();
			mContext.sendBroadcast(new Intent().setAction("tracker.action.changeavatar"));
		} else {
			// With no valid buddy the list stays empty with no add item, and two broadcasts ask
			// for the menu to close and the QR scanner view to open.
			mContext.sendBroadcast(new Intent().setAction("tracker.action.closeleftmenu"));
			mContext.sendBroadcast(new Intent().setAction("tracker.action.movetoqrcodescannerview"));
		}

	}

	private void loadNewPoint() {

		ProgressDialogUtils.getInstance().dismissProgressDialog();

		// Asks the host to reload the newest location point, but only when the host is
		// TrackerActivity.
		if (mContext instanceof TrackerActivity) {
			((TrackerActivity) mContext).loadMapLastestPoint();
		}
	}

	/**
	 * 设置并显示当前活动用户信息
	 */
	private void showBuddyInfo() {

		// The whole header update is skipped while the fragment is detached.
		if (isAdded()) {
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"showBuddyInfo----------------------");
			QQConnect activeUser = QQConnectList.getInstance().activedUser;
			if (null == activeUser) {
				return;
			}
			Buddy currBuddy = activeUser.getActiveBuddy();
			if (null == currBuddy) {
				return;
			}
			String nickname = "";
			Bitmap avatarBitmap = null;
			// An invalid active buddy leaves the avatar, crown and nickname as they were.
			if (null != currBuddy && currBuddy.isValid()) {
				if (null == currBuddy.getAvatar()) {
					avatarBitmap = BitmapFactory.decodeResource(
							mContext.getResources(), R.drawable.avatar_default);
				} else {
					avatarBitmap = Util.stringtoBitmap(currBuddy.getAvatar());
				}
				if (currBuddy.isAdmin()) {
					mIvOnlineBuddy.setImageResource(R.drawable.online_crown);
				} else {
					mIvOnlineBuddy.setImageDrawable(null);
				}
				mQQAvatarView.recycleBitmap();
				mQQAvatarView.setImageBitmap(avatarBitmap);

				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"-----------------------");
				mQQAvatarView.setBorderWidth(3);
				// The header uses a teal border, while list items use a grey one (193,193,193).
				mQQAvatarView.setBorderColor(Color.rgb(0, 113, 112));
				mQQAvatarView.setScaleType(CircleImageView.ScaleType.CENTER_INSIDE);
				// 设置显示昵称
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"-----------------------");
				nickname = currBuddy.getNickName();
				mQQNicknameTextView.setText(nickname);

				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"-----------------------");
			}

		}

	}

	/**
	 * 添加按钮点击事件
	 */
	private void addBuddyButtonClick() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "");

		// 10010 is the code sent for the add item.
		mMenuLeftDataHandle.handleCloseLeftDrawer(10010);

	}

	/**
	 * 查询轨迹
	 */
	public void fetchWaypoints(int pos) {

		// Both an active account and an active buddy are required. If either is missing, the call
		// only logs and returns, and no dialog is shown.
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (null == activeQQ) {
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"activeQQ is null!");
			return;
		}
		Buddy activeBuddy = activeQQ.getActiveBuddy();
		if (null == activeBuddy) {
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"activeBuddy is null!");
			return;
		}
		// A detached fragment requests nothing. Otherwise the dialog is shown first and the query
		// runs with the chosen pos; its success result arrives as case 4 in handler.
		if (isAdded()) {
			ProgressDialogUtils.getInstance().createProgressDialog(mContext,
					mContext.getString(R.string.wait_string),
					mContext.getString(R.string.querying_string),
					10L,
					new ProgressDialogUtils.OnTimeOutListener() {

						@Override
						public void onTimeOut(ProgressDialogUtils dialog) {
							TrackerLog.println(
									TrackerLog.getFileLineMethod(),
									"fetch token and deviceinfo timeout!");
							// On timeout, only a toast is shown, using the dialog's own context.
							Toast.makeText(dialog.getmCurContext(),
									R.string.getwaypoint_timeout_string,
									Toast.LENGTH_SHORT).show();
						}
					});

				new SendWaypointsAynsc(activeQQ.getUserID(),
						activeQQ.getPassword(), activeBuddy.getImei(),
						activeBuddy.getIndex(), activeBuddy.getRole(),
						pos, handler, mContext).start();// 获取选择时间段的轨迹信息
			
		}
	}

	/**
	 * 查询轨迹成功回调
	 */
	private void SendWaypointsSuccCallback(String wayPointDateKey) {

		// Dismissing again is harmless. The date key reaches the map only through TrackerActivity.
		ProgressDialogUtils.getInstance().dismissProgressDialog();

		if (mContext instanceof TrackerActivity) {
			((TrackerActivity) mContext).SendWayPointSucc(wayPointDateKey);
		}
	}

	/**
	 * Handles a tap on the buddy list: the add item starts the add flow, and any other item
	 * becomes the active buddy.
	 */
	AdapterView.OnItemClickListener ListOnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"selected position = " + position);
			StreamItem item = mBuddyAvatarListAdapter
					.getItem(position);
			// 判断是否是添加Item
			if (item.mIsAddButton) {
				addBuddyButtonClick();
			} else {
				// 获取当前活动用户
				QQConnect activeQQ = QQConnectList.getInstance().activedUser;
				if (null != activeQQ) {
					// 设置当前活动的Buddy
					activeQQ.setActiveBuddyIndex(0);

					for (int i = 0; i < mBuddyAvatarListAdapter.getCount(); i++) {
						StreamItem it = mBuddyAvatarListAdapter
								.getItem(i);
						// Exactly one item, the tapped position, ends up marked as selected.
						it.mIsSelected = (i == position) ? true : false;

						if (it.mIsSelected) {
							// 设置选中的Buddy
							activeQQ.setActiveBuddyIndex(it.mIndex);

							Buddy buddy = activeQQ.getActiveBuddy();
							if (null == buddy) {
								return;
							}

						}
					}
					// 刷新界面
					refreshMoreView();
					// 刷新最新定位点
					loadNewPoint();
					// 关闭左侧菜单栏
					mMenuLeftDataHandle
							.handleCloseLeftDrawer(10000);
				}
			}
		}
	};

	/** {@link Buddy}信息显示Adapter */
	class StreamAdapter extends ArrayAdapter<StreamItem> {

		private final LayoutInflater mInflater;

		/**
		 * 构造函数
		 * 
		 * @param context
		 *            {@link Context}实例
		 */
		public StreamAdapter(Context context) {
			// The resource id is 0 because getView inflates its own layout.
			super(context, 0);
			mInflater = LayoutInflater.from(getContext());
		}

		/**
		 * 获取项显示视图
		 * 
		 * @param position
		 *            项位置
		 * @param convertView
		 *            视图
		 * @param parent
		 *            项父视图
		 * 
		 * @return 返回要显示的项视图
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused when the list offers one; otherwise avatar_list_item
			// is inflated.
			final View view;

			if (convertView == null) {
				view = mInflater.inflate(R.layout.avatar_list_item, parent,
						false);
			} else {
				view = convertView;
			}

			final StreamItem item = getItem(position);
			final Bitmap bitmap;

			// Unselected items are drawn from a grey copy. That copy replaces mBitmap, so the next
			// refreshMoreView recycles the grey copy, and a later greying works on an already grey
			// image.
			if (item.mIsSelected) {
				bitmap = item.mBitmap;
			} else {
				bitmap = grey(item.mBitmap);
			}

			item.mBitmap = bitmap;

			CircleImageView iv = (CircleImageView) view
					.findViewById(R.id.rounded_image_view);
			iv.setImageBitmap(bitmap);

			// The add item keeps its icon without a border.
			if (!item.mIsAddButton) {
				iv.setBorderWidth(3);
				iv.setBorderColor(Color.rgb(193, 193, 193));
			}
			iv.setScaleType(CircleImageView.ScaleType.CENTER_INSIDE);

			// The text shown in this row is the buddy's nickname.
			TextView tvImei = (TextView) view.findViewById(R.id.menu_left_imei);
			tvImei.setText(item.mNickName);
			ImageView ivIsAdmin = (ImageView) view
					.findViewById(R.id.offline_buddy_iv);
			if (item.mIsAdmin) {
				ivIsAdmin.setImageResource(R.drawable.offline_crown);
			} else {
				ivIsAdmin.setImageDrawable(null);
			}
			return view;
		}
	}

	/** item的信息类 */
	class StreamItem {
		/** item显示图片 */
		Bitmap mBitmap;
		/** item选中 */
		boolean mIsSelected;
		/** 本item是添加孩子的按钮 */
		boolean mIsAddButton;
		/** item的图片缩放方式 */
		ImageView.ScaleType mScaleType;
		/** buddy的索引 */
		int mIndex;
		/** buddy的imei号 */
		String mImei;
		/** buddy的昵称 */
		String mNickName;
		/** 是否是管理员 */
		boolean mIsAdmin;

		/**
		 * 构造函数
		 * 
		 * @param context
		 * @param isPressed
		 *            是否被选中
		 * @param isAddButton
		 *            是否是“添加”Item
		 * @param isResourceImage
		 *            是否是drawable图片
		 * @param resid
		 *            drawable资源的id
		 * @param bitMap
		 *            图片，和resid参数是一对的，选一个
		 * @param scaleType
		 *            图片的缩放方式
		 * @param index
		 *            buddy的索引
		 * @param imei
		 *            buddy的imei号
		 * @param nickName
		 *            buddy的昵称
		 * @param isAdmin
		 *            是不是管理员
		 */
		StreamItem(Context context, boolean isPressed, boolean isAddButton,
				boolean isResourceImage, int resid, Bitmap bitMap,
				ImageView.ScaleType scaleType, int index, String imei,
				String nickName, boolean isAdmin) {
			// isResourceImage selects the source: when true, the bitmap is decoded from resid and
			// bitMap is ignored; when false, bitMap is stored as given.
			if (isResourceImage) {
				mBitmap = BitmapFactory.decodeResource(
						context.getResources(), resid);
			} else {
				mBitmap = bitMap;
			}
			mIsSelected = isPressed;
			mIsAddButton = isAddButton;
			mScaleType = scaleType;
			mIndex = index;
			mImei = imei;
			mNickName = nickName;
			mIsAdmin = isAdmin;
		}
	}

	/**
	 * Every action it listens for, except unsubscribeFailedAction, leads to refreshMoreView.
	 */
	private BroadcastReceiver mMenuLeftBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String broadcastAction = intent.getAction();
			TrackerLog.println(TrackerLog.getFileLineMethod(), "action: "
					+ broadcastAction);
			// The filter admits only named actions, so the action read here is non-null.
			if (broadcastAction.equals("unsubscribeSuccessfulAction")) {
				refreshMoreView();

				QQConnect activeQQ = QQConnectList.getInstance().activedUser;
				// This check only logs; the broadcast below is sent in every case.
				if(null == activeQQ || !activeQQ.hasValidBuddy()){
					TrackerLog.println(
							TrackerLog.getFileLineMethod(),
							"activeQQ is null!");
				}
				// This receiver also listens for refreshavatar, so delivering this broadcast
				// causes a second refreshMoreView.
				mContext.sendBroadcast(new Intent().setAction("tracker.action.refreshavatar"));
			
			} else if (broadcastAction
					.equals("unsubscribeFailedAction")) {
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"unsubscribe failure!");
			} else if (broadcastAction.equals("subscribeSuccessfulAction")) {
				refreshMoreView();
			} else if (broadcastAction
					.equals("refreshLeftFragmentDataAction")) {
				refreshMoreView();
			} else if (broadcastAction
					.equals("tracker.action.refreshavatar")) {
				refreshMoreView();
			}
		}

	};

	/**
	 * Must be implemented by any activity hosting this fragment. Only handleCloseLeftDrawer is
	 * called from this fragment.
	 */
	public interface MenuLeftDataHandle {

		/**
		 * The codes sent here are 10000 (buddy switched), 10001 to 10003, 10005, and 10007 to
		 * 10013, one per menu row or the avatar.
		 */
		void handleCloseLeftDrawer(int gotofragment);

		void handleSelectFragmentByIndex();
	}

}
