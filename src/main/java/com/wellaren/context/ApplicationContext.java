/*
 * Builds the app-wide objects once at process start: the image library, the settings, a
 * ForumDataStore holding the one module the settings name, and the stored credentials. The
 * settings must be loaded first, since the store's module is made from them.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.data.model.ForumModule;
import com.wellaren.service.ForumDataStore;

public class ApplicationContext extends Application {

	public MetadataManager metadataManager;
	public ForumDataStore forumDataStore;
	public ForumCredentials forumCredentials;

	@Override
	public void onCreate() {
		super.onCreate();
		Fresco.initialize(this);
		metadataManager = new MetadataManager(this);
		forumDataStore = new ForumDataStore(new ForumModule(metadataManager.metadata.ForumModuleId, metadataManager.metadata.ForumUrl));
		forumCredentials = new ForumCredentials(this);
	}
}
