package com.da.tumblpager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.percent.PercentRelativeLayout;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.da.tumblrpageview.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This task is used to download images and other media elements from servers
 * along with caching them along the way
 */
public class MediaDownloaderTask extends AsyncTask<Source, Object, String>{
	/**
	 * "others" covers anything that did not decode to a bitmap; it is rendered as HTML in a
	 * WebView.
	 */
	public enum fileType{image, gif, video, others};
	/**
	 * Filled in onPreExecute and read in onProgressUpdate, both on the UI thread.
	 */
	final Point size = new Point();
	public Context mContext = null;
	private LinearLayout containerLayout = null;
	/**
	 * The stream and connection are fields so cancelDownload can close them from another thread
	 * and unblock a read in progress.
	 */
	private InputStream is = null;
	private HttpURLConnection connection = null;
	/**
	 * Kept as a field so cancelDownload can call requestCancelDecode on the decode in progress.
	 */
	private BitmapFactory.Options options;
	private Source source;
	/**
	 * Bytes charged to the activity through allocateMemory; onCancelled hands the same amount
	 * back, so it is set to 0 when nothing was charged.
	 */
	private long bitmapSize = 0;
	
	/**
	 * For convenience sake, Media class contains both the Drawable (image) and
	 * its Resource Type (image, video, others)
	 */
	private class Media{
		private Drawable image;
		private fileType type;
		private String mediaSrc;
		private long byteSize;
		
		public Media(Drawable d, fileType ft){
			image=d; type=ft; mediaSrc=null; byteSize=0;
		}
		
		public Media(Drawable d, fileType ft, String src, long bytes){
			image=d; type=ft; mediaSrc=src; byteSize=bytes;
		}
		
		public Drawable getImage(){ return image; }
		public fileType getFileType(){ return type; }
		public long getSize(){ return byteSize; }
	}
	
	/**
	 * 
	 * @param c			-- Stores the context of the Activity calling this task
	 * @param layout	-- The layout container to put the drawable inside when its ready
	 */
	public MediaDownloaderTask(Context c, LinearLayout layout){
		super();
		mContext = c;
		containerLayout = layout;
	}
	
	/**
	 * Shows a loading icon and prepares to download the images
	 * Must be run on UI thread since it accesses variable from outside the class
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	protected void onPreExecute() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			display.getSize(size);
		else{
			size.x = display.getWidth(); 
			size.y = display.getHeight();
		}
		
		containerLayout.removeAllViews();
		
		// The placeholder is 1/8 of the screen height, e.g. 240 px on a 1920 px screen.
		LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, size.y/8);
		
		progressLayoutParams.gravity = Gravity.CENTER;
		ProgressBar progress = new ProgressBar(mContext);
    	progress.setIndeterminate(true); //must set to this else it will get stuck if view goes out of bounds
    	progress.setLayoutParams(progressLayoutParams);
    	containerLayout.addView(progress);
	}
	
	/**
	 * Performs actual media downloading.
	 * 
	 * This is the only part that cannot access the UI thread
	 */
	@Override
	protected String doInBackground(Source... params) {
		// Only the first Source is used.
		source = params[0];
		if (isCancelled())
			return "CANCELLED";
		else {
			// The result reaches the UI through onProgressUpdate. A null Media is wrapped as a
			// one-element array, so objects[0] is null and nothing is drawn.
			publishProgress(downloadMedia(source.source()));
			return "COMPLETE";
		}
	}
	
