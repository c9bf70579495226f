/*
 * Plain holder for a post's source, its original source, its tags and a tumblr name, filled
 * through setters or the two-string constructor.
 */
package com.da.tumblpager;

import java.util.List;

public class Source {

	private String _originalSource;
	private String _source;
	private List<String> _tags;
	private String _tumblrName;
	
	public String source(){
		return _source; 
	}
	
	public void setSource(String source){
		this._source = source;
	}
	
	public String originalSource(){
		return _originalSource;
	}
	
	public void setOriginalSource(String source){
		this._originalSource = source;
	}
	
	public List<String> Tags(){
		return _tags;
	}
	
	public void setTags(List<String> tags){
		this._tags = tags;
	}
	
	public String TumblrName(){
		return _tumblrName;
	}
	public void SetTumblrName(String tname){
		this._tumblrName = tname;
	}
	
	public Source(){
		// Tags and name are also left null here by field defaults.
		_originalSource = _source = null;
	}
	
	/**
	 * Sets only the two sources; tags and name stay null until their setters are called.
	 */
	public Source(String Source, String OriginalSource)
	{
		this._source = Source;
		this._originalSource = OriginalSource;
		
	}	
}
