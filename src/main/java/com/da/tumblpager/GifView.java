/*
 * A custom View that shows a still drawable, or an android.graphics.Movie once one is set, scaled
 * to the full measured width with height kept in proportion. Until a movie is playing, it darkens
 * the picture and draws a centered gif icon on top. Clicking a view with no movie starts a
 * GifDownloaderTask and sets isLoading, so each onDraw grows and shrinks the icon and calls
 * invalidate again. After setMovie, playMovie starts a frame loop where onDraw picks the movie
 * time from the clock and invalidates itself while isPlaying. The click handler also walks the
 * activity's contentLayoutList, so that only one GifView loads or plays at a time.
 */
package com.da.tumblpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;

import com.da.tumblrpageview.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

//class that behaves like an ImageView, but supports gif animation
public class GifView extends View {

	/**
	 * Still picture drawn while no movie is set; imageWidth and imageHeight keep its intrinsic
	 * size from init and are not refreshed by setImage.
	 */
	private Drawable image = null;
	private Drawable gifOverlay = null;
	private String gifSrc = null;
	private Movie gifMovie = null;
	private int imageWidth, imageHeight;
	private int movieWidth, movieHeight;
	private int overlayWidth, overlayHeight;
	private long movieDuration;
    private Context mContext;
    private GifDownloaderTask downloaderTask;
    
	/**
	 * Factors from intrinsic pixels to view pixels, set in onMeasure and applied to both the movie
	 * and the still image.
	 */
	private float mScaleX = 1;
	private float mScaleY = 1;
	/**
	 * Uptime in milliseconds of the first played frame; 0 means unset, and onDraw never sets it
	 * back to 0.
	 */
	private long mMovieStart;
	/**
	 * Last movie position in milliseconds; it keeps its value while stopped, so a paused movie
	 * keeps showing the frame it stopped on.
	 */
	private int movieCurTime;
	/**
	 * Fraction of the view-sized icon that is drawn: it starts at 0.2, pulses up to about 0.35
	 * while loading, and stopLoading puts it back to 0.2.
	 */
	private float overlayScale = overlayScale_DEFAULT;
	static final float overlayScale_DEFAULT = .2f;
	private float overlayScaleX = 1;
	private float overlayScaleY = 1;
	/**
	 * Per-frame change to overlayScale; onDraw flips it between +0.01 and -0.005 at the ends of
	 * the pulse.
	 */
	private float animateStep = .01f;
	
	private boolean isPlaying = false;
	private boolean isLoading = false;
	
	public GifView(Context context, Drawable d, String src) {
		super(context);
		init(context, d, src);
    }
	
	/**
	 * Reads the intrinsic size once, and uses 0 when there is no drawable so onMeasure keeps the
	 * icon's aspect ratio. The R.drawable.gif icon must exist, because its size is read straight
	 * away.
	 */
	private void init(Context context, Drawable drawable, String src) {
		if (drawable != null)
		{
			image = drawable;
			imageWidth = image.getIntrinsicWidth();
			imageHeight = image.getIntrinsicHeight();
		}
		else
		{
			image = null;
			imageWidth = 0;
			imageHeight = 0;
		}
		
		gifSrc = src;
		gifOverlay = ContextCompat.getDrawable(getContext(), R.drawable.gif);
		overlayWidth = gifOverlay.getIntrinsicWidth();
		overlayHeight = gifOverlay.getIntrinsicHeight();
		gifMovie = null;
		movieWidth = 0;
		movieHeight = 0;
		movieDuration = 0;
		
		mContext = context;
		
		this.setOnClickListener(viewClicked);
	}
	
	/**
	 * Width always comes from the spec and the height spec is ignored. Height follows the aspect
	 * ratio of the movie if one is set, else the image, else the icon. For example, width 600 with
	 * a 300x200 movie gives height 400 and scales 2.0 and 2.0.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int newWidth = MeasureSpec.getSize(widthMeasureSpec);
		int newHeight = MeasureSpec.getSize(heightMeasureSpec);
		// This icon-based height is a fallback; the movie or image branch below overwrites it when
		// its width is above 0.
		newHeight = (newWidth * overlayHeight / overlayWidth);
		
		//recalc overlayScaleX and overlayScaleY
		overlayScaleX = (float)newWidth / (float)overlayWidth;
		overlayScaleY = (float)newHeight / (float)overlayHeight;
			
		if (gifMovie != null)
		{
			if (movieWidth > 0)
			{
				newHeight = (newWidth * movieHeight / movieWidth);
				mScaleX = (float)newWidth / (float)movieWidth;
			}
			if (movieHeight > 0)
			{
				mScaleY = (float)newHeight / (float)movieHeight;
			}
		}
		else
		{
			if (imageWidth > 0)
			{
				newHeight = (newWidth * imageHeight / imageWidth);
				mScaleX = (float)newWidth / (float)imageWidth;
			}
			if (imageHeight > 0)
			{
				mScaleY = (float)newHeight / (float)imageHeight;
			}
		
		}
		// The measured height is the one the icon scale was computed from only when neither branch
		// replaced it.
		setMeasuredDimension(newWidth, newHeight);
    }
	
	public void setMovie(Movie movie)
	{
		this.gifMovie = movie;
		this.movieWidth = movie.width();
		this.movieHeight = movie.height();
		this.movieDuration = movie.duration();
	}
	
	/**
	 * Cancels any download first, so the pulsing icon stops and the movie frame loop in onDraw
	 * takes over.
	 */
	public void playMovie()
	{
		stopLoading();
		isPlaying = true;
		invalidate();				
	}
	
