/*
 * Tracks requests sent to a device and shows their progress on a button. A process-wide queue
 * holds one manager per request; creating a manager registers a broadcast receiver, disables the
 * button, starts a timeout and notifies its callback. Status broadcasts that match the manager's
 * imei and type move it through the PktStatus states, re-arming or cancelling the timer.
 * Completion, rejection, timeout, send failure or going offline schedules a revert one second
 * later. The revert re-enables the button, reports finish, and messages the queue, which drops the
 * manager and unregisters its receiver. Timer threads post to Handlers so that button work runs on
 * the Handler's thread.
 */
package com.tornenex.tracker.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.TrackerLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IOPackageStatusManagerQueue {
	/**
	 * Only the first caller's Context is kept; later calls to getInstance ignore their argument.
	 */
	private static IOPackageStatusManagerQueue defaultOject = null;
	private Context context = null;
	private List<PackageStatusManager> managerQueue = null;
	
	public static IOPackageStatusManagerQueue getInstance(Context context)
	{
		if(defaultOject == null) {
			synchronized (IOPackageStatusManagerQueue.class) {
				if(defaultOject == null) {
					defaultOject = new IOPackageStatusManagerQueue(context);
				}
			}
		}
		return defaultOject;
	}

	private IOPackageStatusManagerQueue(Context context)
	{
		this.context = context;
		managerQueue = new ArrayList<PackageStatusManager>();
	}

	public void ClearManagerQueue()
	{
		if(managerQueue != null && managerQueue.size() > 0) {
			for(int i = 0 ; i < managerQueue.size() ; i++) {
				PackageStatusManager manager = managerQueue.get(i);
			}
		}
	}

	/**
	 * Only the first manager with this sequence is removed. Clear then cancels its timer,
	 * unregisters its receiver and drops its callback.
	 */
	public void ClearManager(int sequence)
	{
		if(managerQueue != null) {
			for(int i = 0 ; i < managerQueue.size() ; i++) {
				PackageStatusManager manager = managerQueue.get(i);
				if(manager != null && manager.sequence == sequence) {
					managerQueue.remove(i);
					manager.Clear();
					break;
				}
			}
		}
	}

	/**
	 * The manager's constructor already starts the request: it registers a receiver, disables the
	 * button, starts the timer and calls PackageStatusManagerNormal before the manager is added to
	 * the list. Duplicate sequences are not checked for.
	 */
	public void AddPackageStatusManager(int sequence, Button parentController, String imei, int packageType,
										String[] titles, PackageStatusManagerCallBack callBack)
	{
		PackageStatusManager manager = new PackageStatusManager(context, sequence, parentController,
																imei, packageType, titles, callBack,
																RebackHandler);
		managerQueue.add(manager);
	}

	public void SendFailed(int sequence)
	{
		if(managerQueue != null && managerQueue.size() > 0) {
			for(int i = 0 ; i < managerQueue.size() ; i++) {
				PackageStatusManager manager = managerQueue.get(i);
				if(manager != null && manager.sequence == sequence) {
					manager.SendFailed();
					break;
				}
			}
		}
	}

	/**
	 * Moves the first pending request with the same imei and type onto a new button and redraws
	 * it. A true result tells the caller that such a request is still in flight.
	 */
	public boolean NeedRefreshController(String imei, int type, Button newController)
	{
		boolean flag = false;
		
		if(managerQueue != null && managerQueue.size() > 0) {
			for(int i = 0 ; i < managerQueue.size() ; i++) {
				PackageStatusManager manager = managerQueue.get(i);
				if(manager != null && manager.imei.equals(imei) && manager.packageType == type) {
					flag = true;
					manager.RefreshParentController(newController);
					break;
				}
			}
		} 

		return flag;
	}

	/**
	 * Like the method above, but also replaces the callback, so later events go to the new
	 * listener.
	 */
	public boolean NeedRefreshController(String imei, int type, Button newController,
										 PackageStatusManagerCallBack callBack)
	{
		boolean flag = false;
		
		if(managerQueue != null && managerQueue.size() > 0) {
			for(int i = 0 ; i < managerQueue.size() ; i++) {
				PackageStatusManager manager = managerQueue.get(i);
				if(manager != null && manager.imei.equals(imei) && manager.packageType == type) {
					flag = true;
					manager.RefreshParentControllerAndCallback(newController, callBack);
					break;
				}
			}
		} 

		return flag;
	}

	/**
	 * Matches on the command code parsed from the new button's tag, so the tag must be a String
	 * holding an integer or parseInt throws.
	 */
	public boolean NeedRefreshCommandController(String imei, Button newController,
												PackageStatusManagerCallBack callBack)
	{
		boolean flag = false;
		
		if(managerQueue != null && managerQueue.size() > 0) {
			for(int i = 0 ; i < managerQueue.size() ; i++) {
				PackageStatusManager manager = managerQueue.get(i);
				int type = manager.packageCommandType;
				int newType = Integer.parseInt((String)newController.getTag());
				if(manager != null && manager.imei.equals(imei) && type == newType) {
					flag = true;
					manager.RefreshParentControllerAndCallback(newController, callBack);
					break;
				}
			}
		} 

		return flag;
	}
	
	/**
	 * what 1 carries a finished manager. The contains check makes a repeated message for the same
	 * manager do nothing, because it was already removed and cleared.
	 */
	Handler RebackHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 1:
					PackageStatusManager manager = (PackageStatusManager)msg.obj;
					if(managerQueue != null && managerQueue.contains(manager)) {
						managerQueue.remove(manager);
						manager.Clear();
					}
					break;
				default:
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	

	/**
	 * One pending request; as an inner class it reaches the queue's state, and it posts its own
	 * removal through rebackHandler.
	 */
	public class PackageStatusManager
	{
		private Context context = null;
		public int sequence = 0;
		public Button parentController = null;
		public String imei ="";
		/**
		 * Holds a PktStatus value, which also indexes titleArray for the button text.
		 */
		public int commandStatus = 0;
		public int packageType = 0;
		/**
		 * Set only for SET_APPCMD_PKT_TYPE requests whose button has a tag; otherwise it stays 0.
		 */
		public int packageCommandType = 0;
		private PackageStatusManagerCallBack callBack = null;
		private Timer commandTimeoutTimer = null;
		/**
		 * Timeouts are in milliseconds. The RECEIVED constants apply while waiting in READY, and
		 * the COMPLETE constants apply after a RECEIVED status arrives.
		 */
		private static final int LOCATE_RECEIVED_TIMEOUT = 20000;
		private static final int LOCATE_COMPLETE_TIMEOUT = 20000;
		private static final int GETPHOTO_RECEIVED_TIMEOUT = 20000;
		private static final int GETPHOTO_COMPLETE_TIMEOUT = 120000;
		private static final int GETVOICE_RECEIVED_TIMEOUT = 20000;
		private static final int GETVOICE_COMPLETE_TIMEOUT = 120000;
		private static final int COMMAND_RECEIVED_TIMEOUT = 20000;
		private static final int COMMAND_COMPLETE_TIMEOUT = 20000;

		private String[] titleArray = null;
		private Handler rebackHandler = null;
		
		/**
		 * Fields are assigned before InitFilter and StartSendCommand, because both use context,
		 * the button and the callback.
		 */
		public PackageStatusManager(Context context, int sequence, Button parentController, String imei,
									int packageType, String[] titleArray, PackageStatusManagerCallBack callBack, 
									Handler rebackHandler)
		{
			this.context = context;
			this.callBack = callBack;
			this.sequence = sequence;
			this.packageType = packageType;
			this.imei = imei;
			this.titleArray = titleArray;
			this.parentController = parentController;
			this.rebackHandler = rebackHandler;
			if(this.parentController != null && this.packageType == IODefine.PackageFromDevStatusType.SET_APPCMD_PKT_TYPE) {
				Object object = this.parentController.getTag();
				if(object != null) {
					this.packageCommandType = Integer.parseInt((String)object);
				}
			}
			InitFilter();
			
			StartSendCommand();
		}
		
		private void InitFilter()
		{
			IntentFilter intentFilterReceivePackageStatus = new IntentFilter();
			intentFilterReceivePackageStatus.addAction(GlobalAction.ActionCreator(context, "ReceivePackageStatus"));
			intentFilterReceivePackageStatus.addAction(GlobalAction.ActionCreator(context, "ReceiveOffline"));
			context.registerReceiver(PackageManagerBroadcastReceiver, intentFilterReceivePackageStatus);
		}
		
		/**
		 * The receiver field is set to null after unregistering, so a second Clear skips it. Any
		 * error from unregisterReceiver is swallowed. Dropping the callback keeps revert messages
		 * that are still pending from notifying anyone.
		 */
		public void Clear()
		{
			DeleteCommandTimeoutTimer();
			if(PackageManagerBroadcastReceiver != null) {
				try {
					context.unregisterReceiver(PackageManagerBroadcastReceiver);
					PackageManagerBroadcastReceiver = null;
				} catch (Exception e) {
				
				}
			}

			callBack = null;
		}
		
		/**
		 * Starts in READY, so the first timer uses the RECEIVED timeout, for example 20000 ms for
		 * a locate request.
		 */
		private void StartSendCommand()
		{
			commandStatus = IODefine.PktStatus.PKT_STATUS_READY;
			
			RefreshParentControllerWithCurrentState();
			
			CreateCommandTimeoutTimer();
			
			if(callBack != null) {
				callBack.PackageStatusManagerNormal(this);
			}
		}
		
		/**
		 * The timeout timer is left running here; the revert scheduled one second later cancels
		 * it.
		 */
		private void ReceiveOffline()
		{
			RevertControllerStateTimer();
			
			if(callBack != null) {
				callBack.PackageStatusManagerOffline(this);
			}
		}
		
		public void RefreshParentController(Button newController)
		{
			this.parentController = newController;
			
			RefreshParentControllerWithCurrentState();
			
			if(callBack != null) {
				callBack.PackageStatusManagerNormal(this);
			}
		}

		public void RefreshParentControllerAndCallback(Button newController, PackageStatusManagerCallBack newCallBack)
		{
			this.parentController = newController;
			this.callBack = newCallBack;
			
			RefreshParentControllerWithCurrentState();
			
			if(callBack != null) {
				callBack.PackageStatusManagerNormal(this);
			}
		}
		
		/**
		 * Example: a camera-shot request that gets RECEIVED re-arms the timer for 120000 ms. A
		 * SET_APPCMD request that gets RECEIVED is treated as done at once. The title is redrawn
		 * before the status changes, so its button shows the RECEIVED title. PROCESSING keeps the
		 * running timer. Unknown values revert without cancelling it here.
		 */
		private void CommandPktStatusDecomposor(int status)
		{
			this.commandStatus = status;
			
			RefreshParentControllerWithCurrentState();
			
			switch(commandStatus) {
				case IODefine.PktStatus.PKT_STATUS_READY:
					break;
				case IODefine.PktStatus.PKT_STATUS_RECEIVED:
					if(packageType == IODefine.PackageFromDevStatusType.SET_APPCMD_PKT_TYPE) {
						//手机命令不需'完成状态'，故即使'收到'也认为是命令已完成状态;
						DeleteCommandTimeoutTimer();
						commandStatus = IODefine.PktStatus.PKT_STATUS_COMPLETED;
						RevertControllerStateTimer();
					} else {
						CreateCommandTimeoutTimer();
					}
					break;
				case IODefine.PktStatus.PKT_STATUS_PROCESSING:
					break;
				case IODefine.PktStatus.PKT_STATUS_COMPLETED:
					DeleteCommandTimeoutTimer();
					RevertControllerStateTimer();
					break;
				case IODefine.PktStatus.PKT_STATUS_REJECT:
					DeleteCommandTimeoutTimer();
					RevertControllerStateTimer();
					break;
				default:
					RevertControllerStateTimer();
					break;
			}

			if(callBack != null) {
				callBack.PackageStatusManagerNormal(this);
			}
		}

		/**
		 * Each call makes a fresh one-shot Timer that posts what 2 after 1000 ms, so repeated
		 * calls cause repeated reverts. The later reverts find no callback and a manager that has
		 * already left the queue.
		 */
		private void RevertControllerStateTimer()
		{
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					Message msg = OpreateInMainThreadHandler.obtainMessage();
					msg.what = 2;
					OpreateInMainThreadHandler.sendMessage(msg);
				}
			};

			timer.schedule(task, 1000);
		}

		/**
		 * Runs on the Handler's thread. Finish is reported before the removal message, because
		 * removal's Clear drops the callback.
		 */
		private void RevertControllerState()
		{
			DeleteCommandTimeoutTimer();
			
			parentController.setEnabled(true);

			if(callBack != null) {
				callBack.PackageStatusManagerFinish(this);
			}
			// The ended request leaves the queue, which also unregisters its receiver.
			rebackHandler.obtainMessage(1, this).sendToTarget();
		}
		
		/**
		 * Any status change disables the button first. Statuses 0 to 3 then take their title from
		 * titleArray, while REJECT keeps the current text.
		 */
		private void RefreshParentControllerWithCurrentState()
		{
			if(parentController != null) {
				parentController.setEnabled(false);
				switch(commandStatus) {
					case IODefine.PktStatus.PKT_STATUS_READY:
						RefreshTitle(false);
						break;
					case IODefine.PktStatus.PKT_STATUS_RECEIVED:
						RefreshTitle(false);
						break;
					case IODefine.PktStatus.PKT_STATUS_PROCESSING:
						RefreshTitle(false);
						break;
					case IODefine.PktStatus.PKT_STATUS_COMPLETED:
						RefreshTitle(false);
						break;
					case IODefine.PktStatus.PKT_STATUS_REJECT:
						break;
					default:
						break;
				}
			}
		}

		/**
		 * Status values outside titleArray leave the text and the enabled state as they were.
		 */
		private void RefreshTitle(boolean enable)
		{
			if(commandStatus >= 0 && commandStatus < titleArray.length) {
				if(parentController != null) {
					parentController.setText(titleArray[commandStatus]);
					parentController.setEnabled(enable);
				}
			}
		}
		
		/**
		 * Combinations not listed keep the 1 ms default. A READY request of an unlisted package
		 * type therefore times out almost at once.
		 */
		private int GetTimeoutValue(int packageType, int commandStatus)
		{
			int timeout = 1;
			
			switch(packageType) {
				case IODefine.PackageFromDevStatusType.GET_LOC_PKT_TYPE:
					switch(commandStatus) {
						case IODefine.PktStatus.PKT_STATUS_READY:
							timeout = LOCATE_RECEIVED_TIMEOUT;
							break;
						case IODefine.PktStatus.PKT_STATUS_RECEIVED:
							timeout = LOCATE_COMPLETE_TIMEOUT;
							break;
						case IODefine.PktStatus.PKT_STATUS_PROCESSING:
							break;
						case IODefine.PktStatus.PKT_STATUS_COMPLETED:
							break;
						case IODefine.PktStatus.PKT_STATUS_REJECT:
							break;
						default:
							break;
					}
					break;
				case IODefine.PackageFromDevStatusType.GET_VOICE_PKT_TYPE:
					switch(commandStatus) {
						case IODefine.PktStatus.PKT_STATUS_READY:
							timeout = GETVOICE_RECEIVED_TIMEOUT;
							break;
						case IODefine.PktStatus.PKT_STATUS_RECEIVED:
							timeout = GETVOICE_COMPLETE_TIMEOUT;
							break;
						case IODefine.PktStatus.PKT_STATUS_PROCESSING:
							break;
						case IODefine.PktStatus.PKT_STATUS_COMPLETED:
							break;
						case IODefine.PktStatus.PKT_STATUS_REJECT:
							break;
						default:
							break;
					}
					break;
				case IODefine.PackageFromDevStatusType.GET_CAM_SHOT_PKT_TYPE:
					switch(commandStatus) {
						case IODefine.PktStatus.PKT_STATUS_READY:
							timeout = GETPHOTO_RECEIVED_TIMEOUT;
							break;
						case IODefine.PktStatus.PKT_STATUS_RECEIVED:
							timeout = GETPHOTO_COMPLETE_TIMEOUT;
							break;
						case IODefine.PktStatus.PKT_STATUS_PROCESSING:
							break;
						case IODefine.PktStatus.PKT_STATUS_COMPLETED:
							break;
						case IODefine.PktStatus.PKT_STATUS_REJECT:
							break;
						default:
							break;
					}
					break;
				case IODefine.PackageFromDevStatusType.SET_APPCMD_PKT_TYPE:
					switch(commandStatus) {
						case IODefine.PktStatus.PKT_STATUS_READY:
							timeout = COMMAND_RECEIVED_TIMEOUT;
							break;
						case IODefine.PktStatus.PKT_STATUS_RECEIVED:
							timeout = COMMAND_COMPLETE_TIMEOUT;
							break;
						case IODefine.PktStatus.PKT_STATUS_PROCESSING:
							break;
						case IODefine.PktStatus.PKT_STATUS_COMPLETED:
							break;
						case IODefine.PktStatus.PKT_STATUS_REJECT:
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			
			return timeout;
		}

		/**
		 * The old timer is cancelled first, so at most one timeout is pending. The timer thread
		 * only posts what 1, and CommandTimeout runs on the Handler's thread.
		 */
		private void CreateCommandTimeoutTimer(){
			DeleteCommandTimeoutTimer();
			
			int timeout = GetTimeoutValue(packageType, commandStatus);
			
			commandTimeoutTimer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					Message msg = OpreateInMainThreadHandler.obtainMessage();
					msg.what = 1;
					OpreateInMainThreadHandler.sendMessage(msg);
				}
			};

			commandTimeoutTimer.schedule(task, timeout);
		}

		private void DeleteCommandTimeoutTimer()
		{
			if(commandTimeoutTimer != null){
				commandTimeoutTimer.cancel();
				commandTimeoutTimer = null;
			}
		}

		/**
		 * The revert is delayed by one second, while the timeout callback fires right away.
		 */
		private void CommandTimeout()
		{
			DeleteCommandTimeoutTimer();
			
			RevertControllerStateTimer();
			
			if(callBack != null) {
				callBack.PackageStatusManagerTimeout(this);
			}
		}
		
		/**
		 * Called through the queue when sending fails; it follows the same path as a timeout but
		 * reports PackageStatusManagerFailed.
		 */
		public void SendFailed()
		{
			DeleteCommandTimeoutTimer();
			
			RevertControllerStateTimer();
			
			if(callBack != null) {
				callBack.PackageStatusManagerFailed(this);
			}
		}
		
		/**
		 * Status broadcasts must match both type and imei; an absent type or status extra reads as
		 * 0. Offline broadcasts only need a matching imei.
		 */
		BroadcastReceiver PackageManagerBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				TrackerLog.println(TrackerLog.getFileLineMethod(), "receive chat broadcast receiver : " + action);
				if(action.equals(GlobalAction.ActionCreator(context, "ReceivePackageStatus"))) {
					String imei = intent.getStringExtra("imei");
					int packageType = intent.getIntExtra("type", 0);
					int packageStatus = intent.getIntExtra("status", 0);
					if(packageType == PackageStatusManager.this.packageType && imei.equals(PackageStatusManager.this.imei)) {
						CommandPktStatusDecomposor(packageStatus);
					}
				} else if(action.equals(GlobalAction.ActionCreator(context, "ReceiveOffline"))) {
					String imei = intent.getStringExtra("imei");
					if(imei.equals(PackageStatusManager.this.imei)) {
						ReceiveOffline();
					}
				}
			};
		};
		
		/**
		 * what 1 is a timeout and what 2 is a delayed revert. The Handler is bound to the looper
		 * of the thread that built the manager.
		 */
		Handler OpreateInMainThreadHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case 1:
						CommandTimeout();
						break;
					case 2:
						RevertControllerState();
						break;
					default:
						break;
				}
				
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Normal fires on start, on each status change and on each rebind. Finish fires on revert, and
	 * Timeout, Failed and Offline fire on their events before that revert.
	 */
	public interface PackageStatusManagerCallBack
	{
		public void PackageStatusManagerNormal(PackageStatusManager manager);	
		public void PackageStatusManagerFinish(PackageStatusManager manager);
		public void PackageStatusManagerTimeout(PackageStatusManager manager);
		public void PackageStatusManagerFailed(PackageStatusManager manager);
		public void PackageStatusManagerOffline(PackageStatusManager manager);
	}
}
