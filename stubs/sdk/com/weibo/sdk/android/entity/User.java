/*
 * Stand-in for the Weibo SDK's user entity, as the app fills it from friendships/friends.
 */
package com.weibo.sdk.android.entity;

public class User {

	private long id;
	private String screen_name;
	private String profile_image_url;
	private String location;

	public void setId(long id) {
		this.id = id;
	}

	public String getScreen_name() {
		return screen_name;
	}

	public void setScreen_name(String screen_name) {
		this.screen_name = screen_name;
	}

	public String getProfile_image_url() {
		return profile_image_url;
	}

	public void setProfile_image_url(String profile_image_url) {
		this.profile_image_url = profile_image_url;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
