/*
 * Runs a loopback TCP server with one accepting thread and one thread per connection, and speaks
 * the tracker's packet format. Each packet is a header whose bytes 2–3 give the payload length and
 * bytes 4–5 a sequence number, then the payload, then a CRC-16 over everything before it; a bad
 * tag or CRC ends the connection. A login must come first. After it, heartbeats are echoed, and
 * every other packet begins with the watch's SN, whose hex string keys lastTexts, lastVoices and
 * lastPhotos and is matched as a prefix against offlineWatches. Voice uploads are rebuilt from
 * numbered segments, kept per SN and sequence, before they are handled. Replies reuse the
 * request's sequence number and are framed by the synchronized Write.
 */
package com.tornenex.tracker.stubs;

import com.tornenex.tracker.socket.IODefine;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the tracker's socket server and for the watches behind it, listening on this
 * machine. It speaks the packets that service.IOLoader sets out: it accepts the login and the
 * heartbeats, hands texts and voices to the watch and acknowledges them, answers a recording or
 * photo request with status packets and then the media, which the watch records or takes there and
 * then, in segments, answers commands, and reports a watch listed in offlineWatches as offline.
 */
public class WatchSocketServer implements Runnable
{
	private static final byte RECEIVED = IODefine.PktStatus.PKT_STATUS_RECEIVED;

	private final ServerSocket serverSocket;
	/** Imeis of the watches that are switched off. */
	public final Set<String> offlineWatches = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/** Last text, voice or photo each watch got or took, by imei prefix (the 14 digits of its SN). */
	public final Map<String, byte[]> lastTexts = new ConcurrentHashMap<String, byte[]>();
	public final Map<String, byte[]> lastVoices = new ConcurrentHashMap<String, byte[]>();
	public final Map<String, byte[]> lastPhotos = new ConcurrentHashMap<String, byte[]>();

	public WatchSocketServer(int port) throws IOException
	{
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this, "watch-socket-server").start();
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException
	{
		serverSocket.close();
	}

