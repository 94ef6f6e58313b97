package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.retail.aloe.store.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.model.ForumModule;

import forumserver.ForumServer;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ForumAppTest {

	private ForumServer server;
	private ApplicationContext app;
	private ForumModule module;

	@Before
	public void startForum() throws Exception {
		server = new ForumServer(Path.of("stubs/forum-server"), 0);
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		module = app.forumDataStore.getModule(1);
		module.url = "http://127.0.0.1:" + server.port() + "/";
	}

	@After
	public void stopForum() {
		server.stop();
	}

	/** Waits for the loads started so far, then runs what they handed to the main thread. */
	static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			done.await(10, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	static List<String> rows(View card) {
		List<String> labels = new ArrayList<>();
		for (int i = 1; i < ((CardViewNative) card).getChildCount(); i++) {
			labels.add(((TextView) ((CardViewNative) card).getChildAt(i).findViewById(R.id.row_label)).getText().toString());
		}
		return labels;
	}

	static String header(View card) {
		return ((TextView) card.findViewById(R.id.card_header_title)).getText().toString();
	}

	@Test
	public void start_showsTheGuestCards() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
		assertEquals("Account", header(main.findViewById(R.id.card_account)));
		assertEquals(Arrays.asList("Sign in", "Sign up"), rows(main.findViewById(R.id.card_account)));
		assertEquals("Forum", header(main.findViewById(R.id.card_forum)));
		assertEquals(Arrays.asList("People", "Statistics"), rows(main.findViewById(R.id.card_forum)));
		System.out.println("menu " + shadowOf(main).getOptionsMenu());
	}
}
