/*
 * Shows the active device's friends as round avatars with nicknames, laid over a background image,
 * and lets an admin delete a friend by long-pressing one. On the first focus change, once the
 * background has a real width, ten avatar slots are sized and placed, and then the friend list is
 * requested. The shared handler receives the reply and calls downloadData, which places each
 * friend in a random free slot. Each avatar comes from the local avatar folder, a download, or a
 * default image. friendViews keeps the same order as friendItems, so a long press can find the
 * friend that was touched.
 */
package com.tornenex.tracker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.tornenex.tracker.asynchttp.GetFriendAynsc;
import com.tornenex.tracker.asynchttp.SendDeleteFriendAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.FriendItem;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.FileUtils;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.NoticeDialog;
import com.tornenex.tracker.widget.circularimage.CircularImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.Header;

public class FriendshipActivity extends AtttacBaseActivity implements View.OnLongClickListener{
	private Context mContext;
	private ImageView mIvBackground;
	private RelativeLayout mRlBg;
	private TextView mTitleTv;
	private ImageButton btnBack;
	/**
	 * Every slot created by AddViews, kept in creation order, with textViews holding the label at
	 * the same index.
	 */
	private ArrayList<CircularImage> avatarViews = new ArrayList<CircularImage>();
	private ArrayList<TextView> textViews = new ArrayList<TextView>();
	/**
	 * The slots in use, filled by downloadData in friendItems order so that index i here is friend
	 * i.
	 */
	private ArrayList<CircularImage> friendViews = new ArrayList<CircularImage>();
	private ArrayList<TextView> friendNickNames = new ArrayList<TextView>();
	/**
	 * Ensures the slots are built and the list fetched only once, although focus changes many
	 * times.
	 */
	private boolean initializeOneFlag = false;
	private ArrayList<FriendItem> friendItems;
	private Handler handler;
	private String downloadUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendship);
		TorneNexApplication.addActivity(this);

		initHandler();
		
		mContext = this;
		
		mIvBackground = (ImageView) findViewById(R.id.friendship_bg_iv);
		mRlBg = (RelativeLayout) findViewById(R.id.friendship_bg_rl);
		btnBack = (ImageButton) findViewById(R.id.friendship_back);
		mTitleTv = (TextView) findViewById(R.id.friendship_title);
		
		//set title to nickname
		String nickName = TorneNexTool.getNicName();
		if(nickName != null && !nickName.equals("")){
			mTitleTv.setText(nickName);
		}
		
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "onWindowFocusChanged");
		// This runs here and not in onCreate because views have no measured width until layout is
		// done, so getWidth would be 0 there.
		if(!initializeOneFlag){
			initializeOneFlag = true;
			int width = mIvBackground.getWidth();
			// Keeps the background at a 399:598 aspect ratio; a width of 798 px gives a height of
			// 1196 px.
			int height = (int) (width/399.0*598.0);
			RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(width, height);
			mIvBackground.setLayoutParams(ivParams);
			
			// Arguments are size, left and top in the 399×598 grid; with width 798 this slot is
			// 150 px square at left 20 and top 346.
			AddViews(width, height, 75, 10, 173);
			AddViews(width, height, 45, 83, 106);
			AddViews(width, height, 64, 149, 66);
			AddViews(width, height, 62, 55, 274);
			AddViews(width, height, 60, 112, 206);
			AddViews(width, height, 75, 190, 145);
			
			AddViews(width, height, 83, 304, 99);
			AddViews(width, height, 56, 146, 320);
			AddViews(width, height, 60, 217, 266);
			AddViews(width, height, 58, 282, 220);
			
			fetchFriends();
		}
	}
	
	/**
	 * Converts grid values to pixels: size and left scale by width/399, top by height/598. Both
	 * the image and its label get the same params, so the nickname is drawn centred over the
	 * avatar.
	 */
	private void AddViews(int width, int height, float widthPercent, float leftPercent, float topPercent){
		float w = 399;
		float h = 598;
		CircularImage circleImageView = new CircularImage(mContext);		
		android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(widthPercent/w*width),
				(int)(widthPercent/w*width));
		layoutParams.setMargins((int)(leftPercent/w*width), (int)(topPercent/h*height), 0, 0);
		circleImageView.setLayoutParams(layoutParams);
		circleImageView.setOnLongClickListener(this);

		mRlBg.addView(circleImageView, layoutParams);	
		
		TextView textView = new TextView(mContext);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(12);
		textView.setTextColor(Color.WHITE);
		textView.setShadowLayer(1, 1,1, Color.GRAY);

		textView.setLayoutParams(layoutParams);		
		mRlBg.addView(textView, layoutParams);		
		avatarViews.add(circleImageView);
		textViews.add(textView);	
	}
	
	/**
	 * Builds the handler only if none exists. Message 1 or 3 ends the loading dialog opened in
	 * fetchFriends.
	 */
	private void initHandler() {
		if (handler == null) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {

					// request failed, obj holds the error text
					case 1:
						
						ProgressDialogUtils.getInstance().dismissProgressDialog();
				
						String errorString = (String) msg.obj;
						Toast.makeText(FriendshipActivity.this, errorString,
								Toast.LENGTH_SHORT).show();
						break;

					// friend list received
					case 3:
												
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						
						downloadData();
						break;
					// reload the friend list
					case 7:
						fetchFriends();
						break;
					default:
						break;
					}
					super.handleMessage(msg);
				}
			};
		}
	}
	
	/**
	 * Does nothing without an active account and active buddy. Otherwise it opens a loading dialog
	 * with a 30L timeout and starts GetFriendAynsc, which reports back through the shared handler.
	 */
	public void fetchFriends() {
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if(activeQQ != null){
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if(activeBuddy != null){

				ProgressDialogUtils.getInstance().createProgressDialog(this,
						getString(R.string.wait_string), getString(R.string.loading_data_prompt_string),
						30L, new ProgressDialogUtils.OnTimeOutListener() {

							@Override
							public void onTimeOut(ProgressDialogUtils dialog) {
								Toast.makeText(dialog.getmCurContext(), R.string.get_contact_timeout,
										Toast.LENGTH_SHORT).show();
							}
						});
			
				new GetFriendAynsc(activeQQ.getUserID(), activeQQ
						.getPassword(), activeBuddy.getImei(), activeBuddy.getIndex(), activeBuddy.getRole(), handler, this).start();
			}
		}
	}		
	
	/**
	 * Blanks every slot first, so friends from an earlier load don't remain after a reload.
	 */
	private void downloadData(){
		TrackerLog.println(TrackerLog.getFileLineMethod(), "downloadData");		
		for(int i=0; i<avatarViews.size();i++){
			avatarViews.get(i).setImageDrawable(null);
			textViews.get(i).setText("");
		}
		Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default);

		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if(qqConnect != null){
			Buddy buddy = qqConnect.getActiveBuddy();
			if(buddy != null){
				//get friendItem and download URL
				friendItems = buddy.getFriendItems();				
				downloadUrl = TorneNexTool.getActiveBuddy().getDownloadURL();
				
				TrackerLog.println(TrackerLog.getFileLineMethod(), "size of friendItem:"+ friendItems.size());
				
				//get circularImageViews and textViews
				ArrayList<CircularImage> tempList = new ArrayList<CircularImage>();
				ArrayList<TextView> tempTvs = new ArrayList<TextView>();

				tempList.addAll(avatarViews);
				tempTvs.addAll(textViews);
				
				friendViews.clear();
				friendNickNames.clear();				
				for(int i=0; i<friendItems.size();i++){
					Random random = new Random();
					TrackerLog.println(TrackerLog.getFileLineMethod(), "tempList.size():"+ tempList.size());
					if(tempList != null && tempList.size() > 0){						
						// Picks a free slot at random. Removing it at the same index from both
						// copies keeps each image paired with its label. With 10 slots and 3
						// friends, three different slots are filled and seven stay blank.
						int randomIndex = random.nextInt(tempList.size());
						TrackerLog.println(TrackerLog.getFileLineMethod(), "randomindex:"+ randomIndex);
						
						CircularImage tempIv = tempList.get(randomIndex);
						TextView textView = tempTvs.get(randomIndex);
						
						String nickname = friendItems.get(i).getName();
						String avatarString = friendItems.get(i).getAvatar();
						
						//convert String from base64 to utf-8
						textView.setText(TorneNexTool.getdecodeBase64(nickname));						
						 
						TrackerLog.println(TrackerLog.getFileLineMethod(), "CircularImage:"+tempIv.toString()+"  Nickname:"+nickname);
						
						//get avatar
						if(avatarString != null && !avatarString.equals("") && !downloadUrl.equals("")){
							TrackerLog.println(TrackerLog.getFileLineMethod(), "avatarString:"+avatarString+"  downloadUrl:"+downloadUrl);
							String downLoadUrlString = downloadUrl + avatarString;
							decomposeAvatar(downLoadUrlString, avatarString, tempIv);
						} else if(!nickname.equals("") && avatarString.equals("")){
							TrackerLog.println(TrackerLog.getFileLineMethod(), "get default image");
							tempIv.setImageBitmap(defaultBitmap);
						}
						
						// Appended only when a slot was found, so onLongClick can map a touched
						// view to friendItems by position.
						friendViews.add(tempIv);
						friendNickNames.add(textView);
						
						tempList.remove(randomIndex);
						tempTvs.remove(randomIndex);
					} else {
						// Reached once for each friend beyond the ten slots; such friends are not
						// shown.
						Toast.makeText(mContext, getString(R.string.get_friendship_fail), Toast.LENGTH_SHORT).show();
					}
				
				}
			}
		}
	}
	
	/**
	 * Resolves the file name inside the avatar folder. A path that escapes the folder gets the
	 * default image. A missing file is downloaded, an existing one is decoded, and a file that
	 * doesn't decode falls back to the default. Any exception also ends in the default image.
	 */
	public void decomposeAvatar(String url, String filename, CircularImage circularImage){
		String avatarDir = FileUtils.getAvatarDir(mContext);
		String imagepath = avatarDir + filename;
		try {
			File file = new File(imagepath);
			if (!isInsideDir(avatarDir, file)) {
				circularImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default));
			} else if (!file.exists()) {
				getImage(url, imagepath, circularImage);
			} else {
				Bitmap bitmap = getBitmap(imagepath);
				if (bitmap != null) {
					circularImage.setImageBitmap(getBitmap(imagepath));
				} else{
					circularImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default));
				}
			}
		} catch (Exception e) {
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"uncaught exception");
			circularImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default));
		}
	}

	/**
	 * Compares canonical paths, so "..". segments are resolved first. The trailing separator keeps
	 * a sibling such as "avatars2" from counting as inside "avatars".
	 */
	private static boolean isInsideDir(String baseDir, File file) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
    /**
     * Decodes a file into a 100×100 bitmap. The first pass reads only the bounds. The second
     * decodes with inSampleSize set to the whole part of the larger ratio to 100. For 400×300 the
     * ratios are 4 and 3, so it decodes at 100×75 and is then stretched to 100×100. An image of
     * 100×100 or smaller keeps scale 0, which Android treats as no subsampling.
     */
    public Bitmap getBitmap(String iamgepath) {
        Bitmap bitmap = null;    
        if("".equals(iamgepath)){
            bitmap = null;
        }else{
            int w = 100;
            int h = 100;
            BitmapFactory.Options opts = null;
            if(bitmap == null){
                opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                BitmapFactory.decodeFile(iamgepath, opts);
                int width = opts.outWidth;
                int height = opts.outHeight;
                float scaleWidth = 0.f, scaleHeight = 0.f;
                if (width > w || height > h) {
                    scaleWidth = ((float) width) / w;
                    scaleHeight = ((float) height) / h;
                }
                opts.inJustDecodeBounds = false;
                float scale = Math.max(scaleWidth, scaleHeight);
                opts.inSampleSize = (int) scale;
                WeakReference<Bitmap> weak = new WeakReference<Bitmap>(BitmapFactory.decodeFile(iamgepath, opts));
                bitmap = Bitmap.createScaledBitmap(weak.get(), w, h, true);
            }
        }    
        return bitmap;
    }
	
	
	/**
	 * Downloads the avatar asynchronously and accepts only the listed content types. On success it
	 * decodes the bytes, shows the bitmap on the UI thread and caches it as a quality-100 JPEG at
	 * imagepath. A failure is only logged, so the slot keeps whatever it already shows.
	 */
	private void getImage(String url, final String iamgepath, final CircularImage circleImageView) {
		AsyncHttpClient client = new AsyncHttpClient(false, 80, 1213);
		String[] allowedContentTypes = new String[] { "image/jpeg", "audio/amr" };
		client.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "getImage onFailure!");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "getImage onSuccess!");
				FriendshipActivity.this.handler.obtainMessage();
				final Bitmap bmp = BitmapFactory.decodeByteArray(responseBody, 0,responseBody.length);
				if (bmp != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							circleImageView.setImageBitmap(bmp);
						}
					});
					try {
						File file = new File(iamgepath);
						// Writes only when no file exists yet, so an avatar already cached is
						// never overwritten.
						if (!file.exists()) {
							file.createNewFile();
							FileOutputStream fos = new FileOutputStream(file);
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.flush();
							fos.close();
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public boolean onLongClick(View v) {
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if(buddy != null){
			//get friendItem
			friendItems = buddy.getFriendItems();				
			TrackerLog.println(TrackerLog.getFileLineMethod(), "size of friendVIew:"+ friendViews.size());
			for(int i=0;i<friendViews.size();i++){
				if(v == friendViews.get(i)){
					if(friendItems.get(i) != null && !"".equals(friendItems.get(i).getImei())){
						if(buddy.isAdmin()){
							showFriendDialog(friendItems.get(i).getImei(), friendItems.get(i).getName());
						}else{
							Toast.makeText(mContext, getString(R.string.no_admin_no_oper), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Confirm deletion: on OK it sends SendDeleteFriendAynsc for the friend's IMEI with the shared
	 * handler and closes the dialog. Nothing happens without an active account and buddy.
	 */
	private void showFriendDialog(final String friendImei, String nickname){
		final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
		dialog.setText1(mContext.getString(R.string.fri_tv_del, TorneNexTool.getdecodeBase64(nickname)))
				.setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
				.setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
				.setButtonLeftClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
						if(activeQQ != null){
							Buddy activeBuddy = activeQQ.getActiveBuddy();
							if(activeBuddy != null){
								new SendDeleteFriendAynsc(activeQQ.getUserID(),activeQQ.getPassword(), 
										activeBuddy.getImei(), activeBuddy.getIndex(), activeBuddy.getRole(), friendImei, handler, mContext, activeBuddy).start();
								dialog.dismiss();
							}
						}
					}
				})
				.setButtonRightClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog is two thirds of the screen width; 1080 px gives 720 px.
		lp.width = mContext.getResources().getDisplayMetrics().widthPixels * 2 / 3;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: "+lp.width +"  height: "+lp.height);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "onDestrory");
	}
	

}
