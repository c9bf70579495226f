/*
 * Checks, under Robolectric, rules the app's work rests on: how jumblr's JumblrException reads a
 * failed reply body, how ImageCacheManager names a cached file, which container and media URLs
 * LoadURLTask takes from a page, and how GifView and ScalingImageView measure and draw. Pages for
 * LoadURLTask are written to the temporary folder and served by TumblrStandIn, so the task fetches
 * them rather than parsing them from a string.
 */
package com.da.tumblpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.da.tumblrpageview.R;
import com.tumblr.jumblr.exceptions.JumblrException;

import org.jsoup.Jsoup;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.scribe.model.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.TumblrStandIn;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * JUnit gives each test a fresh empty folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** What jumblr throws for a reply of status 400 with this body. */
	private static JumblrException failure(String body) throws Exception {
		// The connection never opens a socket. Its status is fixed at 400, the body comes back as
		// the error stream, there are no headers, and connect and disconnect do nothing.
		HttpURLConnection connection = new HttpURLConnection(new URL("https://api.tumblr.com/v2/")) {
			@Override public int getResponseCode() { return 400; }
			@Override public InputStream getErrorStream() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
			@Override public Map<String, List<String>> getHeaderFields() { return Collections.emptyMap(); }
			@Override public void connect() {}
			@Override public void disconnect() {}
			@Override public boolean usingProxy() { return false; }
		};
		// setAccessible lets reflection call this constructor even though it is not public.
		Constructor<Response> reply = Response.class.getDeclaredConstructor(HttpURLConnection.class);
		reply.setAccessible(true);
		return new JumblrException(reply.newInstance(connection));
	}

	@Test
	public void jumblrExceptionMessagesAndErrors() throws Exception {
		// meta.msg wins over the top-level "error" as the message, and response.errors becomes the
		// error list.
		JumblrException e = failure("{\"meta\": {\"status\": 400, \"msg\": \"Bad Request\"}, \"error\": \"no\","
				+ " \"response\": {\"errors\": [\"one\", \"two\"]}}");
		assertEquals(400, e.getResponseCode());
		assertEquals("Bad Request", e.getMessage());
		assertEquals(Arrays.asList("one", "two"), e.getErrors());

		// With no msg in meta, the top-level error becomes the message. A response that is an
		// array gives no error list, so getErrors is null rather than empty.
		e = failure("{\"meta\": {\"status\": 400}, \"error\": \"Top level\", \"response\": []}");
		assertEquals("Top level", e.getMessage());
		assertNull(e.getErrors());
		// A body with neither msg nor error falls back to a fixed text. A body that is not a JSON
		// object, such as an array or HTML, comes back whole as the message.
		assertEquals("Unknown Error", failure("{\"response\": {}}").getMessage());
		assertEquals("[1, 2]", failure("[1, 2]").getMessage());
		assertEquals("<html>Bad Gateway", failure("<html>Bad Gateway").getMessage());
	}

	@Test
	public void cacheFileNameIsTheUrlsStartAndLastSegmentWithTheGivenExtension() {
		File dir = new File(folder.getRoot(), "cache");
		File file = ImageCacheManager.getFile(dir, "https://media.tumblr.com/a/b/photo.png", ".jpg");
		assertEquals(dir, file.getParentFile());
		assertTrue(dir.isDirectory());
		assertEquals("https%3A%2F%2Fmedia.tumblr.co%2Fphoto.jpg", file.getName());
	}

	private static String post(String file) {
		return "<div class=\"post\"><img src=\"https://media.tumblr.com/media/" + file + "\"></div>";
	}

	@Test
	public void theLinkedPagesPostsContainerAndItsMedia() throws Exception {
		// topnav and sidebar each hold four div.post blocks, against three in #posts, so the
		// expected "posts" shows that the container is not simply the one with the most posts.
		String nav = post("n1.png") + post("n2.png") + post("n3.png") + post("n4.png");
		String page = "<html><body><div id=\"topnav\">" + nav + "</div><div class=\"sidebar\">" + nav + "</div>"
				+ "<div id=\"posts\">"
				+ "<div class=\"post\"><img src=\"https://media.tumblr.com/media/a.png\"><img src=\"https://media.tumblr.com/avatar_64.png\"></div>"
				+ "<div class=\"post\"><img src=\"https://media.tumblr.com/media/b.png\"><script src=\"https://media.tumblr.com/app.js\"></script></div>"
				+ "<div class=\"post\"><img src=\"https://assets.tumblr.com/logo.png\"><img src=\"https://googlesyndication.com/pagead/ad.png\"></div>"
				+ "</div></body></html>";
		LoadURLTask task = new LoadURLTask(RuntimeEnvironment.getApplication());
		assertEquals("posts", task.getSrcContainer(Jsoup.parse(page).body()).id());

		// The same container is taken from the next page, where it would not be found on its own
		String next = "<html><body><div id=\"posts\"><div><img src=\"https://media.tumblr.com/media/c.png\"></div></div>"
				+ "<div id=\"more\">" + post("d.png") + post("e.png") + "</div></body></html>";
		Files.write(new File(folder.getRoot(), "page.html").toPath(), page.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder.getRoot(), "next.html").toPath(), next.getBytes(StandardCharsets.UTF_8));
		TumblrStandIn.serve(folder.getRoot());

		task = new LoadURLTask(RuntimeEnvironment.getApplication());
		// After checkConnection reaches page.html, fetchSrc(null) gives only a.png and b.png. The
		// avatar, the script, the assets logo and the ad image are left out, so the third post
		// adds nothing.
		assertTrue(task.checkConnection("https://media.tumblr.com/page.html"));
		assertEquals(Arrays.asList("https://media.tumblr.com/media/a.png", "https://media.tumblr.com/media/b.png"),
				task.fetchSrc(null));
		assertEquals(Arrays.asList("https://media.tumblr.com/media/c.png"),
				task.fetchSrc("https://media.tumblr.com/next.html"));
	}

	private static BitmapDrawable image(int width, int height) {
		return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
				Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	private static int heightAt(View view, int width) {
		// forceLayout makes measure run again when the same width is asked for twice after the
		// view has changed. The height is UNSPECIFIED, so the view picks it.
		view.forceLayout();
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(width, view.getMeasuredWidth());
		return view.getMeasuredHeight();
	}

	/**
	 * NATIVE graphics mode makes Canvas write real pixels, so the colour read back is the blended
	 * result.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aStillGifDrawsDimmedUnderItsOverlay() {
		BitmapDrawable still = image(300, 150);
		still.getBitmap().eraseColor(Color.WHITE);
		GifView gif = new GifView(RuntimeEnvironment.getApplication(), still, "g");
		heightAt(gif, 300);
		Bitmap drawn = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
		// Black at alpha 120 over white gives 255 × (255 − 120) / 255 = 135 in each channel.
		gif.draw(new Canvas(drawn));
		// White under the overlay's 120-alpha black
		assertEquals(Color.rgb(135, 135, 135), drawn.getPixel(0, 0));
	}

	@Test
	public void measuredHeightsFollowTheImagesAspectRatio() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ScalingImageView scaling = new ScalingImageView(context, "s", "o");
		scaling.setImageDrawable(image(300, 150));
		// A 300×150 image at 400 wide: 400 × 150 / 300 = 200.
		assertEquals(200, heightAt(scaling, 400));

		GifView gif = new GifView(context, image(300, 150), "g");
		assertEquals(200, heightAt(gif, 400));
		Constructor<Movie> movie = Movie.class.getDeclaredConstructor(long.class);
		movie.setAccessible(true);
		gif.setMovie(movie.newInstance(1L));
		gif.setMovieWidth(100);
		gif.setMovieHeight(300);
		// Once a movie with a size is set, its ratio wins over the still's: 400 × 300 / 100 =
		// 1200.
		assertEquals(1200, heightAt(gif, 400));

		// With a size of zero the height stays the one the overlay gives
		gif.setMovieWidth(0);
		// This is the overlay drawable's own ratio scaled to 400 wide, with integer division. A
		// GifView built with no still gives the same height.
		int overlay = 400 * context.getDrawable(R.drawable.gif).getIntrinsicHeight()
				/ context.getDrawable(R.drawable.gif).getIntrinsicWidth();
		assertEquals(overlay, heightAt(gif, 400));
		assertEquals(overlay, heightAt(new GifView(context, null, "g"), 400));
	}
}
