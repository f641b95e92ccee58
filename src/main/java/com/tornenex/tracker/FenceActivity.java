/*
 * Lists the fences of the active user's active buddy, fetches fresh fence data from the server
 * when the screen opens, and lets admins add or delete fences. onCreate fills mFenceList from the
 * cached FenceList, shows a progress dialog and starts GetFenceAynsc. Messages on the shared
 * handler then refill the list, ask for delete confirmation or report errors. A delete runs from a
 * code 11 message through showConfimDialog, deleteFence and SendDeleteFence, and code 12 tells the
 * adapter to drop the fence. The broadcast receiver is registered in onCreate and unregistered in
 * onDestroy; it closes the screen or refreshes the adapter on outside events.
 */
package com.tornenex.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.asynchttp.GetFenceAynsc;
import com.tornenex.tracker.asynchttp.SendDeleteFenceAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.Fence;
import com.tornenex.tracker.datastorage.FenceList;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.FencesListAdapter;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 围栏页面
 * */
public class FenceActivity extends AtttacBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	// 返回按钮
	private ImageButton mBtnFenceBack;
	// 添加按钮
	private ImageButton mBtnFenceAdd;
	// 围栏列表
	private ListView mListView;
	/**
	 * Built only when onCreate finds a cached FenceList, and null otherwise. For this reason the
	 * receiver and getFenceSuccCallback check it before calling dataChanged.
	 */
	private FencesListAdapter mFencesListAdapter;
	// 头部宝贝名
	private TextView mTvTitle;
	/**
	 * Created in initHandler and passed to the adapter and to both async requests. The message
	 * codes it handles are listed in handleMessage.
	 */
	private Handler handler;
	/**
	 * Holds only valid fences. The same list object is handed to the adapter, so it is cleared and
	 * refilled in place rather than replaced.
	 */
	private ArrayList<Fence> mFenceList = null;
	private LinearLayout mNoneFenceLl;
	// 没有安全区域的提示语
	private TextView mNoneFenceTv;
	private BroadcastReceiver FenceBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// An action string here is only delivered if it is also added to the IntentFilter in
			// onCreate. getdresssucc only refreshes the adapter, and only if the adapter exists.
			if (intent.getAction().equals(
					"tracker.action.finishfenceactivity")) {
				FenceActivity.this.finish();
			} else if (intent.getAction().equals("getDeviceInfoSuccessAction")) {
				ProgressDialogUtils.getInstance().dismissProgressDialog();
			} else if (intent.getAction().equals("getDeviceInfoFailedAction")) {
				Toast.makeText(FenceActivity.this,
						R.string.error_network_prompt_string, Toast.LENGTH_SHORT)
						.show();
			} else if (intent.getAction().equals("getdresssucc")) {
				if (mFencesListAdapter != null) {
					mFencesListAdapter.dataChanged();
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fence);
		TorneNexApplication.addActivity(this);
		mFenceList = new ArrayList<Fence>();
		// The handler must exist before the adapter and GetFenceAynsc below receive it, so this
		// call comes first.
		initHandler();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("tracker.action.finishfenceactivity");
		intentFilter.addAction("deleteFenceSuccessAction");
		intentFilter.addAction("deleteFenceFailureAction");
		intentFilter.addAction("getDeviceInfoSuccessAction");
		intentFilter.addAction("getDeviceInfoFailedAction");
		intentFilter.addAction("getdresssucc");
		registerReceiver(FenceBroadcastReceiver, intentFilter);
		mBtnFenceBack = (ImageButton) findViewById(R.id.fence_btn_back);
		mBtnFenceAdd = (ImageButton) findViewById(R.id.fence_btn_add);
		mListView = (ListView) findViewById(R.id.fence_list_view);
		mTvTitle = (TextView) findViewById(R.id.fence_title_tv);
		mNoneFenceLl = (LinearLayout) findViewById(R.id.none_fence_ll);
		mNoneFenceTv = (TextView) findViewById(R.id.none_fence_tv);
		// Nothing is shown or requested without an active user and an active buddy. In that case
		// the list stays empty and no click listeners are attached.
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			Buddy buddy = qqConnect.getActiveBuddy();
			if (buddy != null) {
				// Non-admins lose the add button and get a different empty-list message, but the
				// list is still filled and fetched for them.
				if (!buddy.isAdmin()) {
					mBtnFenceAdd.setVisibility(View.GONE);
					mNoneFenceTv.setText(getString(R.string.havnot_add_fence_notice));
				}
				mBtnFenceBack.setOnClickListener(this);
				mBtnFenceAdd.setOnClickListener(this);
				mListView.setOnItemClickListener(this);
				mTvTitle.setText(TorneNexTool.getNicName());
				FenceList fenceList = buddy.getFencesList();
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"fencelist size: " + fenceList);
				if (fenceList != null) {
					// Starts from the cached valid fences; getFenceSuccCallback later clears these
					// and adds the refreshed set.
					mFenceList.addAll(fenceList.getAllValidFences());
					mFencesListAdapter = new FencesListAdapter(mFenceList,
							FenceActivity.this, handler);
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"mFenceList size: " + mFenceList.size());
					mListView.setAdapter(mFencesListAdapter);
				}
				if (buddy != null) {
					// The timeout listener only logs and shows get_fence_timeout. On a reply,
					// getFenceSuccCallback or handler codes 1 and 10 dismiss the dialog.
					ProgressDialogUtils.getInstance().createProgressDialog(
							FenceActivity.this,
							getString(R.string.wait_string),
							getString(R.string.get_fence_string), 60L,
							new ProgressDialogUtils.OnTimeOutListener() {

								@Override
								public void onTimeOut(ProgressDialogUtils pd) {
									TrackerLog.println(TrackerLog
											.getFileLineMethod(),
											"get_fence_timeout!");
									Toast.makeText(pd.getmCurContext(),
											R.string.get_fence_timeout,
											Toast.LENGTH_SHORT).show();
								}

							});
					new GetFenceAynsc(qqConnect.getUserID(), qqConnect
							.getPassword(), buddy.getImei(), buddy.getIndex(),
							buddy.getRole(), handler, FenceActivity.this)
							.start();
				}
			}
		}
	}

	/**
	 * 初始化 Handler
	 */
	private void initHandler() {
		if (handler == null) {
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// The codes are: 1, a request failed with error text in obj; 9, fence data as
					// a JSON string; 10, the fence fetch failed; 11, a list position in obj that
					// awaits delete confirmation; 12, the delete succeeded.
					int what = msg.what;
					switch (what) {
					// 请求失败
					case 1:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						String erroString = (String) msg.obj;
						// No toast is shown when the text is empty or equals
						// TorneNexTool.TOKEN_ERROR.
						if (!"".equals(erroString)
								&& !TorneNexTool.TOKEN_ERROR.equals(erroString)) {
							Toast.makeText(FenceActivity.this, erroString, Toast.LENGTH_SHORT)
									.show();
						}
						break;
					// 获取围栏成功
					case 9:
						String jsonString = (String) msg.obj;
						getFenceSuccCallback(jsonString);
						break;
					// 获取围栏失败
					case 10:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						Toast.makeText(FenceActivity.this, R.string.get_fence_fail,
								Toast.LENGTH_SHORT).show();
						break;
					// 删除围栏成功
					case 12:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						// The progress dialog opened by SendDeleteFence is closed before the
						// adapter drops the fence.
						SendDeleteFenceSuccCallback();
						break;
					// 请求确认删除围栏
					case 11:
						
						// obj must be an Integer here. The cast and the unboxing throw if code 11
						// arrives with another type or with null.
						int position = (Integer) msg.obj;
						showConfimDialog(position);
						break;
					}
					super.handleMessage(msg);
				}

			};

		}
	}

	/**
	 * Parses the server reply and merges it into the buddy named by the reply's IN index. It then
	 * rebuilds mFenceList from the active buddy's valid fences and toggles the empty-state layout.
	 * An empty string or invalid JSON leaves the list unchanged. An unknown IN index returns
	 * before the adapter refresh.
	 */
	private void getFenceSuccCallback(String jsonString) {
		ProgressDialogUtils.getInstance().dismissProgressDialog();

		if (!"".equals(jsonString)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject != null) {
					QQConnect activeUser = QQConnectList.getInstance().activedUser;
					if (activeUser != null) {
						int buddyIndex = Util.getIntegerFromJson(jsonObject,
								"IN");
						Buddy buddy = activeUser.getBuddyWithIndex(buddyIndex);
						if (buddy == null) {
							return;
						}
						if (!buddy.isAdmin()) {
							mNoneFenceTv.setText(getString(R.string.havnot_add_fence_notice));
						}
						buddy.getFencesList().addFenceWithJson(jsonObject,
								FenceActivity.this);
						// This reads the active buddy's list, which is not necessarily the buddy
						// found by IN above.
						FenceList fenceList = QQConnectList.getInstance().activedUser
								.getActiveBuddy().getFencesList();
						TrackerLog.println(TrackerLog.getFileLineMethod(),
								"fencelist size: " + fenceList);
						if (fenceList != null) {
							mFenceList.clear();
							TrackerLog.println(
									TrackerLog.getFileLineMethod(), "fencelist:"
											+ fenceList.getAllValidFences());
							mFenceList.addAll(fenceList.getAllValidFences());
							TrackerLog.println(
									TrackerLog.getFileLineMethod(),
									"mFencelist:"
											+ fenceList.getAllValidFences());
							// For example, a reply that leaves zero valid fences shows
							// mNoneFenceLl, and one or more fences hide it.
							if (mFenceList.size() == 0) {
								mNoneFenceLl.setVisibility(View.VISIBLE);
							} else {
								mNoneFenceLl.setVisibility(View.GONE);
							}
						}
					}
				}
				if (mFencesListAdapter != null) {
					mFencesListAdapter.dataChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除围栏成功后回调
	 */
	private void SendDeleteFenceSuccCallback() {
		mFencesListAdapter.deleteFence();
	}

	/**
	 * 根据位置删除围栏
	 * 
	 * @param position
	 */
	private void deleteFence(int position) {
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			Buddy buddy = qqConnect.getActiveBuddy();
			if (buddy != null) {
				// Only admins may delete; other users get the no_admin_no_oper toast.
				if (buddy.isAdmin()) {
					FenceList fenceList = buddy.getFencesList();
					// The size check keeps a stale position from indexing past the list. The
					// request carries the fence's own index rather than the list position.
					if (fenceList != null && position < mFenceList.size()) {
						SendDeleteFence(mFenceList.get(position).getIndex());
					}
				} else {
					Toast.makeText(
							FenceActivity.this,
							TorneNexTool.getStringFromR(FenceActivity.this,
									R.string.no_admin_no_oper), Toast.LENGTH_SHORT)
							.show();
				}
			}

		}
	}

	/**
	 * 发送删除围栏请求
	 * 
	 * @param index 围栏号
	 */
	public void SendDeleteFence(int index) {
		// Finds the active user through TorneNexTool rather than QQConnectList. Without an active
		// user or buddy, nothing is sent and no dialog opens.
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ != null) {
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if (activeBuddy != null) {
				ProgressDialogUtils.getInstance().createProgressDialog(
						FenceActivity.this, getString(R.string.wait_string),
						getString(R.string.del_fence_ing), 60L,
						new ProgressDialogUtils.OnTimeOutListener() {

							@Override
							public void onTimeOut(ProgressDialogUtils pd) {
								TrackerLog.println(TrackerLog
										.getFileLineMethod(), "del_fence_timeout!");
								Toast.makeText(pd.getmCurContext(),
										R.string.del_fence_timeout, Toast.LENGTH_SHORT)
										.show();
							}

						});
				// handler is passed along; code 12 in handleMessage is the delete-success path
				// that closes the dialog.
				new SendDeleteFenceAynsc(activeQQ.getUserID(),
						activeQQ.getPassword(), activeBuddy.getImei(),
						activeBuddy.getIndex(), activeBuddy.getRole(), index,
						handler, FenceActivity.this).start();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate, so the receiver does not outlive this activity.
		unregisterReceiver(FenceBroadcastReceiver);
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnFenceBack) {
			finish();
		} else if (v == mBtnFenceAdd) {
			QQConnect qqConnect = QQConnectList.getInstance().activedUser;
			if (qqConnect != null) {
				Buddy buddy = qqConnect.getActiveBuddy();
				if (buddy != null) {
					if (buddy.isAdmin()) {
						FenceList fenceList = buddy.getFencesList();
						if (fenceList != null) {
							// Adding is allowed only while the fence list still has an invalid
							// entry. Then createModifyFence is called, a
							// tracker.action.startaddfence broadcast is sent and this screen
							// closes. With no invalid entry, the fence_top_limit toast is shown
							// instead.
							if (QQConnectList.getInstance().activedUser
									.getActiveBuddy().getFencesList()
									.hasInvalidFence()) {
								QQConnectList.getInstance().activedUser
										.getActiveBuddy().getFencesList()
										.createModifyFence();
								sendBroadcast(new Intent(
										"tracker.action.startaddfence"));
								finish();
							} else {
								Toast.makeText(
										FenceActivity.this,
										TorneNexTool.getStringFromR(
												FenceActivity.this,
												R.string.fence_top_limit), Toast.LENGTH_SHORT)
										.show();
							}
						}
					} else {
						Toast.makeText(FenceActivity.this,
								R.string.no_admin_no_oper, Toast.LENGTH_SHORT).show();
					}
				}
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Builds the shared NoticeDialog with OK on the left and Cancel on the right. OK deletes the
	 * fence at position and then dismisses the dialog; Cancel only dismisses it.
	 */
	private void showConfimDialog(final int position) {
		String text = TorneNexTool.getStringFromR(this, R.string.ensure_delete_area);
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			Buddy buddy = qqConnect.getActiveBuddy();
			if (buddy != null) {
				final NoticeDialog dialog = NoticeDialog.getInstance(this);
				dialog.setTitleText(TorneNexTool.getStringFromR(this, R.string.cue))
						.setText1(text)
						.setButtonLeftText(
								TorneNexTool.getStringFromR(this, R.string.ok_string))
						.setButtonRightText(
								TorneNexTool.getStringFromR(this,
										R.string.cancel_string))
						.setButtonLeftClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								deleteFence(position);
								dialog.dismiss();
							}
						}).setButtonRightClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				Window dialogWindow = dialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				// The dialog is two thirds of the screen width, so a 1080 px wide screen gives a
				// 720 px dialog. Its height wraps the content.
				lp.width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dialogWindow.setGravity(Gravity.CENTER);
				dialogWindow.setAttributes(lp);
				dialog.show();
			}
		}
	}
}
