/*
 * Shows one progress dialog at a time through a lazily created singleton, with an optional
 * timeout. The dialog is held in a static field, so creating a new one first dismisses the old.
 * The title-and-message overload also starts a java.util.Timer whose task posts to a Handler. On
 * the thread that built the singleton, the Handler calls the stored listener and dismisses the
 * dialog if one is still showing.
 */
package com.tornenex.tracker.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.view.MyProgressDialog;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressDialogUtils {
    
    private Context mContext;
    private static ProgressDialog mProgressDialog;
    
    private long mTimeOut = 0;
    private OnTimeOutListener mTimeOutListener = null;
    private Timer mTimer = null;
    
    public static ProgressDialogUtils getInstance() {
        // Double-checked creation on the volatile field; the lock is a class object that other
        // code can also lock on.
        if(mProgressDialogUtils == null) {
            synchronized(QQConnectList.class) {   
              if(mProgressDialogUtils == null) {
                mProgressDialogUtils = new ProgressDialogUtils();
              }  
             }
        }
        return mProgressDialogUtils;
    }
    
    public void setTimeOut(long t, OnTimeOutListener timeOutListener) {
        mTimeOut = t;
        // A null listener keeps the previously stored one, so an earlier listener can fire for a
        // later timeout.
        if(timeOutListener != null)
            mTimeOutListener = timeOutListener;
    }
    /**
     * create a customized progress dialog
     */
    public ProgressDialog createProgressDialog(Activity activity,long time, OnTimeOutListener listener ) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = new MyProgressDialog(activity, R.style.add_dialog,null,null);
        mProgressDialog.show();

        // Here time is stored as given, with no timer started; only the other overload schedules
        // the timeout.
        if (time != 0) {
            setTimeOut(time, listener);
        }
        return mProgressDialog;
    }
    
    private static volatile ProgressDialogUtils mProgressDialogUtils = null;  
    
    public ProgressDialog createProgressDialog(Activity activity,String title,String message,long time, OnTimeOutListener listener ) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "---");

        // Cancelling the old timer stops a pending timeout from dismissing the new dialog.
        dismissProgressDialog();

        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        setmCurContext(activity);
        if (TextUtils.isEmpty(title) && activity != null) {
            title = activity.getString(R.string.wait_string);
        }
        if (TextUtils.isEmpty(message)) {
            message = "";
        }
        
        // If the activity is null or finishing, no dialog is shown and null is returned, though a
        // timer can still start.
        if (activity != null && !activity.isFinishing()) {
            mProgressDialog = new MyProgressDialog(activity, R.style.add_dialog,title,message);

            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
        
        if (time != 0) {
            // time is in seconds here: 5 becomes 5000 ms before scheduling.
            setTimeOut(time * 1000, listener);

            mTimer = new Timer();
            TimerTask timerTask = new TimerTask(){   
                public void run(){   
                    Message msg = mHandler.obtainMessage();
                    mHandler.sendMessage(msg);
                }
            };
            mTimer.schedule(timerTask, mTimeOut);
        }
        return mProgressDialog;
    }
    
    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
          TrackerLog.println(TrackerLog.getFileLineMethod(), "---");
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
        
    public interface OnTimeOutListener {
        public void onTimeOut(ProgressDialogUtils progressDialogUtils);
    }
        
    //进度对话框消息处理
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Both checks matter: a dialog dismissed earlier leaves mProgressDialog null, so a
            // late timer tick does nothing.
            if(mTimeOutListener != null && mProgressDialog != null) {
                mTimeOutListener.onTimeOut(ProgressDialogUtils.this);
                dismissProgressDialog();
            }
        }
    };

    public Context getmCurContext() {
        return mContext;
    }

    public void setmCurContext(Context mCurContext) {
        this.mContext = mCurContext;
    }
}
