package com.wellaren.context;

import android.app.Application;

import com.wellaren.data.model.ForumModule;
import com.wellaren.service.ForumDataStore;

public final class ApplicationContext extends Application {

	public MetadataManager metadataManager;
	public ForumDataStore forumDataStore;
	public ForumCredentials forumCredentials;

	@Override
	public void onCreate() {
		super.onCreate();
		metadataManager = new MetadataManager(this);
		forumDataStore = new ForumDataStore(new ForumModule(metadataManager.metadata.ForumModuleId, metadataManager.metadata.ForumUrl));
		forumCredentials = new ForumCredentials(this);
	}
}
