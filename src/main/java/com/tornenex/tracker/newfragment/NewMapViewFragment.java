/*
 * Hosts an AMap MapView and forwards the fragment's lifecycle callbacks to it. The latest position
 * and fence saves are requested through async senders that report back through one Handler, whose
 * cases redraw the map. Tracks and single points arrive from TrackerActivity through the
 * MapViewDataHandle methods. Adding a fence works as a small state machine: a broadcast starts it,
 * map taps and the seek bar move and resize a preview circle, and save or cancel ends it.
 * mLastPoint is shared by the position display and the fence preview, so a new fence starts where
 * the watch was last shown.
 */
package com.tornenex.tracker.newfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.miretec.tracker.R;
import com.tornenex.tracker.ChatsActivity;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.asynchttp.SendLastWayPositionAynsc;
import com.tornenex.tracker.asynchttp.SendSetFenceAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.Fence;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.handlewaypoints.MapPoint;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;

import java.util.ArrayList;

/**
 * The map of the main screen: the active watch's latest position, a track or a point it is handed,
 * the unread badges on its buttons, and the fence being added after the fence list's add button.
 */
public class NewMapViewFragment extends Fragment implements TrackerActivity.MapViewDataHandle, View.OnClickListener {

	/** True while a navigation to the watch is shown; Back then leaves it instead of the app. */
	public static boolean isNavigation = false;

	/**
	 * Radii are in metres; the seek bar holds the distance above the minimum, so a progress of 200
	 * means 300 m.
	 */
	private static final int DEFAULT_FENCE_RADIUS = 300;
	private static final int MIN_FENCE_RADIUS = 100;

	private MapView mMapView;
	private AMap mAMap;
	private TextView mTitleTv, mTimeTv, mAddressTv, mTimeListTv, mRadiusTv;
	private ImageButton mMenuBtn, mChatBtn, mLocateBtn;
	private ImageView mPushFlagIv, mDiscoverIv;
	private View mPositionLl, mFencePanel;
	private EditText mFenceNameEt;
	private SeekBar mRadiusSeekBar;
	private Button mFenceSaveBtn, mFenceCancelBtn;

	/** What is drawn now: the watch's marker, the track, the fence being added. */
	private Marker mPositionMarker;
	private Circle mFenceCircle;
	/**
	 * Centre used by the fence preview; it is set by showPosition and by map taps, so it stays
	 * null only until one of those happens.
	 */
	private LatLng mLastPoint = null;
	/**
	 * Non-null exactly while a fence is being added; map taps and drawAddingFence do nothing
	 * otherwise.
	 */
	private Fence mAddingFence = null;

