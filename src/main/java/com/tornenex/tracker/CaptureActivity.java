/*
 * Runs a camera preview on a SurfaceView and feeds every frame to a ZXing QR reader. Once a frame
 * decodes to a valid IMEI, that IMEI fills the field and no further frames arrive. The camera is
 * opened in onResume, after the camera permission on Android 6 and up, and released in onPause.
 * The preview can only start once both the camera and the surface exist, so openCamera and
 * surfaceCreated each try startPreview. Submitting checks the IMEI and a non-empty password before
 * handing both on.
 */
package com.tornenex.tracker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.miretec.tracker.R;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

import java.io.IOException;

/**
 * Reads the watch's code, its IMEI, from the camera's preview frames (or takes it typed), takes the
 * watch's admin password and opens SubscribeActivity with "imei", "password" and the
 * "device_phone" that TelephoneActivity handed on.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback,
		View.OnClickListener {

	/**
	 * Null while paused or when no camera could be opened; openCamera and onPause use this to
	 * avoid opening or releasing twice.
	 */
	private Camera mCamera;
	/**
	 * Set between surfaceCreated and surfaceDestroyed; startPreview needs it.
	 */
	private SurfaceHolder mHolder;
	private EditText mImeiEt;
	private EditText mPasswordEt;
	/**
	 * One reader is reused for all frames and reset after each attempt.
	 */
	private final QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanner_capture);
		TorneNexApplication.addActivity(this);
		mImeiEt = (EditText) findViewById(R.id.qrcode_input);
		mPasswordEt = (EditText) findViewById(R.id.passcode_edittext);
		findViewById(R.id.mo_scanner_back).setOnClickListener(this);
		findViewById(R.id.qrcode_scan_button).setOnClickListener(this);
		((SurfaceView) findViewById(R.id.mo_scanner_preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Below Android 6 the permission is granted at install, so the camera opens straight away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
		} else {
			openCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A refusal leaves the camera closed; the IMEI can still be typed in.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The callback is removed before release, so no further frame is delivered to
			// onPreviewFrame.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void openCamera() {
		// Guards against opening twice when both onResume and the permission result call this
		// method.
		if (mCamera != null) {
			return;
		}
		try {
			// Camera.open opens the first back-facing camera and throws RuntimeException when none
			// is available or it is in use.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "no camera: " + e);
		}
		if (mCamera != null) {
			mCamera.setPreviewCallback(this);
			startPreview();
		}
	}

	private void startPreview() {
		if (mCamera != null && mHolder != null) {
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
			} catch (IOException e) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "no preview: " + e);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
	}

	/** A preview frame (NV21: its first width*height bytes are the luminance) that may hold the code. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame is read as a full width-by-height luminance plane at the current preview size,
		// with no cropping and no mirroring.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text;
		try {
			text = mReader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false)))).getText().trim();
		} catch (ReaderException e) {
			// Frames without a readable code are expected and simply skipped; the next frame tries
			// again.
			return;
		} finally {
			mReader.reset();
		}
		// Only a text that Util.isIMEI accepts stops scanning. Any other code shows an error toast
		// and scanning goes on, so the toast repeats for each frame that shows that code.
		if (Util.isIMEI(text)) {
			camera.setPreviewCallback(null);
			mImeiEt.setText(text);
			mPasswordEt.requestFocus();
		} else {
			Toast.makeText(this, R.string.qrcode_error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.qrcode_scan_button) {
			finish();
			return;
		}
		String imei = mImeiEt.getText().toString().trim();
		String password = mPasswordEt.getText().toString();
		if (!Util.isIMEI(imei)) {
			Toast.makeText(this, R.string.error_enter_imei_length_prompt_string, Toast.LENGTH_SHORT).show();
		} else if (password.length() == 0) {
			Toast.makeText(this, R.string.enter_admin_password_placeholder_string, Toast.LENGTH_SHORT).show();
		} else {
			startActivity(new Intent(this, SubscribeActivity.class).putExtra("imei", imei)
					.putExtra("password", password)
					.putExtra("device_phone", getIntent().getStringExtra("device_phone")));
			finish();
		}
	}
}
