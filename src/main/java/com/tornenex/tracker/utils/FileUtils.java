/*
 * Builds and creates the app's storage directories and file paths. It prefers the app-specific
 * external files area when external storage is mounted writable and falls back to internal files
 * storage. getFilePath is the core: the directory helpers and the Get...Path helpers pass it a
 * relative folder and, for files, append a name and extension. An instance holds a base path that
 * creatSDFile, creatSDDir and writeToSDFromInput create files under.
 */
package com.tornenex.tracker.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.miretec.tracker.R;
import com.tornenex.tracker.tool.TorneNexTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
	private String SDPATH;

	public FileUtils(String path)
	{
		this.SDPATH = path;
	}


	public static boolean isFileExist(String path)
	{
		TrackerLog
				.println(TrackerLog.getFileLineMethod(), "isFileExist path:" + path);
		File f = new File(path);
		return f.exists();
	}

	public static void deleteFile(String path)
	{
		TrackerLog.println(TrackerLog.getFileLineMethod(), "delete file path:" + path);

		File file = new File(path);
		file.delete();
	}

	@SuppressWarnings("deprecation")
	public static File generateDataStoragePath(Context ct)
	{
		TrackerLog.println(TrackerLog.getFileLineMethod(), "generateDataStoragePath");
		File dataDir = null;
		// When storage is not writable, a toast is shown and null is returned; ct is cast to
		// Activity for the toast.
		boolean sdCardAvalid = FileUtils.checkSDCard();
		if (sdCardAvalid)
		{
			String filename = "Documents" + "/" + "Data";
			String path = ct.getExternalFilesDir(filename).getPath();
			dataDir = new File(path);
			if (!dataDir.exists())
			{
				if (!dataDir.mkdirs())
				{
					TrackerLog.println(TrackerLog.getFileLineMethod(), "path=" + path + " not created");
				} else
				{
					TrackerLog.println(TrackerLog.getFileLineMethod(), "path=" + path + " create success");
					dataDir.mkdirs();
				}
			} else
			{
				TrackerLog.println(TrackerLog.getFileLineMethod(), "path=" + path + " is exist");
			}
		} else
		{
			Util.toastMessage((Activity) ct, TorneNexTool.getStringFromR(ct, R.string.please_insert_sd), "notification");
			TrackerLog.println(TrackerLog.getFileLineMethod(), "SDCard is invalid");
		}
		return dataDir;
	}
	
	public static boolean checkSDCard()
	{
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		// Only MEDIA_MOUNTED gives true; a read-only mount counts as unusable because both flags
		// must be set.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else
		{
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		return (mExternalStorageAvailable && mExternalStorageWriteable);
	}
	
	
	public static String getFilePath(Context ct , String filename){
		String path = null;
		
		boolean sdCardAvalid = FileUtils.checkSDCard();
        // For "Data/Image/" both branches give a path ending in "/": externally File drops the
        // trailing slash and "/" is added back, while internally the name's own slash is kept
        // after getFilesDir()/.
        if (sdCardAvalid)  {

        	// A null context, or a null external dir, returns null before any directory is made.
        	if (ct == null){
           		return path;
        	}
            File dir = ct.getExternalFilesDir(filename);
            
            if (dir == null){
        		return path;           	
            }
            path = dir.getPath() + "/";
        } else {
        	if (ct == null){
           		return path;
        	}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "ct=" + ct);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "fileDir=" + ct.getFilesDir());
            path = ct.getFilesDir().getPath() + "/" + filename;
        }

        File f = new File (path);

        // Creates the whole directory chain if it is missing; a failure is only logged and the
        // path is still returned.
        if (!f.exists()){
        	if (!f.mkdirs()){
				TrackerLog.println(TrackerLog.getFileLineMethod(), "path=" + path + " not created");
        	} else {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "path=" + path + " create success");
        	}
        } else {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "path=" + path + " is exist");
        }
        
        return path;
	}
	
    public static String getAvatarDir( Context ct)
    {
    	return getFilePath(ct, "Data" + "/" + "Avatar" + "/");
    }

	public static String getDiscoverDir( Context ct)
	{
		return getFilePath(ct, "Data" + "/" + "Discover" + "/");
	}
    
    public static String GetAmrAudioDir( Context ct )
    {
    	return getFilePath(ct, "Data" + "/" + "Records" + "/");
    }
    
    public static String GetJpgImageDir( Context ct )
    {
    	return getFilePath(ct, "Data" + "/" + "Image" + "/");
    }
    
    
    /**
     * For example, filename "abc" gives <Records dir>abc.amr, and the Records directory is created
     * as a side effect.
     */
    public static String GetAmrAudioPath( Context ct , String filename)
    {
    	
       	String amr_path = getFilePath(ct, "Data" + "/" + "Records" + "/");
       	filename = amr_path + filename;
       	filename+=".amr";
       	return filename;
    }
    
    public static String GetJpgImagePath( Context ct, String filename )
    {
    	String jpg_path = getFilePath(ct, "Data" + "/" + "Image" + "/");
    	filename = jpg_path + filename;
    	filename+=".jpg";
    	return filename;
    }
    
    public static String GetLogPath( Context ct, String filename )
    {
    	String log_path = getFilePath(ct, "Data" + "/" + "Log" + "/");
    	filename = log_path + filename;
    	filename+=".txt";
    	return filename;
    }
    
	public String getSDPATH()
	{
		return SDPATH;
	}

	/**
	 * Creates fileName inside SDPATH; createNewFile leaves an existing file as it is, and that
	 * file is returned.
	 */
	public File creatSDFile(String fileName) throws IOException
	{
		TrackerLog.println(TrackerLog.getFileLineMethod(), "path: " + SDPATH);
		File file = new File(SDPATH , fileName );
		file.createNewFile();
		return file;
	}

	// 在SD卡上创建目录
	public File creatSDDir(String dirName)
	{
		TrackerLog.println(TrackerLog.getFileLineMethod(), "creatSDDir path: " + SDPATH);
		// Concatenates without a separator, so SDPATH must end with "/" for dirName to land inside
		// it; mkdir creates only the last level.
		File dir = new File(SDPATH + dirName);
		dir.mkdir();
		return dir;
	}


	
	/**
	 * Copies input into fileName under SDPATH in 1 KB chunks. Any exception is printed, and the
	 * possibly partial file is still returned. Both streams are closed in finally, so the caller
	 * must not reuse input afterwards.
	 */
	public File writeToSDFromInput(String path, String fileName , InputStream input)
	{
		File file = null;
		OutputStream output = null;
		try
		{
			file = creatSDFile(fileName);
			output = new FileOutputStream(file);
			// BUFFER为自己定义的字节，自己定义，这里我定了1024（1k）
			byte buffer[] = new byte[1024];
			int end = -1;
			// read returns -1 at end of stream; each pass writes exactly the end bytes just
			// filled, so a final short chunk is not padded.
			while ((end = input.read(buffer)) != -1)
			{
				// 将流写入SD路径的文件中 //buffer为定义的字节，0为写入的起始，end为结束
				output.write(buffer, 0, end);
			}
			output.flush();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				input.close();
				output.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return file;
	}
}
