/*
 * Drives the app through Driver's helpers against TumblrStandIn's sample data: blog and tag
 * searches, what their result screens show, and what the user is told when a name or tag finds
 * nothing. The server is started before each test, but after the first start only the served
 * folder is set again, so one server lasts for the whole JVM.
 */
package com.da.tumblpager;

import static com.da.tumblpager.Driver.await;
import static com.da.tumblpager.Driver.openBlog;
import static com.da.tumblpager.Driver.openTag;
import static com.da.tumblpager.Driver.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.da.tumblrpageview.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import standin.TumblrStandIn;

/** The blog and tag searches, against the stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void serveSampleData() throws Exception {
		TumblrStandIn.start();
	}

	@Test
	public void blogSearchOpensTheBlogsFirstPage() throws Exception {
		ContentActivity content = openBlog("catsandart");

		assertEquals("Cats and Art", content.getActionBar().getTitle());
		assertEquals("2", ((TextView) content.findViewById(R.id.txtMaxPage)).getText().toString());
		// The first ten posts hold eight photos and a video; the text post adds no item, the link post
		// the three images of the page it links to, with no blog name
		await(() -> content.contentLayoutList.size() == 12);
		// Items from the linked page carry no blog name, so 12 items minus those 3 leaves the 9
		// counted here: the eight photos and the video.
		int posted = 0;
		for (LinearLayout layout : content.contentLayoutList) {
			if (((Source) layout.getTag(R.string.source)).TumblrName() != null) posted++;
		}
		assertEquals(9, posted);

		LinearLayout page = (LinearLayout) content.findViewById(R.id.contentLayout);
		// Child 0 of the page layout is the blog name and child 2 is the tag row, each tag shown
		// as # plus two trailing spaces.
		assertEquals("catsandart", ((TextView) page.getChildAt(0)).getText().toString());
		FlowLayout tags = (FlowLayout) page.getChildAt(2);
		assertEquals("#cats  ", ((TextView) tags.getChildAt(0)).getText().toString());
		assertEquals("#art  ", ((TextView) tags.getChildAt(1)).getText().toString());

		// Yields the first item's first child once it is a ScalingImageView, and null until then.
		ScalingImageView image = await(() -> content.contentLayoutList.get(0).getChildAt(0) instanceof ScalingImageView
				? (ScalingImageView) content.contentLayoutList.get(0).getChildAt(0) : null);
		assertEquals(400, image.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void anUnknownOrEmptyNameIsToldAndOpensNothing() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[][] told = {{"nosuchblog", "Unable to find or connect to the requested Tumblr page."}, {"", "Invalid URL."}};
		for (String[] nameAndToast : told) {
			// The reset stops a toast left from the previous name from satisfying the wait. In
			// neither case may an activity start.
			ShadowToast.reset();
			search(main, R.id.txtSiteName, nameAndToast[0]);
			assertEquals(nameAndToast[1], await(ShadowToast::getTextOfLatestToast));
			assertNull(shadowOf(main).getNextStartedActivity());
		}
	}

	@Test
	public void tagSearchShowsThePostsOfEveryBlogCarryingTheTag() throws Exception {
		ContentActivity content = openTag("art");

		assertEquals("art", content.getActionBar().getTitle());
		// Five photo posts carry the tag, one with two photos; the text post adds none
		await(() -> content.contentLayoutList.size() == 6);
		Set<String> blogs = new HashSet<>();
		for (LinearLayout layout : content.contentLayoutList) {
			Source source = (Source) layout.getTag(R.string.source);
			// Each item's source carries the tag, and the items come from exactly two blogs.
			assertTrue(source.Tags().contains("art"));
			blogs.add(source.TumblrName());
		}
		assertEquals(2, blogs.size());
		assertEquals("1", ((TextView) content.findViewById(R.id.txtMaxPage)).getText().toString());
	}

	@Test
	public void aTagNobodyUsesIsToldAndOkClosesTheScreen() throws Exception {
		ContentActivity content = openTag("nosuchtag");

		AlertDialog dialog = await(() -> {
			// This stays null until a dialog with this message is the latest one, so an earlier
			// dialog, or none yet, keeps the wait going.
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != null && "Tag did not yield any results.".equals(
					shadowOf(latest).getMessage().toString()) ? latest : null;
		});
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling the main looper runs what the click queued, so the screen is finishing by the
		// check.
		ShadowLooper.idleMainLooper();
		assertTrue(content.isFinishing());
	}
}
