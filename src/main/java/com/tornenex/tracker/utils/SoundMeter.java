/*
 * Runs one MediaRecorder per take. StartRecord configures it for AMR-NB from the microphone into
 * the named file and arms the length limit, whose info event calls StopRecrod; StopRecrod then
 * stops and frees it. The recording flag makes both calls idempotent: a second start before a stop
 * is ignored, and when both the limit and the screen stop a take, it ends only once. GetDuration
 * measures a finished file by walking its frames, and deleteRecordFile removes the file by name.
 */
package com.tornenex.tracker.utils;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Records one voice take from the microphone into an AMR file (FileUtils.GetAmrAudioPath of the
 * given name). A take lasts at most 18 s, the span of the chat screen's record progress.
 * Start and end are reported to the callback on the calling thread, also when the microphone
 * could not be opened, so that the screen always gets its end.
 */
public class SoundMeter
{
	public interface MediaRecorderCallBack
	{
		void MediaRecordStart();

		void MediaRecordEnd();
	}

	/**
	 * Passed to setMaxDuration. When it is reached, MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
	 * arrives in the listener below, which ends the take.
	 */
	private static final int MAX_DURATION_MS = 18 * 1000;
	/** Bytes after the one-byte frame header of an AMR-NB frame, by its mode; 20 ms each. */
	private static final int[] AMR_FRAME_SIZES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
	private static final String AMR_MAGIC = "#!AMR\n";

	/** Set while the finger is above the record button: the take is then dropped. */
	public boolean willCancel = false;
	/** Set by the chat screen: the take goes to the family group. */
	public boolean isGrouop = false;

	private MediaRecorderCallBack callBack;
	private MediaRecorder recorder;
	private boolean recording = false;
	private String fileName;
	private String filePath;

	public void SetCallBack(MediaRecorderCallBack callBack)
	{
		this.callBack = callBack;
	}

	public void StartRecord(String fileName, Context ctx)
	{
		if (recording)
		{
			return;
		}
		this.fileName = fileName;
		this.filePath = FileUtils.GetAmrAudioPath(ctx, fileName);
		// Reset here so that a cancel left over from the previous take does not drop this one.
		willCancel = false;
		recording = true;
		recorder = new MediaRecorder();
		try
		{
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(filePath);
			recorder.setMaxDuration(MAX_DURATION_MS);
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
			{
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra)
				{
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
					{
						StopRecrod();
					}
				}
			});
			recorder.prepare();
			recorder.start();
		}
		catch (Exception e)
		{
			// If any setup step fails, the recorder is freed and cleared but recording stays true
			// and the start callback still fires. The next StopRecrod therefore still reports the
			// end.
			TrackerLog.e(TrackerLog.getFileLineMethod(), "record failed: " + e);
			recorder.release();
			recorder = null;
		}
		if (callBack != null)
		{
			callBack.MediaRecordStart();
		}
	}

	/** Ends the take, if one runs, and reports its end. */
	public void StopRecrod()
	{
		if (!recording)
		{
			return;
		}
		recording = false;
		if (recorder != null)
		{
			try
			{
				// stop() throws a RuntimeException when no valid audio was captured, for example
				// on a stop right after start. The recorder is still released and the end still
				// reported.
				recorder.stop();
			}
			catch (RuntimeException e)
			{
				TrackerLog.e(TrackerLog.getFileLineMethod(), "stop failed: " + e);
			}
			recorder.release();
			recorder = null;
		}
		if (callBack != null)
		{
			callBack.MediaRecordEnd();
		}
	}

	public String GetFileName()
	{
		return fileName;
	}

	/** Whole seconds of the take, counted from the AMR frames in its file (0 without one). */
	public int GetDuration()
	{
		if (filePath == null)
		{
			return 0;
		}
		File file = new File(filePath);
		// The whole file is read into memory. A missing file makes FileInputStream throw, which
		// returns 0 below.
		byte[] data = new byte[(int) file.length()];
		try
		{
			FileInputStream in = new FileInputStream(file);
			try
			{
				int read = 0;
				// read may return fewer bytes than asked for, so it loops until the array is full
				// or the stream ends.
				while (read < data.length)
				{
					int n = in.read(data, read, data.length - read);
					if (n < 0)
					{
						break;
					}
					read += n;
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return 0;
		}
		int frames = 0;
		// Frames begin after the 6-byte "#!AMR\n" header.
		int pos = AMR_MAGIC.length();
		while (pos < data.length)
		{
			// Bits 3 to 6 of a frame's header byte hold its mode, which selects the payload size;
			// the mask keeps the signed byte in the range 0 to 15. Example: header 0x3C gives mode
			// 7 and 31 payload bytes, so that frame is 32 bytes long.
			pos += 1 + AMR_FRAME_SIZES[(data[pos] >> 3) & 0x0F];
			frames++;
		}
		// Each frame is 20 ms and the result is truncated to whole seconds: 449 frames make 8980
		// ms, which gives 8.
		return frames * 20 / 1000;
	}

	public void deleteRecordFile(Context ctx)
	{
		if (fileName != null)
		{
			// The path is rebuilt from fileName with this ctx rather than taken from filePath. The
			// result of delete is ignored, so a missing file is passed over silently.
			new File(FileUtils.GetAmrAudioPath(ctx, fileName)).delete();
		}
	}
}
