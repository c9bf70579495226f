/*
 * Hosts two search fragments in one container, R.id.fragmentLayout, and swaps between them when
 * searchByTumblr or searchByTag is called, recolouring the two tab buttons to match. onCreate
 * picks the first fragment and shows a terms dialog. The dialog keeps appearing until the user
 * agrees, which stores the "tocViewed" flag in the default shared preferences.
 */
package com.da.tumblpager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.da.tumblrpageview.R;

public class MainActivity extends FragmentActivity {
	
	//Fragment API
	FragmentManager fragmentManager;
	/**
	 * Reassigned by every transaction; each one is committed right after it is built, so no open
	 * transaction is kept between calls.
	 */
	FragmentTransaction fragmentTransaction;
	/**
	 * Both instances are kept for the activity's lifetime, so switching tabs reuses the same
	 * fragments instead of creating new ones.
	 */
	SearchByTagFragment searchByTagFragment;
	SearchByTumblrFragment searchByTumblrFragment;
	
	//Used to store boolean value of TOC dialog
	SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        //Access shared preference
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        //Set the first fragment page, unless one was restored with the saved state
        fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager has already re-added the last shown
        // fragment to the container, so it is looked up here instead of a second one being added.
        Fragment restored = fragmentManager.findFragmentById(R.id.fragmentLayout);
        // At most one of these two is the restored instance and the other is created fresh. For
        // example, if restored is a SearchByTagFragment, searchByTumblrFragment becomes new and
        // searchByTagFragment reuses the restored one.
        searchByTumblrFragment = restored instanceof SearchByTumblrFragment ? (SearchByTumblrFragment)restored : new SearchByTumblrFragment();
        searchByTagFragment = restored instanceof SearchByTagFragment ? (SearchByTagFragment)restored : new SearchByTagFragment();
        // Only a first start adds the default fragment; adding one on every onCreate would stack a
        // second fragment in the same container.
        if(restored == null){
        	fragmentTransaction = fragmentManager.beginTransaction();
        	fragmentTransaction.add(R.id.fragmentLayout, searchByTumblrFragment);
        	fragmentTransaction.commit();
        }
        
        //Check if user has agreed to TOC
        boolean tocViewed = sharedPreferences.getBoolean("tocViewed", false);
        
        //If the value has not been changed then show dialog
        if(!tocViewed){
        	//Dialog for terms and condition of using the app
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Terms & Conditions");
            String message = "This app is currently under BETA so expect bugs to occur." +
            		"\n\nWe will not be repsonsible for any loss/damages caused whatsoever through the use of this app." +
            		"\nOnly Images, Gifs, Videos and URL links will be shown. (Text posts will not be shown)" +
            		"\n\nWARNING: This app may download huge amount of contents depending on the page you intend to visit." +
            		"\n\nIt is highly recommended that you run this app in a Wi-Fi environment.";
            dialog.setMessage(message);
            //If user agrees to the TOC then set sharePreference value to true to
            //signify that they have done so
            dialog.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// commit writes synchronously, so the flag is stored before the dialog closes
                	// and later onCreate calls skip the dialog.
                	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                			MainActivity.this);
            		SharedPreferences.Editor editor = sharedPreferences.edit();
            		editor.putBoolean("tocViewed", true);
            		editor.commit();
                }
            });
            // Declining finishes the activity without storing the flag, so the dialog shows again
            // on the next start; dismissing it any other way also leaves the flag false.
            dialog.setNegativeButton("Disgree", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	MainActivity.this.finish();
                }
            });
            dialog.show();
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so no menu items are added here.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no further action.
		if (id == R.id.action_settings)
			return true;
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Replaces whatever the container holds with the Tumblr search fragment and marks its tab
	 * button active and the other inactive; searchByTag mirrors this for the tag fragment.
	 */
	public void searchByTumblr(View view){
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragmentLayout, searchByTumblrFragment);
		fragmentTransaction.commit();
		((Button)findViewById(R.id.btnByTumblr)).setTextColor(ContextCompat.getColor(this, R.color.tabActive));
		((Button)findViewById(R.id.btnByTag)).setTextColor(ContextCompat.getColor(this, R.color.tabInactive));
	}
	
	public void searchByTag(View view){
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragmentLayout, searchByTagFragment);
		fragmentTransaction.commit();
		((Button)findViewById(R.id.btnByTag)).setTextColor(ContextCompat.getColor(this, R.color.tabActive));
		((Button)findViewById(R.id.btnByTumblr)).setTextColor(ContextCompat.getColor(this, R.color.tabInactive));
	}

}
