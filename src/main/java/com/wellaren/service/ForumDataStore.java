/*
 * Keeps the known ForumModules by id and sends every forum request through call. call adds the
 * current session header and turns the JSON answer into a ServiceResult. loadUser signs in with
 * the stored username and password and saves the returned session, so later calls are made as that
 * user until signOut drops it. The credentials and session are shared by every module in the
 * store.
 */
package com.wellaren.service;

import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.data.model.ForumModule;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the forum modules and talks to their forums over HTTP with JSON. Each answer is an object
 * with "success", and "data" or "message".
 */
public final class ForumDataStore {

	public String username;
	public String password;
	private String session;
	private final Map<Long, ForumModule> modules = new HashMap<>();

	public ForumDataStore(ForumModule... modules) {
		// Keyed by module id, so a later module with the same id replaces an earlier one.
		for (ForumModule module : modules) {
			this.modules.put(module.id, module);
		}
	}

	public ForumModule getModule(long id) {
		// null for an unknown id; the load methods pass it straight on to call, which needs a
		// module.
		return modules.get(id);
	}

	public boolean hasCredentials() {
		return username != null && password != null;
	}

	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public ServiceResult<JSONObject> loadConfig(long id) throws IOException, JSONException {
		ForumModule module = getModule(id);
		ServiceResult<JSONObject> result = call(module, "config", null);
		if (result.success) {
			module.config = new ForumModule.Config(result.data);
		}
		return result;
	}

	/**
	 * Signs in with the store's credentials and sets the module's user; a guest, or a refused
	 * sign-in, leaves the user null.
	 */
	public ServiceResult<JSONObject> loadUser(long id) throws IOException, JSONException {
		ForumModule module = getModule(id);
		if (!hasCredentials()) {
			// Without both credentials no request is made; the empty result has success false and
			// the module's user is left as it was.
			return new ServiceResult<>();
		}
		// Both values are URL-encoded, so a password such as "a&b" is sent as "a%26b" and cannot
		// split the form.
		ServiceResult<JSONObject> result = call(module, "signin", "username=" + URLEncoder.encode(username, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8"));
		if (result.success) {
			// getString throws JSONException when a successful answer has no session, and then the
			// user is not set either.
			session = result.data.getString("session");
			module.user = new ForumModule.User(result.data);
		}
		return result;
	}

	public boolean signOut(long id) {
		try {
			// An empty form, not null, makes this a POST with no body.
			return call(getModule(id), "signout", "").success;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			return false;
		} finally {
			// The session is dropped even when the request fails, so later calls go out without
			// it.
			session = null;
		}
	}

	public ServiceResult<ForumStatistics> getStatistics(long id) throws IOException, JSONException {
		ServiceResult<JSONObject> answer = call(getModule(id), "statistics", null);
		ServiceResult<ForumStatistics> result = new ServiceResult<>();
		result.success = answer.success;
		result.message = answer.message;
		// Counts are read only from a successful answer; otherwise data stays null and message
		// carries the forum's reason.
		if (answer.success) {
			result.data = new ForumStatistics();
			result.data.totalThreads = count(answer.data, "totalThreads");
			result.data.totalPosts = count(answer.data, "totalPosts");
			result.data.totalMembers = count(answer.data, "totalMembers");
			result.data.activeMembers = count(answer.data, "activeMembers");
			result.data.totalOnline = count(answer.data, "totalOnline");
			result.data.guestOnline = count(answer.data, "guestOnline");
		}
		return result;
	}

	private static Long count(JSONObject json, String name) throws JSONException {
		// getLong also accepts a numeric string such as "12"; any other value throws
		// JSONException.
		return json.has(name) ? json.getLong(name) : null;
	}

	/**
	 * Asks the module's forum for path: a GET, or a POST of the form when one is given.
	 */
	private ServiceResult<JSONObject> call(ForumModule module, String path, String form) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(module.url + path).openConnection();
		try {
			if (session != null) {
				connection.setRequestProperty("Session", session);
			}
			if (form != null) {
				// With doOutput set, HttpURLConnection sends the request as a POST.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			JSONObject json;
			// getInputStream throws IOException on an HTTP error status, so only answers with a
			// success status reach the parser.
			try (InputStream in = connection.getInputStream()) {
				json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			ServiceResult<JSONObject> result = new ServiceResult<>();
			// Missing fields fall back to false and null, so an answer without "success" counts as
			// failed.
			result.success = json.optBoolean("success");
			result.message = json.optString("message", null);
			result.data = json.optJSONObject("data");
			return result;
		} finally {
			connection.disconnect();
		}
	}

	public static final class ServiceResult<T> {

		public boolean success;
		public T data;
		public String message;
	}
}
