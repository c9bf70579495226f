/*
 * Checks the first screen: the terms dialog on a first start and the answer it stores, the tab
 * buttons that swap the search field and their colours, and that a recreated activity holds only
 * one search page. Each test builds a fresh MainActivity. After a click, idleMainLooper runs the
 * work that the click posted to the main thread before the test checks the result.
 */
package com.da.tumblpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;

import com.da.tumblrpageview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void agreeingToTheTermsStoresItAndTheNextStartShowsNone() {
		// On a first start no answer is stored, so the terms dialog shows.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Agreeing stores tocViewed as true in the default shared preferences, which the next
		// start in the same test still sees.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tocViewed", false));

		// The dialog record is cleared so that a null result below proves the second start showed
		// no dialog.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void disagreeingFinishesTheActivity() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Refusing the terms finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRecreatedScreenKeepsOneSearchPage() {
		// The tag tab is chosen before the activity is recreated, so the restored page can be told
		// apart from the default one.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.btnByTag).performClick();
		ShadowLooper.idleMainLooper();
		MainActivity activity = controller.recreate().get();
		// A single child means the restored page was not stacked with a new one. txtTag shows that
		// the page kept is the tag page.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fragmentLayout)).getChildCount());
		assertNotNull(activity.findViewById(R.id.txtTag));
	}

	@Test
	public void tabsSwapTheFieldAndTheButtonColours() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button byTumblr = (Button) activity.findViewById(R.id.btnByTumblr);
		Button byTag = (Button) activity.findViewById(R.id.btnByTag);
		// The colours are read with a null theme, the same way the views are compared.
		int active = activity.getResources().getColor(R.color.tabActive, null);
		int inactive = activity.getResources().getColor(R.color.tabInactive, null);

		byTag.performClick();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.txtTag));
		assertNull(activity.findViewById(R.id.txtSiteName));
		// The chosen tab takes the active colour and the other tab takes the inactive one.
		assertEquals(active, byTag.getCurrentTextColor());
		assertEquals(inactive, byTumblr.getCurrentTextColor());

		byTumblr.performClick();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.txtSiteName));
		assertNull(activity.findViewById(R.id.txtTag));
		// Switching back moves the active colour to the Tumblr tab and brings back the site name
		// field.
		assertEquals(active, byTumblr.getCurrentTextColor());
	}
}
