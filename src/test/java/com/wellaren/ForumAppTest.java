/*
 * Drives the app end to end under Robolectric against a local ForumServer. Each test points the
 * app's forum module at that server, starts real activities and waits for their background loads
 * with settle. It then checks the cards, menus, toasts, dialogs and started intents. Module state
 * and stored credentials live in shared application objects, so tests reset config or user by hand
 * where one start must not see another's.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.retail.aloe.store.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.model.ForumModule;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's features, from its start, against the forum stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForumAppTest {

	private ForumServer server;
	private ApplicationContext app;
	private ForumModule module;

	@Before
	public void startForum() throws Exception {
		// The bound port is read back with port() when the module's url is built below.
		server = new ForumServer(Path.of("stubs/forum-server"), 0);
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// Module 1 is the one the application built from its settings; the store holds this same
		// object, so setting its url sends every later call to the local server.
		module = app.forumDataStore.getModule(1);
		module.url = "http://127.0.0.1:" + server.port() + "/";
	}

	@After
	public void stopForum() {
		server.stop();
	}

	/** Waits for the loads started so far, then runs what they handed to the main thread. */
	static void settle() throws Exception {
		// Three rounds, so that a load started from another load's onPostExecute is waited for as
		// well.
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			// AsyncTask's serial executor runs jobs in order, so this countdown runs only after
			// every load queued before it has finished its background part.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			// The await result is not checked; after ten seconds the test carries on regardless.
			done.await(10, TimeUnit.SECONDS);
			// Running the main looper delivers the onPostExecute calls that the finished loads
			// posted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
		// setup takes the activity through create, start and resume and makes it visible; settle
		// then lets its loads finish.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	MainActivity startSignedIn() throws Exception {
		// Stored before the launch, so the account screen's first load is signed in as alice.
		app.forumCredentials.setUsername(module, "alice");
		app.forumCredentials.setPassword(module, "wonderland");
		return start(MainActivity.class, null);
	}

	/** The texts of one view of each row below the card's header. */
	static List<String> column(View card, int id) {
		List<String> texts = new ArrayList<>();
		// Starts at 1 to skip the header child at index 0.
		for (int i = 1; i < ((ViewGroup) card).getChildCount(); i++) {
			texts.add(text(((ViewGroup) card).getChildAt(i), id));
		}
		return texts;
	}

	static List<String> rows(View card) {
		return column(card, R.id.row_label);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the row with the given label, one past its index in rows because child 0 is the
	 * header; a label not shown gives -1 and clicks the header.
	 */
	static void tap(View card, String label) {
		((ViewGroup) card).getChildAt(1 + rows(card).indexOf(label)).performClick();
	}

	/** The colour that the account card's avatar shows, once the image library has faded it in. */
	static int avatarColour(Activity activity) throws InterruptedException {
		ImageView avatar = activity.findViewById(R.id.card_account).findViewById(R.id.card_header_ico);
		// The avatar is drawn into an offscreen bitmap of its own size and pixel (24, 24) is read,
		// so the view must be at least 25 pixels each way.
		Bitmap shown = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
		// Up to 100 tries, each sleeping 10 ms and advancing the main looper 50 ms so the fade-in
		// goes on; a fully opaque pixel means the fade is done.
		for (int i = 0; i < 100; i++) {
			shown.eraseColor(Color.TRANSPARENT);
			avatar.draw(new Canvas(shown));
			if (Color.alpha(shown.getPixel(24, 24)) == 0xFF) {
				break;
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// After 100 tries the pixel is returned as it is, even if still fading.
		return shown.getPixel(24, 24);
	}

	@Test
	public void start_showsTheGuestCards() throws Exception {
		// Checks that the manifest's launcher entry is MainActivity before starting it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = start(MainActivity.class, launch);
		assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
		assertEquals("Account", text(main.findViewById(R.id.card_account), R.id.card_header_title));
		// A guest's avatar shows #FFB300 in the light layouts.
		assertEquals(Color.parseColor("#FFB300"), avatarColour(main));
		assertEquals(Arrays.asList("Sign in", "Sign up"), rows(main.findViewById(R.id.card_account)));
		assertEquals("Forum", text(main.findViewById(R.id.card_forum), R.id.card_header_title));
		assertEquals(Arrays.asList("People", "Statistics"), rows(main.findViewById(R.id.card_forum)));
	}

	@Test
	public void start_onlyExactlyDarkPicksTheDarkLayouts() throws Exception {
		// Lower-case "dark" must still give the light layouts, as the Metadata comment requires.
		for (String colour : new String[] { "DARK", "dark" }) {
			app.metadataManager.metadata.PrimaryBgColor = colour;
			MainActivity main = start(MainActivity.class, null);
			View root = ((Fragment) main.getSupportFragmentManager().getFragments().get(0)).getView();
			assertEquals(colour + " background", colour.equals("DARK") ? 0xFF303030 : 0xFFEEEEEE,
					((ColorDrawable) root.getBackground()).getColor());
			// The guest avatar colour differs between the two layouts as well.
			assertEquals(colour.equals("DARK") ? Color.parseColor("#90A4AE") : Color.parseColor("#FFB300"), avatarColour(main));
		}
	}

	@Test
	public void signIn_storesTheCredentialsAndShowsTheUser() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		tap(main.findViewById(R.id.card_account), "Sign in");
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(3, started.requestCode);
		assertEquals(ForumSignInActivity.class.getName(), started.intent.getComponent().getClassName());

		// Started with the very intent the account screen sent, so it gets the same ARG_MODULE_ID.
		ForumSignInActivity signIn = start(ForumSignInActivity.class, started.intent);
		// An empty password is refused before any request, a wrong one by the server; both leave
		// the screen open with one toast each.
		String[][] refused = { { "alice", "" }, { "alice", "wrong" } };
		for (String[] attempt : refused) {
			((EditText) signIn.findViewById(R.id.username)).setText(attempt[0]);
			((EditText) signIn.findViewById(R.id.password)).setText(attempt[1]);
			signIn.findViewById(R.id.sign_in).performClick();
			settle();
			assertFalse(signIn.isFinishing());
		}
		assertEquals("Wrong username or password.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(module.user);

		((EditText) signIn.findViewById(R.id.password)).setText("wonderland");
		signIn.findViewById(R.id.sign_in).performClick();
		settle();
		assertTrue(signIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertEquals("wonderland", app.forumCredentials.getPassword(module));

		// Delivering the result by hand runs MainActivity.onActivityResult with request code 3,
		// which rebuilds the account screen signed in.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		settle();
		View account = main.findViewById(R.id.card_account);
		assertEquals("alice", text(account, R.id.card_header_title));
		assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rows(account));
		assertEquals(Color.parseColor("#E53935"), avatarColour(main));
	}

	@Test
	public void rows_openTheirScreensForTheModule() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		tap(main.findViewById(R.id.card_account), "Sign up");
		// 7 is the sign-up request code; the started activity is not run.
		assertEquals(7, shadowOf(main).getNextStartedActivityForResult().requestCode);
		Object[][] opened = { { "People", ForumPeopleActivity.class }, { "Statistics", ForumStatisticsActivity.class },
				{ "Messages", ForumMessageActivity.class }, { "Conversations", ForumConversationActivity.class },
				{ "Profile", ForumProfileActivity.class } };
		for (Object[] row : opened) {
			// Messages, Conversations and Profile appear only when signed in, so from that row on
			// the screen is restarted with stored credentials.
			if (row[0].equals("Messages")) {
				main = startSignedIn();
			}
			// People and Statistics sit on the forum card, the rest on the account card.
			tap(main.findViewById(row[0].equals("People") || row[0].equals("Statistics") ? R.id.card_forum : R.id.card_account), (String) row[0]);
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(((Class<?>) row[1]).getName(), intent.getComponent().getClassName());
			assertEquals(1, intent.getLongExtra("ARG_MODULE_ID", 0));
			if (row[0].equals("Profile")) {
				// Profile also carries the signed-in user's name and id.
				assertEquals("alice", intent.getStringExtra("ARG_USER_NAME"));
				assertEquals(1, intent.getLongExtra("ARG_USER_ID", 0));
			}
		}
	}

	@Test
	public void signOut_asksThenClearsTheUserEverywhere() throws Exception {
		MainActivity main = startSignedIn();
		// The sign-in at start opened exactly one server session.
		assertEquals(1, server.sessions.size());
		// Cancelling first must keep the user; confirming must sign out.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			tap(main.findViewById(R.id.card_account), "Sign out");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Sign out of this forum?", shadowOf(dialog).getMessage().toString());
			dialog.getButton(button).performClick();
			settle();
			assertEquals(button == DialogInterface.BUTTON_NEGATIVE, module.isSignedIn());
		}
		assertEquals(Arrays.asList("Sign in", "Sign up"), rows(main.findViewById(R.id.card_account)));
		// Signing out clears the stored credentials, the store's credentials and the server's
		// session.
		assertNull(app.forumCredentials.getUsername(module));
		assertNull(app.forumDataStore.username);
		assertTrue(server.sessions.isEmpty());
	}

	@Test
	public void forumCard_listsPeopleOnlyWhereTheConfigAllows() throws Exception {
		// With guests barred from People, a guest sees only Statistics.
		server.config.put("guestPeopleAllowed", "0");
		assertEquals(Collections.singletonList("Statistics"), rows(start(MainActivity.class, null).findViewById(R.id.card_forum)));
		// Cleared because config persists on the shared module object from one start to the next.
		module.config = null;
		assertEquals(Arrays.asList("People", "Statistics"), rows(startSignedIn().findViewById(R.id.card_forum)));
		// A restricted forum hides People even from members; the user is cleared too, so this
		// start signs in afresh.
		server.config.put("restricted", "1");
		module.config = null;
		module.user = null;
		assertEquals(Collections.singletonList("Statistics"), rows(startSignedIn().findViewById(R.id.card_forum)));
	}

	@Test
	public void search_opensTheSearchScreenWithTheQuery() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		Menu menu = shadowOf(main).getOptionsMenu();
		// With the server's config as it starts, guests see search, with the white icon.
		assertTrue(menu.findItem(R.id.menu_search).isVisible());
		assertEquals(R.drawable.ic_search_white_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());
		menu.findItem(R.id.menu_search).expandActionView();
		((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("locks", true);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("locks", intent.getStringExtra("ARG_SEARCH_QUERY"));
		assertEquals(1, intent.getLongExtra("ARG_MODULE_ID", 0));
	}

	@Test
	public void search_hiddenFromGuestsWhereNotAllowed_iconsFollowTheBar() throws Exception {
		// Guests lose search when the forum forbids it, but members keep it.
		server.config.put("guestSearchAllowed", "0");
		assertFalse(shadowOf(start(MainActivity.class, null)).getOptionsMenu().findItem(R.id.menu_search).isVisible());
		// A light action bar colour makes the refresh icon black.
		app.metadataManager.metadata.ActionBarBgColor = "#FFEB3B";
		Menu menu = shadowOf(startSignedIn()).getOptionsMenu();
		assertTrue(menu.findItem(R.id.menu_search).isVisible());
		assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
	}

	@Test
	public void refresh_reloadsTheCards() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		// Changed after the first load, so only a reload can show it; config is cleared so the
		// reload fetches it again.
		server.config.put("signUpAllowed", "0");
		module.config = null;
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		settle();
		assertEquals(Collections.singletonList("Sign in"), rows(main.findViewById(R.id.card_account)));
		server.config.put("signUpAllowed", "1");
		module.config = null;
		// A RESULT_OK delivered straight to the fragment, here with request code 111, reloads the
		// cards too.
		main.getSupportFragmentManager().getFragments().get(0).onActivityResult(111, Activity.RESULT_OK, null);
		settle();
		assertEquals(Arrays.asList("Sign in", "Sign up"), rows(main.findViewById(R.id.card_account)));
	}

	static Intent statistics() {
		// A long, since getLongExtra returns its default for an int extra.
		return new Intent().putExtra("ARG_MODULE_ID", 1L);
	}

	@Test
	public void statistics_showsTheForumsCountsAndRefreshes() throws Exception {
		// A thousand extra posts make the post count big enough to need a grouping separator.
		for (int i = 0; i < 1000; i++) {
			server.posts.add(new String[] { "1", "3", "More." });
		}
		AppCompatActivity screen = start(ForumStatisticsActivity.class, statistics());
		// The statistics screen also loads the forum config.
		assertEquals("0", module.config.restricted);
		View card = screen.findViewById(R.id.card_statistics_stats);
		assertEquals("Statistics", text(card, R.id.card_header_title));
		assertEquals(Arrays.asList("Threads", "Posts", "Members", "Active members", "Online", "Guests online"), rows(card));
		// Counts are shown formatted, so 1004 posts appear as "1,004".
		assertEquals(Arrays.asList("2", "1,004", "3", "3", "1", "1"), column(card, R.id.row_value));
		assertEquals(View.GONE, screen.findViewById(R.id.empty).getVisibility());
		tap(card, "Posts");
		assertEquals("1,004", ShadowToast.getTextOfLatestToast());

		// A new thread on the server shows only after the refresh, raising Threads from 2 to 3.
		server.threads.put("3", "New thread");
		shadowOf(screen).clickMenuItem(R.id.menu_refresh);
		settle();
		assertEquals("3", column(screen.findViewById(R.id.card_statistics_stats), R.id.row_value).get(0));
	}

	@Test
	public void statistics_failureShowsTheEmptyViewAndTheServersMessage() throws Exception {
		server.config.put("restricted", "1");
		AppCompatActivity screen = start(ForumStatisticsActivity.class, statistics());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.card_statistics_stats).getVisibility());
		// The server's own message is shown as the toast.
		assertEquals("Only members can see this forum.", ShadowToast.getTextOfLatestToast());
		// With the server stopped the request fails at the connection, and no second toast
		// appears.
		server.stop();
		start(ForumStatisticsActivity.class, statistics());
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
