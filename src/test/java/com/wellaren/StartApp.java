/*
 * Boots the application under Robolectric with a local forum server listening on the port of the
 * app's configured forum URL. It opens the launcher activity from the package's own launch intent
 * and prints the screen title and the header and rows of the account and forum cards. The finally
 * block stops the server whatever fails in between, so a later run can bind the same port.
 */
package com.wellaren;

import static com.wellaren.ForumAppTest.rows;
import static com.wellaren.ForumAppTest.text;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.retail.aloe.store.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import forumserver.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The app's start on its host here, Robolectric: starts the forum stand-in where the settings
 * point, launches the launcher activity, prints what its screen shows and writes a screenshot to
 * target/main-activity.png. Not part of the test run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// The seed folder is resolved against the working directory. A forum URL without a port
		// gives -1 here, which no socket address accepts.
		ForumServer server = new ForumServer(Path.of("stubs/forum-server"), URI.create(app.metadataManager.metadata.ForumUrl).getPort());
		try {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// setup() takes the activity through create, start and resume and makes it visible, so
			// the card views looked up below exist and are laid out.
			Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			ForumAppTest.settle();
			System.out.println(main.getTitle());
			for (int id : new int[] { R.id.card_account, R.id.card_forum }) {
				View card = main.findViewById(id);
				System.out.println("[" + text(card, R.id.card_header_title) + "] " + String.join(" | ", rows(card)));
			}
			ForumAppTest.avatarColour(main);
			View decor = main.getWindow().getDecorView();
			// The decor view's size comes from that layout, and a zero width or height makes
			// createBitmap throw.
			Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(screen));
			try (OutputStream out = Files.newOutputStream(Path.of("target/main-activity.png"))) {
				// PNG is lossless, so the quality argument of 100 has no effect.
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			server.stop();
		}
	}
}
