package com.tornenex.tracker;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.ChatCellAdapter;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.socket.IODefine;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.FileUtils;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.SoundMeter;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.MsgListView;
import com.tornenex.tracker.view.NoticeDialog;
import com.tornenex.tracker.view.RoundProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Chat screen for the active buddy's device. It pages history from the DB, applies chat broadcasts
 * for that imei, records and sends voice, and asks the device for a recording or photo.
 */
public class ChatsActivity extends AtttacBaseActivity implements View.OnClickListener, MsgListView.IRefreshListener, SoundMeter.MediaRecorderCallBack, IOPackageStatusManagerQueue.PackageStatusManagerCallBack{
    private MsgListView listview;
    private ImageView textAudioSwitchIv, moreIv;
    private EditText textContentEt;
    private TextView sendTv;
    private Button getVoiceBtn, getImageBtn;
    private LinearLayout moreAreaLl, recordAreaLl;
    private Button recordInvidualBtn, recordGroupBtn;
    
    private String imei = "";
    private String userId = "";
    private ChatCellAdapter mAdapter;

    private DataBaseAdapter dataBase;
    private SoundMeter mSensor;
    private View rcChat_popup;
    private LinearLayout ll_cancle, releaseCancelLl;
    private RoundProgressBar mBar;
    private Timer mRecoderTimer;
    
    /**
     * At most one voice or image download thread at a time.
     */
    private Thread downloadVoiceThread = null;
    
	private Handler timerHandler = new Handler();
	
	private View activityRootView;
	
	/**
	 * True only until the first LoadChatDataFromDB call finishes.
	 */
	private boolean isFirstLoadData = true;
	/**
	 * Page size for each DB read, both on open and on every pull-to-refresh.
	 */
	private static final int MAX_COUNT_OF_LOAD_DATA_FROM_DB_ONCE = 20;
    
    /**
     * 系统广播,实现提示只对某个聊天页面显示
     */
    BroadcastReceiver ChatBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            TrackerLog.println(TrackerLog.getFileLineMethod(), "receive chat broadcast receiver : " + action);
            
