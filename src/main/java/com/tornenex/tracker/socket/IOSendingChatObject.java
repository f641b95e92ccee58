/*
 * Tracks one outgoing text or voice chat to a device until its outcome, keeping the stored Chat
 * state in step. Each constructor saves a new Chat, starts a timeout of the given length in
 * milliseconds and fires the init callback. The socket layer then reports events: IOSendSuccess
 * marks the send but leaves the timer running to wait for the device, while DeviceReceivedSuccess,
 * DeviceOffline and IOSendFailed cancel it and settle the state. If the timer fires first, the
 * outcome depends on whether IOSendSuccess was seen.
 */
package com.tornenex.tracker.socket;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.utils.TrackerLog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class IOSendingChatObject {

	private Context context;
	
	private String imei;
	private int sendingChatType;
	private String text;
	private String voiceName;
	private Date date;
	private Timer timeoutTimer;
	private int timeout;
	/**
	 * Set when the send itself succeeds; the timeout handler reads it to choose between state 5
	 * with the finish callback and state 1 with the offline callback.
	 */
	private boolean IOSuccess;
	private boolean offline;
	public int tag;
	public Chat chat;

	private IOSendingChatInterface sendingChatInterface = null;

	public interface IOSendingChatInterface {
		void IOSendingChatInitBlock(IOSendingChatObject task);
		void IOSendingChatSuccessBlock(IOSendingChatObject task);
		void IOSendingChatFinishBlock(IOSendingChatObject task);
		void IOSendingChatOfflineBlock(IOSendingChatObject task);
		void IOSendingChatTimeoutBlock(IOSendingChatObject task);
	}

	/**
	 * Any message counts as a timeout; what is not checked because only the timer posts here.
	 */
	Handler OperateInMainThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SendingTimeoutTimer();
			super.handleMessage(msg);
		}
	};

	private static class SENDING_CHAT_TYPE {
		public static final int SENDING_CHAT_TYPE_TEXT = 0;
		public static final int SENDING_CHAT_TYPE_VOICE = 1;
	}

	/**
	 * Text chats are stored with type 1 and the text as content; the timer starts before the init
	 * callback runs.
	 */
	public IOSendingChatObject(Context context, IOSendingChatInterface sendingInterface, int tag, int timeout, String imei, String text) {
		this.context = context;
		this.sendingChatInterface = sendingInterface;
		this.sendingChatType = SENDING_CHAT_TYPE.SENDING_CHAT_TYPE_TEXT;
		this.tag = tag;
		this.imei = imei;
		this.text = text;
		this.date = new Date();
		this.timeout = timeout;
		this.chat = new Chat(this.context, this.imei, 1, 1, this.date, 1, 0, "", 0, 0, this.text, new Date());		
		DataBaseAdapter.GetDBAdapter(context).AddChat(chat);
		
		CreateSendingTimeoutTimer();
		if(this.sendingChatInterface != null)
		{
			this.sendingChatInterface.IOSendingChatInitBlock(this);
		}
	}
	
	/**
	 * Voice chats are stored with type 2, voiceName as content and isGroup passed into the Chat.
	 */
	public IOSendingChatObject(Context context, IOSendingChatInterface sendingInterface, int tag, int timeout, String imei, String voiceName, int isGroup) {
		this.context = context;
		this.sendingChatInterface = sendingInterface;
		this.sendingChatType = SENDING_CHAT_TYPE.SENDING_CHAT_TYPE_VOICE;
		this.tag = tag;
		this.imei = imei;
		this.voiceName = voiceName;
		this.date = new Date();
		this.timeout = timeout;
		this.chat =  new Chat(this.context, this.imei, 2,
				1,
				this.date,
				1, 0,
				"", 0, isGroup, this.voiceName, new Date());
		
		DataBaseAdapter.GetDBAdapter(context).AddChat(chat);
		
		CreateSendingTimeoutTimer();
		if(this.sendingChatInterface != null)
		{
			this.sendingChatInterface.IOSendingChatInitBlock(this);
		}
	}

	// 发送成功
	public void IOSendSuccess() {
		// The timer keeps running: a later DeviceReceivedSuccess settles the chat at state 2, or
		// the timeout settles it at state 5.
		IOSuccess = true;
		// 更新数据库状态
		SaveDBWithState(2);
		if (sendingChatInterface != null) {
			sendingChatInterface.IOSendingChatSuccessBlock(this);
		}
	}

	// 发送失败
	public void IOSendFailed() {
		DeleteSendingTimeoutTimer();
		// 更新数据库状态
		SaveDBWithState(1);
		if (sendingChatInterface != null) {
			sendingChatInterface.IOSendingChatFinishBlock(this);
		}
	}

	// 设备端收到成功
	public void DeviceReceivedSuccess() {
		offline = false;
		
		DeleteSendingTimeoutTimer();

		// 更新数据库状态
		SaveDBWithState(2);
		
		if (sendingChatInterface != null) {
			sendingChatInterface.IOSendingChatFinishBlock(this);
		}
	}
	
	//设备不在线
	public void DeviceOffline()
	{
		offline = true;
		
		DeleteSendingTimeoutTimer();
		// 更新数据库状态
		SaveDBWithState(5);
		
		if (sendingChatInterface != null) {
			sendingChatInterface.IOSendingChatOfflineBlock(this);
		}
	}

	private void CreateSendingTimeoutTimer() {
		// Cancels any earlier timer so only one timeout is pending.
		DeleteSendingTimeoutTimer();
		
		timeoutTimer = new Timer();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "sending timeout start:" + timeout);
		// timeout is a delay in milliseconds, e.g. 30000 fires once after 30 seconds; the task
		// only posts to the handler.
		timeoutTimer.schedule(new TimerTask() {
			public void run() {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "sending timeout");
				Message msg = OperateInMainThreadHandler.obtainMessage();
				OperateInMainThreadHandler.sendMessage(msg);
			}
		}, timeout);
	}

	private void DeleteSendingTimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	private void SendingTimeoutTimer() {
		DeleteSendingTimeoutTimer();
		// State is saved only when a callback is set; with none, the timeout just cancels the
		// timer.
		if (sendingChatInterface != null) {
			if (IOSuccess) {
				SaveDBWithState(5);		
				sendingChatInterface.IOSendingChatFinishBlock(this);
			}
			else {
				// 更新数据库状态
				SaveDBWithState(1);
				sendingChatInterface.IOSendingChatOfflineBlock(this);
			}
		}
	}
	
	/**
	 * 保存到数据库
	 */
	private void SaveDBWithState (int state) {
		// With a null chat the record is reloaded from the database and the requested state is not
		// applied; otherwise the state is set and the row saved through AddChat.
		if(chat == null){
			chat = GetChatFromDB();
		}else{
			chat.state = state;
			DataBaseAdapter.GetDBAdapter(context).AddChat(chat);
		}
	}
	
	private Chat GetChatFromDB(){
		String userID = QQConnectList.getInstance().activeUserID;
		return DataBaseAdapter.GetDBAdapter(context).GetChat(
				userID, imei, date, 1, 0);
	}
}
