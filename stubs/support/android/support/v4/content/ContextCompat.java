/*
 * Stand-in for the support library's ContextCompat, which no registry here serves: only the
 * members the app calls, handed on to the platform.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * No SDK version check, unlike the support library.
 */
public class ContextCompat {

	public static int getColor(Context context, int id) {
		return context.getResources().getColor(id, context.getTheme());
	}

	public static Drawable getDrawable(Context context, int id) {
		return context.getResources().getDrawable(id, context.getTheme());
	}
}
