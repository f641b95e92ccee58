package com.tornenex.tracker.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.Button;

import com.tornenex.tracker.datamanager.ByteStream;
import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.socket.IODefine;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.socket.IOReceiveSegmentObject;
import com.tornenex.tracker.socket.IOSendingChatObject;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.TrackerLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The socket client: one link to the tracker's socket server for the signed-in account. It sends
 * texts, voices, requests and commands to a watch, and turns what comes back into the broadcasts
 * the screens and the status managers listen for.
 *
 * A packet is the tag 0xA7, the type, the payload length and the sequence (2 bytes each,
 * big-endian), the payload, then a CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) of every byte
 * before it, big-endian. In the payloads SN is the watch's imei as 7 BCD bytes (its first 14
 * digits) and a date is yyMMddHHmmss as 6 BCD bytes:
 * up 0x63 login: account (6 BCD bytes); down 0x6C: result, 0 accepted.
 * up 0x6B heartbeat: empty; down 0x71: empty.
 * up 0x64 text: SN, UTF-8 text. up 0x65 voice: SN, group flag, segment count, segment index, AMR.
 * up 0x67 recording, 0x68 photo, 0x69 command: SN and two parameter bytes.
 * down 0x70 status: SN, device-side type, PktStatus, for the request with the header's sequence.
 * down 0x6F online status: SN, 0 when the watch is offline, for the header's sequence.
 * down 0x6D voice, 0x72 family voice, 0x6E photo: SN, date, segment count, segment index from 0,
 * then the data.
 */
