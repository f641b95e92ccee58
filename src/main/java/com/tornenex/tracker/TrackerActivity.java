/*
 * Runs the main tracker screen: a DrawerLayout with a left menu fragment, a map fragment in the
 * centre and a right drawer, and the code that feeds data into them. Data comes in by three
 * routes. A broadcast receiver handles app-wide actions. ServiceCallbackHandler receives
 * HttpsComposer replies, keyed by request type, with the state in arg1. Background threads post
 * unread counts and downloaded text to OperateInMainThreadHandler, which updates the fragments on
 * the main thread. When there is no active user in memory, AutoLogin reads the saved credentials
 * and requests a token check, and Login runs only if that reply matches. A left-menu choice is
 * stored and its activity is started only after the left drawer has finished closing.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.miretec.tracker.R;
import com.nineoldandroids.view.ViewHelper;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.asynchttp.SendFetchDeviceAynsc;
import com.tornenex.tracker.asynchttp.SendSetChildDataAynsc;
import com.tornenex.tracker.datamanager.DataManageService;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.fragment.MenuLeftFragment;
import com.tornenex.tracker.handlewaypoints.MapPoint;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.newfragment.NewMapViewFragment;
import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.trackerinterface.GetWaypointListInterface;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.TrackerShareData;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map fragment must implement MapViewDataHandle and be a NewMapViewFragment, because several
 * methods here cast mMapViewFragment to those types without checking.
 */
