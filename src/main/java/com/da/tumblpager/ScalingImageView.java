/*
 * An ImageView whose measured height follows the drawable's aspect ratio at the given width, and
 * which opens a fullscreen overlay when tapped. The tap builds a FullscreenImageLayout with close
 * and save buttons, hands it the original source if one is known and otherwise src, and adds it to
 * the view four parents up. Closing removes the overlay, passes the image size to
 * ContentActivity.deallocateMemory and clears fullscreenLayout and rootView. The tap handler
 * checks these fields, so only one overlay is open at a time.
 */
package com.da.tumblpager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.da.tumblrpageview.R;

import java.io.ByteArrayOutputStream;

/**
 * Modified ImageView class, uses onMeasure() to scale images to fit bounds
 */
public class ScalingImageView extends ImageView {
	private Context mContext;
	private String src;
	private String originalSrc;
	private FullscreenImageLayout fullscreenLayout = null;
	private View rootView = null;
	/**
	 * Holds this view for use inside the anonymous click listener, where this refers to the
	 * listener instead.
	 */
	private View currentView=this;
	/**
	 * Filled with the display size on each tap and used only to size the overlay buttons.
	 */
	private Point size = new Point();
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public ScalingImageView(Context context, String s) {
		super(context);
		mContext = context;
		src = s;
		setOnClickListener(viewClicked);
	}
	
	/**
	 * Used when a separate original source is known, which the overlay prefers over s; the
	 * two-argument constructor leaves originalSrc null, so src is used instead.
	 */
	public ScalingImageView(Context context, String s, String originalSource) {
		super(context);
		mContext = context;
		src = s;
		originalSrc = originalSource;
		setOnClickListener(viewClicked);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		Drawable d = this.getDrawable();
		
		if(d!=null){
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// Height comes from the width and the drawable's aspect ratio: width 1080 with an
			// 800x600 drawable gives 1080*600/800 = 810. A drawable reporting no positive
			// intrinsic width keeps the height from the spec.
			if(d.getIntrinsicWidth()>0)
				height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
			setMeasuredDimension(width, height);
		}else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private OnClickListener viewClicked = new OnClickListener(){
		@SuppressLint("ClickableViewAccessibility") 
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
		public void onClick(View view){
    		// fullscreenLayout is non-null while an overlay is showing, so repeated taps do not
    		// add a second one.
    		if((src != null || originalSrc!=null) && fullscreenLayout==null){
    			PercentRelativeLayout.LayoutParams fullscreenLayoutParams = new PercentRelativeLayout.LayoutParams(
	    				PercentRelativeLayout.LayoutParams.MATCH_PARENT, PercentRelativeLayout.LayoutParams.MATCH_PARENT);
    			fullscreenLayout = new FullscreenImageLayout(mContext);
	    		fullscreenLayout.setLayoutParams(fullscreenLayoutParams);
	    		fullscreenLayout.setBackgroundColor(Color.BLACK);
	    		fullscreenLayout.setGravity(Gravity.CENTER);
	    		((Activity)mContext).getActionBar().hide();
	    		
	    		ImageButton btnCancel = new ImageButton(mContext);
	    		btnCancel.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// The drawable for the size is read from fullscreenLayout before the field
						// is cleared; clearing it first would throw, and clearing it afterwards
						// re-enables the tap handler.
						fullscreenLayout.removeAllViews();
						((ViewGroup)rootView).removeView(fullscreenLayout);
						((ContentActivity)mContext).deallocateMemory(getImageSize(fullscreenLayout.getDrawable()));
						fullscreenLayout = null;
						rootView = null;
						((Activity)mContext).getActionBar().show();
						
					}
	    		});
	    		
	    		ImageButton btnSave = new ImageButton(mContext);
	    		
	    		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    		Display display = wm.getDefaultDisplay();
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
	    			display.getSize(size);
	    		else{
	    			size.x = display.getWidth(); 
	    			size.y = display.getHeight();
	    		}
	    		// Square buttons each a tenth of the screen height, for example 192x192 px on a
	    		// display 1920 px tall; both buttons share this one params object.
	    		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size.y/10, size.y/10);
	    		
	    		btnCancel.setBackgroundColor(Color.TRANSPARENT);
	    		btnSave.setBackgroundColor(Color.TRANSPARENT);
	    		btnCancel.setScaleType(ImageButton.ScaleType.FIT_CENTER);
	    		btnSave.setScaleType(ImageButton.ScaleType.FIT_CENTER);
	    		btnCancel.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.close));
	    		btnSave.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.save));
	    		
	    		btnCancel.setLayoutParams(layoutParams);
	    		btnSave.setLayoutParams(layoutParams);
	    		fullscreenLayout.setViews(originalSrc != null ? originalSrc : src, btnCancel, btnSave);
	    		
	    		// The overlay goes into the fourth ancestor of this view, so the view must be
	    		// nested at least that deep and that ancestor must be a ViewGroup.
	    		rootView = (View) currentView.getParent().getParent().getParent().getParent();
	    		((ViewGroup)rootView).addView(fullscreenLayout);
    		}
    	}
	};
	
	/**
	 * Compresses the whole bitmap to JPEG at quality 100 on each call and returns the compressed
	 * byte count; d must be a BitmapDrawable or the cast fails.
	 */
	public int getImageSize(Drawable d){
		Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		return byteArray.length;
	}
}