public class IOLoader implements IOSendingChatObject.IOSendingChatInterface,
		IOReceiveSegmentObject.IOReceiveSegmentInterface
{
	private static final int SENDING_CHAT_TIMEOUT = 20000;
	private static final long HEARTBEAT_INTERVAL = 30000L;
	private static final int CONNECT_TIMEOUT = 10000;

	private static IOLoader defaultObject = null;

	private Context context;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private ExecutorService writer = Executors.newSingleThreadExecutor();
	private volatile Socket socket = null;
	private Timer heartbeatTimer = null;
	private int sequence = 0;
	private SparseArray<IOSendingChatObject> sendingChats = new SparseArray<IOSendingChatObject>();
	private Map<String, IOReceiveSegmentObject> receivingSegments = new HashMap<String, IOReceiveSegmentObject>();
	private Map<String, String> imeiOfSN = new HashMap<String, String>();

	public static IOLoader getInstance(Context context)
	{
		if (defaultObject == null) {
			synchronized (IOLoader.class) {
				if (defaultObject == null) {
					defaultObject = new IOLoader(context.getApplicationContext());
				}
			}
		}
		return defaultObject;
	}

	private IOLoader(Context context)
	{
		this.context = context;
		// The queue keeps the first context it is given, so it gets the application's.
		IOPackageStatusManagerQueue.getInstance(context);
		IntentFilter filter = new IntentFilter();
		filter.addAction(GlobalAction.ActionCreator(context, "AppLoginSuccess"));
		filter.addAction(GlobalAction.ActionCreator(context, "AppLogoutSuccess"));
		context.registerReceiver(AccountBroadcastReceiver, filter);
	}

	/**
	 * The socket server's address: the settings tracker.socket.host and tracker.socket.port,
	 * which tests and the start command point at this machine.
	 */
	private static InetSocketAddress ServerAddress()
	{
		return new InetSocketAddress(System.getProperty("tracker.socket.host", "app.tracker.example"),
				Integer.parseInt(System.getProperty("tracker.socket.port", "7700")));
	}

	BroadcastReceiver AccountBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(GlobalAction.ActionCreator(context, "AppLoginSuccess"))) {
				StartHeartbeat();
			} else {
				Disconnect();
			}
		}
	};

	/** Connects and logs in now, then sends a heartbeat at each interval, reconnecting when the link dropped. */
	private void StartHeartbeat()
	{
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
		}
		heartbeatTimer = new Timer();
		heartbeatTimer.schedule(new TimerTask() {
			public void run() {
				Send(0, IODefine.PackageType.APP_HEARTBEAT_UP_PKT_TYPE, new byte[][] { new byte[0] });
			}
		}, 0, HEARTBEAT_INTERVAL);
	}

	private void Disconnect()
	{
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		writer.execute(new Runnable() {
			public void run() {
				Close(socket);
			}
		});
	}

	public void SendTextPackage(String imei, String text)
	{
		int seq = NextSequence();
		sendingChats.put(seq, new IOSendingChatObject(context, this, seq, SENDING_CHAT_TIMEOUT, imei, text));
		ByteStream payload = DevicePayload(imei);
		byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
		payload.push(bytes, bytes.length);
		Send(seq, IODefine.PackageType.APP_TO_DEV_TEXT_PKT_TYPE, new byte[][] { Bytes(payload) });
	}

	/** Sends the recorded AMR named voiceName in segments of at most MAX_VOICE_LEN bytes. */
	public void SendVoicePackage(String imei, String voiceName, int isGroup)
	{
		int seq = NextSequence();
		IOSendingChatObject task = new IOSendingChatObject(context, this, seq, SENDING_CHAT_TIMEOUT, imei, voiceName, isGroup);
		sendingChats.put(seq, task);
		byte[] voice;
		try {
			voice = ReadFile(task.chat.GetFilePath());
		} catch (IOException e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "voice file unreadable: " + e);
			task.IOSendFailed();
			return;
		}
		int total = Math.max(1, (voice.length + IODefine.MAX_VOICE_LEN - 1) / IODefine.MAX_VOICE_LEN);
		byte[][] payloads = new byte[total][];
		for (int index = 0; index < total; index++) {
			ByteStream payload = DevicePayload(imei);
			payload.push((byte) isGroup);
			payload.push((byte) total);
			payload.push((byte) index);
			int offset = index * IODefine.MAX_VOICE_LEN;
			int length = Math.min(IODefine.MAX_VOICE_LEN, voice.length - offset);
			payload.push(Arrays.copyOfRange(voice, offset, offset + length), length);
			payloads[index] = Bytes(payload);
		}
		Send(seq, IODefine.PackageType.APP_TO_DEV_VOICE_PKT_TYPE, payloads);
	}

	public void SendGetVoicePackage(String imei, byte quality, byte duration, Button button, String[] titles,
									IOPackageStatusManagerQueue.PackageStatusManagerCallBack callBack)
	{
		SendRequest(IODefine.PackageType.APP_TO_DEV_GET_VOICE_PKT_TYPE, IODefine.PackageFromDevStatusType.GET_VOICE_PKT_TYPE,
				imei, quality, duration, button, titles, callBack);
	}

	public void SendGetPhotoPackage(String imei, byte first, byte second, Button button, String[] titles,
									IOPackageStatusManagerQueue.PackageStatusManagerCallBack callBack)
	{
		SendRequest(IODefine.PackageType.APP_TO_DEV_GET_CAM_PKT_TYPE, IODefine.PackageFromDevStatusType.GET_CAM_SHOT_PKT_TYPE,
				imei, first, second, button, titles, callBack);
	}

	public void SendCommandPackage(String imei, byte command, byte parameter, Button button, String[] titles,
								   IOPackageStatusManagerQueue.PackageStatusManagerCallBack callBack)
	{
		SendRequest(IODefine.PackageType.APP_TO_DEV_SET_CMD_PKT_TYPE, IODefine.PackageFromDevStatusType.SET_APPCMD_PKT_TYPE,
				imei, command, parameter, button, titles, callBack);
	}

	private void SendRequest(byte type, int statusType, String imei, byte first, byte second, Button button,
							 String[] titles, IOPackageStatusManagerQueue.PackageStatusManagerCallBack callBack)
	{
		int seq = NextSequence();
		IOPackageStatusManagerQueue.getInstance(context).AddPackageStatusManager(seq, button, imei, statusType, titles, callBack);
		ByteStream payload = DevicePayload(imei);
		payload.push(first);
		payload.push(second);
		Send(seq, type, new byte[][] { Bytes(payload) });
	}

	private int NextSequence()
	{
		sequence = sequence % 0xFFFF + 1;
		return sequence;
	}

	private ByteStream DevicePayload(String imei)
	{
		byte[] sn = new byte[IODefine.DEV_SN_LEN];
		IODefine.String2BCD(IODefine.DEV_SN_LEN, imei, sn);
		imeiOfSN.put(SNString(sn), imei);
		ByteStream payload = new ByteStream();
		payload.push(sn, sn.length);
		return payload;
	}

	private static String SNString(byte[] sn)
	{
		byte[] digits = new byte[IODefine.DEV_SN_LEN * 2 + 1];
		IODefine.BCD2String(IODefine.DEV_SN_LEN, digits, sn);
		return new String(digits, 0, IODefine.DEV_SN_LEN * 2);
	}

	/** Writes the packets on the writer thread, then reports the result on the main thread. */
	private void Send(final int seq, final byte type, final byte[][] payloads)
	{
		writer.execute(new Runnable() {
			public void run() {
				boolean sent = true;
				try {
					for (byte[] payload : payloads) {
						Write(type, seq, payload);
					}
				} catch (IOException e) {
					TrackerLog.e(TrackerLog.getFileLineMethod(), "socket write failed: " + e);
					Close(socket);
					sent = false;
				}
				final boolean result = sent;
				mainHandler.post(new Runnable() {
					public void run() {
						SendResult(seq, result);
					}
				});
			}
		});
	}

	private void SendResult(int seq, boolean sent)
	{
		IOSendingChatObject task = sendingChats.get(seq);
		if (task != null) {
			if (sent) {
				task.IOSendSuccess();
			} else {
				task.IOSendFailed();
			}
		} else if (!sent && seq != 0) {
			IOPackageStatusManagerQueue.getInstance(context).SendFailed(seq);
		}
	}

	/** Runs on the writer thread: connects and logs in first when there is no link. */
	private void Write(byte type, int seq, byte[] payload) throws IOException
	{
		if (socket == null || socket.isClosed()) {
			String account = QQConnectList.getInstance().activeUserID;
			if (account == null) {
				throw new IOException("nobody is signed in");
			}
			Socket s = new Socket();
			s.connect(ServerAddress(), CONNECT_TIMEOUT);
			socket = s;
			StartReader(s);
			byte[] login = new byte[IODefine.APP_ACCOUNT_LEN];
			IODefine.PhoneString2BCD(account, login);
			s.getOutputStream().write(Package(IODefine.PackageType.APP_LOGIN_PKT_TYPE, 0, login));
		}
		OutputStream out = socket.getOutputStream();
		out.write(Package(type, seq, payload));
		out.flush();
	}

	static byte[] Package(byte type, int seq, byte[] payload)
	{
		ByteStream stream = new ByteStream(IODefine.PKT_HEADER_SIZE + payload.length + IODefine.CRC_LENGTH + 1);
		stream.push(IODefine.PKT_TAG);
		stream.push(type);
		stream.push((short) payload.length, true);
		stream.push((short) seq, true);
		stream.push(payload, payload.length);
		stream.push((short) Crc16(stream.array(), stream.size()), true);
		return Bytes(stream);
	}

	static int Crc16(byte[] data, int length)
	{
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	private static byte[] Bytes(ByteStream stream)
	{
		return Arrays.copyOf(stream.array(), stream.size());
	}

	private static byte[] ReadFile(String path) throws IOException
	{
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			new DataInputStream(in).readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	private void Close(Socket s)
	{
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				TrackerLog.e(TrackerLog.getFileLineMethod(), "close: " + e);
			}
		}
	}

	/** Reads packets until the link drops; each good one is handled on the main thread. */
	private void StartReader(final Socket s)
	{
		new Thread(new Runnable() {
			public void run() {
				try {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] header = new byte[IODefine.PKT_HEADER_SIZE];
					while (true) {
						in.readFully(header, 0, 1);
						if (header[0] != IODefine.PKT_TAG) {
							continue;
						}
						in.readFully(header, 1, IODefine.PKT_HEADER_SIZE - 1);
						int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
						byte[] packet = Arrays.copyOf(header, IODefine.PKT_HEADER_SIZE + length + IODefine.CRC_LENGTH);
						in.readFully(packet, IODefine.PKT_HEADER_SIZE, length + IODefine.CRC_LENGTH);
						int crc = ((packet[packet.length - 2] & 0xFF) << 8) | (packet[packet.length - 1] & 0xFF);
						if (crc != Crc16(packet, packet.length - IODefine.CRC_LENGTH)) {
							TrackerLog.e(TrackerLog.getFileLineMethod(), "bad check value, packet dropped");
							continue;
						}
						final byte type = header[1];
						final int seq = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
						final byte[] payload = Arrays.copyOfRange(packet, IODefine.PKT_HEADER_SIZE, IODefine.PKT_HEADER_SIZE + length);
						mainHandler.post(new Runnable() {
							public void run() {
								HandlePackage(type, seq, payload);
							}
						});
					}
				} catch (IOException e) {
					TrackerLog.println(TrackerLog.getFileLineMethod(), "socket closed: " + e);
				} finally {
					Close(s);
				}
			}
		}, "IOLoader-reader").start();
	}

	private void HandlePackage(byte type, int seq, byte[] payload)
	{
		if (payload.length < IODefine.DEV_SN_LEN) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "package " + type + " seq " + seq);
			return;
		}
		String sn = SNString(payload);
		String imei = imeiOfSN.containsKey(sn) ? imeiOfSN.get(sn) : sn;
		IOSendingChatObject task = sendingChats.get(seq);
		switch (type) {
			case IODefine.PackageType.APP_FROM_DEV_PKT_STATUS_PKT_TYPE:
				byte statusType = payload[IODefine.DEV_SN_LEN];
				if (task != null && (statusType == IODefine.PackageFromDevStatusType.DEV_FROM_APP_TEXT_PKT_TYPE
						|| statusType == IODefine.PackageFromDevStatusType.DEV_FROM_APP_VOICE_PKT_TYPE)) {
					task.DeviceReceivedSuccess();
				} else {
					Intent intent = new Intent(GlobalAction.ActionCreator(context, "ReceivePackageStatus"));
					intent.putExtra("imei", imei);
					intent.putExtra("type", (int) statusType);
					intent.putExtra("status", (int) payload[IODefine.DEV_SN_LEN + 1]);
					context.sendBroadcast(intent);
				}
				break;
			case IODefine.PackageType.APP_FROM_DEV_ONLINE_STATUS_PKT_TYPE:
				if (payload[IODefine.DEV_SN_LEN] != 0) {
					break;
				}
				if (task != null) {
					task.DeviceOffline();
				} else {
					context.sendBroadcast(new Intent(GlobalAction.ActionCreator(context, "ReceiveOffline")).putExtra("imei", imei));
				}
				break;
			case IODefine.PackageType.APP_FROM_DEV_VOICE_PKT_TYPE:
			case IODefine.PackageType.APP_FROM_FALIMY_VOICE_PKT_TYPE:
				ReceiveSegment(imei, 2, payload);
				break;
			case IODefine.PackageType.APP_FROM_DEV_CAM_PKT_TYPE:
				ReceiveSegment(imei, 3, payload);
				break;
			default:
				break;
		}
	}

	private void ReceiveSegment(String imei, int chatType, byte[] payload)
	{
		int at = IODefine.DEV_SN_LEN;
		byte[] digits = new byte[13];
		IODefine.BCD2String(6, digits, Arrays.copyOfRange(payload, at, at + 6));
		Date date;
		try {
			date = new SimpleDateFormat("yyMMddHHmmss", Locale.US).parse(new String(digits, 0, 12));
		} catch (Exception e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "bad segment date: " + e);
			return;
		}
		int total = payload[at + 6] & 0xFF;
		int index = payload[at + 7] & 0xFF;
		String key = IOReceiveSegmentObject.CreateKey(imei, date, chatType == 2 ? "voi" : "img");
		IOReceiveSegmentObject receiving = receivingSegments.get(key);
		if (receiving == null) {
			receiving = new IOReceiveSegmentObject(context, this, imei, date, chatType, total);
			receivingSegments.put(key, receiving);
		}
		receiving.AddSegmentData(index, Arrays.copyOfRange(payload, at + 8, payload.length));
	}

	private void BroadcastChat(String name, Chat chat, String key)
	{
		Intent intent = new Intent(GlobalAction.ActionCreator(context, name));
		intent.putExtra("chat", chat);
		if (key != null) {
			intent.putExtra("key", key);
		}
		context.sendBroadcast(intent);
	}

	@Override
	public void IOSendingChatInitBlock(IOSendingChatObject task)
	{
		BroadcastChat("SendChatInit", task.chat, null);
	}

	@Override
	public void IOSendingChatSuccessBlock(IOSendingChatObject task)
	{
		BroadcastChat("SendChatIOSuccess", task.chat, null);
	}

	@Override
	public void IOSendingChatFinishBlock(IOSendingChatObject task)
	{
		sendingChats.remove(task.tag);
		BroadcastChat(task.chat.state == 2 ? "SendChatSuccess" : "SendChatFailed", task.chat, null);
	}

	@Override
	public void IOSendingChatOfflineBlock(IOSendingChatObject task)
	{
		sendingChats.remove(task.tag);
		BroadcastChat("SendChatOffline", task.chat, null);
	}

	@Override
	public void IOSendingChatTimeoutBlock(IOSendingChatObject task)
	{
		IOSendingChatFinishBlock(task);
	}

	@Override
	public void IOReceiveSegmentInitBlock(IOReceiveSegmentObject receiving)
	{
		BroadcastChat("ReceiveChatInit", receiving.chat, null);
	}

	@Override
	public void IOReceiveSegmentSuccessBlock(IOReceiveSegmentObject receiving)
	{
		BroadcastChat("ReceiveChatSegment", receiving.chat, receiving.key);
	}

	@Override
	public void IOReceiveSegmentTimeoutBlock(IOReceiveSegmentObject receiving)
	{
		receivingSegments.remove(receiving.key);
		receiving.Clear();
		BroadcastChat("ReceiveChatFailed", receiving.chat, null);
	}

	@Override
	public void IOReceiveSegmentFinishBlock(IOReceiveSegmentObject receiving)
	{
		receivingSegments.remove(receiving.key);
		receiving.Clear();
		BroadcastChat("ReceiveChatSegmentFinish", receiving.chat, null);
	}
}