	/**
	 * This runs on the UI thread and therefore any UI calls can be executed from here
	 * Using this will allow the task to update things without stopping the UI thread
	 * Make sure to not call both onPostExecute and onProgressUpdate since
	 * both call UI updates
	 */
	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	protected void onProgressUpdate(Object... objects) {
		if (!isCancelled()) {
			//Layout params for after download completes
			LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, size.y/3);
			
			if(objects!=null && objects[0]!=null){
				Media media = (Media) objects[0];
				Drawable drawable = media.image;
				if(isCancelled()) drawable = null;
				
				((ContentActivity)mContext).allocateMemory(bitmapSize);
				
				LinearLayout.LayoutParams initLayoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, size.y/3);
				LinearLayout.LayoutParams postLayoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				
				if(media.getFileType().equals(fileType.image)){
					if(drawable!=null){
						containerLayout.setTag(R.string.byteSize, media.getSize());
						containerLayout.setTag(R.string.srcType, fileType.image);
						
						//Populate the ImageView with an image and display that image
						ScalingImageView imgView = new ScalingImageView(mContext, source.source(), source.originalSource());
		    			imgView.setLayoutParams(initLayoutParams);
		    			imgView.setScaleType(ScalingImageView.ScaleType.FIT_CENTER);
		    			imgView.setAdjustViewBounds(true);
		    			imgView.setImageDrawable(drawable);
		    			// Checked again because cancel can arrive from another thread while the
		    			// view is being built.
		    			if(!isCancelled()){
			    			containerLayout.removeAllViews();
			    			containerLayout.addView(imgView);
			    			// Switched to WRAP_CONTENT only after adding, so onMeasure takes the
			    			// height from the image's aspect ratio.
			    			imgView.setLayoutParams(postLayoutParams);
			    			
			    			containerLayoutParams.height = LayoutParams.WRAP_CONTENT;
			    			containerLayout.setLayoutParams(containerLayoutParams);
			    			imgView.invalidate();
		    			}
					}
				}else if(media.getFileType().equals(fileType.gif)){
				//^^^^ Image divide ^^^^
				//vvvv Gif  divide vvvv
					if(drawable!=null){
						containerLayout.setTag(R.string.byteSize, media.getSize());
						containerLayout.setTag(R.string.srcType, fileType.gif);
		    			GifView gifView = new GifView(mContext, drawable, media.mediaSrc);
		    			gifView.setLayoutParams(initLayoutParams);
		    			gifView.invalidate();
		    			gifView.requestLayout();
		    			gifView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		    			if(!isCancelled()){
			    			containerLayout.removeAllViews();
			    			containerLayout.addView(gifView);
			    			gifView.setLayoutParams(postLayoutParams);
			    			
			    			containerLayoutParams.height = LayoutParams.WRAP_CONTENT;
			    			containerLayout.setLayoutParams(containerLayoutParams);
			    			gifView.invalidate();
		    			}
					}
				}else if(media.getFileType().equals(fileType.others)){
				//^^^^ Gif divide  ^^^^
				//vvvv Vid divide  vvvv
					containerLayout.setTag(R.string.srcType, fileType.others);
					// For this type mediaSrc is loaded as HTML markup.
					final WebView webView = new WebView(mContext);
		    		
					webView.setLayoutParams(initLayoutParams);
		    		webView.getSettings().setJavaScriptEnabled(true);
		    		webView.getSettings().setLoadWithOverviewMode(true);
		    		final LinearLayout.LayoutParams fullScreenParams = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		    		final LinearLayout fullscreenLayout = new LinearLayout(mContext);
		    		fullscreenLayout.setLayoutParams(fullScreenParams);
		    		fullscreenLayout.setBackgroundColor(Color.BLACK);
		    		final PercentRelativeLayout rootView = (PercentRelativeLayout)((Activity)mContext).getWindow().getDecorView().findViewById(R.id.mainContentLayout);
		    		// Tags carry the fullscreen container, the custom view and its callback
		    		// between the chrome client calls.
		    		webView.setTag(R.string.container, fullscreenLayout);
		    		
		    		webView.setWebViewClient(new WebViewClient() {
		    	        @Override
		    	        public void onPageFinished(WebView view, String url) {  
		    	        	LinearLayout.LayoutParams webLayoutParams = new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    	        	view.setLayoutParams(webLayoutParams);
		    	        	view.invalidate();
		    	        	LinearLayout containerLayout = (LinearLayout) view.getParent();
			    			// The parent is null once the WebView has been detached from its
			    			// container.
			    			if(containerLayout != null){
			    				// Only the placeholder goes; after a followed link the WebView is already first.
			    				if(containerLayout.getChildAt(0) != view) containerLayout.removeViewAt(0);
			    				if(!isCancelled()){
			    					LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(
											LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				    				containerLayout.setLayoutParams(containerLayoutParams);
				    				view.setVisibility(View.VISIBLE);
			    				}
			    			}
		    	        }
		    	        @Override
		    	        public boolean shouldOverrideUrlLoading(WebView view, String url){
		    	            // Every followed link opens in this WebView; returning true stops it
		    	            // loading the URL a second time. onPageFinished then runs again for
		    	            // the new page.
		    	            view.loadUrl(url);
		    	            return true;
		    	        }
		    	    });
		    		
		    		webView.setWebChromeClient(new WebChromeClient(){
		    			@Override
		    			public void onShowCustomView (View view, int requestedOrientation, CustomViewCallback callback){
		    				// The older overload is forwarded so both paths share one handler.
		    				onShowCustomView(view, callback);
		    			}
		    			
		    			@Override
		    			public void onShowCustomView (View view, CustomViewCallback callback){
		    				// Only one custom view at a time; a second request is refused at once
		    				// through its callback.
		    				if(webView.getTag(R.string.view) != null){
		    					callback.onCustomViewHidden();
		    					return;
		    				}
		    				webView.setTag(R.string.view, view);
		    				((Activity)mContext).getActionBar().hide();
		    				((LinearLayout)webView.getTag(R.string.container)).setVisibility(View.VISIBLE);
		    				((LinearLayout)webView.getTag(R.string.container)).addView(view);
		    				view.setLayoutParams(fullScreenParams);
		    				webView.setTag(R.string.callback, callback);
		    				rootView.addView((fullscreenLayout));
		    			}
		    			
		    			@Override
		    			public void onHideCustomView(){
		    				super.onHideCustomView();
		    				if(webView.getTag(R.string.view) != null){
		    					webView.onPause();
		    					((Activity)mContext).getActionBar().show();
		    					((LinearLayout)webView.getTag(R.string.container)).setVisibility(View.GONE);
			    				((View)webView.getTag(R.string.view)).setVisibility(View.GONE);
			    				((LinearLayout)webView.getTag(R.string.container)).removeView((View)webView.getTag(R.string.view));
			    				((CustomViewCallback)webView.getTag(R.string.callback)).onCustomViewHidden();
			    				// Clearing this tag lets the next onShowCustomView proceed.
			    				webView.setTag(R.string.view, null);
			    				rootView.removeView(fullscreenLayout);
		    				}
		    			}
		    		});
		    		
		    		// Kept invisible until onPageFinished, so the progress bar stays visible while
		    		// the page loads.
		    		webView.setVisibility(View.INVISIBLE);
		    		
		    		String embedCode = media.mediaSrc.replace("<video", "<video controls");
		    		int videoHeight = 0;
		    		Pattern pattern = Pattern.compile("height='\\d+'");
		    		Matcher matcher = pattern.matcher(embedCode);
	    			if(matcher.find()){
		    			String height = matcher.group(0);
		    			// Worked example: "height='360'" loses its closing quote, then everything
		    			// up to the first quote, leaving "360". Double-quoted attributes do not
		    			// match, so the value stays 0.
		    			videoHeight = Integer.parseInt(height.substring(0, height.length()-1).substring(height.indexOf('\'')+1));
		    		}
		    		int videoWidth = 0;
		    		pattern = Pattern.compile("width='\\d+'");
		    		matcher = pattern.matcher(embedCode);
		    		if(matcher.find()){
		    			String width = matcher.group(0);
		    			videoWidth = Integer.parseInt(width.substring(0,width.length()-1).substring(width.indexOf('\'')+1));
		    		}
		    			
		    		// The video's height is scaled to the screen width. For example, a 500x400
		    		// video on a 1080x1920 screen gives a ratio of about 0.463 and a height of
		    		// 864, which fits, so "auto" is used.
		    		double differenceRatio = ((double)videoWidth/(double)size.x);
		    		double convertedHeight = ((double)videoHeight/differenceRatio);
		    		// With a width of 0 the ratio above is 0 and the height Infinity or NaN. This
		    		// guard skips both cases.
		    		if(videoHeight>0 && videoWidth>0){
		    			if (convertedHeight > size.y){
			    			// size.y/2.5 is a double, so 1920 becomes "768.0". Both the JSON
			    			// "height":"..." form and the height='...' attribute form are
			    			// rewritten.
			    			embedCode = embedCode.replaceAll("\"height\":\".*?\"", "\"height\":\""+size.y/2.5+" !important\"");
			    			embedCode = embedCode.replaceAll("\"width\":\".*?\"", "\"width\":\"100% !important\"");
			    			
			    			embedCode = embedCode.replaceAll("height='.*?'", "height='"+size.y/2.5+" !important'");
			    			embedCode = embedCode.replaceAll("width='.*?'", "width='100% !important'");
			    		}else{
			    			embedCode = embedCode.replaceAll("\"height\":\".*?\"", "\"height\":\""+"auto !important\"");
			    			embedCode = embedCode.replaceAll("\"width\":\".*?\"", "\"width\":\"100% !important\"");
			    			
			    			embedCode = embedCode.replaceAll("height='.*?'", "height='"+"auto !important'");
			    			embedCode = embedCode.replaceAll("width='.*?'", "width='100% !important'");
			    		}
		    		}
					webView.loadDataWithBaseURL(null, "<body style=\"background-color:black; margin: 0; padding:0;\">"+embedCode+"</body>", "text/html", "UTF-8", null);
					// Added after the progress bar, which stays child 0 until onPageFinished
					// removes it.
					containerLayout.addView(webView);
				}
				super.onProgressUpdate(objects);
			}
		}
		// Nothing was allocated, so onCancelled has nothing to hand back.
		else bitmapSize = 0;
	}
	
	/**
	 * Called on the UI thread after the task is completed
	 */
	@Override
	protected void onPostExecute(String result) {
		// Drops the view reference so the finished task does not hold the layout.
		containerLayout = null;
	    super.onPostExecute(result);
	}
	
	/**
	 * Runs on the UI thread after cancel(boolean) is called and the
	 * Task is killed
	 */
	@Override
	protected void onCancelled() {
		((ContentActivity)mContext).deallocateMemory(bitmapSize);
		((ContentActivity)mContext).resetContentLayout(containerLayout);
		containerLayout = null;
		super.onCancelled();
	}

	/**
	 * Loads the media from the internal cache if it is there, otherwise downloads
	 * it from the server and caches the decoded image
	 * 
	 * @param src the URL used to establish a link with the server to download data
	 * @return Media holding the image (if any) and whether the file is an image, gif or others;
	 * 		   null if the extension is not supported
	 */
	private Media downloadMedia(String src) {
		Bitmap bitmap = null;
		// src must contain a '.'; otherwise substring(-1) throws.
		String extension = src.substring(src.lastIndexOf('.'));
		
		// Every type is looked up and cached under the same ".jpg" suffix.
		File imgFile = ImageCacheManager.getFileInternally(src, ".jpg");
		if(imgFile.exists()){
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel and has no alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPreferQualityOverSpeed = true;
			// Uses a local Options, not the field, so cancelDownload cannot abort this decode.
			bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
			// An undecodable cache file is dropped so that the next load downloads it again.
			if(bitmap == null) imgFile.delete();
		}else{
			try{
				connection = (HttpURLConnection) new URL(src).openConnection();
				is = connection.getInputStream();
				// Assigned before decoding so requestCancelDecode can make decodeStream return
				// null.
				this.options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPreferQualityOverSpeed = true;
				options.inScaled = false;
				bitmap = BitmapFactory.decodeStream(is, null, options);
			}
			catch (IOException e){
				e.printStackTrace();
			}finally{
				try{
					if(is!=null) is.close();
					if(connection!=null) connection.disconnect();
				}catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		
		Media media=null;
		if(bitmap != null && !isCancelled()){
			// For example, a 1000x800 RGB_565 bitmap has 2000 row bytes × 800 rows, which is
			// 1,600,000 bytes.
			bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
			// Saved only when there was no cache file, including one just deleted as undecodable.
			if(!imgFile.exists())
				ImageCacheManager.saveFile(bitmap, imgFile);
			Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
			
			//currently only formats supported below will show
			if(extension.equals(".gif"))
				media = new Media(drawable, fileType.gif, src, bitmapSize);
			else if(extension.matches(".jpg|.png|.tif|.tiff|.bmp"))
				media = new Media(drawable, fileType.image, src, bitmapSize);
			else this.cancel(true);
		}else
			media = new Media(null, fileType.others, src, 0);
	
		return media;
	}
	
	/**
	 * Cancels the Bitmap Decoding
	 */
	public void cancelDownload(){
		if(options!=null) options.requestCancelDecode();
		// Closing the stream from another thread makes a blocked read in doInBackground throw an
		// IOException.
		if(is!=null){try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}}
		if(connection!=null) connection.disconnect();
	}
}
