/*
 * Loads metadata.properties from the app's assets once, in the constructor, and copies its four
 * entries into the public Metadata object that the screens read.
 */
package com.wellaren.context;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The app's settings, read from the metadata.properties asset.
 */
public final class MetadataManager {

	public final Metadata metadata = new Metadata();

	public MetadataManager(Context context) {
		Properties properties = new Properties();
		try (InputStream in = context.getAssets().open("metadata.properties")) {
			properties.load(in);
		} catch (IOException ex) {
			// Wraps the checked exception so the constructor needs no throws clause.
			throw new UncheckedIOException(ex);
		}
		metadata.PrimaryBgColor = properties.getProperty("PrimaryBgColor");
		metadata.ActionBarBgColor = properties.getProperty("ActionBarBgColor");
		// Throws NumberFormatException when ForumModuleId is missing or not a number, because
		// parseLong of null fails.
		metadata.ForumModuleId = Long.parseLong(properties.getProperty("ForumModuleId"));
		metadata.ForumUrl = properties.getProperty("ForumUrl");
	}

	public static final class Metadata {

		/** Exactly "DARK" picks the dark layouts. */
		public String PrimaryBgColor;
		public String ActionBarBgColor;
		public long ForumModuleId;
		public String ForumUrl;
	}
}
