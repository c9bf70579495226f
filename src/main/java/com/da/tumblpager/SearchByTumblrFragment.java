/*
 * Lets the user type a blog name, checks it as a tumblr.com address and, on Go, fetches that
 * blog's info in a background task. On success it stores the client and the fetched Blog in the
 * shared Jumblr singleton and opens ContentActivity with the host name. onCreateView must run
 * first, because it sets the txtURL and context fields that goClicked, goTumblr and the task use.
 * A dialog with a Cancel button is shown during the fetch. A failure shows a toast.
 */
package com.da.tumblpager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.da.tumblrpageview.R;
import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.types.Blog;

public class SearchByTumblrFragment extends Fragment {

	/**
	 * Inflated once and reused across onCreateView calls, keeping the same widgets.
	 */
	View view;
	EditText txtURL;
	Context context;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		if (view == null)
			view = inflater.inflate(R.layout.fragment_searchby_tumblr, container, false);
		// A kept view leaves the frame that the fragment manager wrapped it in last time
		else if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
	    Button btnGo = (Button) view.findViewById(R.id.btnGo);
	    // Replaces any listener set on an earlier onCreateView.
	    btnGo.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    	      goClicked(v);
	    	}
	    });
	    
	    txtURL = (EditText)  view.findViewById(R.id.txtSiteName);
        // Activity context used for the dialog, both toasts and the Intent.
        this.context = view.getContext();
        
		return view;
	}
	
	/**
	 * Keyboard hiding uses the focused view's token, or the button's token when nothing has focus.
	 */
	public void goClicked(View view) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (getActivity().getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		else imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		// Input "staff" becomes "staff.tumblr.com"; the host without a scheme is what blogInfo and
		// the extra receive.
		String tumblrURL = txtURL.getText().toString() + ".tumblr.com";
		Log.d("Error", tumblrURL);
		String fullURL = "http://" + tumblrURL;
		if (URLUtil.isValidUrl(fullURL) && Patterns.WEB_URL.matcher(fullURL).matches()){
			new JumblrTask(context,tumblrURL).execute();
		}
		else Toast.makeText(context,
				"Invalid URL." ,
				Toast.LENGTH_SHORT).show();
	}
	
	public void goTumblr(String url){
		Intent intent = new Intent(context, ContentActivity.class);
		intent.putExtra("tumblrURL", url);
		startActivity(intent);
	}
	
	/**
	 * Inner class so that onPostExecute can call goTumblr on this fragment.
	 */
	public class JumblrTask extends AsyncTask<String, String, Object[]> {

		protected Context mContext = null;
		private String tumblrURL = null;
		private AlertDialog alertDialogRef = null;

		public JumblrTask(Context context, String tumblrURL) {
			mContext = context;
			this.tumblrURL = tumblrURL;
		}

		@Override
		protected void onPreExecute() {
			// No context means no dialog can be shown, so the task cancels itself.
			if (null == mContext) {
				this.cancel(true);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("Fetching Tumblr information...");
				builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling may interrupt the blog lookup if it is already running.
						JumblrTask.this.cancel(true);
					}
				});
				alertDialogRef = builder.create();
				alertDialogRef.setCanceledOnTouchOutside(false);
				alertDialogRef.show();

			}
		}

		@Override
		protected Object[] doInBackground(String... params) {
			Object[] result = null;
			try {
				JumblrClient client = new JumblrClient(
						"YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
				client.setToken("YOUR_TOKEN_KEY",
						"YOUR_TOKEN_SECRET");
				// Any exception from this network lookup skips the singleton update and leaves
				// result null.
				Blog blog = client.blogInfo(tumblrURL);
				
				Jumblr myJumblr = Jumblr.getInstance();
				myJumblr.setJumblrClient(client);
				myJumblr.setBlogInfo(blog);
				// A one-slot array used only as a non-null success flag.
				result = new Object[1];

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object[] result) {
			// The dialog is closed whether the fetch worked or not.
			alertDialogRef.cancel();

			// Cancelled tasks do nothing further; a null result means the lookup threw.
			if (!this.isCancelled()) {
				if (result != null)
					goTumblr(tumblrURL);
				else {
					Toast.makeText(mContext,
							"Unable to find or connect to the requested Tumblr page.",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
