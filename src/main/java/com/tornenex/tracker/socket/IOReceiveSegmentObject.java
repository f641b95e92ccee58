/*
 * Collects numbered segments of an incoming voice or image message from a device, then joins them
 * in index order and writes the result to the chat's file. The constructor stores a Chat row and
 * fires the init callback. Each AddSegmentData call stores a segment, fires the success callback
 * and restarts a 20-second timer. Assembly runs when the count of stored segments reaches
 * totalSegment, when the timer fires, or when ReceiveSegmentFailed is called: SaveDB joins
 * whatever is held, updates the Chat, and then the finish or timeout callback runs.
 */
package com.tornenex.tracker.socket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.tornenex.tracker.datamanager.ByteStream;
import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class IOReceiveSegmentObject {

	private final int segmentTimeout = 20;
	
	private Context context;

	private IOReceiveSegmentInterface segmentInterface = null;

	/**
	 * Segments keyed by their index; putting the same index twice replaces the earlier data, so
	 * duplicates do not raise the count.
	 */
	private SparseArray<byte[]> contentArray;
	public int totalSegment = 0; // 总共需要拼装的
	public Chat chat;
	public String imei;
	public int type;
	public Date date;
	private Timer timeoutTimer;
	public String key;
	
	/**
	 * Callbacks in firing order: Init once from the constructor, Success after every
	 * AddSegmentData call, then Finish when all segments arrived or Timeout when assembly was
	 * forced early.
	 */
	public interface IOReceiveSegmentInterface {
		void IOReceiveSegmentInitBlock(IOReceiveSegmentObject ioReceiveSegmentObject);
		void IOReceiveSegmentSuccessBlock(IOReceiveSegmentObject ioReceiveSegmentObject);
		void IOReceiveSegmentTimeoutBlock(IOReceiveSegmentObject ioReceiveSegmentObject);
		void IOReceiveSegmentFinishBlock(IOReceiveSegmentObject ioReceiveSegmentObject);
	}

	public SparseArray<byte[]> getContentArray() {
		return contentArray;
	}

	/**
	 * Receives the timer's message on the looper thread that built this object; what 1 is the
	 * receive timeout.
	 */
	Handler OperateInMainThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 接收超时
			case 1: {
				TimeoutTimer();
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public IOReceiveSegmentObject(Context context, IOReceiveSegmentInterface receiveInterface, String imei, Date date, int type, int totalSegment) {
		this.context = context;
		this.imei = imei;
		this.date = date;
		this.type = type;
		this.totalSegment = totalSegment;
		this.segmentInterface = receiveInterface;
		// The capacity is only a sizing hint; the array starts empty.
		this.contentArray = new SparseArray<byte[]>(this.totalSegment);

		// Type 2 gives suffix "voi" and type 3 gives "img"; any other type leaves the suffix
		// empty.
		String typeStr = "";
		if (type == 2) {
			typeStr = "voi";
		} else if (type == 3) {
			typeStr = "img";
		}
		key = CreateKey(imei, date, typeStr);
		this.chat = new Chat(context, imei, type,
				2, date, (type == 2) ? 0 : 1, 3, "", 0, 0, key, new Date());
		this.chat.totalSegment = totalSegment;
		// Zero here, since no segment has been added yet.
		this.chat.currentSegment = this.contentArray.size();
		// Stores the pending chat before any data arrives, so the row exists even if no segment
		// ever comes.
		DataBaseAdapter.GetDBAdapter(context).AddChat(chat);
		
		if(this.segmentInterface != null)
		{
			this.segmentInterface.IOReceiveSegmentInitBlock(this);
		}
	}

	/**
	 * Joins active user ID, imei, formatted date and suffix with no separator; e.g. user "u1",
	 * imei "86" and suffix "img" give "u1" + "86" + dateStr + "img".
	 */
	public static String CreateKey(String imei, Date date, String typeStr) {
		String dateStr = Utils.stringFromDateWithFormat(date, Utils.sdf_yMdHms_nocommond);
		String userID = QQConnectList.getInstance().activeUserID;
		String key = String.format("%s%s%s%s", userID, imei, dateStr, typeStr);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "segment data key : " + key);
		
		return key;
	}
	
	/**
	 * Cancels the pending timeout so no timeout callback fires after the caller drops this object.
	 */
	public void Clear()
	{
		DeleteTimeoutTimer();
	}

	/**
	 * 添加指定序号的分包
	 * 
	 * @param index 分包序号
	 * @param data 分包数据
	 */
	public void AddSegmentData(int index, byte[] data) {
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "add segment : " + index);
		if(contentArray == null)
		{
			contentArray = new SparseArray<byte[]>(totalSegment);
		}
		// A null segment is not stored, yet the success callback still fires and the timer is
		// still restarted.
		if(data != null){
			contentArray.put(index, data);
		}
		chat.currentSegment = contentArray.size();

		TrackerLog.println(TrackerLog.getFileLineMethod(), "current segment count : " + contentArray.size());
		
		if (segmentInterface != null)
		{
			segmentInterface.IOReceiveSegmentSuccessBlock(this);
		}

		// Restarts the 20-second window on every call, so the timeout measures silence since the
		// last segment, not total receive time.
		CreateTimeoutTimer();
		
		// 判断是否收完整
		if (contentArray.size() == totalSegment) {
			// 删除超时定时
			DeleteTimeoutTimer();
			TrackerLog.println(TrackerLog.getFileLineMethod(), "接收完整，开始拼装segment包");

			// Example: with totalSegment 3, the third distinct index makes the size 3 and assembly
			// runs here; the timer started just above has already been cancelled.
			SaveDB();
			
			if (segmentInterface != null)
			{
				segmentInterface.IOReceiveSegmentFinishBlock(this);
			}
		}
	}
	
	/**
	 * Takes the timeout path at once: what has been received is saved and the timeout callback
	 * runs.
	 */
	public void ReceiveSegmentFailed()
	{
		TimeoutTimer();
	}

	private void CreateTimeoutTimer() {
		DeleteTimeoutTimer();
		
		timeoutTimer = new Timer();
		// The TimerTask runs on the Timer's own thread, so it only posts a message and leaves the
		// work to the handler.
		timeoutTimer.schedule(new TimerTask() {
			public void run() {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "segment received timeout");
				Message msg = OperateInMainThreadHandler.obtainMessage();
				msg.what = 1;
				OperateInMainThreadHandler.sendMessage(msg);
			}
		}, 20000L); // 20秒超时
	}

	private void DeleteTimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	// 接收超时，开始拼包
	private void TimeoutTimer() {
		DeleteTimeoutTimer();
		TrackerLog.e(TrackerLog.getFileLineMethod(), "接收超时，开始拼装segment包");

		// Assembles the same way as on completion; gaps left by missing segments are skipped.
		SaveDB();
		
		if (segmentInterface != null)
		{
			segmentInterface.IOReceiveSegmentTimeoutBlock(this);
		}
	}

	/**
	 * 保存到数据库
	 */
	private void SaveDB() {
		
		ByteStream recvStream = ComponentSegmentData();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "component data length = " + recvStream.size());
		// Falls back to reading the chat from the database when the field is null.
		if(chat == null)
		{
			String userID = QQConnectList.getInstance().activeUserID;
			chat = DataBaseAdapter.GetDBAdapter(context).GetChat(userID, imei, date, 2, 0);
		}
		String filePath = chat.GetFilePath();
		File file = new File(filePath);
		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferOutputStream = null;
		
		try {
			fileOutputStream = new FileOutputStream(file);
			bufferOutputStream = new BufferedOutputStream(fileOutputStream);
			
			bufferOutputStream.write(recvStream.array(), 0, recvStream.size());	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufferOutputStream != null) {
				try {
					bufferOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// State 4 is set whether or not the write above succeeded, since write errors are only
		// logged.
		chat.state = 4;
		
		if(chat.type == 2)
		{
			// 音频录制时长
			chat.content.GetAmrDuration();
		}
		else if(chat.type == 3)
		{
			// Decodes the written image with sample size 3 to get a smaller bitmap for the
			// thumbnail; a null result skips the thumbnail.
			Bitmap bitmap = BitmapFactory.decodeFile(
					filePath, getBitmapOption(3));
			if(bitmap != null)
			{
				String nailFilePath = chat.GetNailImageFilePath();
				File nailFile = new File(nailFilePath);
				try {
					nailFile.createNewFile();
					FileOutputStream fOut = new FileOutputStream(nailFile);
					// Writes the thumbnail as JPEG at quality 100 to the path that createNewFile
					// made if absent.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Saves the chat again so the new state reaches the database.
		DataBaseAdapter.GetDBAdapter(context).AddChat(chat);
	}
	
	/**
	 * Builds decode options with the given sample size and inPurgeable set, after requesting a
	 * garbage collection.
	 */
	private BitmapFactory.Options getBitmapOption(int inSampleSize) {
		System.gc();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inSampleSize = inSampleSize;
		return options;
	}

	/**
	 * 按顺序拼装好content对应的数据
	 * 
	 * @return 拼装后的数据
	 */
	private ByteStream ComponentSegmentData() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "key = " + key);

		ByteStream dataBuffer = new ByteStream();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "total len" + dataBuffer.size());
		// Walks indices 0 to totalSegment-1 in order; e.g. with 3 segments and only 0 and 2
		// received, segment 2 follows segment 0 directly and index 1 is logged as missing. Indices
		// outside this range are never read.
		for (int i = 0; i < totalSegment; i++) {
			byte[] temp = contentArray.get(i);
			if (temp != null) {
				dataBuffer.push(temp, temp.length);
				TrackerLog.println(TrackerLog.getFileLineMethod(), "segment data is valid..... at index : " + i + ", data length : " + temp.length + "total len" + dataBuffer.size());
			}else
			{
				TrackerLog.e(TrackerLog.getFileLineMethod(), "segment data is null..... at index : " + i);
			}
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(), "dataArray Len: " + dataBuffer.size());
		return dataBuffer;
	}
}
