package com.tumblr.jumblr.types;

/**
 * Read-only holder for one note on a post: blog name and URL, note type, timestamp and post id. No
 * setter or constructor here fills the snake_case fields.
 */
public class Note {
	private Long timestamp;
	private String blog_name;
	private String blog_url;
	private String type;
	private Long post_id;

	public Long getTimestamp() {
		return timestamp;
	}
	public String getBlogName() {
		return blog_name;
	}
	public String getBlogUrl() {
		return blog_url;
	}
	public String getType() {
		return type;
	}
	public Long getPostId() {
		return post_id;
	}
}
