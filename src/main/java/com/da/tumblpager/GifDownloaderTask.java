/*
 * Decodes an animated GIF into a Movie off the UI thread and hands it to a GifView. The source may
 * be a byte array, a url string or an open InputStream. Url strings are read from the internal
 * .gif cache when that file exists, otherwise downloaded and then cached. onPostExecute passes the
 * byte count to the view's allocateMemory, then either plays the movie or shows a failure message
 * and stops loading.
 */
package com.da.tumblpager;

import android.graphics.Movie;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GifDownloaderTask extends AsyncTask<Object, Void, Movie> {

	private View mView;
    /**
     * Set by streamToBytes; stays 0 for byte-array sources, which are decoded without it.
     */
    long byteSize;
	
	public GifDownloaderTask(View mView) { this.mView = mView; }
	@Override
	protected Movie doInBackground(Object... params) {
		
		/*** Fetch images from url ***/
		Object src = params[0];
		return downloadGif(src);
	}
	
	@Override
	protected void onPostExecute(Movie result) {
        // mView must be a GifView, or this cast throws.
        GifView gv = (GifView) mView;
        gv.allocateMemory(byteSize);
		if(result != null) {
			gv.setMovie(result);
			gv.playMovie();
		} else {
			if (!isCancelled()) Toast.makeText(mView.getContext(), "Unable to load gif.", Toast.LENGTH_SHORT).show();
			gv.stopLoading();
		}
	}

	private Movie downloadGif(Object src) {
		
		/*** Takes either a url to prepare movie for, or you could insert a byte stream ***/
		InputStream is = null;
		byte[] gif = null;
		Movie movie = null;
		
		try {            
            if (src instanceof byte[]) {
            	gif = (byte[])src;
        		movie = Movie.decodeByteArray(gif, 0, gif.length);
            } else {

                File file = null;

            	if (src instanceof String) {
					file = ImageCacheManager.getFileInternally((String) src, ".gif");
					if(file.exists()) {
						is = new FileInputStream(file);
					} else {
		            	URL url = new URL((String)src);
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						is = connection.getInputStream();
					}
            	} else if (src instanceof InputStream) {
            		is = (InputStream)src;
            	}
 
        		gif = streamToBytes(is);
        		// Null means the task was cancelled or the stream broke while reading, so nothing
        		// is cached or decoded.
        		if (gif == null) return null;
        		
        		// Save file to phone if not exists
                if (file != null && !file.exists()) ImageCacheManager.saveFile(gif, file);
            	
        		movie = Movie.decodeByteArray(gif, 0, gif.length);
            }
		} catch (MalformedURLException e) { e.printStackTrace();
		} catch (IOException e) { e.printStackTrace();
		} finally { try { if (is != null) is.close(); } catch (IOException e) { e.printStackTrace(); } }

		return movie;
	}

	private byte[] streamToBytes(InputStream is) {

		// Reads in 1024-byte chunks and checks for cancellation between chunks, so a cancelled
		// task stops within one chunk.
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int len;
		try { 
			while ((len = is.read(buffer)) >= 0 && !isCancelled()) os.write(buffer, 0, len);
		} catch (IOException e) { e.printStackTrace(); return null; }
		// A cancel that arrives after the last read still yields null, so data from a cancelled
		// read is neither decoded nor cached.
		if (isCancelled()) return null;
		byteSize = os.size();
		return os.toByteArray();
	}
}
