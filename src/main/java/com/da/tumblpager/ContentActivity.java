/*
 * Shows one page of Tumblr posts at a time, taken either from a blog named in the launching intent
 * or from a tag search, as a vertical list of placeholder containers. A blog page is fetched from
 * the client with an offset. A tag search runs in SearchTagTask, which keeps appending results to
 * a shared list that loadPosts slices by page under a lock on that list. Each post becomes one or
 * more Source objects in urlSourceList, and GenerateMedia builds a name label, a container and a
 * tag row for each source, pairing each container with a MediaDownloaderTask at the same index.
 * The scroll listener starts the task of the container that settles near the top and cancels or
 * resets the others, while allocateMemory and resetContentLayout keep a byte budget of one eighth
 * of the heap by emptying distant containers.
 */
package com.da.tumblpager;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.da.tumblrpageview.R;
import com.tumblr.jumblr.types.Blog;
import com.tumblr.jumblr.types.LinkPost;
import com.tumblr.jumblr.types.Photo;
import com.tumblr.jumblr.types.PhotoPost;
import com.tumblr.jumblr.types.PhotoSize;
import com.tumblr.jumblr.types.Post;
import com.tumblr.jumblr.types.Video;
import com.tumblr.jumblr.types.VideoPost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentActivity extends Activity{

    /**
     * Blog address read from the "tumblrURL" intent extra; null selects tag-search mode in
     * onCreate, loadPosts and initOptions.
     */
    String tumblrURL ;
    /**
     * Tag taken from the Jumblr singleton in onCreate and sent with every request made by
     * SearchTagTask.
     */
    String tumblrTag;
    Jumblr myJumblr;
    /**
     * Handed unchanged to each LoadURLTask created for a link post.
     */
    String containerID,
            containerClass, containerTag;

    /**
     * Direction flags set by nextPage and previousPage before a load, and read by GenerateMedia to
     * move counter once the page is built; gotoPage and addUrlSourceList clear both so that
     * counter is read back from the page field instead.
     */
    private boolean _prevClicked = false, _nextClicked = false;

    public void prevClicked(){_prevClicked = true; _nextClicked = false;}
    public void nextClicked(){_nextClicked = true; _prevClicked = false;}

    /**
     * Sources for the page being shown. loadPosts clears it, its task fills it from posts, and
     * LoadURLTask results are added later through addUrlSourceList.
     */
    private ArrayList<Source> urlSourceList = new ArrayList<>();
    /**
     * Every post collected by the tag search so far. SearchTagTask appends to it on its background
     * thread while loadPosts copies page slices on another, so both lock the list itself.
     */
    private ArrayList<Post> urlTagSearchSourceList = new ArrayList<>();
    /**
     * counter is the 1-based page on screen; maxPostPerPage is both the page size and the limit of
     * each blog request.
     */
    Integer counter = 1,
            maxPostPerPage = 10;

    /**
     * Page count; null or 0 means it is not known yet, and setMaxPages then shows the updating
     * view instead of the options.
     */
    Integer _maxPages;

    /**
     * A page count of 0 or null hides the options panel and shows the updating view; any other
     * value shows the options with the maximum page and the current counter filled in.
     */
    public void setMaxPages(Integer page){
        _maxPages = page;

        if(page == null || page == 0){
            findViewById(R.id.moreOptionsContainer).setVisibility(View.INVISIBLE);
            findViewById(R.id.updatingContainer).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.moreOptionsContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.updatingContainer).setVisibility(View.INVISIBLE);

            ((TextView) findViewById(R.id.txtMaxPage)).setText(String.valueOf(page));
            ((EditText) findViewById(R.id.txtCurPage)).setText(String.valueOf(counter));
        }
    }

    public Integer getMaxPages(){
        return _maxPages;
    }

    /**
     * One container per source, in display order; position i here matches position i in
     * DownloaderTaskList and the container's index tag.
     */
    ArrayList<LinearLayout> contentLayoutList = new ArrayList<>();
    private Context mContext;
    /**
     * Display size in pixels, measured in onCreate before any container exists; containers are
     * half of size.y tall, and the scroll listener's snap windows are size.y/6 and size.y/50.
     */
    Point size = new Point();

    /**
     * Only one page load is kept: loadPosts cancels a running one before starting the next.
     */
    AsyncTask<String, String, String> loadPostTask ;
    SearchTagTask tagSearchTask;
    /**
     * The dialog shown most recently; GenerateMedia, the empty-result path and onDestroy dismiss
     * it.
     */
    private AlertDialog alertDialogRef = null;

    /**
     * One downloader per container. Entries are only started by the scroll listener, and
     * resetContentLayout replaces an entry with a fresh pending task because an AsyncTask can run
     * only once.
     */
    ArrayList<MediaDownloaderTask> DownloaderTaskList = new ArrayList<>();
    /**
     * Link loaders of the current page; loadPosts and a cancelled load cancel the running ones.
     */
    ArrayList<LoadURLTask> URLLoaderTaskList = new ArrayList<>();
    boolean isTouching = false;



    /**
     * The steps run in a fixed order: the page field listener and setMaxPages(0) need the layout,
     * size must be filled before any container is sized, and tumblrURL must be read before
     * initOptions, which uses it to compute the blog's page count.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        mContext = this;

        // Budget for allocateMemory: with a 256 MB maximum heap it is 32 MB, that is 33,554,432
        // bytes.
        maxAllowedMemory = Runtime.getRuntime().maxMemory() / 8;

        final EditText curPage = (EditText)findViewById(R.id.txtCurPage);
        curPage.setSelectAllOnFocus(true);
        // Clamps a typed page to _maxPages: typing 15 when there are 12 pages rewrites the field
        // to 12 and selects it. Rewriting fires onTextChanged again with 12, which is not above
        // the maximum, so it stops there.
        curPage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().equals("")) {
                    if (Integer.parseInt(s.toString()) > _maxPages) {
                        curPage.setText(_maxPages.toString());
                        curPage.selectAll();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Starts in the updating state, with the options hidden until a page count is known.
        setMaxPages(0);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Display.getSize exists from API 13; older systems fall back to the deprecated getWidth
        // and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        initContentScrollView();

        // Initialised before any MediaDownloaderTask is created further down.
        ImageCacheManager.init(this);

        Bundle extras = getIntent().getExtras();

        tumblrURL = extras.getString("tumblrURL");

        myJumblr = Jumblr.getInstance();

        initOptions();
        // Tag mode: the tag comes from the Jumblr singleton, which the tag label handler sets
        // before starting this activity, not from the intent.
        if(tumblrURL == null){
            tumblrTag = myJumblr.SearchTag();
            getActionBar().setTitle(tumblrTag);

            tagSearchTask = new SearchTagTask();
            // The thread-pool executor lets the search, which loops until results run out, run
            // alongside loadPostTask and LoadURLTask, which use the default serial executor
            // through execute().
            tagSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            // Blog mode: the title comes from the blog info that the caller stored in the
            // singleton before starting this activity.
            getActionBar().setTitle(myJumblr.BlogInfo().getTitle());
            loadPosts(1);
        }
    }

    /**
     * Loads a 1-based page. The old page's videos are paused, its link loaders cancelled, its
     * sources dropped and any running load cancelled; a new task then fetches posts off the UI
     * thread, turns them into sources and hands them to GenerateMedia.
     */
    public void loadPosts(int page){

        // Videos keep playing until paused; clearPage blanks them only later, when GenerateMedia
        // runs.
        for(LinearLayout layout : contentLayoutList){
            if(layout.getTag(R.string.srcType) == MediaDownloaderTask.fileType.others){
                for(int i = 0; i < layout.getChildCount(); i++){
                    if(layout.getChildAt(i) instanceof WebView){
                        WebView mWebView = (WebView) layout.getChildAt(i);
                        mWebView.onPause();
                    }
                }
            }
        }

        for(LoadURLTask task : URLLoaderTaskList){
            if(task != null && task.getStatus() == AsyncTask.Status.RUNNING)
            {
                task.cancel(true);
            }
        }
        URLLoaderTaskList.clear();
        URLLoaderTaskList.trimToSize();

        // Cleared only after the link loaders above were cancelled, so their results are not added
        // to the new page.
        urlSourceList.clear();
        urlSourceList.trimToSize();

        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the old load cannot
        // build its page over this one.
        if (loadPostTask != null && loadPostTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            loadPostTask.cancel(true);
        }

        loadPostTask = new AsyncTask<String, String, String>() {

            // Written in doInBackground and read in onPostExecute on the UI thread.
            List<Post> posts = null;

            @Override
            protected void onPreExecute() {

                // Only one dialog is on screen at a time.
                if(alertDialogRef != null){
                    alertDialogRef.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Getting posts...");

                // Cancelling this load leads to onCancelled, which also stops its link loaders.
                builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        cancel(true);
                    }
                });
                alertDialogRef = builder.create();
                // A touch outside the dialog does not dismiss it.
                alertDialogRef.setCanceledOnTouchOutside(false);
                alertDialogRef.show();
            }

            @Override
            protected String doInBackground(String... args) {
                // Blog mode asks for one page by offset: page 3 with 10 posts per page requests
                // limit 10 and offset 20.
                if (tumblrURL != null) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("limit", maxPostPerPage);
                    params.put("offset", ((page - 1) * maxPostPerPage));

                    posts = myJumblr.Client().blogPosts(tumblrURL, params);
                }
                else{
                    // Tag mode slices what has been collected: with 25 posts, page 2 copies
                    // indexes 10 to 20 and page 3 copies 20 to 25 after clamping.
                    int fromIndex = ((page - 1) * maxPostPerPage);
                    int toIndex = fromIndex + maxPostPerPage;
                    if(toIndex > urlTagSearchSourceList.size()) toIndex = urlTagSearchSourceList.size();

                    // SearchTagTask keeps appending to urlTagSearchSourceList meanwhile, so the slice
                    // is copied while holding the list.
                    synchronized (urlTagSearchSourceList) {
                        posts = new ArrayList<>(urlTagSearchSourceList.subList(fromIndex, toIndex));
                    }
                }
                return null;
            }

            // Runs on the UI thread in place of onPostExecute once this load is cancelled.
            @Override
            protected void onCancelled(){
                for(LoadURLTask task : URLLoaderTaskList){
                    if(task != null && task.getStatus() == AsyncTask.Status.RUNNING)
                    {
                        task.cancel(true);
                    }
                }
            }

            @Override
            protected void onPostExecute(String args) {

                // With an empty list the loop below adds nothing, and GenerateMedia still clears
                // the previous page and shows none.
                if(posts == null || posts.size() == 0){
                    if(alertDialogRef != null){
                        alertDialogRef.dismiss();
                    }
                    Toast.makeText(mContext, "No posts found", Toast.LENGTH_SHORT).show();
                }

                if(this.isCancelled()) return;

                // Only link, photo and video posts produce sources; every other type is skipped.
                for (final Post post : posts) {
                    switch (post.getType()) {
                        case "answer":
                            break;
                        case "audio":
                            break;
                        case "chat":
                            break;
                        // Each link gets its own loader on the default executor; the media it
                        // finds return through addUrlSourceList(ArrayList), which rebuilds the
                        // page.
                        case "link": {
                            // The linked page's media come back through addUrlSourceList.
                            LoadURLTask urlTask = new LoadURLTask(mContext, containerID, containerClass, containerTag);
                            URLLoaderTaskList.add(urlTask);
                            urlTask.execute(((LinkPost) post).getLinkUrl());
                            break;
                        }
                        // Each photo of the post becomes its own Source.
                        case "photo": {

                            PhotoPost p = (PhotoPost)post;

                            for(Photo photo : p.getPhotos()){
                                Source source = new Source();

                                // The first entry of the size list is kept as the original.
                                source.setOriginalSource(photo.getSizes().get(0).getUrl());
                                for(PhotoSize photoSize :  photo.getSizes()){
                                    // The displayed source is the first size in list order at most
                                    // 400 wide: widths 1280, 500, 400, 250 pick 400. If none fits,
                                    // the source keeps no display URL, tags or name but is still
                                    // added.
                                    if(photoSize.getWidth() <= 400) {
                                        source.setSource(photoSize.getUrl());
                                        source.setTags(post.getTags());
                                        source.SetTumblrName(post.getBlogName());
                                        break;
                                    }
                                }
                                addUrlSourceList(source);
                            }
                            break;

                        }
                        case "quote":
                            break;
                        case "text":
                            break;
                        case "unknown":
                            break;
                        // Each video is added with its whole embed code; the src value is
                        // extracted only to spot repeats.
                        case "video": {
                            VideoPost videoP = ((VideoPost) post);

                            ArrayList<String> videoSources = new ArrayList<>();

                            for (Video v : videoP.getVideos()) {
                                String embedCode = v.getEmbedCode();

                                // For an embed containing src="abc" the match is src="abc";
                                // cutting the closing quote and everything up to the first quote
                                // leaves abc.
                                Pattern pattern = Pattern.compile("src=\".*?\"");
                                Matcher matcher = pattern.matcher(embedCode);
                                if (matcher.find()) {
                                    String match = matcher.group(0);
                                    String videoSource = match.substring(0, match.length() - 1).substring(match.indexOf('\"') + 1);

                                    // A repeated src ends the loop over this post's videos, so
                                    // neither the repeat nor any later video is added. An embed
                                    // without a src match is still added.
                                    if (videoSources.contains(videoSource)) break;
                                    else videoSources.add(videoSource);
                                }

                                Source source = new Source(v.getEmbedCode(), null);
                                source.setTags(post.getTags());
                                source.SetTumblrName(post.getBlogName());

                                addUrlSourceList(source);


                            }
                            break;
                        }
                    }
                }

                // Builds from urlSourceList; link media found later cause a second build through
                // addUrlSourceList.
                GenerateMedia(urlSourceList);
            }
        };
        loadPostTask.execute();
    }

    /**
     * Snaps the list to containers and starts their downloads lazily: the listener acts only when
     * a scroll settles or hits either end, and handles only the first container that qualifies.
     */
    private void initContentScrollView(){
        final ContentScrollView contentScrollView = (ContentScrollView) findViewById(R.id.contentScroll);
        contentScrollView.setScrollViewListener(new ContentScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ContentScrollView scrollView, int x, int y, int oldX, int oldY) {
                // Set on every scroll event but cleared only when the settle check below passes.
                scrollView.isScrolling = true;
                LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
                // Passes when the scroll moved by exactly 1 pixel, as it does while settling, when
                // it is at the top, or when the content bottom is reached.
                if((Math.abs(y - oldY) <= 1) && (Math.abs(y - oldY) > 0) || (y == 0) || (scrollView.getHeight() + y == contentLayout.getHeight())){
                    // Nothing is snapped or started while the finger is down.
                    if(!scrollView.isTouching)
                    if(contentLayoutList.size() > 0){
                        Rect scrollBounds = new Rect();
                        scrollView.getHitRect(scrollBounds);

                        for(int i=0; i< contentLayoutList.size(); i++){
                            LinearLayout layout = contentLayoutList.get(i);
                            // getLocalVisibleRect overwrites scrollBounds, so only containers that
                            // are at least partly on screen go on.
                            if (layout.getLocalVisibleRect(scrollBounds)){
                                int scrollViewCurrentScroll = scrollView.getScrollY() + scrollView.getHeight();

                                // A container qualifies when the list is at its bottom and the
                                // container starts at or below the scroll top, or when its top
                                // lies within a sixth of the screen height of the scroll top: 320
                                // px either side on a 1920 px screen.
                                if(scrollViewCurrentScroll >= contentLayout.getHeight() && layout.getY() >= scrollView.getScrollY() ||
                                    (layout.getY() >= scrollView.getScrollY() - (size.y / 6) && layout.getY() - scrollView.getScrollY() <= (size.y / 6))){
                                    // Within size.y/50, 38 px on a 1920 px screen, the list is
                                    // animated to the container's top in 100 ms, unless already at
                                    // the bottom. Any earlier animation is stopped with its
                                    // listeners removed first, so two animations never pull
                                    // against each other.
                                    if(Math.abs(layout.getY() - scrollView.getScrollY()) <= (size.y / 50) && scrollViewCurrentScroll != contentLayout.getHeight()){
                                        if(scrollView.scrollAnimate != null) {
                                            scrollView.scrollAnimate.removeAllListeners();
                                            scrollView.scrollAnimate.cancel();
                                        }

                                        scrollView.scrollAnimate = ObjectAnimator.ofInt(scrollView, "scrollY",  (int)layout.getY()).setDuration(100);
                                        scrollView.scrollAnimate.start();
                                    }

                                    // A container can be briefly without a task, as GenerateMedia
                                    // adds the container before its task.
                                    if(DownloaderTaskList.size() - 1 >= i) {
                                        int checkAgainstIndex = i;
                                        // At the bottom only the last container may start, since
                                        // several may be visible there; earlier ones are skipped
                                        // without breaking.
                                        if (scrollViewCurrentScroll >= contentLayout.getHeight()) checkAgainstIndex = contentLayoutList.size() - 1;
                                        if(checkAgainstIndex == i) {
                                            final MediaDownloaderTask task = DownloaderTaskList.get(i);
                                            // Only a pending task is started, so settling again on
                                            // the same container does not restart it. prevIndex
                                            // and viewIndex record the direction that
                                            // allocateMemory uses when choosing what to free.
                                            if (task.getStatus() == AsyncTask.Status.PENDING) {
                                                scrollView.prevIndex = scrollView.viewIndex;
                                                scrollView.viewIndex = i;
                                                task.execute((Source) layout.getTag(R.string.source));
                                            }

                                            // Every other container stops downloading: running
                                            // tasks are cancelled, and idle video containers whose
                                            // second child is invisible are reset.
                                            for (int i2 = 0; i2 < contentLayoutList.size(); i2++) {

                                                if (i != i2 && DownloaderTaskList.size() - 1 >= i2) {

                                                    final MediaDownloaderTask task2 = DownloaderTaskList.get(i2);
                                                    final LinearLayout layout2 = contentLayoutList.get(i2);

                                                    // cancelDownload is handed to AsyncTask's default
                                                    // executor so it runs off the UI thread, and the
                                                    // task is cancelled right away.
                                                    if (task2.getStatus() == AsyncTask.Status.RUNNING) {

                                                        AsyncTask.execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                task2.cancelDownload();
                                                            }
                                                        });
                                                        task2.cancel(true);

                                                    } else if (layout2.getTag(R.string.srcType) == MediaDownloaderTask.fileType.others && layout2.getChildCount() > 1) {
                                                        // Child 1 is cast to WebView on the assumption that
                                                        // a video container keeps its WebView at that
                                                        // position.
                                                        if (((WebView) layout2.getChildAt(1)).getVisibility() == View.INVISIBLE) {
                                                            resetContentLayout(layout2);
                                                        }
                                                    }
                                                }
                                            }
                                            // One container per scroll event.
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                    }
                    scrollView.isScrolling = false;
                }
            }

        });
    }

    /**
     * Removes a global layout listener with the call matching the system version, and does nothing
     * when the observer is no longer alive.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void removeGlobalLayout(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener listener){
        if (vto.isAlive()) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                vto.removeGlobalOnLayoutListener(listener);
            }
            else {
                vto.removeOnGlobalLayoutListener(listener);
            }
        }
    }


    /**
     * Both stay null until the runnable posted in initOptions has run after the first layout.
     */
    private Animation showOptionAnimation, hideOptionAnimation;
    /**
     * Sets up the sliding options panel and, in blog mode, the page count. The panel's height is
     * read only after layout, so the work runs in a posted runnable.
     */
    private void initOptions(){

        final PercentRelativeLayout optionsLayout = (PercentRelativeLayout) findViewById(R.id.moreOptionsLayout);
        optionsLayout.setAlpha(0);
        // After layout the panel is parked below the bottom edge, with a negative margin equal to
        // its height, and hidden.
        optionsLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)optionsLayout.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, -optionsLayout.getHeight());
                optionsLayout.setVisibility(View.GONE);

                // Slides the panel up while fading it in: with a height of 300 px at time 0.5,
                // alpha is 0.5 and the bottom margin -150. At the end the button switches to the
                // hide icon and handler, so the button toggles.
                showOptionAnimation = new Animation(){
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        optionsLayout.setAlpha(interpolatedTime);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)optionsLayout.getLayoutParams();
                        layoutParams.bottomMargin = (int)(-optionsLayout.getHeight() * (1 - interpolatedTime));

                        optionsLayout.requestLayout();

                        if(interpolatedTime == 1){
                            ImageButton btnMore = (ImageButton)findViewById(R.id.btnMore);
                            btnMore.setImageResource(R.drawable.hide_option);
                            btnMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideOptions();
                                }
                            });
                        }
                    }
                };

                showOptionAnimation.setInterpolator(new DecelerateInterpolator());
                showOptionAnimation.setDuration(500);

                // Mirror of the show animation: the margin goes from 0 to minus the height and
                // alpha to 0, then the button is switched back to showing the options.
                hideOptionAnimation = new Animation(){
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        optionsLayout.setAlpha(1 - interpolatedTime);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)optionsLayout.getLayoutParams();
                        layoutParams.bottomMargin = (int)(-optionsLayout.getHeight() * interpolatedTime);
                        optionsLayout.requestLayout();

                        if(interpolatedTime == 1){
                            ImageButton btnMore = (ImageButton)findViewById(R.id.btnMore);
                            btnMore.setImageResource(R.drawable.show_option);
                            btnMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moreOptions();
                                }
                            });
                        }
                    }
                };

                hideOptionAnimation.setInterpolator(new DecelerateInterpolator());
                hideOptionAnimation.setDuration(500);

                // The first tap aligns the actions row to the bottom and hides the panel;
                // moreOptions then releases that alignment and shows the panel.
                ImageButton btnMore = (ImageButton)findViewById(R.id.btnMore);
                btnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PercentRelativeLayout optionsLayout = (PercentRelativeLayout) findViewById(R.id.moreOptionsLayout);
                        LinearLayout actionsLayout = (LinearLayout) findViewById(R.id.actionsLayout);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) actionsLayout.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                        optionsLayout.setVisibility(View.GONE);
                        moreOptions();
                    }
                });
            }
        });


        // Blog mode page count: 95 posts at 10 per page gives ceil(9.5) = 10 pages. Tag mode gets
        // its count from SearchTagTask progress instead.
        if(tumblrURL != null && myJumblr.BlogInfo() != null) setMaxPages((int)Math.ceil((double)myJumblr.BlogInfo().getPostCount() / (double)maxPostPerPage));

    }
    /**
     * Does nothing on the last page. counter is not changed here; GenerateMedia adds 1 after the
     * page is built.
     */
    public void nextPage(View view) {
        if(counter < _maxPages) {
            nextClicked();
            loadPosts(counter+1);
        }
    }
    /**
     * No lower bound is checked here; the previous button is hidden while counter is 1.
     */
    public void previousPage(View view) {
        prevClicked();
        loadPosts(counter-1);
    }
    /**
     * Loads the typed page, for example "7"; with both flags cleared, GenerateMedia then sets
     * counter to 7 from the field.
     */
    public void gotoPage(View v){
        _nextClicked = false;
        _prevClicked = false;
        // The field must hold a page number; an empty field or one below 1 is ignored.
        String page = ((EditText)findViewById(R.id.txtCurPage)).getText().toString();
        if(page.equals("") || Integer.parseInt(page) < 1) return;
        loadPosts(Integer.parseInt(page));
    }
    /**
     * Empties the current page: running downloads are cancelled, the scroll view is reset, videos
     * are blanked and every view removed, and the memory charge goes back to 0 because nothing
     * charged remains.
     */
    public void clearPage(){
        for(MediaDownloaderTask task : DownloaderTaskList){
            if(task != null && task.getStatus() == AsyncTask.Status.RUNNING)
            {
                task.cancel(true);
            }
        }
        // Pending tasks are never started, so dropping them is enough.
        DownloaderTaskList.clear();
        DownloaderTaskList.trimToSize();

        ContentScrollView contentScrollView = (ContentScrollView)findViewById(R.id.contentScroll);
        contentScrollView.reset();

        for(LinearLayout layout : contentLayoutList){
            if(layout.getTag(R.string.srcType) == MediaDownloaderTask.fileType.others){
                for(int i = 0; i < layout.getChildCount(); i++){
                    if(layout.getChildAt(i) instanceof WebView){
                        WebView mWebView = (WebView) layout.getChildAt(i);
                        if(mWebView != null) {
                            mWebView.onPause();
                            mWebView.clearHistory();
                            mWebView.clearCache(true);
                            mWebView.loadUrl("about:blank"); // clears video from memory
                        }
                    }
                }
            }
            layout.removeAllViews();
        }

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
        contentLayout.removeAllViews();

        contentLayoutList.clear();
        contentLayoutList.trimToSize();

        // All content charged through allocateMemory has just been removed.
        currentAllocatedMemory = 0;
    }
    /**
     * Rebuilds the whole page from srcList, which must be ready before this runs. Each source gets
     * a name label, a container with a placeholder image and a row of tag labels; the containers
     * and their tasks are filled in at matching indexes, and the page number and buttons are
     * updated last.
     */
    public void GenerateMedia(ArrayList<Source> srcList){

        // clearPage also cancels the previous page's downloads, so a rebuild for link results
        // restarts the downloads of this page.
        clearPage();

        // The keyboard may be open from the page field; with no focused view getCurrentFocus is
        // null, and the exception is ignored.
        try{
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch(Exception e){}

        if(alertDialogRef != null){
            alertDialogRef.dismiss();
        }

        // Walks backwards so that removing an item does not skip the next one.
        for(int i1 = urlSourceList.size() -1; i1 >= 0; i1 --){
            if(urlSourceList.get(i1) == null) urlSourceList.remove(i1);
        }

        // resumeTimers acts on every WebView in the process; this instance is never added to a
        // layout.
        WebView mWebView = new WebView(ContentActivity.this) ;
        mWebView.resumeTimers();

        final LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);

        // Every container gets the same parameters, half the screen tall: 960 px on a 1920 px
        // screen.
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, Math.round(size.y / 2));

        containerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;

        ((ContentScrollView)findViewById(R.id.contentScroll)).viewIndex = 0;

        // contentLayout gets three children per source, in order name label, container and tag
        // row, while contentLayoutList gets only the container.
        for (Source src : srcList) {
            // Add "tumblr name" label link

            TextView tumblrNameText = new TextView(ContentActivity.this);

            // A label without a blog name stays empty but still takes its click handler.
            if (src.TumblrName() != null) {
                tumblrNameText.setText(src.TumblrName());
                tumblrNameText.setTextSize(20);
            }
            LinearLayout.LayoutParams tumblrNameLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            tumblrNameText.setLayoutParams(tumblrNameLayoutParams);

            tumblrNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Fetching blog info is a network call, so it runs on a new thread; the info
                    // is stored in the singleton first because the new activity reads it for its
                    // title and page count.
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            Jumblr myJumblr = Jumblr.getInstance();
                            Log.d("Error", src.TumblrName() + ".tumblr.com");
                            Blog blog = myJumblr.Client().blogInfo(src.TumblrName() + ".tumblr.com");

                            myJumblr.setBlogInfo(blog);

                            Intent contentActivityIntent = new Intent(mContext, ContentActivity.class);
                            contentActivityIntent.putExtra("tumblrURL", src.TumblrName() + ".tumblr.com");
                            startActivity(contentActivityIntent);
                        }
                    });
                    t.start();



                }
            });
            contentLayout.addView(tumblrNameText);

            LinearLayout containerLayout = new LinearLayout(ContentActivity.this);

            // byteSize starts at 0 and is charged later through allocateMemory; the source tag is
            // what the scroll listener passes to the task.
            containerLayout.setTag(R.string.source, src);
            containerLayout.setTag(R.string.byteSize, 0);
            containerLayout.setTag(R.string.index, contentLayoutList.size()); //keep track of index within contentLayoutList
            containerLayout.setLayoutParams(containerLayoutParams);
            containerLayout.setBackgroundColor(ContextCompat.getColor(ContentActivity.this, R.color.imgOverlay));

            // The container joins the list before its task is added, which keeps both indexes
            // equal.
            contentLayoutList.add(containerLayout);

            LinearLayout.LayoutParams imgViewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            imgViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;

            ImageView imgView = new ImageView(ContentActivity.this);
            imgView.setLayoutParams(imgViewLayoutParams);

            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgView.setImageDrawable(ContextCompat.getDrawable(ContentActivity.this, R.drawable.image_icon));

            containerLayout.addView(imgView);

            contentLayout.addView(containerLayout);


            LinearLayout.LayoutParams tagLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 100 px bottom margin separates one entry from the next.
            tagLayoutParams.setMargins(0, 0, 0, 100);

            FlowLayout tagLayout = new FlowLayout(ContentActivity.this, null);
            tagLayout.setLayoutParams(tagLayoutParams);

            contentLayout.addView(tagLayout);

            if (src.Tags() != null) {
                for (String tag : src.Tags()) {

                    LinearLayout.LayoutParams tagLabelLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tagLabelLayoutParams.setMargins(0, 0, 10, 0);

                    TextView tagLabel = new TextView(ContentActivity.this);
                    tagLabel.setLayoutParams(tagLabelLayoutParams);
                    tagLabel.setText("#" + tag + "  ");
                    tagLabel.setTextSize(16);

                    // The tag text is kept on the view so the shared click logic can read it back.
                    tagLabel.setTag(R.string.searchTag, tag);
                    tagLabel.setTextColor(ContextCompat.getColor(ContentActivity.this, R.color.textColor));

                    tagLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // This activity's search stops polling while the new tag activity
                            // runs; onResume lets it continue if it is still running.
                            if (tagSearchTask != null) tagSearchTask.isPaused = true;
                            String tag = ((String) v.getTag(R.string.searchTag));

                            Jumblr myJumblr = Jumblr.getInstance();
                            // The new activity reads the tag from the singleton; the "tumblrTag"
                            // extra is not read by onCreate.
                            myJumblr.setSearchTag(tag);

                            Intent contentActivityIntent = new Intent(mContext, ContentActivity.class);
                            contentActivityIntent.putExtra("tumblrTag", tag);
                            startActivity(contentActivityIntent);
                        }
                    });
                    tagLayout.addView(tagLabel);
                }
            }



            // The task is created but not started; the scroll listener starts it when its
            // container settles in view.
            DownloaderTaskList.add(new MediaDownloaderTask(ContentActivity.this, containerLayout));


            // Sleeps 10 ms on the UI thread for each source, so 20 sources add 200 ms.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // counter moves only after the page is built: counter 3 with next becomes 4, with previous
        // becomes 2, and otherwise is parsed from the field; text that does not parse leaves it
        // unchanged.
        if (_nextClicked) counter++;
        else if (_prevClicked) counter--;
        else try{counter = Integer.valueOf(((EditText)findViewById(R.id.txtCurPage)).getText().toString());}catch (Exception e){}

        ((EditText)findViewById(R.id.txtCurPage)).setText(String.valueOf(counter));

        // There is no page before page 1.
        if(counter > 1){ findViewById(R.id.btnPrevPage).setVisibility(View.VISIBLE); }
        else { findViewById(R.id.btnPrevPage).setVisibility(View.INVISIBLE); }

        final ContentScrollView scrollView = (ContentScrollView) findViewById(R.id.contentScroll);
        // A zero position matches the at-top case in the listener from initContentScrollView, so
        // the first container can start its download once laid out, without the user scrolling.
        scrollView.post(new Runnable() { public void run() { scrollView.onScrollChanged(0,0,0,0); } });

    }

    /**
     * Each call rebuilds every container of the page, so downloads in progress are cancelled and
     * started again as containers settle.
     */
    public void addUrlSourceList(ArrayList<Source> srcList){
        for(Source item : srcList){
            urlSourceList.add(item);
        }
        // A linked page's media arrive after the page was built, so it is built again with them.
        // The counter has already moved for this page.
        _nextClicked = false;
        _prevClicked = false;
        GenerateMedia(urlSourceList);
    }
    /**
     * Adds without rebuilding; used while loadPosts turns posts into sources, before the single
     * GenerateMedia call.
     */
    public void addUrlSourceList(Source src){
        urlSourceList.add(src);
    }

    /**
     * Stops both network tasks and blanks the page's videos before the activity goes.
     */
    @Override
    public void onDestroy() {
        if (loadPostTask != null && loadPostTask.getStatus() == AsyncTask.Status.RUNNING) loadPostTask.cancel(true);
        if (tagSearchTask != null && tagSearchTask.getStatus() == AsyncTask.Status.RUNNING) tagSearchTask.cancel(true);
        clearPage();
        if (alertDialogRef != null) alertDialogRef.dismiss();
        super.onDestroy();
    }

    /**
     * The button's listener stays cleared until the show animation ends and installs the hide
     * handler, so taps during the slide do nothing.
     */
    public void moreOptions(){
        ImageButton btnMore = (ImageButton)findViewById(R.id.btnMore);
        btnMore.setOnClickListener(null);

        PercentRelativeLayout optionsLayout = (PercentRelativeLayout) findViewById(R.id.moreOptionsLayout);
        LinearLayout actionsLayout = (LinearLayout) findViewById(R.id.actionsLayout);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) actionsLayout.getLayoutParams();
        // Anchor 0 removes the bottom alignment so the actions row can move with the panel's
        // margin.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        optionsLayout.setVisibility(View.VISIBLE);

        optionsLayout.startAnimation(showOptionAnimation);
    }
    /**
     * The page field is reset to counter, dropping any page typed but not submitted.
     */
    public void hideOptions(){
        ImageButton btnMore = (ImageButton)findViewById(R.id.btnMore);
        btnMore.setOnClickListener(null);
        ((EditText)findViewById(R.id.txtCurPage)).setText(String.valueOf(counter));
        findViewById(R.id.txtCurPage).clearFocus();

        PercentRelativeLayout optionsLayout = (PercentRelativeLayout) findViewById(R.id.moreOptionsLayout);
        optionsLayout.startAnimation(hideOptionAnimation);
    }

    /**
     * Pauses the page's videos and deletes the app_webview folder under the app's data directory;
     * any failure is printed and does not stop the pause.
     */
    @Override
    protected void onPause() {
        findViewById(R.id.txtCurPage).clearFocus();

        for(LinearLayout layout : contentLayoutList){
            if(layout.getTag(R.string.srcType) == MediaDownloaderTask.fileType.others){
                for(int i = 0; i < layout.getChildCount(); i++){
                    if(layout.getChildAt(i) instanceof WebView){
                        WebView mWebView = (WebView) layout.getChildAt(i);
                        mWebView.onPause();
                    }
                }
            }
        }
        try{
            final String webCache = getFilesDir().getParent() + "/app_webview";

            File dir = new File(webCache);
            if(dir.isDirectory()){
                deleteDir(dir);
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }
        super.onPause();
    }
    /**
     * Lets a running tag search continue after the pause set by a tag click, and resumes the
     * page's videos.
     */
    @Override
    protected void onResume() {
        if (tagSearchTask != null && tagSearchTask.getStatus() == AsyncTask.Status.RUNNING) tagSearchTask.isPaused = false;

        for(LinearLayout layout : contentLayoutList){
            if(layout.getTag(R.string.srcType) == MediaDownloaderTask.fileType.others){
                for(int i = 0; i < layout.getChildCount(); i++){
                    if(layout.getChildAt(i) instanceof WebView){
                        WebView mWebView = (WebView) layout.getChildAt(i);
                        mWebView.onResume();
                    }
                }
            }
        }
        super.onResume();
    }
    /**
     * Deletes depth first, children before their folder, and returns false at the first failure,
     * leaving later entries in place; a plain file is simply deleted.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        // A folder can be deleted only once its children are gone.
        return dir != null && dir.delete();
    }
    /**
     * Pages backwards through a tag's posts, using the timestamp of the last post of each batch as
     * the next "before" cursor, until a batch comes back empty or the task is cancelled. Each
     * batch is added to the shared list and its new size published.
     */
    private  class SearchTagTask extends AsyncTask<String, Integer, String>{
        /**
         * The most recent batch only.
         */
        List<Post> posts = null;
        /**
         * Null for the first request, which is then sent without a "before" cursor.
         */
        Long timestamp;
        /**
         * Set by a tag label click and cleared in onResume; checked between requests, so a request
         * in flight still completes.
         */
        public boolean isPaused = false;

        @Override
        protected void onPreExecute() {

            // Cleared on the UI thread before the background loop starts, so no lock is needed
            // yet.
            urlTagSearchSourceList.clear();
            urlTagSearchSourceList.trimToSize();

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage("Searching for tag...");

            // Cancelling ends the loop at its next check and skips onPostExecute.
            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    cancel(true);

                }
            });
            alertDialogRef = builder.create();
            alertDialogRef.setCanceledOnTouchOutside(false);
            alertDialogRef.show();
        }

        @Override
        protected String doInBackground(String... args) {

            // The same map is reused, so each request overwrites the previous cursor.
            Map<String, Object> params = new HashMap<String, Object>();
            while(!this.isCancelled()) {

                // Polls every 10 ms while paused, and stops polling once cancelled.
                while(isPaused && !this.isCancelled()){
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // With a last post at timestamp T, the next request asks for posts before T.
                if (timestamp != null) params.put("before", timestamp);

                Log.d("Error", tumblrTag);
                posts = myJumblr.Client().tagged(tumblrTag, params);

                if (posts != null && posts.size() > 0) {

                    // The last post of the batch becomes the cursor for the next request.
                    timestamp = posts.get(posts.size() - 1).getTimestamp();

                    synchronized (urlTagSearchSourceList) {
                        urlTagSearchSourceList.addAll(posts);
                    }

                    // Progress carries the total collected, which onProgressUpdate turns into a
                    // page count.
                    publishProgress(urlTagSearchSourceList.size());
                } else break;
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... args) {

            // 25 collected posts give ceil(2.5) = 3 pages.
            setMaxPages((int) Math.ceil((double) args[0] / (double) maxPostPerPage));
            // Show the first page while only a few pages of results have been collected
            if(_maxPages <= 2) loadPosts(1);
        }

        @Override
        protected void onPostExecute(String args) {
            // Reached when the loop ends without being cancelled; an empty result offers only an
            // OK button that closes this activity.
            if(urlTagSearchSourceList == null || urlTagSearchSourceList.size() <= 0) {
                if (alertDialogRef != null) {
                    alertDialogRef.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setMessage("Tag did not yield any results.");

                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });
                alertDialogRef = builder.create();
                alertDialogRef.setCanceledOnTouchOutside(false);
                alertDialogRef.show();
            }
        }

    }


    /**
     * Budget and running charge in bytes: maxAllowedMemory is set in onCreate, and the charge goes
     * up in allocateMemory, down in deallocateMemory and back to 0 in clearPage.
     */
    long maxAllowedMemory = 0, currentAllocatedMemory = 0;
    /**
     * Charges bytes and returns true while the total stays within budget. Otherwise it frees
     * containers away from the scroll direction, skipping the one in view, until the total fits
     * again, and returns false. Example: budget 32 MB, charge 30 MB, asking for 4 MB gives 34 MB;
     * scrolling down, freeing container 0 charged 5 MB brings it to 29 MB and stops.
     */
    public boolean allocateMemory(long bytes){
        currentAllocatedMemory += bytes;
        // The bytes stay charged even when false is returned.
        if(currentAllocatedMemory <= maxAllowedMemory) return true;
        else{
            ContentScrollView contentScrollView = (ContentScrollView)findViewById(R.id.contentScroll);
            // Scrolling down frees from the first container onward, the ones furthest behind; when
            // viewIndex equals prevIndex nothing is freed.
            if(contentScrollView.viewIndex > contentScrollView.prevIndex){
                for(int i = 0; i < contentLayoutList.size(); i++){
                    if (i != contentScrollView.viewIndex) {
                        LinearLayout layout = contentLayoutList.get(i);
                        long byteSize = Long.parseLong(layout.getTag(R.string.byteSize).toString());

                        // Video containers are blanked and reset whatever their charge; the charge
                        // check below may reset them a second time.
                        if(layout.getTag(R.string.srcType) == MediaDownloaderTask.fileType.others){
                            for(int i2 = 0; i2 < layout.getChildCount(); i2++){
                                if(layout.getChildAt(i2) instanceof WebView){
                                    WebView mWebView = (WebView) layout.getChildAt(i2);
                                    if(mWebView != null) {
                                        mWebView.onPause();
                                        mWebView.clearHistory();
                                        mWebView.clearCache(true);
                                        mWebView.loadUrl("about:blank");
                                        resetContentLayout(layout);
                                    }
                                }
                            }
                        }

                        // The byteSize tag is set to 0 when the layout is built and reset, so it is
                        // read before any reset and each freed layout subtracts exactly what it was
                        // charged; layouts still at 0 are skipped and do not count towards the break.
                        if(byteSize > 0){
                            currentAllocatedMemory -= byteSize;

                            resetContentLayout(layout);

                            if(currentAllocatedMemory <= maxAllowedMemory) break;
                        }
                    }
                }
            }
            else if(contentScrollView.viewIndex < contentScrollView.prevIndex){
                // Scrolling up frees from the last container backward, the ones furthest ahead.
                for(int i = contentLayoutList.size() -1; i >= 0 ; i--){
                    if (i != contentScrollView.viewIndex) {
                        LinearLayout layout = contentLayoutList.get(i);
                        long byteSize = Long.parseLong(layout.getTag(R.string.byteSize).toString());

                        if(layout.getTag(R.string.srcType) == MediaDownloaderTask.fileType.others){
                            for(int i2 = 0; i2 < layout.getChildCount(); i2++){
                                if(layout.getChildAt(i2) instanceof WebView){
                                    WebView mWebView = (WebView) layout.getChildAt(i2);
                                    if(mWebView != null) {
                                        mWebView.onPause();
                                        mWebView.clearHistory();
                                        mWebView.clearCache(true);
                                        mWebView.loadUrl("about:blank");
                                        resetContentLayout(layout);
                                    }
                                }
                            }
                        }

                        // Same rule as the forward loop: only charged containers lower the total
                        // and can end the loop.
                        if(byteSize > 0){
                            currentAllocatedMemory -= byteSize;

                            resetContentLayout(layout);

                            if(currentAllocatedMemory <= maxAllowedMemory) break;
                        }
                    }
                }
            }
        }
        // Reached whenever the budget was exceeded, even if freeing brought the total back under
        // it.
        return false;
    }
    /**
     * Turns a container back into a placeholder without changing its height, so the containers
     * below it keep their scroll positions. Its videos are blanked, its tags cleared, and it gets
     * a fresh pending downloader.
     */
    public void resetContentLayout(LinearLayout layout){
        if(layout.getTag(R.string.srcType) == MediaDownloaderTask.fileType.others){
            for(int i2 = 0; i2 < layout.getChildCount(); i2++){
                if(layout.getChildAt(i2) instanceof WebView){
                    WebView mWebView = (WebView) layout.getChildAt(i2);
                    mWebView.onPause();
                    mWebView.clearHistory();
                    mWebView.clearCache(true);
                    mWebView.loadUrl("about:blank"); // clears video from memory
                }
            }
        }
        // Keeps the container's current height; the 100 px bottom margin is added to it here.
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, layout.getHeight());

        layout.removeAllViews();

        containerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        containerLayoutParams.setMargins(0, 0, 0, 100);

        layout.setLayoutParams(containerLayoutParams);

        LinearLayout.LayoutParams imgViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        imgViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;

        ImageView imgView = new ImageView(ContentActivity.this);
        imgView.setLayoutParams(imgViewLayoutParams);

        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgView.setImageDrawable(ContextCompat.getDrawable(ContentActivity.this, R.drawable.image_icon));

        layout.addView(imgView);

        // The charge goes back to 0, and an empty type no longer matches fileType.others, so later
        // video loops skip this container.
        layout.setTag(R.string.byteSize, 0);
        layout.setTag(R.string.srcType, "");

        // The index tag records the layout's position in contentLayoutList, which matches its
        // position in DownloaderTaskList because both lists are filled together in GenerateMedia.
        // A task that has already run cannot be executed again, so a fresh PENDING task takes its
        // place and the scroll listener can start it when the layout comes back into view. A layout
        // of a page already cleared (its task cancelled by clearPage) gets none.
        if(contentLayoutList.contains(layout) && Integer.parseInt(layout.getTag(R.string.index).toString()) <= DownloaderTaskList.size() - 1) {
            DownloaderTaskList.set(Integer.parseInt(layout.getTag(R.string.index).toString()), new MediaDownloaderTask(ContentActivity.this, layout));
        }
    }
    /**
     * Lowers the charge without going below 0: a 3 MB charge reduced by 5 MB becomes 0.
     */
    public void deallocateMemory(long bytes){
        currentAllocatedMemory -= bytes;
        if(currentAllocatedMemory < 0) currentAllocatedMemory = 0;
    }
}
