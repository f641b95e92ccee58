/*
 * Runnable that reads three unread counts for one user and buddy and posts them to the activity's
 * OperateInMainThreadHandler as what 2 (chats), 3 (discover) and 4 (push). This is the same work
 * UpdateUnreadLayout does in its inline thread.
 */
package com.tornenex.tracker;

import android.os.Message;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.model.DataBaseAdapter;

class UnreadCountTask implements Runnable {
    final TrackerActivity activity;
    final QQConnect user;
    final Buddy buddy;

    UnreadCountTask(TrackerActivity activity, QQConnect user, Buddy buddy) {
        this.activity = activity;
        this.user = user;
        this.buddy = buddy;
    }

    @Override
    public void run() {
        long unreadChatsCount = DataBaseAdapter.GetDBAdapter(activity)
                .GetUnreadCountOfChats(user.getUserID(), buddy.imei);
        Message msg1 = activity.OperateInMainThreadHandler.obtainMessage();
        msg1.what = 2;
        msg1.obj = unreadChatsCount;
        activity.OperateInMainThreadHandler.sendMessage(msg1);
        long unreadDiscoverCount = user.GetDiscoverUnreadCount();
        Message msg2 = activity.OperateInMainThreadHandler.obtainMessage();
        msg2.what = 3;
        msg2.obj = unreadDiscoverCount;
        activity.OperateInMainThreadHandler.sendMessage(msg2);
        long unreadPushCount = DataBaseAdapter.GetDBAdapter(activity)
                .GetNotificationMessagesUnreadCount(user.getUserID());
        Message msg3 = activity.OperateInMainThreadHandler.obtainMessage();
        msg3.what = 4;
        msg3.obj = unreadPushCount;
        activity.OperateInMainThreadHandler.sendMessage(msg3);
    }
}
