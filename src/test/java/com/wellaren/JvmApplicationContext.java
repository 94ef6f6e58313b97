/*
 * Starts the app for tests on the JVM: it puts the native-library loader in test mode before the
 * base start-up, then initializes the image library with native code disabled.
 */
package com.wellaren;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;
import com.wellaren.context.ApplicationContext;

/**
 * The app on its host here, the JVM, which loads no Android native library: the image library
 * runs without its native code.
 */
public class JvmApplicationContext extends ApplicationContext {

	@Override
	public void onCreate() {
		SoLoader.setInTestMode();
		super.onCreate();
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment().setNativeCodeDisabled(true).build());
	}
}
