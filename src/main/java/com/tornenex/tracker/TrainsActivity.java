/*
 * Splash screen that shows the logo for one second, then starts TrackerActivity and finishes
 * itself. Back is swallowed while it shows, and the logo bitmap is recycled on destroy.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.miretec.tracker.R;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;

public class TrainsActivity extends AtttacBaseActivity  {
	private ImageView iv_logo;
	/**
	 * Kept so onDestroy can recycle the decoded bitmap.
	 */
	private Bitmap logoBitmap=null;
	private Handler handler=new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trains_view);
		TorneNexApplication.addActivity(this);
		initView();
	}
	
	private void initView() {
		iv_logo = (ImageView)findViewById(R.id.iv_logo);
		logoBitmap = TorneNexTool.readBitMap(this, R.drawable.logo_no_bg);
		iv_logo.setImageBitmap(logoBitmap);
		// After 1000 ms it moves on to the tracker screen.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				startTrackerActivity();
			}
		}, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back press so the user cannot leave during the delay.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// Transition to Tracker View
	private void startTrackerActivity() {
		Intent intent = new Intent();
		intent.setClass(TrainsActivity.this, TrackerActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so back from the tracker does not
		// return here.
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// The image view is cleared first, so it never draws the recycled bitmap.
		iv_logo.setImageBitmap(null);
		if(logoBitmap != null){
			logoBitmap.recycle();
			logoBitmap=null;
			System.gc();
		}
		super.onDestroy();
	}

}
