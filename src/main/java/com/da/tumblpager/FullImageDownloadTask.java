/*
 * Loads one full-size image on a background thread and shows it in the given ImageView.
 * doInBackground reads the image from the internal .jpg cache when that file exists, otherwise
 * downloads it and caches it. It then passes the resulting drawable to onProgressUpdate on the UI
 * thread through publishProgress. When no bitmap is produced, the task cancels itself, so
 * onCancelled, not onPostExecute, reports bitmapSize to the hosting ContentActivity. The
 * connection, stream and decode options are kept in fields so cancelDownload can abort a network
 * read that is still running.
 */
package com.da.tumblpager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FullImageDownloadTask extends AsyncTask<String, Object, String> {
	
	public enum fileType { image, gif, video, others };
	
	final Point size = new Point();
  	public Context mContext = null;
  	private ImageView imgView = null;
  	private InputStream is = null;
  	private HttpURLConnection connection = null;
  	private BitmapFactory.Options options = null;
  	/**
  	 * Byte count of the decoded bitmap, reported to ContentActivity on cancellation; it stays 0
  	 * when nothing was decoded.
  	 */
  	private long bitmapSize = 0;
	
  	public FullImageDownloadTask(Context context, ImageView imgView) {
  		this.mContext = context;
  		this.imgView = imgView;
  	}
  	
	@Override
    protected void onPreExecute() {
    }
    
	@Override
	protected String doInBackground(String... sUrl) {
		String url = sUrl[0];

        if (isCancelled()) return "CANCELLED";
		
		/*** Fetch images from url ***/
		publishProgress(downloadMedia(url));
        
	    return "COMPLETE";
	}
	
	@SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@Override
	protected void onProgressUpdate(Object... output) {

        // A null drawable is published when decoding failed or the task was cancelled, and the
        // view is then left as it was.
        if (isCancelled() || (output == null || output[0] == null)) return;

		Drawable d = (Drawable) output[0];
		
		@SuppressWarnings("deprecation")
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
		Display display = wm.getDefaultDisplay();
        // check sdk for method to avoid crash
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { display.getSize(size); } else { size.x = display.getWidth();size.y = display.getHeight(); }

        imgView.setImageDrawable(d);
		
        super.onProgressUpdate(output);
	}
	
	@Override
    protected void onPostExecute(String result) {
        imgView = null;
        super.onPostExecute(result);
	}
	
	@Override
    protected void onCancelled() {
        ((ContentActivity)mContext).deallocateMemory(bitmapSize);
        this.imgView = null;
        super.onCancelled();
	}
	
	private Drawable downloadMedia(String connectUrl) {

        Bitmap image = null;
        File imgFile = ImageCacheManager.getFileInternally(connectUrl, ".jpg");
		if (imgFile.exists()) {
            // This local Options shadows the field, so cancelDownload can interrupt only a network
            // decode, not a cache decode.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPreferQualityOverSpeed = true;
            image = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
            // An undecodable cache file is dropped so that the next opening downloads it again.
            if (image == null) imgFile.delete();
		} else {
			try {
				URL url = new URL(connectUrl);
				connection = (HttpURLConnection) url.openConnection();
                is = connection.getInputStream();
                options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPreferQualityOverSpeed = true;
                options.inScaled = false;
                image = BitmapFactory.decodeStream(is, null, options);		// Convert to bitmap
			} catch (IOException e) { e.printStackTrace();
			} finally { try { if(is != null) is.close(); } catch (IOException e) { e.printStackTrace(); }
				if(connection != null) connection.disconnect();
            }
		}

		Drawable d = null;
        // Cancelling when nothing was decoded sends completion to onCancelled, which releases
        // bitmapSize (still 0 in that case).
        if (image != null && !isCancelled()) {

            // Save bitmap to internal storage for caching ==========================================
            bitmapSize = image.getRowBytes() * image.getHeight();
            // A bitmap decoded from the cache already has its file, so only freshly downloaded
            // images are written.
            if (!imgFile.exists()) ImageCacheManager.saveFile(image, imgFile);

			d = new BitmapDrawable(mContext.getResources(), image);
		} else cancel(true);
		
		return d;
    }

    /**
     * Meant to be called from outside the task; each step is guarded because the fields are set
     * only once the network path has reached that point.
     */
    public void cancelDownload() {
        if (options != null) options.requestCancelDecode();
        if (is != null) try { is.close(); } catch (IOException e) { e.printStackTrace(); }
        if (connection != null) connection.disconnect();
    }

}
