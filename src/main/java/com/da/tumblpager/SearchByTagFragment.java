/*
 * Lets the user type a tag and, on Go, hides the keyboard and runs a background task that puts a
 * new Jumblr client and the tag into the shared Jumblr singleton, then opens ContentActivity with
 * the tag as an extra. onCreateView must run before a click, because it sets the txtTag and
 * context fields that goClicked, goTumblr and the task all read. While the task runs, a dialog
 * with a Cancel button is shown. A null result shows a toast instead of opening the next screen.
 */
package com.da.tumblpager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.da.tumblrpageview.R;
import com.tumblr.jumblr.JumblrClient;

public class SearchByTagFragment extends Fragment {

	/**
	 * Inflated once and kept, so later onCreateView calls hand back the same widgets and typed
	 * text.
	 */
	View view;
	EditText txtTag;
	Context context;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (view == null)
			view = inflater.inflate(R.layout.fragment_searchby_tag, container, false);
		// A kept view leaves the frame that the fragment manager wrapped it in last time
		else if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
	    Button btnGo = (Button) view.findViewById(R.id.btnGo);
	    // Set again on every onCreateView; the button holds one listener, so the newer one
	    // replaces the older.
	    btnGo.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    	      goClicked(v);
	    	}
	    });
	    txtTag = (EditText)  view.findViewById(R.id.txtTag);
        // Taken from the view, so it is the activity context the dialog, toast and Intent need.
        this.context = view.getContext();
        
		return view;
	}
	
	/**
	 * Hides the keyboard with the focused view's window token, falling back to the clicked
	 * button's token when nothing has focus.
	 */
	public void goClicked(View view) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (getActivity().getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		else imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	
		// Sent as typed; an empty tag is not rejected here.
		String tumblrTag = txtTag.getText().toString();
		// The tag goes in through the constructor, so execute gets no parameters.
		new JumblrTask(context,tumblrTag).execute();
	}
	
	public void goTumblr(String tag){
		Intent intent = new Intent(context, ContentActivity.class);
		intent.putExtra("tumblrTag", tag);
		startActivity(intent);
	}
	
	/**
	 * Non-static inner class, so onPostExecute can call the fragment's goTumblr.
	 */
	public class JumblrTask extends AsyncTask<String, String, Object[]> {

		protected Context mContext = null;
		private String tumblrTag = null;
		private AlertDialog alertDialogRef = null;

		public JumblrTask(Context context, String tumblrTag) {
			mContext = context;
			this.tumblrTag = tumblrTag;
		}

		@Override
		protected void onPreExecute() {
			// With no context no dialog can be built, so the task cancels itself.
			if (null == mContext) {
				this.cancel(true);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("Fetching Tumblr information...");
				builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel(true) may interrupt the worker thread if it is already running.
						JumblrTask.this.cancel(true);
					}
				});
				alertDialogRef = builder.create();
				// A touch outside does not close the dialog; the Cancel button is there to stop
				// the task.
				alertDialogRef.setCanceledOnTouchOutside(false);
				alertDialogRef.show();
			}
		}

		@Override
		protected Object[] doInBackground(String... params) {
			// Stays null if anything in the try throws, which onPostExecute treats as failure.
			Object[] result = null;
			try {
				JumblrClient client = new JumblrClient(
						"YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
				client.setToken("YOUR_TOKEN_KEY",
						"YOUR_TOKEN_SECRET");
				// The client and tag stay in the singleton, where later screens can reach them.
				Jumblr myJumblr = Jumblr.getInstance();
				myJumblr.setJumblrClient(client);
				myJumblr.setSearchTag(tumblrTag);
				// A non-null one-slot array is only a success marker; its slot is never filled.
				result = new Object[1];

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object[] result) {
			// Closed on every outcome before deciding whether to navigate.
			alertDialogRef.cancel();

			// A cancelled task neither navigates nor shows the error toast.
			if (!this.isCancelled()) {
				if (result != null)
					goTumblr(tumblrTag);
				else {
					Toast.makeText(mContext,
							"Unable to find or connect to the requested Tumblr page.",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
