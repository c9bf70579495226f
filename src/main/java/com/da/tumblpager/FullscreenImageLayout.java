/*
 * Full-screen viewer that shows one remote image with tap-to-zoom, pinch zoom and clamped drag
 * panning, plus optional cancel and save buttons. The constructor inflates the layout and records
 * the screen size. setViews then builds the sizing ImageView, stacks a transparent touch layer
 * over it, and starts a FullImageDownloadTask that replaces the placeholder icon once the image
 * arrives. zoomLevel and zoomScale are shared by the custom onMeasure, the scale detector and the
 * touch handler: the detector and handler change them and call requestLayout, and onMeasure turns
 * them into the view's size. The save button copies the cached file that the download task wrote.
 */
package com.da.tumblpager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.da.tumblrpageview.R;

import java.io.File;

public class FullscreenImageLayout extends RelativeLayout {

	private RelativeLayout layoutImage;
	private LinearLayout layoutCancel, layoutSave;
	
	private Point size = new Point();

	private Context mContext;
	private int measuredWidth, measuredHeight;
	/**
	 * Steps through 0, 1 and 2 on each tap: half density scale, fit to width, full density scale.
	 */
	private int zoomLevel = 0;
	/**
	 * Pinch multiplier applied on top of zoomLevel; every tap resets it to 1.
	 */
	private float zoomScale = 1;
	/**
	 * moved tells a tap from a drag on ACTION_UP; scaling makes ACTION_MOVE ignore finger motion
	 * while a pinch is in progress.
	 */
	boolean moved = false, scaling = false;
	
	private ImageView imageView;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public FullscreenImageLayout(Context context) {
		super(context);
		
		mContext = context;
		
		addView(View.inflate(mContext, R.layout.layout_fullscreen_image, null));
		
		layoutImage = (RelativeLayout) findViewById(R.id.layoutImage);
		layoutCancel = (LinearLayout) findViewById(R.id.layoutCancel);
		layoutSave = (LinearLayout) findViewById(R.id.layoutSave);
		
		// size holds the screen dimensions, which the touch handler uses as the visible area when
		// it computes pan limits.
		@SuppressWarnings("deprecation")
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
		Display display = wm.getDefaultDisplay();
        // check sdk for method to avoid crash
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { display.getSize(size); } else { size.x = display.getWidth();size.y = display.getHeight(); }
	}
	
