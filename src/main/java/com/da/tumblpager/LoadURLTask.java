/*
 * AsyncTask that downloads one web page with jsoup, picks the element that holds its media, and
 * returns the src attributes of the media inside it. doInBackground calls checkConnection, which
 * stores the parsed page in document, and then calls fetchSrc(null) to reuse it. The container is
 * found by a given id, then by a given class, else by a search that favors elements whose children
 * carry post-like attributes. A successful fetch saves the chosen container's id, class and tag in
 * fields, so a later fetchSrc(url) on the same task can target the same container. onPostExecute
 * passes the sources to ContentActivity or shows a toast.
 */
package com.da.tumblpager;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LoadURLTask extends AsyncTask<String, Boolean, ArrayList<String>> {
	
	/**
	 * Page parsed by checkConnection and read by fetchSrc(null); onPostExecute clears it.
	 */
	private Document document;
	protected Context mContext = null;
    private String url = "";
    private Connection.Response response = null;
    /**
     * Container selectors: id wins over class, and an empty id and class fall back to the search.
     * containerTag is the child tag used with the id or class.
     */
    private String containerID = "";
    private String containerClass = "";
    private String containerTag = "";
    
    public LoadURLTask(Context context, String containerID, String containerClass, String containerTag) {
        mContext = context;
        this.containerID = containerID;
        this.containerClass = containerClass;
        this.containerTag = containerTag;
    }
    
    public LoadURLTask(Context context) {
        mContext = context;
    }

    /**
     * Runs on the UI thread before the work starts; with no context the task cancels itself, so
     * doInBackground skips the network.
     */
    @Override
    protected void onPreExecute() {
        //cancel when there is no context
        if (mContext == null) {
            this.cancel(true);
        }
    }

    @Override
    protected ArrayList<String> doInBackground(String... params) {
        ArrayList<String> srcList = null;
        url = params[0];
        // A failed connection or non-200 status leaves srcList null, which onPostExecute reports
        // as an unreachable URL.
        if (!isCancelled() && checkConnection(url)) {
            srcList = fetchSrc(null);
        }
        return srcList;
    }

    @Override
    protected void onPostExecute(ArrayList<String> srcList) {
        // A cancelled task shows nothing and does not clear document or response.
        if (!this.isCancelled()) {
            if(srcList != null) {
            	if(srcList.size() > 0) {
            		// Each src string is wrapped in a Source with a null second argument before
            		// being handed to the activity.
            		ArrayList<Source> sourceList = new ArrayList<Source>();
            		for (String src : srcList) {
            			sourceList.add(new Source(src, null));
            		}
            		
            		((ContentActivity) mContext).addUrlSourceList(sourceList);
            	}
            	else {
            		Toast.makeText(mContext, "No media found in one of the posts.", Toast.LENGTH_SHORT).show();
            	}
            }
            else {
            	Toast.makeText(mContext, "Unable to connect to URL linked to one of the posts.", Toast.LENGTH_SHORT).show();
            }
            
            document = null;
            response = null;
        }
    }
    
    /**
     * Fetches URL with a desktop browser user agent and a 10 s timeout. The body is parsed into
     * document before the status is checked; only HTTP 200 returns true, and IOExceptions return
     * false.
     */
    public boolean checkConnection(String URL) {
    	boolean result = false;
    	
    	try {
    		response = 
	                Jsoup.connect(URL)
	                		.userAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.21 (KHTML, like Gecko)"+
									" Chrome/19.0.1042.0 Safari/535.21")
	                             .timeout(10000)
	                             .execute();
    		
    		int statusCode = response.statusCode();
    		
    		document = Jsoup.parse(response.body());
    		if (statusCode == HttpURLConnection.HTTP_OK) {
    			result = true;
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}

    	return result;
    }
    
    /**
     * A non-null url fetches a fresh page, and null reuses the document from checkConnection. It
     * returns null when there is no page or no container was found, and an empty list when the
     * container holds no media.
     */
    public ArrayList<String> fetchSrc(String url) {
    	Document newDocument = null;
    	if(url != null) {
	    	try {
	    		response = 
	    				Jsoup.connect(url)
		                		.userAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.21 (KHTML, like Gecko)"+
												" Chrome/19.0.1042.0 Safari/535.21")
		                             .timeout(10000)
		                             .execute();
	    		
	    		newDocument = Jsoup.parse(response.body());
	    	} catch (IOException e) {
				e.printStackTrace();
			}
    	} else {
    		newDocument = document;
    	}

        if (newDocument == null)
        {
        	return null;
        }
        
        ArrayList<String> srcList = new ArrayList<String>();
        Elements allElements = newDocument.children();
        Elements mediaSrc = null;
        Element srcContainer = null;
        
        if (containerID != null 
        		&& containerID.length() > 0 )
        {
        	// get(0) throws IndexOutOfBoundsException when no element has this id, so a configured
        	// id must exist on the page.
        	Elements ele = allElements.select("*[id=" + containerID + "]");
        	srcContainer = ele.get(0);
        	
        	// Takes the direct children with containerTag, then every element in them with a src.
        	// Avatars, tumblr static assets, tracking pixels, Google ajax, scripts and ads are
        	// dropped.
        	mediaSrc = srcContainer.select(" > " + containerTag)
        			.select("*[src]")
					.not("*[src*=tumblr.com/avatar], *[src*=assets.tumblr.com], *[src*=static.tumblr.com],"
						+ " *[src*=px.srvcs.tumblr.com], *[src*=ajax.google], *[src*=.js],"
						+ " *[src*=googlesyndication.com/pagead]");
        }
        else if (containerClass != null
				&& containerClass.length() > 0 )
        {
        	// Same as the id branch, but the class attribute must match exactly and the first
        	// match is used.
        	Elements ele = allElements.select("*[class=" + containerClass + "]");
        	srcContainer = ele.get(0);
        	
        	mediaSrc = srcContainer.select(" > " + containerTag)
        			.select("*[src]")
        			.not("*[src*=tumblr.com/avatar],"
        					+ " *[src*=assets.tumblr.com], *[src*=static.tumblr.com],"
        					+ " *[src*=px.srvcs.tumblr.com], *[src*=ajax.google],"
        					+ " *[src*=.js], *[src*=googlesyndication.com/pagead]");
        }
        else
        {
        	// The heuristic search also sets containerTag as a side effect, but this branch
        	// collects media from all descendants except script tags, not just the tagged
        	// children.
        	srcContainer = getSrcContainer(newDocument.body());
	        if (srcContainer != null)
	        {
	        	mediaSrc = srcContainer.select("*").not("script")
	        			.select("*[src]")
	        			.not("*[src*=tumblr.com/avatar], *[src*=assets.tumblr.com], *[src*=static.tumblr.com],"
	        				+ " *[src*=px.srvcs.tumblr.com], *[src*=ajax.google],"
	        				+ " *[src*=.js], *[src*=googlesyndication.com/pagead]");
	        }
        }
        
        // A null mediaSrc only happens when the search found no container.
        if (mediaSrc != null)
        {
        	for (Element ele : mediaSrc) {
        		srcList.add(ele.attr("src"));
        	}
        	// Saving the container's id and class makes later calls take the id branch, or the
        	// class branch when the id is empty.
        	containerID = srcContainer.id();
        	containerClass = srcContainer.className();
        }
        else {
        	return null;
        }
       
        return srcList;
    }
   
    public Element getSrcContainer(Element firstParent) {
    	// A one-element array lets every level of the recursion read and raise the same best
    	// count.
    	final int[] maxOccurance = new int[1];
    	return getSrcContainer(maxOccurance, firstParent);
    }
    
    /**
     * Depth-first search over firstParent's children. A child becomes the candidate when its count
     * of post-like children is at least the best so far, and when it has at least that many media
     * elements under those children. A deeper candidate from the recursion replaces it when that
     * candidate's own count is at least as high.
     */
    public Element getSrcContainer(final int[] maxOccurance, Element firstParent) {
    	
    	Element srcContainer = null;
    	//find the child element whose children look most like posts
    	for (Element ele : firstParent.children())
    	{
    		// Children whose class or id contains "nav" or "side" are skipped, together with their
    		// whole subtree.
    		if (!ele.className().contains("nav") &&
    			!ele.id().contains("nav") &&
    			!ele.className().contains("side") &&
    			!ele.id().contains("side"))
    		{
    			int currentMaxOccurance = maxOccurance[0];
    			//currently just having the highest count of tag occurance
    			occuranceObject occurance = findHighestOccurance(ele);
    			String tag = occurance.getTag();
    			
    			Elements mediaSrcSearch = ele.select(" > " + tag)
    					.select("*[src]")
    					//filter out avatars, tumblr assets, widgets and ads
    					.not("*[src*=tumblr.com/avatar],"
    							+ " *[src*=assets.tumblr.com], *[src*=static.tumblr.com],"
    							+ " *[src*=px.srvcs.tumblr.com], *[src*=ajax.google],"
    							+ " *[src*=widget], *[src*=googlesyndication.com/pagead]");
    			
    			// The container must hold at least one media element per post-like child; for
    			// example 5 post-like divs need 5 or more src elements under them.
    			if (mediaSrcSearch.size() >= occurance.getOccurances())
    			{
    				// Because the test is >=, a later or deeper element with an equal count takes
    				// over from an earlier one.
    				if (occurance.getOccurances() >= currentMaxOccurance)
    				{
    					srcContainer = ele;
			    		maxOccurance[0] = occurance.getOccurances();
			    		containerTag = tag;
    				}
    			}
    			if (ele.children().size() > 0)
	    		{
	    			//recursively find deepest srcContainer
	    			Element childSrcContainer = getSrcContainer(maxOccurance, ele);
	    			if (childSrcContainer != null)
		    		{
	    				occuranceObject childOccurance = findHighestOccurance(childSrcContainer);
	    				// The child's count is computed afresh on the child's own children and
	    				// compared with this element's count, not with the shared maximum.
	    				if (childOccurance.getOccurances() >= occurance.getOccurances())
		    			{
		    				srcContainer = childSrcContainer;
		    			}
		    		}
	    		}
    		}
    	}
    	//parse through srcContainer and remove the side-bar elements
    	if (srcContainer != null)
    	{
	    	// select("*") includes the container itself. Going backwards removes inner matches
	    	// before their ancestors; elements already detached stay in the list without harm.
	    	Elements remainingElements = srcContainer.select("*");
	    	for(int i = remainingElements.size() - 1; i >= 0; i--)
	    	{
	    		Element ele = remainingElements.get(i);
	    		for(Attribute attr : ele.attributes())
	        	{
	        		// The match ignores case, so any attribute value containing "side", "Sidebar"
	        		// or "SIDE" removes the element from the document.
	        		String attrValue = attr.getValue().toLowerCase(Locale.getDefault()); 
	        		if (attrValue.contains("side"))
	        		{
	        			//remove element
	        			ele.remove();
	        			break;
	        		}
	        	}
	    	}
	    	
	    	return srcContainer;
    	}
    	else
    	{
    		return null;
    	}
    }
    
    /**
     * For each distinct child tag, counts the siblings whose subtree has an attribute containing
     * meta, perma or post; each such sibling counts once. Returns a null tag when nothing matches.
     */
    public occuranceObject findHighestOccurance(Element ele) {
    	ArrayList<String> tags = new ArrayList<String>();
    	int maxOccurance = 0;
    	String maxOccuredTag = null;
    	
    	for (Element child : ele.children()) {
    		
    		int currentOccurance = 0;
    		// Each distinct tag is scored once, on its first child; later children with the same
    		// tag are skipped.
    		if (!tags.contains(child.tagName()))
    		{	
    			
    			for (Element sibling : ele.children())
    			{
    				if (child.tagName().equals(sibling.tagName()))
            		{
    					// select("*") includes the sibling itself, so its own attributes count
    					// too.
    					Elements siblingElements = sibling.select("*");
    					checkSibling:
	        			for (Element element : siblingElements)
	        			{
	        				for (Attribute attr : element.attributes())
	        				{
	        					String attrValue = attr.getValue().toLowerCase(Locale.getDefault()); 
	        					// A sibling counts once however many attributes match; for example
	        					// children div, div and p, where both divs hold a class of
	        					// "post-body", give ("div", 2).
	        					if (attrValue.contains("meta") || attrValue.contains("perma") || attrValue.contains("post"))
	        					{
	        						currentOccurance++;
	        						break checkSibling;
	        					}
	        				}
	        			}
            		}
    			}
    			tags.add(child.tagName());
    			
    			// The strict comparison keeps the first tag that reached the top count, and no
    			// match at all leaves (0, null).
    			if (currentOccurance > maxOccurance)
    			{
    				maxOccurance = currentOccurance;
    				maxOccuredTag = child.tagName();
    			}
    		}
    		
    	}
    	
    	return new occuranceObject(maxOccurance, maxOccuredTag);
    }
    
    /**
     * Pair of a tag name and the number of post-like children with that tag, as returned by
     * findHighestOccurance.
     */
    public 	class occuranceObject {
    	private int occurances;
    	private String tag;
    	
    	public occuranceObject(int occurance, String tag) {
    		this.occurances = occurance;
    		this.tag = tag;
    	}
    	
    	public int getOccurances() {
    		return occurances;
    	}
    	
    	public String getTag() {
    		return tag;
    	}
    } 
}
