/*
 * Keeps per-module usernames and passwords in a private SharedPreferences file, keyed by module
 * id, so module 1 uses "1.username" and "1.password".
 */
package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.data.model.ForumModule;

/**
 * The username and password stored for each forum module, kept across restarts.
 */
public final class ForumCredentials {

	private final SharedPreferences preferences;

	public ForumCredentials(Context context) {
		preferences = context.getSharedPreferences("forumCredentials", Context.MODE_PRIVATE);
	}

	public String getUsername(ForumModule module) {
		// null when nothing is stored for the module.
		return preferences.getString(module.id + ".username", null);
	}

	public String getPassword(ForumModule module) {
		return preferences.getString(module.id + ".password", null);
	}

	public void setUsername(ForumModule module, String username) {
		// apply writes to disk in the background, but the new value can be read from these
		// preferences straight away.
		preferences.edit().putString(module.id + ".username", username).apply();
	}

	public void setPassword(ForumModule module, String password) {
		preferences.edit().putString(module.id + ".password", password).apply();
	}
}
