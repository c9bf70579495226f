/*
 * Stand-in for the support library's PercentRelativeLayout, which no registry here serves: a plain
 * RelativeLayout with the constructor that layout inflation calls and the LayoutParams the app
 * builds. No percentage attributes are read.
 */
package android.support.percent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Percent attributes are ignored, unlike the support library.
 */
public class PercentRelativeLayout extends RelativeLayout {

	public PercentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static class LayoutParams extends RelativeLayout.LayoutParams {

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