	/** Arguments: the port (default: the setting tracker.socket.port, else 7700), then the imeis of offline watches. */
	public static void main(String[] args) throws IOException
	{
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("tracker.socket.port", "7700"));
		WatchSocketServer server = new WatchSocketServer(port);
		server.offlineWatches.addAll(Arrays.asList(args).subList(Math.min(1, args.length), args.length));
		System.out.println("watch socket stand-in on 127.0.0.1:" + server.getPort());
	}

	public void run()
	{
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				new Thread(new Runnable() {
					public void run() {
						Serve(socket);
					}
				}, "watch-socket-connection").start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void Serve(Socket socket)
	{
		boolean loggedIn = false;
		Map<String, byte[][]> voiceSegments = new HashMap<String, byte[][]>();
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] header = new byte[IODefine.PKT_HEADER_SIZE];
				in.readFully(header);
				int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
				byte[] packet = Arrays.copyOf(header, IODefine.PKT_HEADER_SIZE + length + IODefine.CRC_LENGTH);
				in.readFully(packet, IODefine.PKT_HEADER_SIZE, length + IODefine.CRC_LENGTH);
				int crc = ((packet[packet.length - IODefine.CRC_LENGTH] & 0xFF) << 8) | (packet[packet.length - 1] & 0xFF);
				if (header[0] != IODefine.PKT_TAG || crc != Crc16(packet, packet.length - IODefine.CRC_LENGTH)) {
					return;
				}
				byte type = header[1];
				int seq = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
				byte[] payload = Arrays.copyOfRange(packet, IODefine.PKT_HEADER_SIZE, IODefine.PKT_HEADER_SIZE + length);
				if (type == IODefine.PackageType.APP_LOGIN_PKT_TYPE) {
					loggedIn = true;
					Write(out, IODefine.PackageType.APP_LOGIN_RSP_PKT_TYPE, seq, new byte[] { 0 });
					continue;
				}
				if (!loggedIn) {
					return;
				}
				if (type == IODefine.PackageType.APP_HEARTBEAT_UP_PKT_TYPE) {
					Write(out, IODefine.PackageType.APP_HEARTBEAT_DL_PKT_TYPE, seq, new byte[0]);
					continue;
				}
				byte[] sn = Arrays.copyOf(payload, IODefine.DEV_SN_LEN);
				String watch = SNString(sn);
				byte[] rest = Arrays.copyOfRange(payload, IODefine.DEV_SN_LEN, payload.length);
				if (type == IODefine.PackageType.APP_TO_DEV_VOICE_PKT_TYPE) {
					byte[][] segments = voiceSegments.get(watch + seq);
					if (segments == null) {
						segments = new byte[rest[1] & 0xFF][];
						voiceSegments.put(watch + seq, segments);
					}
					segments[rest[2] & 0xFF] = Arrays.copyOfRange(rest, 3, rest.length);
					if (Arrays.asList(segments).contains(null)) {
						continue;
					}
					voiceSegments.remove(watch + seq);
					ByteArrayOutputStream voice = new ByteArrayOutputStream();
					for (byte[] segment : segments) {
						voice.write(segment);
					}
					rest = voice.toByteArray();
				}
				if (IsOffline(watch)) {
					Write(out, IODefine.PackageType.APP_FROM_DEV_ONLINE_STATUS_PKT_TYPE, seq, Join(sn, new byte[] { 0 }));
					continue;
				}
				switch (type) {
					case IODefine.PackageType.APP_TO_DEV_TEXT_PKT_TYPE:
						lastTexts.put(watch, rest);
						System.out.println("watch " + watch + " shows the text: " + new String(rest, StandardCharsets.UTF_8));
						Status(out, seq, sn, IODefine.PackageFromDevStatusType.DEV_FROM_APP_TEXT_PKT_TYPE, RECEIVED);
						break;
					case IODefine.PackageType.APP_TO_DEV_VOICE_PKT_TYPE:
						lastVoices.put(watch, rest);
						System.out.println("watch " + watch + " got a voice of " + rest.length + " bytes");
						Status(out, seq, sn, IODefine.PackageFromDevStatusType.DEV_FROM_APP_VOICE_PKT_TYPE, RECEIVED);
						break;
					case IODefine.PackageType.APP_TO_DEV_GET_VOICE_PKT_TYPE:
						Media(out, seq, sn, IODefine.PackageFromDevStatusType.GET_VOICE_PKT_TYPE,
								IODefine.PackageType.APP_FROM_DEV_VOICE_PKT_TYPE, Recording(rest[1]), lastVoices);
						break;
					case IODefine.PackageType.APP_TO_DEV_GET_CAM_PKT_TYPE:
						Media(out, seq, sn, IODefine.PackageFromDevStatusType.GET_CAM_SHOT_PKT_TYPE,
								IODefine.PackageType.APP_FROM_DEV_CAM_PKT_TYPE, Photo(), lastPhotos);
						break;
					case IODefine.PackageType.APP_TO_DEV_SET_CMD_PKT_TYPE:
						System.out.println("watch " + watch + " carries out command " + rest[0]);
						Status(out, seq, sn, IODefine.PackageFromDevStatusType.SET_APPCMD_PKT_TYPE, RECEIVED);
						break;
					default:
						break;
				}
			}
		} catch (IOException e) {
			// the app closed the link
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private boolean IsOffline(String watch)
	{
		for (String imei : offlineWatches) {
			if (imei.startsWith(watch)) {
				return true;
			}
		}
		return false;
	}

	/** Acknowledges the request, works on it, sends the media in segments, then reports it complete. */
	private void Media(OutputStream out, int seq, byte[] sn, byte statusType, byte mediaType, byte[] media,
					   Map<String, byte[]> keep) throws IOException
	{
		Status(out, seq, sn, statusType, RECEIVED);
		Status(out, seq, sn, statusType, IODefine.PktStatus.PKT_STATUS_PROCESSING);
		keep.put(SNString(sn), media);
		String now = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
		byte[] date = new byte[6];
		for (int i = 0; i < date.length; i++) {
			// Each two-digit field of the local time is parsed as hex, so its two digits become
			// the two nibbles of one byte: a month "11" becomes 0x11.
			date[i] = (byte) Integer.parseInt(now.substring(i * 2, i * 2 + 2), 16);
		}
		int total = (media.length + IODefine.MAX_JPG_LEN - 1) / IODefine.MAX_JPG_LEN;
		for (int index = 0; index < total; index++) {
			byte[] data = Arrays.copyOfRange(media, index * IODefine.MAX_JPG_LEN,
					Math.min(media.length, (index + 1) * IODefine.MAX_JPG_LEN));
			Write(out, mediaType, seq, Join(Join(sn, date), Join(new byte[] { (byte) total, (byte) index }, data)));
		}
		Status(out, seq, sn, statusType, IODefine.PktStatus.PKT_STATUS_COMPLETED);
	}

	/** AMR-NB at 12.2 kbit/s: 50 frames of 32 bytes a second. */
	private static byte[] Recording(int seconds)
	{
		byte[] frames = new byte[Math.max(1, seconds) * 50 * 32];
		Random random = new Random();
		for (int i = 0; i < frames.length; i++) {
			// Every 32-byte frame gets the same first byte and random contents. The size matches
			// the seconds asked for, with at least one (3 s gives 6 + 4800 bytes), but no sound is
			// recorded.
			frames[i] = i % 32 == 0 ? (byte) 0x3C : (byte) random.nextInt(256);
		}
		return Join("#!AMR\n".getBytes(StandardCharsets.US_ASCII), frames);
	}

	private static byte[] Photo() throws IOException
	{
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Random random = new Random();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, random.nextInt(0x1000000));
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	private static void Status(OutputStream out, int seq, byte[] sn, byte statusType, byte status) throws IOException
	{
		Write(out, IODefine.PackageType.APP_FROM_DEV_PKT_STATUS_PKT_TYPE, seq, Join(sn, new byte[] { statusType, status }));
	}

	private static synchronized void Write(OutputStream out, byte type, int seq, byte[] payload) throws IOException
	{
		byte[] packet = new byte[IODefine.PKT_HEADER_SIZE + payload.length + IODefine.CRC_LENGTH];
		packet[0] = IODefine.PKT_TAG;
		packet[1] = type;
		packet[2] = (byte) (payload.length >> 8);
		packet[3] = (byte) payload.length;
		packet[4] = (byte) (seq >> 8);
		packet[5] = (byte) seq;
		System.arraycopy(payload, 0, packet, IODefine.PKT_HEADER_SIZE, payload.length);
		int crc = Crc16(packet, packet.length - IODefine.CRC_LENGTH);
		packet[packet.length - IODefine.CRC_LENGTH] = (byte) (crc >> 8);
		packet[packet.length - 1] = (byte) crc;
		out.write(packet);
		out.flush();
	}

	private static int Crc16(byte[] data, int length)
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

	private static String SNString(byte[] sn)
	{
		StringBuilder digits = new StringBuilder();
		for (byte b : sn) {
			digits.append(String.format("%02x", b & 0xFF));
		}
		return digits.toString();
	}

	private static byte[] Join(byte[] first, byte[] second)
	{
		byte[] joined = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}
}