            if(action.equals(GlobalAction.ActionCreator(context, "SendChatInit"))){
                Chat chat = (Chat) intent.getSerializableExtra("chat");
                if(chat != null && chat.imei.equals(imei)){
                    AddNewChat(chat);
                    SrollToBottom();
                }
            }else if(action.equals(GlobalAction.ActionCreator(context, "ReceiveChatInit"))
                    ||action.equals(GlobalAction.ActionCreator(context, "ReceiveChatSuccess"))){
                Chat chat = (Chat) intent.getSerializableExtra("chat");
                if(chat != null && chat.imei.equals(imei)){
                    AddNewChat(chat);
                    SrollToBottom();
                }
            }else if(action.equals(GlobalAction.ActionCreator(context, "SendChatFailed"))
                    ||action.equals(GlobalAction.ActionCreator(context, "SendChatSuccess"))
                    ||action.equals(GlobalAction.ActionCreator(context, "SendChatIOSuccess"))
                    ||action.equals(GlobalAction.ActionCreator(context, "SendChatOffline"))
                    ||action.equals(GlobalAction.ActionCreator(context, "ReceiveChatFailed"))
                    ||action.equals(GlobalAction.ActionCreator(context, "ReceiveChatSegmentFinish"))){
                Chat chat = (Chat) intent.getSerializableExtra("chat");
                if(chat != null){
                    if(chat.imei.equals(imei)){
                        if(action.equals(GlobalAction.ActionCreator(context, "ReceiveChatSegmentFinish"))){
                            // The last segment has arrived, so the "get record" countdown is no
                            // longer needed.
                            StopGetVoiceRecordingTimer();
                        }
                        // The search runs from the newest end and stops at the first match. The
                        // list entry and the chatMap entry are both replaced so the two stay in
                        // step.
                        for(int index = chatList.size() - 1; index >= 0; --index){
                            Chat c = chatList.get(index);
                            if(chat.imei.equals(c.imei) && chat.type == c.type  && chat.direction == c.direction
                                    && chat.roleIndexReceived == c.roleIndexReceived
                                    && chat.dateInterval == c.dateInterval){
                                chatList.set(index, chat);
                                chatMap.put(chat.GetKey(), chat);
                                mAdapter.update(chatList);
                                SrollToBottom();
                                break;
                            }
                        }
                    }
                    
                    // The offline toast is shown for any device's chat. The nickname stays empty
                    // unless chat.imei passes Util.isIMEI and a buddy with that id is found.
                    if(action.equals(GlobalAction.ActionCreator(context, "SendChatOffline"))){
                        String nickname = "";
                        if (null != imei
                                && Util.isIMEI(chat.imei)) {
                            QQConnect qqConnect = QQConnectList
                                    .getInstance().activedUser;
                            if (qqConnect != null) {
                                Buddy buddy = qqConnect
                                        .getBuddyWithID(chat.imei);
                                if (buddy != null) {
                                    nickname = buddy.getNickName();
                                }
                            }
                        }
                        Toast.makeText(context,
                                ChatsActivity.this.getString(R.string.offline_prompt, nickname), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }else if(!action.equals(GlobalAction.ActionCreator(context, "ReceiveChatTimeout"))
                    && action.equals(GlobalAction.ActionCreator(context, "ReceiveChatSegment"))){
                String key = intent.getStringExtra("key");
                
                Chat chat = (Chat) intent.getSerializableExtra("chat");
                
                if(chat != null){
                    if(chat.imei.equals(imei)){
                        for(int index = chatList.size() - 1; index >= 0; --index){
                            Chat c = chatList.get(index);
                            if(key.equals(c.GetKey()) && chat.imei.equals(c.imei) && chat.type == c.type  && chat.direction == c.direction
                                    && chat.roleIndexReceived == c.roleIndexReceived
                                    && chat.dateInterval == c.dateInterval){
                                // The progress is written into the Chat already in the list, and
                                // its bound views are updated in place without a full adapter
                                // refresh.
                                c.totalSegment = chat.totalSegment;
                                c.currentSegment = chat.currentSegment;
                                if(c.receivingProgressBar != null){
                                    c.receivingProgressBar.setMax(chat.totalSegment);
                                    c.receivingProgressBar.setProgress(chat.currentSegment);
                                }
                                if(c.receivingPersentTv != null){
                                    // A totalSegment of 0 is treated as 1 to avoid dividing by
                                    // zero. The result is clamped to 0..100, e.g. 3 of 8 segments
                                    // gives 37, and 9 of 8 gives 100.
                                    int percent = (chat.currentSegment * 100) / (chat.totalSegment == 0?1:chat.totalSegment);
                                    if(percent > 100){
                                        percent = 100;
                                    }else if(percent < 0){
                                        percent = 0;
                                    }
                                    TrackerLog.println(TrackerLog.getFileLineMethod(), "totalsegment = " + chat.totalSegment + ", currentseg = " + chat.currentSegment + ", persent = " + percent);
                                    c.receivingPersentTv.setText(String.valueOf(percent) + "%");
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    };
    
    
    Handler ChatCellAdapterHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch ( msg.what ) {
            // Codes come from ChatCellAdapter, with msg.obj holding the row position as an
            // Integer: 1 delete, 2 copy, 3 resend prompt, 5 download voice.
            case 1:{
                int deletePosition = (Integer)msg.obj;
                DeleteChat(deletePosition);
                break;
            }         
            case 2:{
                int copyPosition = (Integer)msg.obj;
                Copy(copyPosition);
                break;
            }
            case 3:{
                int position = (Integer)msg.obj;
                ShowResendDataConfirmDialog(position);
                break;
            }
            case 5:{
                int position = (Integer)msg.obj;
                // Position 5 requests are ignored when the row no longer exists.
                if(position < chatList.size()){
                    final Chat chat = chatList.get(position);
                    DownloadVoice(chat);
                }
                
                break;
            }
        }    
        super.handleMessage(msg);
        };
    };
    
    /**
     * Seconds left in the "get record" countdown, shared between the Timer thread and the main
     * thread.
     */
    private int TimerCount = 0;
    private Timer getRecordingTimer;
    /**
     * Runs on the main thread for work posted from timer and download threads: 1 countdown tick, 2
     * download finished, 3 recording progress tick.
     */
    Handler OperateInMainThreadHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                GetVoiceRecordingTimer();
                break;
            case 2:
                // Acts only while a download thread is still current. After a timeout or onDestroy
                // the field is null, so a late finish does not touch the dialog or the list.
                if (downloadVoiceThread != null
                        && !downloadVoiceThread.isInterrupted()) {
                    TrackerLog.println(TrackerLog.getFileLineMethod(),
                            "录音文件下载完成");
                    ProgressDialogUtils.getInstance()
                            .dismissProgressDialog();
                    // chatList is null after onDestroy, and this message can arrive later from the
                    // download thread.
                    if (null != mAdapter && chatList != null
                            && chatList.size() > 0) {
                        mAdapter.update(chatList);
                    }
                }
                break;
            case 3:
            {
                if(mRecoderTime >= 0){
                    // Progress is the share of the 18-second budget still left, e.g. 90 of 180
                    // ticks gives 50. It is negated for setRecordProgress. Once mRecoderTime drops
                    // below 0 the bar stops updating, though the timer keeps ticking until it is
                    // stopped.
                    TrackerLog.println(TrackerLog.getFileLineMethod(),"progress = " + ( mRecoderTime * 100 / (1000 / mRefreshProgressDuration * 18)));
                    mBar.setRecordProgress(-(mRecoderTime * 100 / (1000 / mRefreshProgressDuration * 18)));
                }
            }
                    break;               
             default:
                break;
            }
            super.handleMessage(msg);
        };
    };


    /**
     * Remaining recording ticks, each mRefreshProgressDuration ms long.
     */
    private int mRecoderTime = 0;
    private int mRefreshProgressDuration = 100;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        
        TorneNexApplication.addActivity(this);
        
        // The keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        userId = QQConnectList.getInstance().activeUserID;
        // With no active buddy, imei is empty. Only chats whose imei is empty will then match this
        // screen.
        Buddy actived = QQConnectList.getInstance().GetActivedBuddy();
        if(actived != null){
            imei = actived.imei;
        }else{
            this.imei = "";
        }
        
        this.activityRootView = findViewById(R.id.activityRoot);
        this.listview = (MsgListView) findViewById(android.R.id.list);
        this.textAudioSwitchIv = (ImageView) findViewById(R.id.iv_talk_voice);
        this.moreIv = (ImageView) findViewById(R.id.chat_more_iv);
        this.textContentEt = (EditText) findViewById(R.id.et_content);
        this.sendTv = (TextView) findViewById(R.id.tv_send);
        this.moreAreaLl = (LinearLayout) findViewById(R.id.chat_more_area_ll);
        this.recordAreaLl = (LinearLayout) findViewById(R.id.chat_record_area_ll);
        this.recordInvidualBtn = (Button) findViewById(R.id.record_individual_btn);
        this.recordGroupBtn = (Button) findViewById(R.id.record_group_btn);
        this.getVoiceBtn = (Button)findViewById(R.id.ib_get_voice);
        this.getImageBtn = (Button)findViewById(R.id.ib_get_image);
        this.rcChat_popup = findViewById(R.id.rcChat_popup);
        this.ll_cancle = (LinearLayout)findViewById(R.id.ll_cancle);
        releaseCancelLl = (LinearLayout)findViewById(R.id.release_cancel_ll);
        mBar = (RoundProgressBar) findViewById(R.id.roundProgressBar1); 
        // These are the package types the PackageStatusManager callbacks below branch on.
        // The voice type drives getVoiceBtn and the photo type drives getImageBtn.
        IOPackageStatusManagerQueue.getInstance(this).NeedRefreshController(imei, IODefine.PackageFromDevStatusType.GET_VOICE_PKT_TYPE, getVoiceBtn, this);
        IOPackageStatusManagerQueue.getInstance(this).NeedRefreshController(imei, IODefine.PackageFromDevStatusType.GET_CAM_SHOT_PKT_TYPE, getImageBtn, this);
        
        this.textAudioSwitchIv.setOnClickListener(this);
        this.moreIv.setOnClickListener(this);
        this.sendTv.setOnClickListener(this);
        this.getVoiceBtn.setOnClickListener(this);
        this.getImageBtn.setOnClickListener(this);
        
        ButtonListener listener = new ButtonListener();
        this.recordInvidualBtn.setOnClickListener(listener);
        this.recordGroupBtn.setOnClickListener(listener);
        this.recordInvidualBtn.setOnTouchListener(listener);
        this.recordGroupBtn.setOnTouchListener(listener);
        this.textContentEt.setOnTouchListener(listener);
          ((TextView) findViewById(R.id.tv_send)).setOnClickListener(this);
          ((ImageButton) findViewById(R.id.iv_back)).setOnClickListener(this);
          ((ImageView) findViewById(R.id.chat_more_iv)).setOnClickListener(this);
          ((ImageView) findViewById(R.id.iv_del)).setOnClickListener(this);
          
          ((TextView)findViewById(R.id.tv_nickname)).setText(QQConnectList.getInstance().GetActivedBuddyNickname());
          
          textContentEt.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
          textContentEt.setSingleLine(false);
          textContentEt.setHorizontallyScrolling(false);
 
          mSensor = new SoundMeter();
          mSensor.SetCallBack(this);
        
        // chatList and chatMap must exist before the adapter is built and before InitFilter, since
        // broadcasts may add chats right away.
        dataBase = DataBaseAdapter.GetDBAdapter(this);
        
        chatMap = new HashMap<String, Chat>();
        chatList = new ArrayList<Chat>();
        mAdapter = new ChatCellAdapter(this, chatList, dataBase, userId, ChatCellAdapterHandler);
        
        listview.setAdapter(mAdapter);
        // The last row is selected while the list is still empty. The real scroll comes from the
        // load below.
        listview.setSelection(listview.getCount() - 1);
        listview.setInterface(this);
        
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // A root that is more than 100 px shorter than its window is treated as the soft
                // keyboard being shown. The list is then kept scrolled to the newest message. This
                // runs on every layout pass.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    SrollToBottom();
                }
             }
        });
        
        InitFilter();
        
        // The first call loads the newest page and scrolls to the bottom.
        LoadChatDataFromDB();
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
       // Wrapping the base context lets Calligraphy apply its font settings to this activity's
       // views.
       super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }
    
    @Override
    protected void onDestroy() {
        ClearDownloadThread();
        
        // Unregistered first, because onReceive dereferences chatList and mAdapter, which are
        // nulled just below.
        unregisterReceiver(ChatBroadcastReceiver);
        
        mSensor.StopRecrod();
        
        if(mAdapter != null){
            mAdapter.Clear();
            mAdapter = null;
        }
        
        if(chatList != null){
            chatList.clear();
            chatList = null;
        }
        
        // Both timers are stopped, because their tasks post messages that touch views of this
        // activity.
        StopGetVoiceRecordingTimer();
        
        stopRecoderTimer();
        
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_back:
            finish();
            break;
        case R.id.iv_del:
            ShowDeleteAllChatConfirmDialog();
            break;
        case R.id.iv_talk_voice:
            hideDecorView();
            this.textAudioSwitchIv.setSelected(!this.textAudioSwitchIv.isSelected());
            this.moreAreaLl.setVisibility(View.GONE);
            // The switch toggles between the record panel and the text field with its send button.
            this.recordAreaLl.setVisibility(textAudioSwitchIv.isSelected() ? View.VISIBLE : View.GONE);
            this.textContentEt.setVisibility(textAudioSwitchIv.isSelected() ? View.GONE : View.VISIBLE);
            this.sendTv.setVisibility(!textAudioSwitchIv.isSelected() ? View.VISIBLE : View.GONE);
            SrollToBottom();
            break;
        case R.id.chat_more_iv:
            hideDecorView();
            this.recordAreaLl.setVisibility(View.GONE);
            this.moreAreaLl.setVisibility(View.VISIBLE);
                this.textContentEt.setVisibility(View.VISIBLE);
                //添加以下3句代码，editText可以获取焦点后打开输入法。如果已获取焦点，则无效，不能控制输入法的打开或关闭。
                this.textContentEt.setFocusable(true);
                this.textContentEt.setFocusableInTouchMode(true);
                this.textContentEt.requestFocus();
                
                this.sendTv.setVisibility(View.VISIBLE);
                this.textAudioSwitchIv.setSelected(false);
            
            SrollToBottom();
            break;
        case R.id.tv_send:
            String content = textContentEt.getText().toString();
            if(!TorneNexTool.isEmpty(content)){
                SendTextContent(content);
            }else{
                Toast.makeText(this, getString(R.string.cannot_send_empty_message), Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.ib_get_voice:
            GetDeviceRecord();
            break;
        case R.id.ib_get_image:
            GetDevicePhoto();
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onRefresh() {
        int preLength = this.chatList.size();
        LoadChatDataFromDB();
        int length = this.chatList.size();
        // Older pages come back from the DB and sort to the top, since the list is ascending by
        // localDateInterval. Selecting the number of rows just added keeps the previous first row
        // in view, e.g. 20 rows before and 40 after selects 20.
        int index = length - preLength;
        listview.setSelection(index);
        listview.refreshComplete();
    }
    
    @Override
    public void onScroll() {
        // Scrolling the list closes the keyboard and both panels and returns to text input.
        hideDecorView();
        this.moreAreaLl.setVisibility(View.GONE);
        this.recordAreaLl.setVisibility(View.GONE);
        this.textContentEt.setVisibility(View.VISIBLE);
      //添加以下3句代码，editText可以获取焦点后打开输入法。如果已获取焦点，则无效，不能控制输入法的打开或关闭。
        this.textContentEt.setFocusable(true);
        this.textContentEt.setFocusableInTouchMode(true);
        this.textContentEt.requestFocus();
        this.sendTv.setVisibility(View.VISIBLE);
        this.textAudioSwitchIv.setSelected(false);
        
    }
    
    /*************  record ********************/

    @Override
    public void MediaRecordStart() {
        TrackerLog.println(TrackerLog.getFileLineMethod(),"start record");
        startRecoderTimer();
        vissibleRecoder();
    }


    @Override
    public void MediaRecordEnd() {
        stopRecoderTimer();
        TrackerLog.println(TrackerLog.getFileLineMethod(),"stop record");
        // Both buttons are re-enabled here, because pressing one record button disables the other
        // on ACTION_DOWN.
        recordGroupBtn.setEnabled(true);
        recordInvidualBtn.setEnabled(true);
        // willCancel is set by dragging more than 30 px above the record button. A cancelled take,
        // or one whose GetDuration is below 1, is deleted instead of sent.
        if (mSensor.willCancel) {
            mSensor.deleteRecordFile(this);
        } else {
                if (mSensor.GetDuration() >= 1) {
                SendVoice(mSensor.GetFileName(), mSensor.isGrouop ? 1 : 0, mSensor.GetDuration());   
                } else {
                    mSensor.deleteRecordFile(this);
                    Toast.makeText(this, "录音时间太短", Toast.LENGTH_SHORT).show();
                }
            
        }
        rcChat_popup.setVisibility(View.GONE);
    }

    /**
     * 显示录音弹窗
     */
    private void vissibleRecoder() {
        rcChat_popup.setVisibility(View.VISIBLE);
        ll_cancle.setVisibility(View.VISIBLE);
        releaseCancelLl.setVisibility(View.GONE);
    }

    private void InitFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(GlobalAction.ActionCreator(this, "SendChatInit"));
        filter.addAction(GlobalAction.ActionCreator(this, "ReceiveChatInit"));
        filter.addAction(GlobalAction.ActionCreator(this, "SendChatOffline"));
        filter.addAction(GlobalAction.ActionCreator(this, "SendChatFailed"));
        filter.addAction(GlobalAction.ActionCreator(this, "SendChatOffline"));
        filter.addAction(GlobalAction.ActionCreator(this, "SendChatSuccess"));
        filter.addAction(GlobalAction.ActionCreator(this, "SendChatIOSuccess"));
        filter.addAction(GlobalAction.ActionCreator(this, "ReceiveChatFailed"));
        filter.addAction(GlobalAction.ActionCreator(this, "ReceiveChatSegment"));
        filter.addAction(GlobalAction.ActionCreator(this, "ReceiveChatSuccess"));
        filter.addAction(GlobalAction.ActionCreator(this, "ReceiveChatSegmentFinish"));
        registerReceiver(ChatBroadcastReceiver, filter);
    }

    private List<Chat> chatList;
    private Map<String, Chat> chatMap;
    
    private void LoadTestData(){
      String imei = QQConnectList.getInstance().GetActivedBuddy().imei;
      
      Chat chat1 = new Chat(this,imei, 3, 2, new Date(), 1, 4, "", 0, 0, "test", new Date());
      
      AddChat(chat1);
      Collections.sort(chatList, new ChatCellComparator());
      mAdapter.update(chatList);
      
      if(isFirstLoadData){
          SrollToBottom();
      }
    }
    
    private void LoadChatDataFromDB() {
        // chatList.size() is the offset for the next page of 20, so each pull loads the next older
        // batch. Rows already present are skipped by AddChat through chatMap.
        List<Chat> cs = dataBase.GetChatsList(userId, imei, chatList.size(),
                MAX_COUNT_OF_LOAD_DATA_FROM_DB_ONCE);
        if (cs == null || cs.size() <= 0) {
            if(!isFirstLoadData){
                Toast.makeText(this, "没有更多记录",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            for (int index = 0; index < cs.size(); ++index) {
                final Chat chat = cs.get(index);
                if (chat != null) {
                    if (chat.state == 0) {

                        {
                            long timeInterval = new Date().getTime();
                            // dateInterval is compared with getTime(), so it is in milliseconds.
                            // abs() makes a timestamp in the future count as elapsed time too.
                            long diff = Math.abs(timeInterval - chat.dateInterval) / 1000;
                            // 发送超过20秒仍未完成则标记为状态1
                            long time = 20;
                            // A state 0 chat older than 20 s is moved to state 1 and saved at
                            // once. A newer one gets a timer that fires a full 20 s after this
                            // load, not after the remaining time. The timer writes to the DB from
                            // the Timer thread.
                            if (diff > time) {
                                chat.state = 1;
                                dataBase.AddChat(chat);
                            } else {
                                Timer timer = new Timer();

                                timer.schedule(new TimerTask() {

                                    @Override
                                    public void run() {
                                        chat.state = 1;
                                        dataBase.AddChat(chat);
                                    }
                                }, time * 1000);
                            }
                        }

                    } else if (chat.state == 3) {

                        {
                            long timeInterval = new Date().getTime();
                            long diff = Math.abs(timeInterval - chat.dateInterval) / 1000;
                            // 超过120秒仍未完成则标记为状态4
                            long time = 120;
                            // Same rule as for state 0, with a 120-second window, moving state 3
                            // to state 4.
                            if (diff > time) {
                                chat.state = 4;
                                dataBase.AddChat(chat);
                            } else {
                                Timer timer = new Timer();

                                timer.schedule(new TimerTask() {

                                    @Override
                                    public void run() {
                                        chat.state = 4;
                                        dataBase.AddChat(chat);
                                    }
                                }, time * 1000);
                            }
                        }
                    }
                    
                    AddChat(chat);
                }
            }
            Collections.sort(chatList, new ChatCellComparator());
            mAdapter.update(chatList);

            if (this.isFirstLoadData) {
                SrollToBottom();
            }
        }

        // Cleared after the first call whether or not rows came back. From then on, an empty
        // result shows "no more records" instead of staying silent, and loading no longer scrolls
        // to the bottom.
        this.isFirstLoadData = false;
    }
    
    private void AddChat(Chat chat){
        if(chat != null){
            String key = chat.GetKey();
            // GetKey is the identity. chatMap and chatList are changed together so the same
            // message is never listed twice, whether it arrives from the DB or from a broadcast. A
            // null chat is only logged.
            if(!chatMap.containsKey(key)){
                chatMap.put(key, chat);
                chatList.add(chat);
            }
        }else{
            TrackerLog.e(TrackerLog.getFileLineMethod(), "new chat is null...............");
        }
    }
    
    private void hideDecorView()
    {
        // peekDecorView does not create the decor, so it can be null early on. The keyboard is
        // hidden only when a window token exists.
        final View view = getWindow().peekDecorView();
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    private void AddNewChat(Chat chat){
        AddChat(chat);
        // Re-sorted after every insert, because a broadcast chat may belong anywhere in time
        // order.
        Collections.sort(chatList, new ChatCellComparator());
        mAdapter.update(chatList);
        SrollToBottom();
    }
    
    private void SendTextContent(String text){
        IOLoader.getInstance(this).SendTextPackage(imei, text);
        this.textContentEt.setText("");
    }

    private void SendVoice(String name,int isGroup, int duration){
        IOLoader.getInstance(this).SendVoicePackage(imei, name, isGroup);
    }
    
    private void DeleteChat(int index){
        if(chatList != null && chatList.size() >= 1){
            // index must be a valid row position. The DB row is deleted before the list entry.
            Chat chat = chatList.get(index);
            dataBase.DeleteChat(userId, chat);
            chatList.remove(index);
            mAdapter.update(chatList);
        }
    }
    
    private void Copy(int index){
        if(chatList != null && chatList.size() >= 1){
            Chat chat = chatList.get(index);
            if(chat.type == 1){
                //得到剪贴板管理器
                ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                // Only type 1 chats have text to copy.
                cmb.setText(chat.content.text);
                TrackerLog.println(TrackerLog.getFileLineMethod(), "复制成功");
            }
        }
    }
    
    private void deleteAllChats(){
        dataBase.DeleteAllChats(userId, imei);
        chatList.clear();
        mAdapter.update(chatList);
        Toast.makeText(this, "删除记录成功", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * The old row is removed from the DB and the list before the same content is queued again.
     * Type 1 resends text and type 2 resends voice with its group flag.
     */
    private void Resend(int index){
        if(chatList != null && index >= 0 && index < chatList.size()){
            Chat chat = chatList.get(index);
            dataBase.DeleteChat(userId, chat);
            chatList.remove(index);
            mAdapter.update(chatList);
            if(chat.type == 1){
                IOLoader.getInstance(this).SendTextPackage(chat.imei, chat.content.text);
            }else if(chat.type == 2){
                IOLoader.getInstance(this).SendVoicePackage(chat.imei, chat.content.voiceName, chat.isGroup);
            }else{
                TrackerLog.e(TrackerLog.getFileLineMethod(), "chat is unkonow type : " + chat.type);
            }
        }else{
            TrackerLog.e(TrackerLog.getFileLineMethod(), "");
        }
    }
    
    private void ClearDownloadThread(){
        if(downloadVoiceThread != null){
            downloadVoiceThread.interrupt();
            downloadVoiceThread = null;
        }
    }

    public void DownloadVoice(Chat chat){
        // Only one download runs at a time. Any previous thread is interrupted and dropped before
        // a new one starts.
        ClearDownloadThread();
        if(chat != null){
            ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.cue), getString(R.string.downloading_record_prompt_string), 200L,
                    new ProgressDialogUtils.OnTimeOutListener() {
                        @Override
                        public void onTimeOut(ProgressDialogUtils progressDialogUtils) {
                            ProgressDialogUtils.getInstance().dismissProgressDialog();
                            Toast.makeText(ChatsActivity.this, "文件下载失败", Toast.LENGTH_SHORT).show();
                            downloadVoiceThread.interrupt();
                            downloadVoiceThread = null;
                        }
                    });
            
            downloadVoiceThread = new Thread(){
                @Override
                public void run() {
                    try {
                        DownVoiceFile(chat);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            downloadVoiceThread.start();
        }
    }

    /**
     * 下载录音或图片文件
     * 
     */
    private void DownVoiceFile(Chat chat) {
                try {
                    URL fileUrl = new URL(chat.servicePath);
                    URLConnection conn = fileUrl.openConnection();
                    if (conn.getReadTimeout() == 5) {
                            TrackerLog.println(TrackerLog.getFileLineMethod(),
                                    "---------->   当前网络有问题");
                    }
                    InputStream is = conn.getInputStream();
                    String fileDirName = null;
                    
                    String tmpFileName = null;
                    // Type 2 is a voice file saved as .amr, and type 3 is an image saved as .jpg.
                    // Both return early when their directory is unavailable.
                    if(chat.type == 2){
                        fileDirName = FileUtils.GetAmrAudioDir(this);
                        if(fileDirName == null){
                            // Returning here still runs the finally block, which posts what = 2 to
                            // the main thread.
                            return;
                        }
                        // The download goes to a "temp"-prefixed file and is renamed to the final
                        // path only after the stream is fully written. A half-written file
                        // therefore never sits at voicePath or imagePath.
                        tmpFileName = fileDirName + "temp" + chat.content.voiceName + ".amr";
                    }else if(chat.type == 3){
                        fileDirName = FileUtils.GetJpgImageDir(this);
                        if(fileDirName == null){
                            return;
                        }
                        tmpFileName = fileDirName + "temp" + chat.content.imageName + ".jpg";
                    }
                    
                    File myFile = new File(tmpFileName);
                    if(myFile.exists() && myFile.isFile()){
                        myFile.delete();
                    }
                    myFile.createNewFile();
                    
                    OutputStream os = new FileOutputStream(myFile);
                    byte buf[] = new byte[1024];
                    while (true) {
                        int numread = is.read(buf);
                        // read returns -1 at end of stream. Zero is also treated as the end.
                        if (numread <= 0) {
                            break;
                        }
                        os.write(buf, 0, numread);
                    }
                    os.flush();
                    os.close();
                    is.close();
                    if (chat.type == 2){
                        String dst = chat.content.voicePath;
                        File desFile = new File(dst);
                        myFile.renameTo(desFile);
                    }else if(chat.type == 3){
                        String dst = chat.content.imagePath;
                        File desFile = new File(dst);
                        myFile.renameTo(desFile);
                        // Only image chats are marked read and saved again after download.
                        chat.hasRead = 1;
                        DataBaseAdapter adapter = DataBaseAdapter.GetDBAdapter(this);
                        adapter.AddChat(chat);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // This finally block runs on success and on every caught failure alike. It
                    // logs "success" either way and then works on whatever file is at the final
                    // path.
                    TrackerLog.println("success");
                    if (chat.type == 2){
                        chat.content.GetAmrDuration();
                    }else if(chat.type == 3){
                        
                        // Decoded with inSampleSize 3 to cut memory before writing the thumbnail.
                        // A null bitmap, such as from a missing or unreadable file, skips the
                        // thumbnail.
                        Bitmap mp = BitmapFactory.decodeFile(chat.content.imagePath, getBitmapOption(3));
                        if(mp != null){
                            String fileName = chat.GetNailImageFilePath();
                            File myFile = new File(fileName);
                            try {
                                myFile.createNewFile();
    
                                FileOutputStream fOut = new FileOutputStream(
                                        myFile);
                                mp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                fOut.flush();
                                fOut.close();
                                
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                    Message msg = OperateInMainThreadHandler.obtainMessage();
                    msg.what = 2;
                    OperateInMainThreadHandler.sendMessage(msg);
                }
    }
    
    private BitmapFactory.Options getBitmapOption(int inSampleSize) {
        // A collection is requested before decoding, and the options ask for a purgeable bitmap.
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inSampleSize = inSampleSize;
        return options;
    }
    
    class ChatCellComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            // Ascending by localDateInterval, equal times compare as 0. Comparing instead of
            // subtracting avoids overflow when the long difference is cast to int.
            return ((Chat)o1).localDateInterval > ((Chat)o2).localDateInterval ? 1 : (((Chat)o1).localDateInterval < ((Chat)o2).localDateInterval ? -1 : 0);
        }
    }
    
	private void GetDeviceRecord() {
		// Four button captions, in this order, are handed over together with the button.
		String[] titleArray = {
				getString(R.string.wait_for_get_record),
				getString(R.string.getting_record),
				getString(R.string.progress_record),
				getString(R.string.finish_get_record) };
		IOLoader .getInstance(this)
				.SendGetVoicePackage(
						imei,
						IODefine.RecordQualityType.AUD_REC_QUALITY_AMR_7_95,
						(byte) 11,
						getVoiceBtn, titleArray, this);
	}

	private void GetDevicePhoto() {
		String[] titleArray = {
				getString(R.string.wait_for_get_photo),
				getString(R.string.getting_photo),
				getString(R.string.progress_photo),
				getString(R.string.finish_get_photo) };
		IOLoader.getInstance(this).SendGetPhotoPackage(imei,
				(byte) 0,
				(byte) 0, getImageBtn, titleArray, this);
	}
    
    private class ButtonListener implements View.OnTouchListener, View.OnClickListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int[] location = new int[2];
            v.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
            if (v.getId() == R.id.record_individual_btn) { // 个人录音
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mSensor.StopRecrod();
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) { // touch down, start record
                    vissibleRecoder();
                    recordGroupBtn.setEnabled(false);
                    // The name is userId + imei + a timestamp to the second.
                    String filename = userId + imei + Utils.sdf_yMdHms_nocommond.format(new Date());
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "record file name = " + filename);
                    mSensor.StartRecord(filename, ChatsActivity.this);
                    mSensor.isGrouop = false;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) { // relative position
                    // getRawY is in screen coordinates and location[1] is the button's top in the
                    // window. Moving above that line minus 30 px arms cancel, and moving back
                    // disarms it.
                    if (event.getRawY() < location[1] - 30) {
                        TrackerLog.println(TrackerLog.getFileLineMethod(),"release cancel : (" + event.getRawY() + ", " + (location[1] - 30) + ")");
                        mSensor.willCancel = true;
                        ll_cancle.setVisibility(View.GONE);
                        releaseCancelLl.setVisibility(View.VISIBLE);
                    } else {
                        mSensor.willCancel = false;
                        ll_cancle.setVisibility(View.VISIBLE);
                        releaseCancelLl.setVisibility(View.GONE);
                    }
                }
            } else if (v.getId() == R.id.record_group_btn) { // 群组录音
                if(event.getAction() == MotionEvent.ACTION_UP){
                    mSensor.StopRecrod();
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) { // touch down, start record
                    recordInvidualBtn.setEnabled(false);
                    String filename = userId + imei + Utils.sdf_yMdHms_nocommond.format(new Date());
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "record file name = " + filename);
                    mSensor.StartRecord(filename, ChatsActivity.this);
                    mSensor.isGrouop = true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) { // relative position
                    if (event.getRawY() < location[1] - 30) {
                        TrackerLog.println(TrackerLog.getFileLineMethod(),"release cancel : (" + event.getRawY() + ", " + (location[1] - 30) + ")");
                        mSensor.willCancel = true;
                        ll_cancle.setVisibility(View.GONE);
                        releaseCancelLl.setVisibility(View.VISIBLE);
                    } else {
                        mSensor.willCancel = false;
                        ll_cancle.setVisibility(View.VISIBLE);
                        releaseCancelLl.setVisibility(View.GONE);
                    }
                }
            } else if (v.getId() == R.id.et_content) {
                recordAreaLl.setVisibility(View.GONE);
                moreAreaLl.setVisibility(View.GONE);
            }
                
          // false lets the views keep their own touch handling, so the click listener still fires
          // and the EditText still takes focus.
          return false;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.record_individual_btn) {
                TrackerLog.println(TrackerLog.getFileLineMethod(),"record_individual_btn ---> Click");
            } else if (v.getId() == R.id.record_group_btn) {
   
                TrackerLog.println(TrackerLog.getFileLineMethod(),"record_group_btn ---> Click");
            }
        }
    }

    @Override
    public void PackageStatusManagerNormal(IOPackageStatusManagerQueue.PackageStatusManager manager) {
        if (manager != null) {
            if (manager.imei.equals(imei)) {
                int packageType = manager.packageType;
                if (packageType == IODefine.PackageFromDevStatusType.GET_VOICE_PKT_TYPE) {
                    // For a voice, "received" starts an 11-tick countdown on getVoiceBtn, "processing" stops
                    // it, and "reject" shows the rejection toast.
                    if (manager.commandStatus == IODefine.PktStatus.PKT_STATUS_RECEIVED) {
                        StartGetVoiceRecordingTimer(11);
                    } else if (manager.commandStatus == IODefine.PktStatus.PKT_STATUS_PROCESSING) {
                        StopGetVoiceRecordingTimer();
                    }
                    else if(manager.commandStatus == IODefine.PktStatus.PKT_STATUS_REJECT){
                    	Toast.makeText(ChatsActivity.this, 
                    			getString(R.string.get_voice_reject_prompt, 
                        				QQConnectList.getInstance().GetActivedBuddyNickname()), 
                        				Toast.LENGTH_SHORT).show();
                    }
                    
                } else if (packageType == IODefine.PackageFromDevStatusType.GET_CAM_SHOT_PKT_TYPE) {
                    if(manager.commandStatus == IODefine.PktStatus.PKT_STATUS_REJECT){
                    	Toast.makeText(ChatsActivity.this, 
                    			getString(R.string.get_photo_reject_prompt, 
                        				QQConnectList.getInstance().GetActivedBuddyNickname()), 
                        				Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }
    }

    @Override
    public void PackageStatusManagerFailed(IOPackageStatusManagerQueue.PackageStatusManager manager) {
    	if (manager != null) {
            Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
            // This callback matches against the currently active buddy's imei rather than the imei
            // field.
            if (buddy != null && manager.imei.equals(buddy.imei)) {
                int packageType = manager.packageType;
                if (packageType == IODefine.PackageFromDevStatusType.GET_VOICE_PKT_TYPE) {
                    Toast.makeText(
                            ChatsActivity.this,
                            getString(
                                    R.string.function_failed_formate,
                                    getString(R.string.get_record_title)),
                            Toast.LENGTH_SHORT).show();
                } else if (packageType == IODefine.PackageFromDevStatusType.GET_CAM_SHOT_PKT_TYPE) {
                    Toast.makeText(
                            ChatsActivity.this,
                            getString(R.string.function_failed_formate,
                                    getString(R.string.get_photo_title)),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void PackageStatusManagerFinish(IOPackageStatusManagerQueue.PackageStatusManager manager) {
        if(manager != null && manager.imei.equals(imei)){
            int packageType = manager.packageType;
                if(packageType == IODefine.PackageFromDevStatusType.GET_VOICE_PKT_TYPE){
                	StopGetVoiceRecordingTimer();
                    getVoiceBtn.setText(getString(R.string.get_record_title));
                }else if(packageType == IODefine.PackageFromDevStatusType.GET_CAM_SHOT_PKT_TYPE){
                    getImageBtn.setText(getString(R.string.get_photo_title));
                }
            // The finished manager is removed from the queue by its sequence, but only for this
            // device.
            IOPackageStatusManagerQueue.getInstance(ChatsActivity.this).ClearManager(manager.sequence);
        }
    }

    @Override
    public void PackageStatusManagerOffline(IOPackageStatusManagerQueue.PackageStatusManager manager) {
          // The offline prompt does not check manager.imei.
          Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
            if(buddy != null){
                String nickname = buddy.getNickName();
                Toast.makeText(ChatsActivity.this, getString(R.string.offline_prompt, nickname), Toast.LENGTH_SHORT).show();
            }
    }

    @Override
    public void PackageStatusManagerTimeout(IOPackageStatusManagerQueue.PackageStatusManager manager) {
          if(manager != null){
        	  TrackerLog.println(TrackerLog.getFileLineMethod(), "manager.imei = " + manager.imei + ", imei = " + imei);
            if(manager.imei.equals(imei)){
                int packageType = manager.packageType;
                if(packageType == IODefine.PackageFromDevStatusType.GET_VOICE_PKT_TYPE){
                    getVoiceBtn.setText(getString(R.string.get_record_title));
                }else if(packageType == IODefine.PackageFromDevStatusType.GET_CAM_SHOT_PKT_TYPE){
                    getImageBtn.setText(getString(R.string.get_photo_title));
                }
            }
            // The timeout toast is shown for any buddy of the active user, while the button
            // captions are reset only for this screen's device. For other package types the toast
            // text stays empty.
            QQConnect qc = QQConnectList.getInstance().activedUser;
            if(qc != null){
                Buddy buddy = qc.getBuddyWithID(manager.imei);
                if(buddy != null){
                    String noote = "";
                    if(manager.packageType == IODefine.PackageFromDevStatusType.GET_VOICE_PKT_TYPE){
                        noote = getString(R.string.function_timeout_formate, getString(R.string.get_record_title));
                    }else if(manager.packageType == IODefine.PackageFromDevStatusType.GET_CAM_SHOT_PKT_TYPE){
                        noote = getString(R.string.function_timeout_formate, getString(R.string.get_photo_title));
                    }
                    Toast.makeText(ChatsActivity.this, noote, Toast.LENGTH_SHORT).show();
                }
            }
          }
    }

    private void StartGetVoiceRecordingTimer(int timerCount) {
        // The count is set before the old timer is cancelled, so only one countdown timer ever
        // runs. The first tick runs at delay 0, so a start of 11 first shows 10.
        this.TimerCount = timerCount;
        StopGetVoiceRecordingTimer();
        getRecordingTimer = new Timer();
        getRecordingTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Decremented on the Timer thread and read on the main thread in
                // GetVoiceRecordingTimer.
                TimerCount--;
                Message msg = OperateInMainThreadHandler.obtainMessage();
                msg.what = 1;
                OperateInMainThreadHandler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    private void StopGetVoiceRecordingTimer() {
        if (getRecordingTimer != null) {
            getRecordingTimer.cancel();
            getRecordingTimer.purge();
            getRecordingTimer = null;
        }
    }

    private void GetVoiceRecordingTimer() {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "timer count : " + TimerCount);
        // At zero or below the countdown stops and the button switches to the "getting record"
        // text.
        if (TimerCount <= 0) {
            StopGetVoiceRecordingTimer();
            getVoiceBtn.setText(getString(R.string.getting_record));// 正在录音
        } else {
            getVoiceBtn.setText(getString(R.string.record_timer_prompt, TimerCount));// 剩下多少秒
        }
    }    
    
    private void SrollToBottom(){
        // The selection happens 200 ms later, and getCount is read at that time, so rows added in
        // between are included.
        timerHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                listview.setSelection(listview.getCount() - 1);
            }
        }, 200);
    }
    
    private void ShowResendDataConfirmDialog(final int index){
        
        final NoticeDialog dialog = NoticeDialog.getInstance(this);
        dialog.setTitleText(TorneNexTool.getStringFromR(this, R.string.cue))
            .setText1(TorneNexTool.getStringFromR(this, R.string.resend_msg))
                .setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.resend)).setButtonLeftClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Resend(index);
                        dialog.dismiss();
                    }
                })
                .setButtonRightText(TorneNexTool.getStringFromR(this, R.string.cancel_string)).setButtonRightClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The dialog is the screen width less Utils.dip2px(this, 80), centred, with its height
        // fitting the content.
        lp.width = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(this, 80);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialog.show();
    }
    
    

    private void ShowDeleteAllChatConfirmDialog(){
        final NoticeDialog dialog = NoticeDialog.getInstance(this);
        dialog.setText1(TorneNexTool.getStringFromR(this, R.string.del_all_talk))
                .setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.ok_string)).setButtonLeftClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        deleteAllChats();
                        dialog.dismiss();
                    }
                })
                .setButtonRightText(TorneNexTool.getStringFromR(this, R.string.cancel_string)).setButtonRightClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(this, 80);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialog.show();
    }

    private void startRecoderTimer() {
        // Starting value is 1000 / mRefreshProgressDuration * 18 ticks, so 1000 / 100 * 18 = 180
        // ticks of 100 ms, i.e. 18 seconds. Integer division means mRefreshProgressDuration must
        // stay between 1 and 1000, or this becomes 0 and the progress division in handler case 3
        // divides by zero.
        mRecoderTime = 1000/mRefreshProgressDuration * 18;
        mBar.setProgress(mRecoderTime);
        if(mRecoderTimer != null){
            mRecoderTimer.cancel();
            // Any running recorder timer is cancelled first so two timers never decrement
            // mRecoderTime together.
            mRecoderTimer.purge();
            mRecoderTimer = null;
        }
        
        mRecoderTimer = new Timer();
        mRecoderTimer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                mRecoderTime--;
                Message msg = OperateInMainThreadHandler.obtainMessage();
                msg.what = 3;
                OperateInMainThreadHandler.sendMessage(msg);
            }
        }, 0, mRefreshProgressDuration);
    }
    
    private void stopRecoderTimer() {
        if(mRecoderTimer != null){
            mRecoderTimer.cancel();
            mRecoderTimer.purge();
            mRecoderTimer = null;
        }
    }

}
