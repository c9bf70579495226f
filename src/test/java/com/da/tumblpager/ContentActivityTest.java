package com.da.tumblpager;

import static com.da.tumblpager.Driver.await;
import static com.da.tumblpager.Driver.open;
import static com.da.tumblpager.Driver.openBlog;
import static com.da.tumblpager.Driver.openTag;
import static com.da.tumblpager.Driver.photo;
import static com.da.tumblpager.Driver.post;
import static com.da.tumblpager.Driver.serve;
import static com.da.tumblpager.Driver.started;
import static com.da.tumblpager.Driver.tagAt;
import static com.da.tumblpager.Driver.tagSearch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.da.tumblrpageview.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/** The jobs of the content screen, each against data of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

	/**
	 * A new folder for each test, so one test's served data never mixes with another's.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Photo posts, the newest tagged p1, the oldest pN, all also tagged by the given tag. */
	private static String pages(int count, String tag) {
		StringBuilder posts = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			// Timestamps count down from 1999 for p1, so p1 is the newest. Driver.post splits
			// "p3,x" into two tags, which lets tagAt read back "p3".
			posts.append(i > 1 ? "," : "").append(photo(2000 - i, "p" + i + "," + tag, 350, "sea_350.png"));
		}
		return posts.toString();
	}

	private static void tap(ContentActivity content, String label) {
		ViewGroup options = (ViewGroup) content.findViewById(R.id.moreOptionsContainer);
		for (int i = 0; i < options.getChildCount(); i++) {
			View child = options.getChildAt(i);
			// Every matching Button is clicked. If no label matches, nothing happens and no error
			// is raised.
			if (child instanceof Button && ((Button) child).getText().toString().equals(label)) child.performClick();
		}
	}

	/**
	 * Twenty-five posts at ten a page give three pages, and the last page holds five posts.
	 */
	@Test
	public void pagingThroughABlog() throws Exception {
		serve(folder.getRoot(), "pager", pages(25, "x"));
		ContentActivity content = openBlog("pager");
		await(() -> content.contentLayoutList.size() == 10);
		assertEquals("3", ((TextView) content.findViewById(R.id.txtMaxPage)).getText().toString());
		assertEquals("p1", tagAt(content, 0));
		View prev = content.findViewById(R.id.btnPrevPage);
		assertEquals(View.INVISIBLE, prev.getVisibility());

		content.findViewById(R.id.btnMore).performClick();
		// A second of looper time lets the options panel finish showing before its buttons are
		// tapped.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, content.findViewById(R.id.moreOptionsLayout).getVisibility());

		EditText curPage = (EditText) content.findViewById(R.id.txtCurPage);
		tap(content, "Next");
		await(() -> tagAt(content, 0).equals("p11"));
		assertEquals("2", curPage.getText().toString());
		assertEquals(View.VISIBLE, prev.getVisibility());

		tap(content, "Next");
		await(() -> tagAt(content, 0).equals("p21"));
		assertEquals(5, content.contentLayoutList.size());
		// Next on the last page changes nothing: the field stays at 3 and p21 stays first.
		tap(content, "Next");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("3", curPage.getText().toString());
		assertEquals("p21", tagAt(content, 0));

		prev.performClick();
		await(() -> tagAt(content, 0).equals("p11"));
		assertEquals("2", curPage.getText().toString());

		// An empty field or page 0 is ignored
		curPage.setText("");
		tap(content, "Go");
		curPage.setText("0");
		tap(content, "Go");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("p11", tagAt(content, 0));

		// The field itself turns 9, which is past the last page, into 3 before any tap.
		curPage.setText("9");
		assertEquals("3", curPage.getText().toString());
		curPage.setText("1");
		tap(content, "Go");
		await(() -> tagAt(content, 0).equals("p1"));
		assertEquals("1", curPage.getText().toString());
		assertEquals(View.INVISIBLE, prev.getVisibility());
	}

	@Test
	public void tagPagesAreSlicesOfTheCollectedResults() throws Exception {
		// Two batches of the stand-in's tagged answer of 20 posts; the task pages on until an empty one
		serve(folder.getRoot(), "pager", pages(25, "many"));
		ContentActivity content = openTag("many");
		// Both batches are in before the first progress update runs, which still shows page 1
		((AsyncTask<?, ?, ?>) content.tagSearchTask).get(10, TimeUnit.SECONDS);
		TextView maxPage = (TextView) content.findViewById(R.id.txtMaxPage);
		await(() -> content.contentLayoutList.size() == 10 && tagAt(content, 0).equals("p1")
				&& maxPage.getText().toString().equals("3"));

		tap(content, "Next");
		await(() -> tagAt(content, 0).equals("p11"));
		assertEquals(10, content.contentLayoutList.size());
		tap(content, "Next");
		await(() -> tagAt(content, 0).equals("p21"));
		assertEquals(5, content.contentLayoutList.size());
		assertEquals("p25", tagAt(content, 4));
	}

	/**
	 * With 2000 posts the search is still collecting after the first page shows, so the test can
	 * check what ends it.
	 */
	@Test
	public void aTagSearchStillCollectingShowsItsPagesAndEndsWithItsScreen() throws Exception {
		serve(folder.getRoot(), "pager", pages(2000, "many"));
		// The controller is kept so this first screen can be paused, stopped and destroyed later.
		ActivityController<ContentActivity> first = Robolectric.buildActivity(ContentActivity.class, tagSearch("many")).setup();
		ContentActivity content = first.get();
		await(() -> content.contentLayoutList.size() == 10);
		AsyncTask<?, ?, ?> search = content.tagSearchTask;
		assertEquals(AsyncTask.Status.RUNNING, search.getStatus());

		// A tag label pauses this search; the screen it opens searches meanwhile
		((ViewGroup) ((ViewGroup) content.findViewById(R.id.contentLayout)).getChildAt(2)).getChildAt(0).performClick();
		// The screen that the label started is opened and gets results of its own while the first
		// search still exists.
		ContentActivity other = open(started(content));
		await(() -> other.contentLayoutList.size() == 1);
		// Destroying the first screen must bring its search to FINISHED. The await below fails if
		// it does not.
		first.pause().stop().destroy();
		await(() -> search.getStatus() == AsyncTask.Status.FINISHED);
		((AsyncTask<?, ?, ?>) other.tagSearchTask).cancel(true);
	}

	@Test
	public void labelsOpenATagSearchOrTheBlog() throws Exception {
		serve(folder.getRoot(), "labels", photo(100, "kittens", 350, "sea_350.png"));
		ContentActivity content = openBlog("labels");
		await(() -> content.contentLayoutList.size() == 1);
		ViewGroup page = (ViewGroup) content.findViewById(R.id.contentLayout);

		((ViewGroup) page.getChildAt(2)).getChildAt(0).performClick();
		Intent tagSearch = started(content);
		assertEquals("kittens", tagSearch.getStringExtra("tumblrTag"));
		// The tag travels both as an intent extra and in the Jumblr singleton.
		assertEquals("kittens", Jumblr.getInstance().SearchTag());

		// Clearing the blog info first shows that the title checked below was set again by the
		// blog label's click.
		Jumblr.getInstance().setBlogInfo(null);
		page.getChildAt(0).performClick();
		Intent blog = started(content);
		assertEquals("labels.tumblr.com", blog.getStringExtra("tumblrURL"));
		assertEquals("labels blog", Jumblr.getInstance().BlogInfo().getTitle());
	}

	/** A player of a video post whose embed code plays the given file. */
	private static String player(String file) {
		// The embed code sits inside a JSON string, so its inner quotes are written as \" in the
		// JSON and \\\" in Java. The height 140 is the text that the percent case replaces.
		return "{\"width\": 250, \"embed_code\": \"<video width='250' height='140'><source src=\\\"" + Driver.MEDIA
				+ file + "\\\" type=\\\"video/mp4\\\"></video>\"}";
	}

	/** Scrolls the item at this place to the top, where its download starts. */
	private static void scrollTo(ContentActivity content, int index) {
		// Any layout still pending is run first, so getY gives the item's final place.
		ShadowLooper.idleMainLooper();
		int y = (int) content.contentLayoutList.get(index).getY();
		ContentScrollView scrollView = (ContentScrollView) content.findViewById(R.id.contentScroll);
		// Going one pixel past and then back makes sure the scroll listener sees a change even
		// when the view already sits at y.
		scrollView.scrollTo(0, y + 1);
		scrollView.scrollTo(0, y);
	}

	@Test
	public void photoVideoAndGifItems() throws Exception {
		serve(folder.getRoot(), "media",
				photo(400, "photo", 800, "cat_800.jpg", 500, "leaf_500.jpg", 400, "cat_400.jpg", 250, "sunset_250.png") + ","
				+ post("video", 300, "video", "\"player\": [" + player("a.mp4") + "," + player("b.mp4").replace("140", "100%") + ","
						+ player("a.mp4") + "," + player("c.mp4") + "]") + ","
				+ photo(200, "gif", 300, "spin.gif") + ","
				+ post("text", 100, "text", "\"body\": \"words\""));
		ContentActivity content = openBlog("media");
		// The repeated player ends the video post's list before c.mp4; the text post adds nothing
		await(() -> content.contentLayoutList.size() == 4);
		// The photo's source is the 400-wide size and its originalSource is the widest one, 800.
		Source photo = (Source) content.contentLayoutList.get(0).getTag(R.string.source);
		assertEquals(Driver.MEDIA + "cat_400.jpg", photo.source());
		assertEquals(Driver.MEDIA + "cat_800.jpg", photo.originalSource());
		assertEquals("video", tagAt(content, 1));
		assertEquals("video", tagAt(content, 2));
		assertEquals("gif", tagAt(content, 3));
		// The first item sits at the top, so its image downloads without any scrolling.
		await(() -> content.contentLayoutList.get(0).getChildAt(0) instanceof ScalingImageView);

		scrollTo(content, 1);
		LinearLayout video = content.contentLayoutList.get(1);
		// The player loads into a WebView placed as the item's second child.
		WebView webView = await(() -> video.getChildCount() > 1 ? (WebView) video.getChildAt(1) : null);
		assertEquals(MediaDownloaderTask.fileType.others, video.getTag(R.string.srcType));
		String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		// The page built from the embed code adds controls to the video tag and keeps the file's
		// URL.
		assertTrue(page, page.contains("<video controls width=") && page.contains(Driver.MEDIA + "a.mp4"));

		// A height given in percent is left as the player gives it
		scrollTo(content, 2);
		LinearLayout percent = content.contentLayoutList.get(2);
		WebView percentView = await(() -> percent.getChildCount() > 1 ? (WebView) percent.getChildAt(1) : null);
		assertTrue(shadowOf(percentView).getLastLoadDataWithBaseURL().data.contains("height='100%'"));

		scrollTo(content, 3);
		LinearLayout gif = content.contentLayoutList.get(3);
		GifView gifView = await(() -> gif.getChildAt(0) instanceof GifView ? (GifView) gif.getChildAt(0) : null);
		assertEquals(MediaDownloaderTask.fileType.gif, gif.getTag(R.string.srcType));
		gifView.performClick();
		// Movie cannot decode a GIF under Robolectric, so the download ends in the app's own failure path
		assertEquals("Unable to load gif.", await(ShadowToast::getTextOfLatestToast));
		// The GIF file stays in the cache even though decoding failed.
		assertTrue(ImageCacheManager.getFileInternally(Driver.MEDIA + "spin.gif", ".gif").exists());

		// A download cut off midway is told and not kept
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					// The headers announce a chunk far longer than the 100 bytes that follow, and
					// then the socket closes, so the body ends early.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n".getBytes());
					socket.getOutputStream().write(new byte[100]);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}).start();
			String cut = "http://localhost:" + server.getLocalPort() + "/cut.gif";
			LinearLayout holder = new LinearLayout(content);
			// The holder carries a byteSize tag of 0, as the list items do.
			holder.setTag(R.string.byteSize, 0L);
			GifView cutView = new GifView(content, null, cut);
			holder.addView(cutView);
			ShadowToast.reset();
			cutView.performClick();
			assertEquals("Unable to load gif.", await(ShadowToast::getTextOfLatestToast));
			assertFalse(ImageCacheManager.getFileInternally(cut, ".gif").exists());
		}
	}

	@Test
	public void fullscreenViewerZoomsSavesAndCloses() throws Exception {
		serve(folder.getRoot(), "viewer", photo(100, "photo", 800, "cat_800.jpg", 400, "cat_400.jpg"));
		ContentActivity content = openBlog("viewer");
		await(() -> content.contentLayoutList.size() == 1);
		FullscreenImageLayout viewer = view(content, 800);

		// Taps cycle half density, the view's width and full density
		ViewGroup image = (ViewGroup) viewer.findViewById(R.id.layoutImage);
		View imageView = image.getChildAt(0), touch = image.getChildAt(1);
		// A fourth read shows that after full density the cycle comes back to half.
		int[] widths = new int[4];
		for (int i = 0; i < 4; i++) {
			ShadowLooper.idleMainLooper();
			widths[i] = imageView.getMeasuredWidth();
			touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
			touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		}
		// Each tap is a down and an up at the same spot, which the viewer takes as a tap and not
		// as a drag.
		assertArrayEquals(new int[] {400, image.getWidth(), 800, 400}, widths);

		// A pinch doubles the fitted width, and a long drag pans to its right edge
		touch.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		// Shifting 1 left by 8 puts pointer index 1 in the action's pointer-index bits, so the
		// event concerns the second finger.
		touch.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 100, 200));
		touch.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 300));
		touch.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 600));
		touch.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, 0, 600));
		touch.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1));
		touch.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1));
		ShadowLooper.idleMainLooper();
		// A drag of 2000 pixels goes far past the image's edge, so the pan stops where the assert
		// below expects.
		touch.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 2000));
		touch.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0));
		touch.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
		int screen = content.getResources().getDisplayMetrics().widthPixels;
		assertEquals(imageView.getMeasuredWidth() / 2 - screen / 2, imageView.getScrollX());

		File saved = save(viewer);
		assertTrue(saved.getParentFile().equals(new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TumblPager")));
		// The saved file has the same length as the cached 800-wide original, so the full-size
		// image is the one saved.
		assertEquals(ImageCacheManager.getFileInternally(Driver.MEDIA + "cat_800.jpg", ".jpg").length(), saved.length());

		// The viewer hides the action bar while it shows. Closing it removes it from its parent,
		// and the bar shows again within a second.
		assertFalse(content.getActionBar().isShowing());
		((ViewGroup) viewer.findViewById(R.id.layoutCancel)).getChildAt(0).performClick();
		assertNull(viewer.getParent());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(content.getActionBar().isShowing());
	}

	/** A touch with a pointer at each of these x positions. */
	private static MotionEvent touch(int action, float... xs) {
		// MotionEvent.obtain with only x and y makes a single pointer, so this builder is used to
		// give each finger an id and place. All pointers share y = 100.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Taps the first item's image once it has loaded; gives the viewer once it shows an image this wide. */
	private static FullscreenImageLayout view(ContentActivity content, int width) throws InterruptedException {
		LinearLayout item = content.contentLayoutList.get(0);
		// The item's image must have loaded before a tap on it opens the viewer.
		await(() -> item.getChildAt(0) instanceof ScalingImageView).booleanValue();
		item.getChildAt(0).performClick();
		ViewGroup root = (ViewGroup) content.findViewById(R.id.mainContentLayout);
		// The viewer is added as the last child of the main layout.
		FullscreenImageLayout viewer = (FullscreenImageLayout) root.getChildAt(root.getChildCount() - 1);
		// Waiting on the intrinsic width tells which image is shown, for example 800 once the
		// photo's original has loaded.
		await(() -> viewer.getDrawable() != null && viewer.getDrawable().getIntrinsicWidth() == width);
		return viewer;
	}

	/** Taps the viewer's Save; gives the file that its message names. */
	private static File save(FullscreenImageLayout viewer) {
		// External storage is marked as mounted before Save is tapped.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((ViewGroup) viewer.findViewById(R.id.layoutSave)).getChildAt(0).performClick();
		String toast = ShadowToast.getTextOfLatestToast();
		// The path is the text between the first and the last double quote of the latest toast.
		return new File(toast.substring(toast.indexOf('"') + 1, toast.lastIndexOf('"')));
	}

	@Test
	public void aLinkPostsPageGivesAllItsImages() throws Exception {
		serve(folder.getRoot(), "linker", post("link", 100, "link", "\"url\": \"https://media.tumblr.com/pages/gallery.html\""));
		ContentActivity content = openBlog("linker");
		await(() -> content.contentLayoutList.size() == 3);
		for (int i = 0; i < 3; i++) {
			assertEquals(Driver.MEDIA + "gallery_" + (i + 1) + ".png",
					((Source) content.contentLayoutList.get(i).getTag(R.string.source)).source());
		}
		assertEquals("1", ((EditText) content.findViewById(R.id.txtCurPage)).getText().toString());

		// A linked image has no full-size source, so the viewer shows and saves the image itself
		File saved = save(view(content, 300));
		// The cache file is looked up with the .jpg suffix even though the source is a PNG.
		assertEquals(ImageCacheManager.getFileInternally(Driver.MEDIA + "gallery_1.png", ".jpg").length(), saved.length());
	}

	@Test
	public void aFetchedImageIsReadFromTheCache() throws Exception {
		File data = serve(folder.getRoot(), "cached", photo(100, "photo", 400, "cat_400.jpg"));
		ContentActivity content = openBlog("cached");
		await(() -> content.contentLayoutList.size() == 1);
		LinearLayout before = await(() -> content.contentLayoutList.get(0).getChildAt(0) instanceof ScalingImageView
				? content.contentLayoutList.get(0) : null);

		// Gone from the server, the image can only come from the cache when the page is built again
		assertTrue(new File(data, "media/cat_400.jpg").delete());
		// Tapping Go on the current page builds that page again.
		content.findViewById(R.id.btnMore).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		tap(content, "Go");
		await(() -> content.contentLayoutList.size() == 1 && content.contentLayoutList.get(0) != before
				&& content.contentLayoutList.get(0).getTag(R.string.srcType) == MediaDownloaderTask.fileType.image);

		// The old page's layout, reset when its cancelled task ends, takes no task from the new page
		MediaDownloaderTask task = content.DownloaderTaskList.get(0);
		// Resetting the old layout must leave the new page's first task in place.
		content.resetContentLayout(before);
		assertSame(task, content.DownloaderTaskList.get(0));
	}

	private static long[] charged(ContentActivity content) {
		long[] sizes = new long[content.contentLayoutList.size()];
		for (int i = 0; i < sizes.length; i++) {
			// Going through toString lets the parse read whichever number type the tag holds.
			sizes[i] = Long.parseLong(content.contentLayoutList.get(i).getTag(R.string.byteSize).toString());
		}
		return sizes;
	}

	/**
	 * Four items charged 100 each give 400 against a limit of 450.
	 */
	@Test
	public void theMemoryBudgetFreesInTheDirectionOfTravel() throws Exception {
		// The first item is a video, whose charge is read before its player is reset
		serve(folder.getRoot(), "memory", post("video", 2000, "m", "\"player\": [" + player("a.mp4") + "]") + "," + pages(3, "m"));
		ContentActivity content = openBlog("memory");
		await(() -> content.contentLayoutList.size() == 4
				&& content.contentLayoutList.get(0).getTag(R.string.srcType) == MediaDownloaderTask.fileType.others);
		for (LinearLayout layout : content.contentLayoutList) layout.setTag(R.string.byteSize, 100L);
		content.currentAllocatedMemory = 400;
		content.maxAllowedMemory = 450;
		ContentScrollView scrollView = (ContentScrollView) content.findViewById(R.id.contentScroll);

		// Scrolling down frees from the top, passing over the current item and the ones already freed
		scrollView.prevIndex = 0;
		scrollView.viewIndex = 1;
		// 400 + 100 passes 450, so item 0 is freed, giving 300 + 100 = 400. Next, 400 + 150 passes
		// 450 again; items 1 (the one on view) and 0 (already freed) are passed over, item 2 is
		// freed, and 300 + 150 = 450.
		assertFalse(content.allocateMemory(100));
		assertArrayEquals(new long[] {0, 100, 100, 100}, charged(content));
		assertFalse(content.allocateMemory(150));
		assertArrayEquals(new long[] {0, 100, 0, 100}, charged(content));
		assertEquals(450, content.currentAllocatedMemory);

		// Scrolling up frees from the bottom
		scrollView.prevIndex = 3;
		scrollView.viewIndex = 1;
		// 450 + 100 passes 450, so from the bottom item 3 is freed, giving 350 + 100 = 450. The
		// calls that freed an item return false, while a request of 0 returns true.
		assertFalse(content.allocateMemory(100));
		assertArrayEquals(new long[] {0, 100, 0, 0}, charged(content));
		assertTrue(content.allocateMemory(0));

		// Freeing more than is held leaves the count at 0, not below it.
		content.deallocateMemory(10000);
		assertEquals(0, content.currentAllocatedMemory);
	}
}