	/**
	 * Every case first closes the progress dialog, so any reply ends the wait whether it succeeded
	 * or not.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 1 leads to the latest-position display and 2 to its failure toast; 14 and 15 end a
			// fence save.
			case 1:
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				getLastWayPostitionSuccCallback();
				break;
			case 2:
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				// The isAdded() check guards the toast, because a reply can arrive after the
				// fragment has been detached.
				if (isAdded()) {
					Toast.makeText(getActivity(), R.string.get_lastway_positon_failed, Toast.LENGTH_SHORT).show();
				}
				break;
			case 14:
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				fenceSavedCallback((Fence) msg.obj);
				break;
			case 15:
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				if (isAdded()) {
					// A failed save is announced by broadcast, not shown here; mAddingFence stays
					// set, so the panel remains open for another try.
					getActivity().sendBroadcast(new Intent("fenceSettingsFailureAction"));
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	private final BroadcastReceiver mFenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("tracker.action.startaddfence".equals(intent.getAction())) {
				startAddFence();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_view_map, container, false);
		mMapView = (MapView) view.findViewById(R.id.map);
		// The MapView must receive onCreate with the saved state before getMap() is called.
		mMapView.onCreate(savedInstanceState);
		mAMap = mMapView.getMap();
		mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// Taps matter only while a fence is being added: each tap moves the preview centre
				// and redraws the circle.
				if (mAddingFence != null) {
					mLastPoint = latLng;
					drawAddingFence();
				}
			}
		});
		mTitleTv = (TextView) view.findViewById(R.id.map_title_view);
		mMenuBtn = (ImageButton) view.findViewById(R.id.left_icon);
		mPushFlagIv = (ImageView) view.findViewById(R.id.more_unread_flag);
		mChatBtn = (ImageButton) view.findViewById(R.id.map_chat_btn);
		mDiscoverIv = (ImageView) view.findViewById(R.id.map_discover_btn);
		mLocateBtn = (ImageButton) view.findViewById(R.id.map_locate_btn);
		mTimeListTv = (TextView) view.findViewById(R.id.query_waypoints_textview);
		mPositionLl = view.findViewById(R.id.map_ll);
		mTimeTv = (TextView) view.findViewById(R.id.map_tv_time);
		mAddressTv = (TextView) view.findViewById(R.id.map_tv_address);
		mFencePanel = view.findViewById(R.id.fence_bottom_rl);
		mFenceNameEt = (EditText) view.findViewById(R.id.name_edittext);
		mRadiusSeekBar = (SeekBar) view.findViewById(R.id.radius_seekbar);
		mRadiusTv = (TextView) view.findViewById(R.id.radius_textview);
		mFenceSaveBtn = (Button) view.findViewById(R.id.save_button);
		mFenceCancelBtn = (Button) view.findViewById(R.id.cancel_button);
		mMenuBtn.setOnClickListener(this);
		mChatBtn.setOnClickListener(this);
		mLocateBtn.setOnClickListener(this);
		mFenceSaveBtn.setOnClickListener(this);
		mFenceCancelBtn.setOnClickListener(this);
		// Every progress change, including the reset in startAddFence, redraws the preview;
		// drawAddingFence ignores the change when no fence is being added.
		mRadiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				drawAddingFence();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// The receiver is registered here and unregistered in onDestroyView, so the add-fence
		// broadcast is heard only while the view exists.
		getActivity().registerReceiver(mFenceReceiver, new IntentFilter("tracker.action.startaddfence"));
		showTitle();
		// The first fetch runs silently, without the progress dialog that the locate button shows.
		fetchLastWaypoint(false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		showTitle();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(mFenceReceiver);
		mMapView.onDestroy();
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v == mMenuBtn) {
			getActivity().sendBroadcast(new Intent("tracker.action.openleftmenu"));
		} else if (v == mChatBtn) {
			startActivity(new Intent(getActivity(), ChatsActivity.class));
		} else if (v == mLocateBtn) {
			fetchLastWaypoint(true);
		} else if (v == mFenceSaveBtn) {
			saveFence();
		} else if (v == mFenceCancelBtn) {
			stopAddFence();
		}
	}

	/**
	 * Returns null when no user is signed in or the user has no active watch; every caller here
	 * checks for that.
	 */
	private Buddy activeBuddy() {
		QQConnect user = TorneNexTool.fetchActiveQQ();
		return user == null ? null : user.getActiveBuddy();
	}

	private void showTitle() {
		Buddy buddy = activeBuddy();
		mTitleTv.setText(buddy == null ? "" : buddy.getNickName());
	}

	/** Asks the server for the active watch's latest position; it is shown when it arrives. */
	public void fetchLastWaypoint(boolean showDialog) {
		QQConnect user = TorneNexTool.fetchActiveQQ();
		Buddy buddy = activeBuddy();
		// Nothing is sent without a user and a watch, or once the fragment is detached, because
		// getActivity() and getString() need it attached.
		if (user == null || buddy == null || !isAdded()) {
			return;
		}
		if (showDialog) {
			ProgressDialogUtils.getInstance().createProgressDialog(getActivity(), getString(R.string.wait_string),
					getString(R.string.getting_position), 30L, null);
		}
		new SendLastWayPositionAynsc(user.getUserID(), user.getPassword(), buddy.getImei(), buddy.getIndex(),
				buddy.getRole(), handler, getActivity()).start();
	}

	/** Shows the latest position kept on the active watch. */
	public void getLastWayPostitionSuccCallback() {
		Buddy buddy = activeBuddy();
		if (buddy == null || mAMap == null) {
			return;
		}
		// Only the last entry of the list stored under LAST_POSITION_KEY is shown.
		ArrayList<MapPoint> points = buddy.fetchWaypoints(SendLastWayPositionAynsc.LAST_POSITION_KEY);
		if (points.isEmpty()) {
			return;
		}
		MapPoint point = points.get(points.size() - 1);
		showPosition(new LatLng(point.getLatitude(), point.getLongitude()), point.getTime());
	}

