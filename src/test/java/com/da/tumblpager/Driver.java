package com.da.tumblpager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.da.tumblrpageview.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import standin.TumblrStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Drives the app as a person would, waiting on the main looper for what runs in the background. */
class Driver {

	/** Idles the main looper until the value is there (not null, not false), for a few seconds at most. */
	static <T> T await(Supplier<T> value) throws InterruptedException {
		// 300 rounds of 20 ms of looper time plus a 20 ms real sleep; the sleep lets background
		// threads move on.
		for (int i = 0; i < 300; i++) {
			T t = value.get();
			// FALSE counts as absent, so a condition can be a lambda that returns a boolean.
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		fail("timed out");
		// fail throws, so this return is never reached.
		return null;
	}

	/** Types into a field of the first screen and taps Go. */
	static void search(MainActivity main, int field, String text) {
		((EditText) main.findViewById(field)).setText(text);
		main.findViewById(R.id.btnGo).performClick();
	}

	/** Opens a blog as a person would, from the first screen. */
	static ContentActivity openBlog(String name) throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		search(main, R.id.txtSiteName, name);
		return open(started(main));
	}

	/** Searches a tag as a person would, from the first screen. */
	static ContentActivity openTag(String tag) throws InterruptedException {
		return open(tagSearch(tag));
	}

	/** The intent that a tag search from the first screen starts. */
	static Intent tagSearch(String tag) throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The idle lets the tag tab put its field in place before the search types into it.
		main.findViewById(R.id.btnByTag).performClick();
		ShadowLooper.idleMainLooper();
		search(main, R.id.txtTag, tag);
		return started(main);
	}

	static ContentActivity open(Intent intent) {
		return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
	}

	/**
	 * Has the stand-in serve a data folder of the test's own: the given blogs (name, then the
	 * JSON of its posts) beside a copy of the sample media and pages.
	 */
	static File serve(File dir, String... blogs) throws Exception {
		for (String folder : new String[] {"media", "pages"}) {
			new File(dir, folder).mkdirs();
			// The path is relative to the working directory; a missing folder makes listFiles
			// return null.
			for (File file : new File("stubs/data", folder).listFiles()) {
				// Files.copy fails if the file already exists, so the folder must be fresh, as
				// each TemporaryFolder is.
				Files.copy(file.toPath(), new File(dir, folder + "/" + file.getName()).toPath());
			}
		}
		// Blogs come in pairs; an odd count runs past the array's end.
		for (int i = 0; i < blogs.length; i += 2) {
			// The title reads "<name> blog", which the labels test checks.
			String json = "{\"title\": \"" + blogs[i] + " blog\", \"posts\": [" + blogs[i + 1] + "]}";
			Files.write(new File(dir, blogs[i] + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
		}
		TumblrStandIn.serve(dir);
		return dir;
	}

	static final String MEDIA = "https://media.tumblr.com/media/";

	/** A photo post: its sizes are pairs of width and file name under media/. */
	static String photo(long timestamp, String tags, Object... sizes) {
		StringBuilder alt = new StringBuilder();
		for (int i = 0; i < sizes.length; i += 2) {
			alt.append(i > 0 ? "," : "").append("{\"width\": ").append(sizes[i])
					.append(", \"height\": 100, \"url\": \"").append(MEDIA).append(sizes[i + 1]).append("\"}");
		}
		return post("photo", timestamp, tags, "\"photos\": [{\"alt_sizes\": [" + alt + "]}]");
	}

	/** A post of any type; tags are given comma separated. */
	static String post(String type, long timestamp, String tags, String fields) {
		return "{\"type\": \"" + type + "\", \"timestamp\": " + timestamp
				+ ", \"tags\": [\"" + tags.replace(",", "\", \"") + "\"]"
				+ (fields.isEmpty() ? "" : ", " + fields) + "}";
	}

	/** The first tag of the item at this place on the page. */
	static String tagAt(ContentActivity content, int index) {
		return ((Source) content.contentLayoutList.get(index).getTag(R.string.source)).Tags().get(0);
	}

	/** The intent the activity starts next, as the system would pass it on. */
	static Intent started(Activity activity) throws InterruptedException {
		// The start can come from background work, so it is waited on.
		return await(() -> shadowOf(activity).getNextStartedActivity());
	}
}
