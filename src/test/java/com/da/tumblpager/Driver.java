package com.da.tumblpager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.da.tumblrpageview.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Drives the app as a person would, waiting on the main looper for what runs in the background. */
class Driver {

	/** Idles the main looper until the value is there (not null, not false), for a few seconds at most. */
	static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			T t = value.get();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		fail("timed out");
		return null;
	}

	/** Types into a field of the first screen and taps Go. */
	static void search(MainActivity main, int field, String text) {
		((EditText) main.findViewById(field)).setText(text);
		main.findViewById(R.id.btnGo).performClick();
	}

	static ContentActivity open(Intent intent) {
		return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
	}

	/** The intent the activity starts next, as the system would pass it on. */
	static Intent started(Activity activity) throws InterruptedException {
		return await(() -> shadowOf(activity).getNextStartedActivity());
	}
}
