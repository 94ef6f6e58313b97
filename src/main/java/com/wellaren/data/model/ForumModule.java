/*
 * Describes one forum and carries its loaded state. ForumDataStore sets config from the config
 * call and user on sign-in, and the boolean helpers read those fields. Every helper answers false
 * while config is null, so a module whose config is not loaded yet acts as if each flag were off.
 */
package com.wellaren.data.model;

import org.json.JSONObject;

/**
 * One forum the app shows: where it is, its config once loaded and the signed-in user.
 */
public final class ForumModule {

	public final long id;
	public String url;
	public Config config;
	public User user;

	public ForumModule(long id, String url) {
		this.id = id;
		this.url = url;
	}

	public boolean isSignedIn() {
		return user != null;
	}

	public boolean isGuestSearchAllowed() {
		// A flag is on only for the exact string "1"; "0", "true" or a missing key all count as
		// off.
		return config != null && "1".equals(config.guestSearchAllowed);
	}

	public boolean isPrivateMessageEnabled() {
		return config != null && "1".equals(config.privateMessageEnabled);
	}

	public boolean isConversationEnabled() {
		return config != null && "1".equals(config.conversationEnabled);
	}

	public boolean isRestricted() {
		return config != null && "1".equals(config.restricted);
	}

	/**
	 * The forum's flags, each "1" when on.
	 */
	public static final class Config {

		public final String signUpAllowed;
		public final String guestPeopleAllowed;
		public final String guestSearchAllowed;
		public final String privateMessageEnabled;
		public final String conversationEnabled;
		public final String restricted;

		public Config(JSONObject json) {
			// optString with a null fallback leaves an absent key null rather than empty.
			signUpAllowed = json.optString("signUpAllowed", null);
			guestPeopleAllowed = json.optString("guestPeopleAllowed", null);
			guestSearchAllowed = json.optString("guestSearchAllowed", null);
			privateMessageEnabled = json.optString("privateMessageEnabled", null);
			conversationEnabled = json.optString("conversationEnabled", null);
			restricted = json.optString("restricted", null);
		}
	}

	public static final class User {

		public final long userId;
		public final String userName;
		public final String avatarUrl;

		public User(JSONObject json) {
			// optLong gives 0 when userId is absent or not a number.
			userId = json.optLong("userId");
			userName = json.optString("userName", null);
			avatarUrl = json.optString("avatarUrl", null);
		}
	}
}