	/**
	 * The shorter overloads pass null for the buttons they omit, and a null button is simply not
	 * added.
	 */
	public void setViews(String url) { setViews(url, null, null); }
	public void setViews(String url, final ImageButton cancelButton) { setViews(url, cancelButton, null); }
	public void setViews(final String url, final ImageButton cancelButton, final ImageButton saveButton) {

		
		final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(mContext, new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) { scaling = false; }
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) { scaling = true; return true; }
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = detector.getScaleFactor();
				// Scale factors compound, so two pinch events of 1.2 give zoomScale 1.44; the
				// relayout lets onMeasure apply it.
				zoomScale *= scale;
				imageView.requestLayout();
				return true;
			}
		});
		
		/*** Container for image ***/
		imageView = new ImageView(mContext) {
			
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			    
				// Without a drawable, normal ImageView measuring is used; the placeholder set
				// below gives the view a drawable from the start.
				Drawable d = this.getDrawable();
				if (d != null) {
				  
					float scale = mContext.getResources().getDisplayMetrics().density;
					
					int height = d.getIntrinsicHeight();
					int width = d.getIntrinsicWidth();
					
					// Get the width
					measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
					int wid = measuredWidth;
					
					// Zoom level
					switch(zoomLevel) {
					// With an 800x600 drawable at density 2, level 0 gives 800x600 and level 2
					// gives 1600x1200. Level 1 with a 1080-wide spec gives a width of 1080 and a
					// height of 600*1080/800 = 810, computed by integer division.
					case 0: height = (int) (height * (scale/2)); wid = (int) (width * (scale/2)); break;
					case 1: height = d.getIntrinsicHeight() * wid / d.getIntrinsicWidth(); break;
					case 2: height = (int) (height * scale); wid = (int) (width * scale); break;
					default: break;
					}
					
					// Apply zoom scale
					height = (int) (height * zoomScale);
					wid = (int) (wid * zoomScale);
					
					// The measured size ignores the height spec, so the view can grow larger than
					// the screen, and that overflow is what the touch handler pans across.
					setMeasuredDimension(wid, height);
				  
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};
		// Setup parameters for the container
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		// Bind parameters
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setAdjustViewBounds(true);
		imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.image_icon));
		imageView.setLayoutParams(params);
		
		/*** Invisible button to capture taps ***/
		final LinearLayout touchLayout = new LinearLayout(mContext);
		// Setup parameters for the button
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The touch layer fills the parent and is added after the image, so it sits on top and
		// receives the touches.
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Bind parameters
		touchLayout.setLayoutParams(buttonParams);
		touchLayout.setOnTouchListener(new OnTouchListener() {
			
			// totalX and totalY track how far the image has been scrolled from its centred
			// position; mx and my hold the last touch point.
			int totalX = 0, totalY = 0;
			float mx = 0, my = 0;
			float scale = mContext.getResources().getDisplayMetrics().density;
			float imageWidth = 0, imageHeight = 0;
			int scrollByX = 0, scrollByY = 0;
			float maxX = 0, maxY = 0;
			int maxLeft = 0, maxRight = 0, maxTop = 0, maxBottom = 0;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				
				// The detector sees each event before the switch, so scaling is already up to date
				// when ACTION_MOVE checks it.
				mScaleDetector.onTouchEvent(motionEvent);
				
				switch (motionEvent.getAction()){
			    case MotionEvent.ACTION_DOWN:{
			    	// Gets current motion x and y coordinate
			    	mx = motionEvent.getX();
			        my = motionEvent.getY();
			        
			        // Decide image size dependent on zoom level
			    	switch(zoomLevel) {
					// Mirrors the sizing in onMeasure so the pan limits match the drawn size.
					case 0: 
						imageHeight = imageView.getDrawable().getIntrinsicHeight() * (scale/2);
						imageWidth = imageView.getDrawable().getIntrinsicWidth() * (scale/2);
						break;
					case 1:
						// The fitted width; the pinch factor is applied below, as in onMeasure.
						imageWidth = measuredWidth; 
						imageHeight = imageWidth * imageView.getDrawable().getIntrinsicHeight() / imageView.getDrawable().getIntrinsicWidth();
						break;
					case 2:
						imageHeight = imageView.getDrawable().getIntrinsicHeight() * scale;
						imageWidth = imageView.getDrawable().getIntrinsicWidth() * scale;
						break;
					}
			        imageWidth *= zoomScale;
					imageHeight *= zoomScale;
			        
					// Calculate maximum extremes
					maxX = imageWidth / 2 - size.x / 2;
					maxY = imageHeight / 2 - size.y / 2;
					maxLeft = (int) maxX * -1; 
					maxRight = (int) maxX;
					maxTop = (int) maxY * -1;
					maxBottom = (int) maxY;
			    } break;
			    case MotionEvent.ACTION_UP:{
			    	
			        // If we have not scrolled, then toggle zoom
			        if (!moved) {
			        	// Scale normal
			        	zoomScale = 1;
			        	// A tap without a drag advances the zoom level and recentres. The totals
			        	// must be zeroed along with scrollTo(0, 0), or later clamping would start
			        	// from stale offsets.
			        	zoomLevel++;
				    	if (zoomLevel > 2) {
				    		zoomLevel = 0;
				    	}
				    	
			            totalX = 0;
		            	totalY = 0;
			            
			            imageView.requestLayout();
			            imageView.scrollTo(0, 0);
			        }
			        // Reset after every lift so the next gesture starts as a tap.
			        moved = false;
			        
			    } break;
			    case MotionEvent.ACTION_MOVE:{
			    	
			    	if (scaling) break;
			    	
			    	float curX = motionEvent.getX();
			        float curY = motionEvent.getY();
			        
			        // Moving the finger right gives a negative step, which scrolls toward maxLeft.
			        scrollByX = (int) (mx - curX);
			        scrollByY = (int) (my - curY);

		            if (maxX > 0) {
		            	if(curX > mx){
		            		if(totalX == maxLeft) { scrollByX = 0; }
		            		if(totalX > maxLeft) { totalX += scrollByX; }
		            		// On overshoot the step is cut to what remains. With totalX -250 and a
		            		// step of -20 the total would be -270, so scrollByX becomes -260 -
		            		// (-250) = -10 and totalX stops at -260.
		            		if(totalX < maxLeft) { scrollByX = maxLeft - (totalX - scrollByX); totalX = maxLeft; }
		            	}
			            if(curX < mx){
			            	if(totalX == maxRight) { scrollByX = 0; }
			            	if(totalX < maxRight) { totalX += scrollByX; }
			            	if(totalX > maxRight) { scrollByX = maxRight - (totalX - scrollByX); totalX = maxRight; }
			            	
			            }
		            } else { scrollByX = 0; }
		            // The vertical axis is clamped the same way, using maxTop and maxBottom.
		            if (maxY > 0) {
		            	if(curY > my){
		            		if(totalY == maxTop) { scrollByY = 0; }
		            		if(totalY > maxTop) { totalY += scrollByY; }
		            		if(totalY < maxTop) { scrollByY = maxTop - (totalY - scrollByY); totalY = maxTop; }
		            	}
			            if(curY < my){
			            	if(totalY == maxBottom) { scrollByY = 0; }
			            	if(totalY < maxBottom) { totalY += scrollByY; }
			            	if(totalY > maxBottom) { scrollByY = maxBottom - (totalY - scrollByY); totalY = maxBottom; }
			            }
		            } else { scrollByY = 0; }
		            
		            // Apply scroll
		            imageView.scrollBy(scrollByX, scrollByY);
			        mx = curX;
			        my = curY;
			        moved = true;
			    } break;
			    case MotionEvent.ACTION_OUTSIDE:{ 
			    } break;
			    case MotionEvent.ACTION_CANCEL:{ 
			    } break;
			    }
				
				// Consuming every event keeps the rest of the gesture coming to this listener.
				return true;
			}
		});
		
		// Place elements
		layoutImage.addView(imageView);
		layoutImage.addView(touchLayout);
		
		// The task receives this same imageView and swaps in the loaded drawable, which onMeasure
		// then sizes from its intrinsic dimensions.
		FullImageDownloadTask downloadImageTask = new FullImageDownloadTask(mContext, imageView);
		downloadImageTask.execute(url);
		
		// Add Cancel button
		if(cancelButton != null) {
			layoutCancel.addView(cancelButton);
		}
		
		// Add Save button
		if(saveButton != null) {
			layoutSave.addView(saveButton);
			saveButton.setOnClickListener(new OnClickListener() {
				// Saves an image to an external directory, path accessible to other apps / users
				@Override
				public void onClick(View view) {
					// Reads the cache file that FullImageDownloadTask wrote for this url, so the
					// button does nothing until the download has been cached.
					File imgFile = ImageCacheManager.getFileInternally(url, ".jpg");
					
					if (imgFile.exists()) {
						File externalFile = ImageCacheManager.saveFileExternally(imgFile);
						// No message is shown when saveFileExternally returns null.
						if (externalFile != null) Toast.makeText(mContext, "Image successfully saved to \"" + 
								externalFile.getAbsolutePath() + "\"", Toast.LENGTH_LONG).show();
					}
		        }
			});
		}
		
	}
	
	/**
	 * imageView is created only by setViews, so this must not be called before it.
	 */
	public Drawable getDrawable() {
		
		if (this.imageView.getDrawable() != null) {
			return this.imageView.getDrawable();
		}
		
		return null;
	}
}