	private void showPosition(LatLng latLng, String time) {
		// Only one watch marker is kept: the old one is removed before the new one is added.
		if (mPositionMarker != null) {
			mPositionMarker.remove();
		}
		mPositionMarker = mAMap.addMarker(new MarkerOptions().position(latLng).icon(icon(R.drawable.map_pp_boy)));
		// This point also becomes the default centre of a new fence.
		mLastPoint = latLng;
		mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
		mPositionLl.setVisibility(View.VISIBLE);
		mTimeTv.setText(time == null ? "" : time);
		// Coordinates are shown to five decimals with US formatting, so the separator is always a
		// dot, as in 39.90421, 116.40739.
		mAddressTv.setText(String.format(java.util.Locale.US, "%.5f, %.5f", latLng.latitude, latLng.longitude));
	}

	private BitmapDescriptor icon(int resId) {
		return BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), resId));
	}

	/** The active watch was changed in the left menu: its name, and the map cleared for its position. */
	public void BuddyChangedInMoreView() {
		// clearMap removes the old watch's marker and hides its panel before the title switches.
		clearMap();
		showTitle();
		if (getActivity() instanceof TrackerActivity) {
			((TrackerActivity) getActivity()).CloseLeftMenu();
		}
	}

	/** Marks a point that lies outside one of the fences. */
	public void addBeyondFencePoint(MapPoint mapPoint, int fenceCount) {
		LatLng latLng = new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
		// These markers are not kept in fields, so only clearMap removes them.
		mAMap.addMarker(new MarkerOptions().position(latLng).title(mapPoint.getTime()).icon(icon(R.drawable.marker_danger)));
		mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
	}

	public void clearMap() {
		if (mAMap != null) {
			// clear() removes every overlay, including a fence preview, so the fields are nulled
			// to stop later remove() calls on overlays that are already gone.
			mAMap.clear();
		}
		mPositionMarker = null;
		mFenceCircle = null;
		// The views are null before onCreateView has bound them.
		if (mPositionLl != null) {
			mPositionLl.setVisibility(View.GONE);
			mTimeListTv.setVisibility(View.GONE);
		}
	}

	@Override
	public void handleWayPoints(ArrayList<MapPoint> wayPoints) {
		// Any earlier marker, track or preview is cleared first, even when the new track turns out
		// to be empty.
		clearMap();
		if (wayPoints == null || wayPoints.isEmpty()) {
			Toast.makeText(getActivity(), R.string.none_waypoints_notice, Toast.LENGTH_SHORT).show();
			return;
		}
		// Every point joins both the line and the bounds, so the camera can fit the whole track.
		PolylineOptions line = new PolylineOptions().width(8).color(0xFF1E88E5);
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		for (MapPoint point : wayPoints) {
			LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
			line.add(latLng);
			bounds.include(latLng);
		}
		mAMap.addPolyline(line);
		MapPoint first = wayPoints.get(0), last = wayPoints.get(wayPoints.size() - 1);
		mAMap.addMarker(new MarkerOptions().position(new LatLng(first.getLatitude(), first.getLongitude()))
				.title(first.getTime()).icon(icon(R.drawable.trace_marker_direct_blue)));
		mAMap.addMarker(new MarkerOptions().position(new LatLng(last.getLatitude(), last.getLongitude()))
				.title(last.getTime()).icon(icon(R.drawable.trace_marker_end_blue)));
		// The 50 px padding keeps the start and end markers away from the screen edge.
		mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
		mPositionLl.setVisibility(View.VISIBLE);
		// The panel shows the time span from the first point to the last, and the last point's
		// coordinates.
		mTimeTv.setText(first.getTime() + " - " + last.getTime());
		mAddressTv.setText(String.format(java.util.Locale.US, "%.5f, %.5f", last.getLatitude(), last.getLongitude()));
	}

	@Override
	public void handleWayPointTimeList(String timeList) {
		mTimeListTv.setText(timeList);
		mTimeListTv.setVisibility(View.VISIBLE);
	}

	@Override
	public void handleDisconnectData(LatLng latLonPoint) {
		// No time comes with this point, so the time field is left empty.
		showPosition(latLonPoint, null);
	}

	@Override
	public void handleNavigation() {
		isNavigation = false;
	}

	/**
	 * Unread counts only switch the icon, so any positive count, such as 1 or 40, looks the same.
	 */
	public void RefreshChatUnreadFlag(long count) {
		mChatBtn.setImageResource(count > 0 ? R.drawable.chatting_unread_fragment : R.drawable.chat);
	}

	public void RefreshDiscoverUnreadFlag(long count) {
		mDiscoverIv.setImageResource(count > 0 ? R.drawable.unread_discover : R.drawable.discover_enable);
	}

	public void RefreshPushUnreadFlag(long count) {
		mPushFlagIv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	/** The fence list's add button: the new fence is placed around the watch, moved by a tap on the map. */
	private void startAddFence() {
		Buddy buddy = activeBuddy();
		// Does nothing unless the fence list has prepared a fence to modify; that object is filled
		// in and sent when the user saves.
		if (buddy == null || buddy.getFencesList().getModifyFence() == null) {
			return;
		}
		mAddingFence = buddy.getFencesList().getModifyFence();
		if (mLastPoint == null) {
			// Without a shown position, the preview starts at the camera's centre.
			mLastPoint = mAMap.getCameraPosition().target;
		}
		mFenceNameEt.setText("");
		// Resets the bar to 200, which fenceRadius() turns back into 300 m; the change also
		// redraws the preview through the seek bar listener.
		mRadiusSeekBar.setProgress(DEFAULT_FENCE_RADIUS - MIN_FENCE_RADIUS);
		mFencePanel.setVisibility(View.VISIBLE);
		drawAddingFence();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "add fence " + mAddingFence.getIndex());
	}

	private int fenceRadius() {
		// Progress 0 gives the 100 m minimum, and progress 250 gives 350 m.
		return MIN_FENCE_RADIUS + mRadiusSeekBar.getProgress();
	}

	private void drawAddingFence() {
		if (mAddingFence == null) {
			return;
		}
		mRadiusTv.setText(String.valueOf(fenceRadius()));
		// The circle is replaced rather than updated, so only one preview circle is shown while
		// adding.
		if (mFenceCircle != null) {
			mFenceCircle.remove();
		}
		mFenceCircle = mAMap.addCircle(new CircleOptions().center(mLastPoint).radius(fenceRadius())
				.fillColor(0x3300AA00).strokeColor(0xFF00AA00).strokeWidth(4));
	}

	private void stopAddFence() {
		mAddingFence = null;
		mFencePanel.setVisibility(View.GONE);
		if (mFenceCircle != null) {
			mFenceCircle.remove();
			mFenceCircle = null;
		}
	}

	private void saveFence() {
		// The name is trimmed, so a name made only of spaces counts as empty and just brings up
		// the name prompt.
		String name = mFenceNameEt.getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(getActivity(), R.string.fence_name_string, Toast.LENGTH_SHORT).show();
			return;
		}
		QQConnect user = TorneNexTool.fetchActiveQQ();
		Buddy buddy = activeBuddy();
		if (user == null || buddy == null || mAddingFence == null) {
			return;
		}
		// The fence taken from the fence list is filled in place with the name, the preview centre
		// and the radius before it is sent.
		mAddingFence.name = name;
		mAddingFence.latitude = mLastPoint.latitude;
		mAddingFence.longitude = mLastPoint.longitude;
		mAddingFence.radius = fenceRadius();
		ProgressDialogUtils.getInstance().createProgressDialog(getActivity(), getString(R.string.wait_string),
				getString(R.string.set_fence_ing), 30L, null);
		new SendSetFenceAynsc(user.getUserID(), user.getPassword(), buddy.getImei(), buddy.getIndex(), buddy.getRole(),
				mAddingFence, handler, getActivity()).start();
	}

	private void fenceSavedCallback(Fence fence) {
		if (!isAdded()) {
			return;
		}
		Toast.makeText(getActivity(), R.string.set_fence_succ, Toast.LENGTH_SHORT).show();
		mAddingFence = null;
		// With mAddingFence null, map taps and seek bar changes no longer move or redraw the
		// circle.
		mFencePanel.setVisibility(View.GONE);
		// the circle drawn while adding stays as the saved fence
		mFenceCircle = null;
	}
}
