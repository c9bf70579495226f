/*
 * Static helpers that turn a URL or path into a file name, in the app cache directory or in a
 * TumblPager folder under the public Pictures directory, and write bitmaps or raw bytes to such
 * files. init must run before getFileInternally, because that method reads the stored context.
 * saveFileExternally copies a cached file into the public folder when external storage is mounted.
 */
package com.da.tumblpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ImageCacheManager {
	
	private static File cacheDir;
	static Context mContext;
	
	/**
	 * Stores the context for later static calls and creates the cache directory if it is missing.
	 */
	public static void init(Context context) {
		mContext = context;
		cacheDir = context.getCacheDir();
		if(!cacheDir.exists())
		{
			cacheDir.mkdirs();
		}
	}
	
	public static File getFileInternally(String src, String ext) {
		return getFile(mContext.getCacheDir(), src, ext);
	}
	
	public static File getFileExternally(String src, String ext) {
		File stDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TumblPager");
		return getFile(stDir, src, ext);
	}
	
	/**
	 * The directory is created when it is missing. src must contain a dot and a slash at index 8
	 * or later, or the substring calls throw.
	 */
	public static File getFile(File dir, String src, String ext) {
		//file name is built from the start of the url and its last path segment,
		//with the original extension replaced by ext
		int thirdSlashPos = src.indexOf("/", 8);
		int lastSlashPos = src.lastIndexOf("/");
		
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		
		String originalExt = src.substring(src.lastIndexOf("."));
		String srcFilename = src.substring(0, thirdSlashPos - 1) + src.substring(lastSlashPos);
		// replace removes every occurrence of the extension text, not just the one at the end.
		srcFilename = srcFilename.replace(originalExt, "");
		srcFilename += ext;
		try
		{  
			// Encoding turns slashes and colons into escapes, so the whole name is a single file
			// in dir.
			srcFilename = URLEncoder.encode(srcFilename, "UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return new File(dir, srcFilename);
	}
	
	/**
	 * A null bitmap writes nothing; IOExceptions are only printed, and the method returns true on
	 * every path.
	 */
	public static boolean saveFile(Bitmap bmp, File imgFile) {
		
		if (bmp != null)
		{
			try
			{
				imgFile.createNewFile();
				FileOutputStream out = new FileOutputStream(imgFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}	
		}
		
		return true;
	}
	
	/**
	 * Writes the bytes as they are, closes the stream in finally, and returns true even if writing
	 * failed.
	 */
	public static boolean saveFile(byte[] byteArr, File imgFile) {
		
		FileOutputStream out = null;
		try
		{
			imgFile.createNewFile();
			out = new FileOutputStream(imgFile);
			out.write(byteArr);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally { try { if (out != null) out.close(); } catch (IOException e) { e.printStackTrace(); } }
		return true;
	}
	
	/**
	 * The target name comes from the source's absolute path with ".jpg" added. When storage is not
	 * mounted, the File is returned without anything being written; an IOException returns null.
	 */
	public static File saveFileExternally(File srcFile) {
		String state = Environment.getExternalStorageState();
		File extFile = getFileExternally(srcFile.getAbsolutePath(), ".jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			if (Environment.MEDIA_MOUNTED.equals(state)) {						
				extFile.createNewFile();
				in = new FileInputStream(srcFile);
				out = new FileOutputStream(extFile);
				
				// Transfer bytes from in to out
			    byte[] buf = new byte[1024];
			    int len;
			    // Copies in 1 KB chunks until read returns -1 at end of stream.
			    while ((len = in.read(buf)) > 0) {
			        out.write(buf, 0, len);
			    }
			    
			    return extFile;
			}
			
			return extFile;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