public class TrackerActivity extends AtttacBaseActivity implements MenuLeftFragment.MenuLeftDataHandle, GetWaypointListInterface,UmengUpdateListener{
	private final Context mContext = this;
	private DrawerLayout mDrawerLayout;
	private Fragment mLeftFragment;
	private Fragment mMapViewFragment;
	private Fragment mRightFragment;
	/**
	 * Time in milliseconds of the last back press, checked by onBackPressed against a 3000 ms
	 * window.
	 */
	long lastBackTime=0;
	/**
	 * Static, so it is shared by every instance. exitBy2Click sets it to true, and a Timer thread
	 * resets it to false 2000 ms later.
	 */
	private static Boolean isExit = false;
	/**
	 * Assigned in loadFragment. Each user below re-derives it from mMapViewFragment if it is null.
	 */
	private MapViewDataHandle mMapViewDataHandle=null;
	/**
	 * Callbacks the map fragment receives: a list of waypoints, the raw waypoint time-list text, a
	 * single location point and a navigation back-press.
	 */
	public interface MapViewDataHandle {
		public void handleWayPoints(ArrayList<MapPoint> wayPoints);
		public void handleWayPointTimeList(String timeList);
		public void handleDisconnectData(LatLng latLonPoint);
		public void handleNavigation();
	}
	/**
	 * Counts onResume calls so that the first resume skips the drawer close and the buddy check.
	 */
	private int resumeCount=0;
	/**
	 * Cleared on the first onResume, so getPhoneInfo runs only on later resumes.
	 */
	private boolean isFirst=true;
	/**
	 * Registered with the filter built in initTrackerBroadcastReceiver and unregistered in
	 * onDestroy. It branches on the intent action, and each action must appear both here and in
	 * the filter to take effect.
	 */
	private BroadcastReceiver TrackerActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			TrackerLog.println(TrackerLog.getFileLineMethod(), "---------action="+action);
			  // "tokenErrorAction" is in the filter, but it matches none of the branches, so
			  // receiving it does nothing here.
			  if(!action.equals("tokenErrorAction")){
				  if (intent.getAction().equals("sentSMSAction")) {
					  int commandID = intent.getIntExtra("commandID", 0);
					  String smsString = TorneNexTool.getStringFromR(context,R.string.sms);
					  // A 25-entry label table indexed by commandID, so commandID must be between
					  // 0 and 24. For example, 13 selects set_contacts and 15 selects
					  // get_last_pos. The default of 0 selects the generic SMS label.
					  String[] content = { smsString, smsString, smsString, smsString, smsString, 
							  smsString, smsString, smsString,TorneNexTool.getStringFromR(context,R.string.set_no_close) 
							  ,TorneNexTool.getStringFromR(context,R.string.set_pos_report_time),smsString,smsString,
							  smsString,
							  TorneNexTool.getStringFromR(context,R.string.set_contacts),
							  TorneNexTool.getStringFromR(context,R.string.get_record_prompt_string),
							  TorneNexTool.getStringFromR(context,R.string.get_last_pos),
							  smsString,smsString,smsString,smsString,smsString,smsString,smsString,smsString,smsString};
					  // The result code carried with the broadcast picks the toast: RESULT_OK
					  // shows the label plus the success text, and any other code shows the label
					  // plus the fail text.
					  switch (getResultCode()) {
					  case Activity.RESULT_OK:
						  	Toast.makeText(mContext,content[commandID]+TorneNexTool.getStringFromR(context,R.string.send_sms_successfully),
									Toast.LENGTH_SHORT).show();
							break;
					  default:
						  	Toast.makeText(mContext,content[commandID]+TorneNexTool.getStringFromR(context,R.string.fail),
								Toast.LENGTH_SHORT).show();
							break;
					  }
				  
				  }else if (intent.getAction().equals("deliverySMSAction")){
					  TrackerLog.println(TrackerLog.getFileLineMethod(), "sms receive succ");
				  }else if (action.equals("setTokenSuccessAction")) {
						String pushInfo = intent.getStringExtra("pushInfo");
						// pushInfo is JSON in which "c" is a buddy index and "o" is the
						// notification flag. If the JSON does not parse, or there is no active
						// user or no buddy at that index, nothing changes.
						if (pushInfo != null) {
							JSONObject jsonObject = null;
							try {
								jsonObject = new JSONObject(pushInfo);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (jsonObject != null) {
								int buddyIndex = Util.getIntegerFromJson(jsonObject, "c");
								boolean receiveNotificationEnable = Util.getBooleanFromJson(jsonObject, "o");
								QQConnect qqConnect = QQConnectList.getInstance().activedUser;
								if (qqConnect != null) {
									Buddy buddy = qqConnect.getBuddyWithIndex(buddyIndex);
									if (buddy != null) {
										buddy.setReceiveNotificationEnable(receiveNotificationEnable);		
									}
								}
							}
						}							
		        }else if (action.equals("sospositionFailedAction") || action.equals("lastpositionFailedAction") || action.equals("waypointTimelistFailedAction")) {
		        	CloseLeftMenu();
		        	
		        }else if(action.equals("waypointSuccessfulAction")){
		        	CloseLeftMenu();
					QQConnect activeQQ = QQConnectList.getInstance().activedUser;
				    if (activeQQ != null && activeQQ.hasValidBuddy()) {
						Buddy activeBuddy = activeQQ.getActiveBuddy();
						if (activeBuddy != null && activeBuddy.isValid()) {
							String wayPointDateKey = intent.getStringExtra("date");
                            if(wayPointDateKey!=null){
        			      		if(mMapViewDataHandle==null){
        			      			mMapViewDataHandle = (MapViewDataHandle)mMapViewFragment;
        			      		}
        			        	mMapViewDataHandle.handleWayPoints(activeBuddy.fetchWaypoints(wayPointDateKey));
                            }
						} else {
							TrackerLog.println(TrackerLog.getFileLineMethod(), "activeBuddy is null!");
						}
					} else {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "activeQQ is null!");
					}
				}else if (action.equals("waypointFailedAction")) {
					CloseLeftMenu();
				}else if(action.equals("fenceSettingsFailureAction")){
					Toast.makeText(mContext, R.string.set_fence_fail, Toast.LENGTH_SHORT).show();
				}else if (action.equals("getRecorderUrlFailedAction")) {
					Toast.makeText(mContext, R.string.get_record_fail, Toast.LENGTH_SHORT).show();
				}else if (action.equals("tracker.action.location")) {
					// Missing extras default to 0, so an intent without coordinates reaches the
					// map as the point (0, 0).
					double lat = intent.getDoubleExtra("lat", 0);
					double lng = intent.getDoubleExtra("lng", 0);
					LatLng latLonPoint = new LatLng(lat, lng);
					if(mMapViewDataHandle==null){
		      			mMapViewDataHandle = (MapViewDataHandle)mMapViewFragment;
		      		}
		        	mMapViewDataHandle.handleDisconnectData(latLonPoint);
				}else if (action.equals("tracker.action.closerightmenu")) {
					CloseRightMenu();
				}else if (action.equals("tracker.action.openleftmenu")) {
					OpenLeftMenu();
				}else if (action.equals("tracker.action.closeleftmenu")) {
					CloseLeftMenu();
				}else if (action.equals("tracker.action.openrightmenu")) {
					OpenRightMenu();
				}else if (action.equals("errcodeAction")) {
					// The server error code is appended to the generic error text. It defaults to
					// 0 when the extra is absent.
					int err = intent.getIntExtra("err", 0);
					Toast.makeText(TrackerActivity.this, TorneNexTool.getStringFromR(TrackerActivity.this, R.string.error)+err,
					Toast.LENGTH_SHORT).show();
				}else if (action.equals("tracker.action.finishtraker")) {
					finish();
				}else if (action.equals("tracker.action.hasNoValidBuddy")) {
					// With no valid buddy, the user is sent to SycBuddyListActivity and this
					// screen finishes.
					startActivity(new Intent().setClass(TrackerActivity.this, SycBuddyListActivity.class).putExtra("numberchange", false));
					finish();
				}else if (action.equals("logoutSuccessFinishTrackerAction")) {
					finish();
				}else if (action.equals("trackeractionhavamsg")) {
					// The reply arrives on ServiceCallbackHandler as type 3 and is stored by
					// AddPushMessages.
					HttpsComposer.GetPushMessages(TrackerActivity.this, ServiceCallbackHandler);
				}else if (intent.getAction().equals("getTokenSuccessAction")) {
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					// tokenInfo is JSON in which "t" is the token, "p" the platform, "c" the buddy
					// index and "r" the role. If the JSON does not parse, nothing below runs.
					String tokenInfo = intent.getStringExtra("tokenInfo");
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(tokenInfo);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (jsonObject != null) {
						final String token = Util.getStringFromJson(jsonObject, "t");
						int platform = Util.getIntegerFromJson(jsonObject, "p");
						int index = Util.getIntegerFromJson(jsonObject, "c");
						int role = Util.getIntegerFromJson(jsonObject, "r");
						QQConnect activeUser = QQConnectList.getInstance().activedUser;
						// Expects an active user in QQConnectList, because getBuddyWithIndex is
						// called on it directly.
						final Buddy buddy = activeUser.getBuddyWithIndex(index);
						boolean enable = false;
						if (buddy != null && token != null && token.length() > 0) {
							// Notifications are enabled only when the reported token matches the
							// in-memory token (ignoring case) and the platform is 2. Otherwise the
							// buddy's token info is rewritten with 0 and 2 on a new thread, off
							// the main thread.
							if (token.equalsIgnoreCase(QQConnectList.getInstance().token) && platform == 2) {
								enable = true;
							}else {
								new Thread(new Runnable() {
									@Override
									public void run() {
										DataManageService.getInstance().setTokenInfo(buddy.getImei(), buddy.getIndex(), buddy.getRoleIndex(),
												0, 2);					
									}
								}).start();
							}
						}
						// The flag is written on every path that finds a buddy, so a mismatched
						// token leaves it false.
						if (buddy != null) {
							buddy.setReceiveNotificationEnable(enable);
						}
					}
				}else if (action.equals(GlobalAction.ActionCreator(context, "ReceiveChatSuccess")) || action.equals(GlobalAction.ActionCreator(context, "ReceiveChatSegmentFinish"))
						|| action.equals(GlobalAction.ActionCreator(context, "ReceiveChatFailed"))) {
					UpdateUnreadLayout();
				}
			}
		}

	};
	/**
	 * The pending left-menu choice. handleCloseLeftDrawer stores a value from 10001 to 13;
	 * onDrawerClosed starts the matching activity and resets it to 0.
	 */
	private int mStartActivityIndex=0;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		TrackerLog.e(TrackerLog.getFileLineMethod(), "************************************************************");
		if(hasFocus) {
			UpdateUnreadLayout();
			if(QQConnectList.getInstance().activedUser!=null){
				HttpsComposer.GetPushMessages(this, ServiceCallbackHandler);
				HttpsComposer.GetOfflineMessages(this, ServiceCallbackHandler);//拉取离线数据
				HttpsComposer.GetDiscoverMessages(this, ServiceCallbackHandler);//拉取推送的聊天发现消息
			}else{
				AutoLogin();
			}
			
		}
		super.onWindowFocusChanged(hasFocus);
	}
	@Override
	public void onUpdateReturned(int statusCode, UpdateResponse updateInfo) {
		switch (statusCode) {
		default:
			break;
		}
	}
	/**
	 * Created by a field initializer on the main thread, so handleMessage runs there. The what
	 * codes are: 1 for downloaded discover JSON text, 2 for unread chats, 3 for unread discover
	 * items and 4 for unread push messages. For codes 2 to 4, obj must be a boxed Long.
	 */
	Handler OperateInMainThreadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String discoverUrlString = (String) msg.obj;
				// Null or empty text is ignored. Text that is not valid JSON is only printed and
				// does not trigger a recount.
				if(discoverUrlString!=null&&discoverUrlString.length()>0){
						JSONObject json;
						try {
							json = new JSONObject(discoverUrlString);
							QQConnect qqConnect = QQConnectList.getInstance().activedUser;
							if(qqConnect!=null){
								qqConnect.DecomposeDiscoverJSON(json);
							}
							// The recount runs after DecomposeDiscoverJSON, so the discover total
							// includes what was just parsed.
							UpdateUnreadLayout();
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}
				break;
			case 2:
				final long unreadChatsCount = (Long) msg.obj;
			
				// A fragment is updated only while it is attached, so counts that arrive during
				// recreation are dropped rather than applied to a detached view.
				if (mMapViewFragment.isAdded()) {
					((NewMapViewFragment)mMapViewFragment).RefreshChatUnreadFlag(unreadChatsCount);
					
				}
				break;
			case 3:
				final long unreadDiscoverCount = (Long) msg.obj;
				if (mMapViewFragment.isAdded()) {
					((NewMapViewFragment)mMapViewFragment).RefreshDiscoverUnreadFlag(unreadDiscoverCount);
				}
				break;
			case 4:
				final long unreadPushCount = (Long) msg.obj;
				if(mMapViewFragment.isAdded()){
					((NewMapViewFragment)mMapViewFragment).RefreshPushUnreadFlag(unreadPushCount);
				}
				// The push count goes to both the map and the left menu, unlike the chat and
				// discover counts, which only the map shows.
				if(mLeftFragment.isAdded()){
					((MenuLeftFragment)mLeftFragment).RefreshPushUnreadFlag(unreadPushCount);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Receives HttpsComposer replies. what is the request type and arg1 the state: 0 means success
	 * with the payload in obj, 1 means an error with the code in arg2, and 2 is what the log
	 * messages call a timeout. Type 7 is the token check that leads to Login, type 1 is the login
	 * itself, and types 3, 4 and 5 are push, offline and discover pulls.
	 */
	Handler ServiceCallbackHandler = new Handler() {
		public void handleMessage(Message msg) {
			int httpsType = msg.what;
			int httpsState = msg.arg1;
			switch (httpsType) {

			case 7:
				if (httpsState == 0) {
					Object object = msg.obj;
					// Only a JSONObject payload is checked. "P" must equal 12 and "T" must match
					// the in-memory token ignoring case before Login runs. Any other payload
					// closes the progress dialog.
					if (object.getClass().equals(JSONObject.class)) {
						JSONObject json = (JSONObject) msg.obj;
						String token = Util.getStringFromJson(json, "T");
						if (Util.getIntegerFromJson(json, "P") == 12 && token.equalsIgnoreCase(QQConnectList.getInstance().token)) {
							Login();
						} else {
							ProgressDialogUtils.getInstance().dismissProgressDialog();
							// This broadcast reaches this activity's own receiver, which takes no
							// action on tokenErrorAction.
							sendBroadcast(new Intent("tokenErrorAction"));
						}
					} else {
						ProgressDialogUtils.getInstance().dismissProgressDialog();
					}
				} else if (httpsState == 1 || httpsState == 2) {
					ProgressDialogUtils.getInstance().dismissProgressDialog();
				}
				break;
			case 1:
				if (httpsState == 1) {
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					// An arg2 of 239 adds the login_psw_error toast. Every login failure returns
					// to LoginDefaultActivity and finishes this screen.
					if (msg.arg2 == 239) {
						Toast.makeText(TrackerActivity.this, getString(R.string.login_psw_error),Toast.LENGTH_SHORT).show();// 密码错误
					}
					Intent intent=new Intent();
					intent.setClass(TrackerActivity.this, LoginDefaultActivity.class);
					startActivity(intent);
					finish();
				} else if (httpsState == 2) {
					ProgressDialogUtils.getInstance().dismissProgressDialog();
				} else if (httpsState == 0) {
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					
						// On success, the credentials are saved both as the last active and as the
						// last login values, and CreateNewUser then builds the user. activedUser
						// is read only after this, so the order matters.
						TrackerShareData.GetShareInstance(TrackerActivity.this).SetLastActivedUserID(loginAccount);
						TrackerShareData.GetShareInstance(TrackerActivity.this).SetLastActivedUserPassword(loginPassword);
						TrackerShareData.GetShareInstance(TrackerActivity.this).SetLastLoginUserID(loginAccount);
						TrackerShareData.GetShareInstance(TrackerActivity.this).SetLastLoginUserPassword(loginPassword);
					    QQConnectList.getInstance().CreateNewUser(TrackerActivity.this, loginAccount, loginPassword);


					QQConnect user = QQConnectList.getInstance().activedUser;
					if (user != null) {
						// AppLoginSuccess is broadcast before the buddies from the reply are added
						// to the user.
						sendBroadcast(new Intent(GlobalAction.ActionCreator(TrackerActivity.this, "AppLoginSuccess")));
						Object object = msg.obj;
						if (object.getClass().equals(JSONObject.class)) {
							JSONObject json = (JSONObject) object;
							user.AddLoginBuddies(json);
						}
							// hasValidBuddy is checked after AddLoginBuddies, so a reply with no
							// valid buddy sends the user to SycBuddyListActivity and finishes this
							// screen.
							if(!user.hasValidBuddy()){
								TrackerActivity.this.startActivity(new Intent().setClass(TrackerActivity.this, SycBuddyListActivity.class));
								TrackerActivity.this.finish();
							}
						
					}
				}
				break;
			case 3:
				if (httpsState == 0) {
					// The push payload must be a JSONObject. It is stored on a background thread
					// by AddPushMessages.
					JSONObject json = (JSONObject) msg.obj;
					AddPushMessages(json);
				} else if (httpsState == 1) {
					int errorCode = msg.arg2;
					TrackerLog.e(TrackerLog.getFileLineMethod(), "get push messages error code : " + errorCode);
				} else if (httpsState == 2) {
					TrackerLog.e(TrackerLog.getFileLineMethod(), "get push messages timeout");
				}
				break;
				
			case 4:
				if (httpsState == 0) {
					// The offline payload must be a JSONArray. It is parsed and saved on the main
					// thread, and the counts are refreshed afterwards.
					JSONArray jsonArray = (JSONArray) msg.obj;
					AddOfflineChats(jsonArray);
					UpdateUnreadLayout();
				} else if (httpsState == 1) {
					int errorCode = msg.arg2;
					TrackerLog.e(TrackerLog.getFileLineMethod(), "get offline messages error code : " + errorCode);
				} else if (httpsState == 2) {
					TrackerLog.e(TrackerLog.getFileLineMethod(), "get offline messages timeout");
				}
				break;
			case 5:
				if (httpsState == 0) {
					// The discover payload is a URL string. AddDiscoverMessage downloads it and
					// posts the text back as what 1.
					String discoverUrl = (String) msg.obj;
					AddDiscoverMessage(discoverUrl);
				} else if (httpsState == 1) {
					int errorCode = msg.arg2;
					TrackerLog.e(TrackerLog.getFileLineMethod(), "get discover messages error code : " + errorCode);
				} else if (httpsState == 2) {
					TrackerLog.e(TrackerLog.getFileLineMethod(), "get discover messages timeout");
				}
				break;
			default:
				break;

			}
			super.handleMessage(msg);
		}
	};	
	
	@Override
	public void handleSelectFragmentByIndex(){
		CloseLeftMenu();
			startActivity(new Intent().setClass(TrackerActivity.this, NewContactActivity.class));	
	}

    @Override
	public void handleCloseLeftDrawer(int index) {
    	// 10000 means the buddy changed in the menu: the counts are refreshed and the map is told,
    	// and the drawer stays open. Any other index is stored and acted on when the left drawer
    	// closes.
    	if(index == 10000){
    		UpdateUnreadLayout();
        	((NewMapViewFragment)mMapViewFragment).BuddyChangedInMoreView();
    	} else {
    	    mStartActivityIndex = index;
    		CloseLeftMenu();
    	}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UmengUpdateAgent.update(this);
		setContentView(R.layout.activity_main);
		ioConnect();	
		TorneNexApplication.addActivity(this);
		DataBaseAdapter.GetDBAdapter(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Intent intent = getIntent();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "action: "+intent.getAction());
		String action = intent.getAction();
		// The incoming intent itself is retargeted to TelephoneActivity, so its action and extras
		// are forwarded. The rest of onCreate still runs.
		if (action != null && action.equals("tracker.action.movetoqrcodescannerview")) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "not have buddy that subscribedl");
			startActivity(intent.setClass(TrackerActivity.this, TelephoneActivity.class));
		}
		mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
		// Both drawers start locked closed. The user cannot swipe them open, but the Open*Menu
		// methods can still open them in code.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
				Gravity.RIGHT);// 右菜单被锁定
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
				Gravity.LEFT);
		mDrawerLayout.closeDrawers();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "have buddy that subscribedl");
		loadFragment();
		initView();
		initTrackerBroadcastReceiver();
		
		// With an active user and a valid token, setBuddyInitData fills in defaults for admin
		// buddies that have incomplete body data.
		if (QQConnectList.getInstance().activedUser!=null&&Util.isValidToken(QQConnectList.getInstance().token)) {
			if(QQConnectList.getInstance().activedUser==null){
		        AutoLogin();	
			}else{
				setBuddyInitData();
			}
			 getWindow().setFormat(PixelFormat.TRANSLUCENT); 
		}else{
			startActivity(new Intent(this, LoginDefaultActivity.class));
			this.finish();
		}
	}
	
	/**
	 * Requests the device phone for the active buddy using the user's ID and password and the
	 * getdevphone.php API URL. Nothing is sent when there is no active user or no active buddy.
	 */
	private void getPhoneInfo()
	{
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if(qqConnect!=null)
		{
			Buddy buddy = qqConnect.getActiveBuddy();
			if(buddy!=null)
			{
				SendFetchDeviceAynsc aynsc = new SendFetchDeviceAynsc(qqConnect.getUserID(), 
																	qqConnect.getPassword(), 
																	buddy.getImei(),
																	buddy.getIndex(), 
																	buddy.getRole(), 
																	phoneHandler, 
																	mContext,
																	HttpsComposer.getApiUrl("getdevphone.php"));
				aynsc.start();
			}			
		}
	}
	
	private Handler phoneHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			// the device phone result is only logged
			TrackerLog.println(TrackerLog.getFileLineMethod(), "msg.waht----" + msg.what);
		}
		
	};

	@Override
	public void onResume() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "Resume");
		if(!isFirst)
		{
			getPhoneInfo();
		}		
		isFirst=false;		
		super.onResume();
		resumeCount++;
		if(resumeCount!=1){
			if(mDrawerLayout!=null){
				mDrawerLayout.closeDrawers();
			TrackerLog.println(TrackerLog.getFileLineMethod(), "closeDrawers----------------");
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "onResume----------------");
			QQConnect qqConnect = QQConnectList.getInstance().activedUser;
			if(qqConnect==null||!qqConnect.hasValidBuddy()){
				startActivity(new Intent().setClass(this, SycBuddyListActivity.class));
				finish();
			}
		}
		
			
	}


	@Override
	public void onPause() {
		super.onPause();
		if(mDrawerLayout!=null){
			mDrawerLayout.closeDrawers();
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(), "onPause----------------");

	}




	@Override
protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
}


@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	TrackerLog.println(TrackerLog.getFileLineMethod(), "onRestoreInstanceState----------------");
}


	@Override
	public void onDestroy() {
		ioDisConnect();
		DataBaseAdapter.GetDBAdapter(this).CloseTrackerDataBase();
		super.onDestroy();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "onDestroy----------------");
		if (TrackerActivityReceiver != null) {
			unregisterReceiver(TrackerActivityReceiver);
			TrackerActivityReceiver = null;
		}
	}
	/**
	 * A second press within 3000 ms goes to the default handling. For example, presses at 0 and
	 * 2500 ms pass (0 + 3000 > 2500), while presses at 0 and 3500 ms only show the toast again.
	 * Every press resets lastBackTime, which restarts the window.
	 */
	public void onBackPressed() {
		if(lastBackTime+3000>System.currentTimeMillis()){
			super.onBackPressed();
		}else{
			Toast.makeText(this,R.string.pushdown_again_exit, Toast.LENGTH_SHORT).show();
		}
		lastBackTime=System.currentTimeMillis();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "onKeyDown");
		if(keyCode == KeyEvent.KEYCODE_BACK){
			TrackerLog.println("KEYCODE_BACK PRESS", "KEYCODE_BACK PRESS");
			exitBy2Click();
		}
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tracker, menu);
		return true;
	}
	@Override
	public void getWaypointListSucc(String timeListString) {
		CloseLeftMenu();
	
	  	if(mMapViewDataHandle==null){
  			mMapViewDataHandle = (MapViewDataHandle)mMapViewFragment;
  		}
		
      	mMapViewDataHandle.handleWayPointTimeList(timeListString);

	}
	/**
	 * Shows the stored waypoints for one date key, with the same checks as the
	 * waypointSuccessfulAction branch. A null key leaves the map unchanged.
	 */
	public void SendWayPointSucc(String wayPointDateKey) {
		CloseLeftMenu();
	
		QQConnect activeQQ = QQConnectList.getInstance().activedUser;
	    if (activeQQ != null && activeQQ.hasValidBuddy()) {
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if (activeBuddy != null && activeBuddy.isValid()) {
				
				if(wayPointDateKey!=null){
		      		if(mMapViewDataHandle==null){
		      			mMapViewDataHandle = (MapViewDataHandle)mMapViewFragment;
		      		}
		        	mMapViewDataHandle.handleWayPoints(activeBuddy.fetchWaypoints(wayPointDateKey));
				}
			} else {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "activeBuddy is null!");
			}
		} else {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "activeQQ is null!");
		}
	}
	/**
	 * Scans buddy indexes 1 to MAX_BUDDY_COUNT inclusive. Each valid admin buddy with a sex,
	 * weight or height of 0 is sent the defaults: height 60, weight 20, sex 1 and step length 24.
	 */
	private void setBuddyInitData() {
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		
		if(qqConnect!=null){
			for(int i=1;i<=QQConnect.MAX_BUDDY_COUNT;i++){
				Buddy bud = qqConnect.getBuddyWithIndex(i);
				if(bud!=null&&bud.isValid()&&bud.isAdmin()){
					if(bud.getSex()==0||bud.getWeight()==0||bud.getHeight()==0){
						setChildDataInfo(60, 20, 1, 24, bud);
					}
				}
			}
		}
		
	}
	/**
	 * Sends the child data with a null handler, so no result comes back to this activity. Nothing
	 * is sent when fetchActiveQQ returns null.
	 */
	public void setChildDataInfo(int heigth, int weight, int sex, int stepLength, Buddy buddy) {
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if(activeQQ != null){
		SendSetChildDataAynsc sender = new SendSetChildDataAynsc(activeQQ.getUserID(),
																 activeQQ.getPassword(),
																 buddy.getImei(),
																 buddy.getIndex(),
																 buddy.getRole(),
																 heigth,
																 weight,
																 sex,
																 stepLength,
																 null,
																 mContext,buddy);
		sender.start();
		}
	}
	public void loadMapLastestPoint(){
		TrackerLog.println(TrackerLog.getFileLineMethod(), "loadMapLastestPoint...");
		((NewMapViewFragment)mMapViewFragment).fetchLastWaypoint(false);
	}

	/**
	 * Fragments are looked up by tag first, so after recreation the existing ones are reused and
	 * not added twice. A missing fragment is added, and an existing map fragment is shown.
	 * commitAllowingStateLoss lets the commit proceed even after the state has been saved.
	 */
	private void loadFragment() {
		FragmentManager mFragmentManager= getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction=null;	
		if(mFragmentTransaction==null){
			TrackerLog.println(TrackerLog.getFileLineMethod(), "mFragmentTransaction is null");
			mFragmentTransaction=mFragmentManager.beginTransaction();
		}
		mLeftFragment = mFragmentManager.findFragmentByTag("LeftFragment");
		if (mLeftFragment == null) {
			mLeftFragment = new MenuLeftFragment();
			mFragmentTransaction.add(R.id.id_left_menu, mLeftFragment, "LeftFragment");
		}
		mMapViewFragment= mFragmentManager.findFragmentByTag("NewMapFragment");
		if(mMapViewFragment==null){
			TrackerLog.println(TrackerLog.getFileLineMethod(), "mMapViewFragment is null");
			mMapViewFragment=new NewMapViewFragment();
			mFragmentTransaction.add(R.id.framelayout, mMapViewFragment, "NewMapFragment");
		}else{
			TrackerLog.println(TrackerLog.getFileLineMethod(), "mMapViewFragment is not null");
			mFragmentTransaction.show(mMapViewFragment);
		}
		// mMapViewDataHandle is set here, right after the map fragment is resolved. Later code
		// only re-derives it if it has become null.
		mMapViewDataHandle = (MapViewDataHandle)mMapViewFragment;
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commitAllowingStateLoss();
	}
	/**
	 * Closes the right drawer, then hands the point and fence count to the map. It does nothing
	 * when the map fragment is null.
	 */
	public void addPoint(final MapPoint mapPoint,int fence_count) {
		if(mMapViewFragment!=null){
			CloseRightMenu();
			((NewMapViewFragment)mMapViewFragment).addBeyondFencePoint(mapPoint,fence_count);
		}
	}
	private void showRecordView() {
			OpenRightMenu();	
	}
	/**
	 * 打开右侧菜单
	 */
	public void OpenRightMenu() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "open right menu------");
		if (mDrawerLayout != null) {
			// The right drawer is unlocked after opening so that the user can swipe it shut.
			// CloseRightMenu locks it again.
			mDrawerLayout.openDrawer(Gravity.RIGHT);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
		}
	}

	/**
	 * 关闭右菜单
	 */
	public void CloseRightMenu() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "close right menu------");
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(Gravity.RIGHT);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
		}
	}
	/**
	 * 打开左菜单
	 */
	public void OpenLeftMenu() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "open left menu------");
		if (mDrawerLayout != null) {
			// Unlike the right drawer, the left one is not unlocked, so it can only be closed from
			// code or by a tap outside it.
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}
	/**
	 * 关闭左菜单
	 */
	public void CloseLeftMenu() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "close left menu------");
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			// Relocking after closing keeps the left drawer from being swiped open again by the
			// user.
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
		}
		
	}

	/*
	 * 初始化视图 设置特效
	 */
	private void initView() {
		
		// Scales and shifts the content view as a drawer slides. scale is 1 minus the offset, and
		// the content scale is 0.8 + 0.2 × scale. At an offset of 0.5, the content scale is 0.9,
		// the left drawer scale is 1 − 0.3 × 0.5 = 0.85 and its alpha is 0.8. Fully open, the
		// content scale is 0.8. Each drawer view needs a tag: "LEFT" gets the left animation, and
		// any other tag is animated as the right drawer.
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {// 为DrawerLayout的控制透明度的背景图层设置监听事件
					@Override
					public void onDrawerStateChanged(int newState) {
					}

					@Override
					public void onDrawerSlide(View drawerView, float slideOffset) {
						View mContent = mDrawerLayout.getChildAt(0);
						float scale = 1 - slideOffset;
						float rightScale = 0.8f + scale * 0.2f;
							
						if (drawerView.getTag().equals("LEFT")) {

							float leftScale = 1 - 0.3f * scale;
							
							mDrawerLayout.setScrimColor(Color.TRANSPARENT);// 滑动过程中栈顶布局色彩透明
							ViewHelper.setScaleX(drawerView, leftScale);// 左侧布局缩放系数
							ViewHelper.setScaleY(drawerView, leftScale);// 左侧布局缩放系数
							ViewHelper.setAlpha(drawerView, 0.6f + 0.4f
									* (slideOffset));// 左侧菜单逐渐不透明
							// The content moves right by the drawer width times the offset, and
							// scaling pivots on its left edge at mid-height, so it shrinks toward
							// the menu.
							ViewHelper.setTranslationX(mContent,
									drawerView.getMeasuredWidth() * slideOffset);
							ViewHelper.setPivotX(mContent, 0);
							ViewHelper.setPivotY(mContent,
									mContent.getMeasuredHeight() / 2);
							mContent.invalidate();
							ViewHelper.setScaleX(mContent, rightScale);
							ViewHelper.setScaleY(mContent, rightScale);
						} else {
							// For the right drawer, the content moves left and pivots on its right
							// edge instead.
							ViewHelper.setTranslationX(mContent,
									-drawerView.getMeasuredWidth() * slideOffset);
							ViewHelper.setPivotX(mContent, mContent.getMeasuredWidth());
							ViewHelper.setPivotY(mContent,
									mContent.getMeasuredHeight() / 2);
							mContent.invalidate();
							ViewHelper.setScaleX(mContent, rightScale);
							ViewHelper.setScaleY(mContent, rightScale);
						}
					}

					@Override
					public void onDrawerOpened(View drawerView) {
						// Opening a drawer broadcasts a refresh action for that side, so the
						// fragment reloads its data each time it is shown.
						if (drawerView.getTag().equals("RIGHT")) {
							TrackerLog.println(TrackerLog.getFileLineMethod(), "right is opened------------");
							sendBroadcast(new Intent().setAction("refreshRightFragmentDataAction"));
						} else if (drawerView.getTag().equals("LEFT")) {
							TrackerLog.println(TrackerLog.getFileLineMethod(), "left is opened------------");
							sendBroadcast(new Intent().setAction("refreshLeftFragmentDataAction"));
						}
					}

					@Override
					public void onDrawerClosed(View drawerView) {
						if (drawerView.getTag().equals("RIGHT")) {
						} else if (drawerView.getTag().equals("LEFT")) {
							TrackerLog.println(TrackerLog.getFileLineMethod(), "left is closed------------");
							// start the page picked in the left menu once the drawer has closed
							switch(mStartActivityIndex){
								// Values 10004, 10009 and 10011 all open NewContactActivity. An
								// index with no matching case, including 0, starts nothing.
								case 10001:
									mStartActivityIndex=0;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											startActivity(new Intent().setClass(TrackerActivity.this, WayPointListActivity.class));
										}
									}, 50);
									
								break;
								case 10002:
									mStartActivityIndex=0;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											startActivity(new Intent().setClass(TrackerActivity.this, HealthListActivity.class));
										}
									}, 50);
								break;	
								case 10003:
									mStartActivityIndex=0;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											startActivity(new Intent(TrackerActivity.this, BabyInfoActivity.class));
										}
									}, 50);
								break;					
								case 10004:
									mStartActivityIndex=0;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											startActivity(new Intent().setClass(TrackerActivity.this, NewContactActivity.class));
										}
									}, 50);
									break;
								case 10005:
									mStartActivityIndex=0;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											startActivity(new Intent().setClass(TrackerActivity.this,FunctionSettingActivity.class));
										}
									}, 50);
									break;
								case 10006:
									mStartActivityIndex=0;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											startActivity(new Intent().setClass(TrackerActivity.this, BLEScanActivity.class));
										}
									}, 50);
									break;
								case 10007:
									mStartActivityIndex=0;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											startActivity(new Intent().setClass(TrackerActivity.this, LogoutPswActivity.class));
										}
									}, 50);
									break;
								case 10008:
									mStartActivityIndex=0;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											startActivity(new Intent().setClass(TrackerActivity.this, FenceActivity.class));
										}
									}, 50);
									break;
								case 10009:
									mStartActivityIndex=0;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											startActivity(new Intent().setClass(TrackerActivity.this, NewContactActivity.class));
										}
									}, 50);
									break;
								case 10010:
									mStartActivityIndex=0;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											startActivity(new Intent().setClass(TrackerActivity.this, TelephoneActivity.class).putExtra("numberchange", false));
										}
									}, 50);
									break;
								case 10011:
									mStartActivityIndex=0;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											startActivity(new Intent().setClass(TrackerActivity.this, NewContactActivity.class));
										}
									}, 50);
									break;
								case 10012:
									mStartActivityIndex=0;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											startActivity(new Intent(TrackerActivity.this, FriendshipActivity.class));
										}
									}, 50);
									break;
								case 10013:
									mStartActivityIndex=0;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											startActivity(new Intent().setClass(TrackerActivity.this, RecordersActivity.class).putExtra("numberchange", false));
										}
									}, 50);
									break;
								}
						}
						mDrawerLayout.setDrawerLockMode(
								DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
						mDrawerLayout.setDrawerLockMode(
								DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
					}
				});

	}

	/**
	 * Every action the receiver branches on must be added here, or it never arrives. The chat
	 * actions are built with the same GlobalAction.ActionCreator call the receiver uses, so the
	 * strings match. This is called once from onCreate, and onDestroy unregisters the receiver.
	 */
	private void initTrackerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("tokenErrorAction");
		intentFilter.addAction("sentSMSAction");
		intentFilter.addAction("deliverySMSAction");
		intentFilter.addAction("logoutSuccessFinishTrackerAction");
		intentFilter.addAction("getTokenSuccessAction");
		intentFilter.addAction("waypointTimelistFailedAction");
		intentFilter.addAction("waypointSuccessfulAction");
		intentFilter.addAction("trackeractionhavamsg");
		intentFilter.addAction("waypointFailedAction");
		intentFilter.addAction("fenceSettingsFailureAction");
		intentFilter.addAction("tracker.action.location");
		intentFilter.addAction("getRecorderUrlSuccessfulAction");
		intentFilter.addAction("getRecorderUrlFailedAction");
		intentFilter.addAction("tracker.action.closerightmenu");
		intentFilter.addAction("tracker.action.openleftmenu");
		intentFilter.addAction("tracker.action.closeleftmenu");
		intentFilter.addAction("tracker.action.openrightmenu");
		intentFilter.addAction("tracker.action.finishtraker");
		intentFilter.addAction("tracker.action.hasNoValidBuddy");
		intentFilter.addAction("errcodeAction");
		intentFilter.addAction(GlobalAction.ActionCreator(this, "ReceiveChatSuccess"));
		intentFilter.addAction(GlobalAction.ActionCreator(this, "ReceiveChatSegmentFinish"));
		intentFilter.addAction(GlobalAction.ActionCreator(this, "ReceiveChatFailed"));
		registerReceiver(TrackerActivityReceiver, intentFilter);
	}

	/**
	 * While the map is navigating, back ends navigation through handleNavigation. Otherwise, the
	 * first press sets the static isExit flag for 2000 ms and shows a toast, and a second press in
	 * that window finishes the activity and calls System.exit(0).
	 */
	private void exitBy2Click() {
		
		if(NewMapViewFragment.isNavigation){
			if(mMapViewDataHandle==null){
	      		mMapViewDataHandle = (MapViewDataHandle)mMapViewFragment;
      		}
  			mMapViewDataHandle.handleNavigation();
		}else{
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, R.string.pushdown_again_exit,
					Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			finish();
			System.exit(0);
		}
	}
	}

	/**
	 * Forwards to the map fragment's last-position callback. It does nothing when there is no map
	 * fragment.
	 */
	public void UpdateLastWayPosition() {
		if(mMapViewFragment != null) {
			((NewMapViewFragment)mMapViewFragment).getLastWayPostitionSuccCallback();
		}
	}
	
	/**
	 * Asks the map fragment to clear the map. It does nothing when there is no map fragment.
	 */
	public void clearMap() {
		if(mMapViewFragment != null) {
			((NewMapViewFragment)mMapViewFragment).clearMap();
		}
	}
    
    /**
     * Needs both an active user and an active buddy; otherwise no counts are sent. The three
     * counts are read on a new thread and posted in order as what 2, 3 and 4, so the fragments are
     * updated only on the main thread.
     */
    private void UpdateUnreadLayout(){
    	final QQConnect user = QQConnectList.getInstance().activedUser;
		final Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
		
		if(user!=null&&buddy!=null){
			
			new Thread(new Runnable() {					
				public void run() {
					// The chat count is limited to the active buddy's imei. The push count below
					// covers the whole user.
					long unreadChatsCount = DataBaseAdapter.GetDBAdapter(TrackerActivity.this).GetUnreadCountOfChats(user.getUserID(), buddy.imei);
				
					Message msg1 = OperateInMainThreadHandler.obtainMessage();
					msg1.what = 2;
					msg1.obj = unreadChatsCount;
					OperateInMainThreadHandler.sendMessage(msg1);
				
					long unreadDiscoverCount = user.GetDiscoverUnreadCount();
					Message msg2 = OperateInMainThreadHandler.obtainMessage();
					msg2.what = 3;
					msg2.obj = unreadDiscoverCount;
					OperateInMainThreadHandler.sendMessage(msg2);
					
					long unreadPushCount = DataBaseAdapter.GetDBAdapter(TrackerActivity.this).GetNotificationMessagesUnreadCount(user.getUserID());
					Message msg3 = OperateInMainThreadHandler.obtainMessage();
					msg3.what = 4;
					msg3.obj = unreadPushCount;
					OperateInMainThreadHandler.sendMessage(msg3);
				
				}
			}).start();
		}
    }
    
	/**
	 * Filled by AutoLogin, then used by GetLoginToken, Login and the login-success branch that
	 * saves them to TrackerShareData.
	 */
	private String loginAccount="";
	private String loginPassword="";
	/**
	 * Reads the last active account and password from TrackerShareData. An account that fails
	 * isValidUserID only closes the progress dialog. A saved password is required before the token
	 * request is sent.
	 */
	private void AutoLogin(){
		
		loginAccount=TrackerShareData.GetShareInstance(TrackerActivity.this).GetLastActivedUserID();
		
		if(loginAccount!=null&&Util.isValidUserID(loginAccount)){
			loginPassword = TrackerShareData.GetShareInstance(this).GetLastActivedUserPassword();
			if(loginPassword!=null){
		  GetLoginToken();
		    }
		}else{
			ProgressDialogUtils.getInstance().dismissProgressDialog();
		}
	}
	/**
	 * The reply arrives on ServiceCallbackHandler as type 7, which calls Login when the token
	 * matches.
	 */
	private void GetLoginToken() {
		HttpsComposer.GetLogDev(this, ServiceCallbackHandler, loginAccount, loginPassword);
	}
	
	/**
	 * Shows a progress dialog whose long argument is 0. The type 1 branches of
	 * ServiceCallbackHandler close it.
	 */
	private  void Login() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "start to login===userID : " + loginAccount);
		ProgressDialogUtils.getInstance().createProgressDialog(TrackerActivity.this, getString(R.string.loggingin_prompt_string),
		getString(R.string.wait_string), 0L,null);
		HttpsComposer.Login(this, ServiceCallbackHandler, loginAccount, loginPassword);
	}
	
	
	/**
	 * Stores every message under activeUserID on a new thread, then posts what 4 with a fixed
	 * value of 1 rather than a recount, so both unread flags receive a nonzero push count.
	 */
	private void AddPushMessages(final JSONObject json) {
		if (json == null) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "receive push message is null...........");
		} else {
			new Thread(new Runnable() {				
				public void run() {
					DataBaseAdapter.GetDBAdapter(TrackerActivity.this).AddAllNotificationMessages(QQConnectList.getInstance().activeUserID, json);
					Message msg3 = OperateInMainThreadHandler.obtainMessage();
					msg3.what = 4;
					msg3.obj = 1L;
					OperateInMainThreadHandler.sendMessage(msg3);
					
				}
			}).start();
		}
	}
	
	/**
	 * Each array entry has "U", a base URL, and "P", a comma-separated list of names. Each name is
	 * split on "_" and needs at least 5 parts: part 0 is the role type, part 1 the user ID and
	 * part 2 the imei. For example, for "aff_A_B_C_2_F.amr_D" (7 parts), the role index is 2, the
	 * file is F.amr, the chat type is 2 and the local path ends in "voi".
	 */
	private void AddOfflineChats(JSONArray jsonArray) {
		if (jsonArray == null) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "receive offline message is null............");
		} else {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject object = jsonArray.getJSONObject(i);
					// A null entry stops the whole loop, so the later entries are not read.
					if(object == null) {
						TrackerLog.e(TrackerLog.getFileLineMethod(), "offline object is null................");
						break;
					}
					
					String offlineUrl = Util.getStringFromJson(object, "U");
					String offlineNamesArrayString = Util.getStringFromJson(object, "P");
					String [] offlineNames = offlineNamesArrayString.split(",");
					if(offlineNames != null && offlineNames.length > 0) {
						for(int n = 0;n<offlineNames.length;n++) {
							String offlineName = offlineNames[n];
							if(offlineName != null && !offlineName.isEmpty()) {
								TrackerLog.println(TrackerLog.getFileLineMethod(), "offline name "+n+" = "+offlineName);
								String[] nameComponentArray = offlineName.split("_");
								
								if (nameComponentArray.length >= 5) {
									String roleTypeStr = nameComponentArray[0];
									TrackerLog.println(TrackerLog.getFileLineMethod(), "role type str = "+roleTypeStr);
									
									String userId = nameComponentArray[1];
								
									String imei = nameComponentArray[2];
									String fileName = "";
									int roleIndex=0;
									int chatType = 0;
									
									// "aff" names need exactly 7 parts and take the role index and
									// file name from parts 4 and 5. "afd" names take the file name
									// from part 3. Any other type leaves the file name empty.
									if(roleTypeStr.equals("aff")) {
										if(nameComponentArray.length != 7){
											TrackerLog.e(TrackerLog.getFileLineMethod(), "name component array length is not 7.............");
											continue;
										}
										roleIndex=Integer.valueOf(nameComponentArray[4]);
										fileName = nameComponentArray[5];
									} else if(roleTypeStr.equals("afd")) {
										fileName = nameComponentArray[3];
									}
									
									String dateStr = Util.getFileNameNoEx(fileName);
									Date date = new Date();
									// The date comes from the file name without its extension. If
									// parsing fails, the current time is kept.
									try {
										date = Utils.sdf_yMdHms_nocommond.parse(dateStr);
									} catch (ParseException e) {
										e.printStackTrace();
									}
									String suffixStr = Util.getExtensionName(fileName);
									String typeStr = "";
									
									// An extension containing "amr" gives chat type 2 and "voi",
									// and one containing "jpg" gives type 3 and "img". Anything
									// else gives type 0 and an empty suffix.
									if(suffixStr.contains("amr")) {
										chatType=2;
										typeStr = "voi";
									} else if(suffixStr.contains("jpg")) {
										chatType=3;
										typeStr = "img";
									}
									
									// The local key joins the user ID, imei, date text and type
									// suffix. The server path is the base URL plus the full
									// offline name.
									String filePathOnLocal = userId+imei+dateStr+typeStr;
									String filePathOnService = offlineUrl+offlineName;
									
									// The role flag argument is 1 when roleIndex is above 0, so
									// only "aff" names with a positive part 4 set it.
									Chat chat = new Chat(TrackerActivity.this, imei, chatType, 2, date, 
											0, 4, 
											filePathOnService, roleIndex, roleIndex>0?1:0, filePathOnLocal, date);
									DataBaseAdapter.GetDBAdapter(this).AddChat(chat);
									Bundle bundle = new Bundle();
									bundle.putSerializable("chat", chat);
									
									// After each chat is saved, ReceiveChatInit is broadcast with
									// the Chat as a serializable extra, one broadcast per name.
									Intent intent = new Intent(GlobalAction.ActionCreator(this, "ReceiveChatInit"));
									intent.putExtras(bundle);
									sendBroadcast(intent);
								}
							}
							else {
								TrackerLog.e(TrackerLog.getFileLineMethod(), "offline name is null................");
							};
						}
					}
					else {
						TrackerLog.e(TrackerLog.getFileLineMethod(), "offline name array is null................");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Downloads the URL's text on a new thread, joining lines with "\n", and posts it as what 1
	 * for parsing on the main thread. Any exception in the thread is only printed, and nothing is
	 * posted.
	 */
	private void AddDiscoverMessage(final String url) {
		try {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "discover message url : "+url);
			Thread thread = new Thread() {
				public void run() {
					try {
						URL aURL = new URL(url);							
						URLConnection conn = aURL.openConnection();
						InputStream is = conn.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						is.close();
						String result = sb.toString();
						TrackerLog.println(TrackerLog.getFileLineMethod(), "discover message result : "+result);
						Message msg = OperateInMainThreadHandler.obtainMessage();
						msg.what = 1;
						msg.obj = result;
						OperateInMainThreadHandler.sendMessage(msg);	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};				
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	/**
	 * Obtains the IOLoader instance with the application context, not the activity, when the
	 * activity is created.
	 */
	private void ioConnect() {
		IOLoader.getInstance(getApplicationContext());
	}
	
	/**
	 * Obtains the IOLoader instance again and broadcasts AppLogoutSuccess. onDestroy calls this
	 * before closing the database.
	 */
	private void ioDisConnect() {
		IOLoader.getInstance(getApplicationContext());
		sendBroadcast(new Intent(GlobalAction.ActionCreator(this, "AppLogoutSuccess")));
	}
	
}
