/*
 * Lazily created, process-wide holder for the shared Tumblr blog, JumblrClient and search tag;
 * callers store and read these values through getInstance.
 */
package com.da.tumblpager;

import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.types.Blog;

public final class Jumblr {
	private static Jumblr jumblr = null;
	private Blog _blogInfo;
	private JumblrClient _client;
	private String _searchTag;
	
	private Jumblr() {
    }
	
	/**
	 * The first call creates the instance, and every later call returns that same object.
	 */
	public static Jumblr getInstance() {
    	if(jumblr == null) {
    		jumblr = new Jumblr();
    	}
    	return jumblr;
	}
	
	public Blog BlogInfo() {
		return _blogInfo;
	}
	
	public void setBlogInfo(Blog blog) {
		_blogInfo = blog;
	}
	
	public JumblrClient Client() {
		return _client;
	}
	
	public void setJumblrClient(JumblrClient client) {
		_client = client;
	}
	
	public void setSearchTag(String searchTag) {
		_searchTag = searchTag;
	}
	
	public String SearchTag() {
		return _searchTag;
	}
}