	public void stopLoading()
	{
		overlayScale = overlayScale_DEFAULT;		
		isLoading = false;
		
		if (downloaderTask != null)
		{
			// Only a task that is still running gets cancelled; a finished or pending task is left
			// alone.
			if (downloaderTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				downloaderTask.cancel(true);
			}			
		}
	}
	
	public void stopMovie()
	{
		isPlaying = false;
	}
	
	public void setImage(Drawable drawable)
	{
		image = drawable;
		invalidate();
	}
	
	public void setMovieWidth(int width)
	{
		movieWidth = width;
	}
	
	public int getMovieWidth()
	{
		return movieWidth;
	}
	
	public void setMovieHeight(int height)
	{
		movieHeight = height;
	}
	
	public int getMovieHeight()
	{
		return movieHeight;
	}
	
	public void setMovieDuration(long duration)
	{
		movieDuration = duration;
	}
	
	public long getMovieDuration()
	{
		return movieDuration;
	}

	/**
	 * Returns the byte length of the image re-encoded as a JPEG at quality 100, not a size stored
	 * anywhere. The image must be a BitmapDrawable, or the cast throws.
	 */
	public int getImageSize()
	{
		Bitmap bitmap = ((BitmapDrawable)image).getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] imageInByte = stream.toByteArray();
		return imageInByte.length;
	}

	@Override
    protected void onDraw(Canvas canvas) {
		
		if (gifMovie != null)
		{
			if (isPlaying)
			{
				long now = SystemClock.uptimeMillis();
				// The first frame drawn after playMovie fixes the start time; later frames measure
				// from it.
				if (mMovieStart == 0)
				{
					mMovieStart = now;
				}
				// A movie that reports zero duration is played on a 1000 ms cycle, which also
				// avoids taking a modulo by zero.
				int dur = gifMovie.duration();
				if (dur == 0) 
				{
					//during playing, this defaults when it's duration is 0
					dur = 1000;
				}
				
				// The position wraps with the cycle: 2500 ms after the start with a 1000 ms
				// duration gives frame 500.
				movieCurTime = (int) ((now - mMovieStart) % dur);				
			}
			
			// Scaling is undone by restore, so the icon below is drawn in plain view coordinates.
			canvas.save();
			canvas.scale(mScaleX, mScaleY);
			gifMovie.setTime(movieCurTime);
			gifMovie.draw(canvas, 0, 0);
			canvas.restore();
			
			//draw the gif icon
			if(!isPlaying)
			{
				// The icon is centered on the area of the still image scaled by the movie factors.
				// Its size is the view-sized icon times overlayScale: a 100x100 icon in a 600-wide
				// view gives overlayScaleX 6, so at 0.2 it is drawn 120 pixels wide.
				int imageScaledWidth = (int) ((float)imageWidth * mScaleX);
				int imageScaledHeight = (int) ((float)imageHeight * mScaleY);
				int gifOverlayWidth = (int) ((float)overlayWidth * overlayScaleX);
				int gifOverlayHeight = (int) ((float)overlayHeight * overlayScaleY);
				int gifOverlayScaledWidth  = (int) (gifOverlayWidth * overlayScale);
				int gifOverlayScaledHeight = (int) (gifOverlayHeight * overlayScale);
				
				// Translucent black over the whole canvas dims the paused frame behind the icon.
				canvas.drawColor(Color.argb(120, 0, 0, 0));
				gifOverlay.setBounds((imageScaledWidth - gifOverlayScaledWidth)/2 , 
									(imageScaledHeight - gifOverlayScaledHeight)/2, 
									(imageScaledWidth + gifOverlayScaledWidth)/2, 
									(imageScaledHeight + gifOverlayScaledHeight)/2);
				gifOverlay.draw(canvas);
			}
			else
			{
				// Asking for the next frame from onDraw keeps the movie animating for as long as
				// isPlaying stays true.
				invalidate();
			}
		}
		else if (image != null)
		{	
			// This path covers the state with no movie yet: idle or downloading.
			canvas.save();
			int imageScaledWidth = (int) ((float)imageWidth * mScaleX);
			int imageScaledHeight = (int) ((float)imageHeight * mScaleY);
			image.setBounds(0, 0, imageScaledWidth, imageScaledHeight);
			image.draw(canvas);
			
			//draw the gif icon
			canvas.drawColor(Color.argb(120, 0, 0, 0));
			// While loading, the icon scale climbs by 0.01 a frame until it reaches 0.35, then
			// drops by 0.005 a frame until it is back to 0.2, and repeats.
			if (isLoading) {
				overlayScale += animateStep;
				if (overlayScale >= .35f) {
					animateStep = -.005f;
				} else if (overlayScale <= overlayScale_DEFAULT) {
					animateStep = .01f;
				}
			}
			
			// Same centering as in the movie path, but using the pulsing overlayScale.
			int gifOverlayWidth = (int) ((float)overlayWidth * overlayScaleX);
			int gifOverlayHeight = (int) ((float)overlayHeight * overlayScaleY);
			int gifOverlayScaledWidth  = (int) (gifOverlayWidth * overlayScale);
			int gifOverlayScaledHeight = (int) (gifOverlayHeight * overlayScale);
			
			gifOverlay.setBounds((imageScaledWidth - gifOverlayScaledWidth)/2 , 
					(imageScaledHeight - gifOverlayScaledHeight)/2, 
					(imageScaledWidth + gifOverlayScaledWidth)/2, 
					(imageScaledHeight + gifOverlayScaledHeight)/2);
			gifOverlay.draw(canvas);
			if(isLoading)
			{
				// Redrawing is needed only for the loading pulse; an idle still view draws once.
				invalidate();
			}
			canvas.restore();
		}
		
		super.onDraw(canvas);
    }
	
	/**
	 * Swaps this view's memory charge in the activity: it releases the old byte size stored in the
	 * parent's R.string.byteSize tag, stores the new size, then charges it. The parent must be a
	 * LinearLayout that already has that tag, and the context must be a ContentActivity.
	 */
	public void allocateMemory(long byteSize)
	{
		((ContentActivity)mContext).deallocateMemory(Long.parseLong(((LinearLayout)this.getParent()).getTag(R.string.byteSize).toString()));
		((LinearLayout)this.getParent()).setTag(R.string.byteSize, byteSize);
		((ContentActivity)mContext).allocateMemory(byteSize);
	}
	
	/**
	 * Each click moves the view to a new state: idle to loading, loading back to idle, a loaded
	 * movie between playing and stopped.
	 */
	private OnClickListener viewClicked = new OnClickListener() {
		@Override
	    public void onClick(View v) {
	    	
	    	// No movie yet means the click either cancels the download under way or starts a new
	    	// one.
	    	if (!isPlaying && gifMovie == null)
	    	{
	    		if (isLoading)
	    		{
	    			stopLoading();
	    		}
	    		else
	    		{
	    			//stop all loading gif
	    			ArrayList<LinearLayout> contentList = (((ContentActivity)mContext).contentLayoutList);
	    			// Layouts tagged as gif are taken to hold their GifView at child index 0;
	    			// every other such view stops loading and playing before this one starts.
	    			for (LinearLayout layout : contentList)
	    			{
	    				//check the type of the current layout
	    				if (layout.getTag(R.string.srcType) == MediaDownloaderTask.fileType.gif)
	    				{
	    					GifView gv = (GifView)layout.getChildAt(0);
	    					if (gv != v)
	    					{
	    						if(gv.isLoading)
	    						{
	    							gv.stopLoading();
	    						}
	    						if(gv.isPlaying)
	    						{
	    							gv.stopMovie();
	    						}
	    					}
	    				}
	    			}
	    			
	    			//if not loading
	    			downloaderTask = new GifDownloaderTask(v);
	    			// The task gets the view and the gif URL; what it does with the data is up to
	    			// GifDownloaderTask.
	    			downloaderTask.execute(gifSrc);
	    			
	    			// Setting the flag and invalidating starts the pulsing icon loop in onDraw.
	    			isLoading = true;
	    			
	    			invalidate();
	    			
	    		}
	    	}
	    	else
	    	{
	    		// With a movie loaded, the click switches between playing and stopped.
	    		if (isPlaying)
	    		{
	    			stopMovie();
	    		}
	    		else
	    		{
	    			playMovie();
	    			
	    			// After this view starts playing, any other playing gif view is stopped, but
	    			// downloads in other views keep running.
	    			ArrayList<LinearLayout> contentList = (((ContentActivity)mContext).contentLayoutList);
	    			for (LinearLayout layout : contentList)
	    			{
	    				//check the type of the current layout
	    				if (layout.getTag(R.string.srcType) == MediaDownloaderTask.fileType.gif)
	    				{
	    					GifView gv = (GifView)layout.getChildAt(0);
	    					if (gv != v)
	    					{
	    						if(gv.isPlaying)
	    						{
	    							gv.stopMovie();
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
	    }
	};
} //end of class GifView
