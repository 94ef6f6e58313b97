/*
 * Shows a forum module's account screen as two cards: one with account actions that depend on
 * sign-in state and module config, and one with forum-wide entries such as people and statistics.
 * onActivityCreated reads the module id, looks up the shared ForumModule, hides both cards and
 * starts LoadCardsTask. That task loads missing config and user data off the main thread, then
 * builds fresh card lists, swaps them into the card views and fades the progress bar out. Each row
 * carries an action key that its click listener maps to an activity started with the module id.
 * Signing out clears the user and stored credentials on the shared module, then runs
 * ReloadUserTask.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.data.model.ForumModule;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.forum.BaseFragment;
import com.wellaren.context.ApplicationContext;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.wellaren.task.AsyncLoadTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.retail.aloe.store.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

	/**
	 * Application object cast in onCreate; it supplies theme metadata, the forum data store and
	 * the credential store to this fragment and every inner class.
	 */
	protected ApplicationContext appContext;
	/**
	 * Most recent load task. Refresh reads its status to avoid a second load while one is
	 * unfinished, but onActivityResult replaces it without that check.
	 */
	private LoadCardsTask loadTask;
	/**
	 * Set in onCreateOptionsMenu; onQueryTextSubmit collapses it, so a submit relies on the menu
	 * having been built first.
	 */
	protected MenuItem searchMenuItem = null;
	private SearchView searchView;
	/**
	 * Read from the ARG_MODULE_ID argument and passed to every data store call and every launched
	 * activity.
	 */
	protected long moduleId;
	private CardViewNative accountCard;
	/**
	 * Shared module state from the data store. Both card lists read sign-in state and config from
	 * it at build time, and sign-out writes its user field directly.
	 */
	private ForumModule forumState;
	private CardViewNative forumCard;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is never called and neither refresh nor
		// search appears.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// Only the exact string "DARK" selects the dark layout; any other value falls through to
		// the light one.
		if (appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK")) {
			v = inflater.inflate(R.layout.forum_account_dark, null);
		} else {
			v = inflater.inflate(R.layout.forum_account_light, null);
		}
		return v;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Get moduleId
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		// Get forum module
		forumState = appContext.forumDataStore.getModule(moduleId);

		// Looked up in the activity's view hierarchy rather than this fragment's view, and kept
		// hidden until LoadCardsTask has built their content.
		this.accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
		accountCard.setVisibility(View.GONE);

		this.forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);

		loadTask = new LoadCardsTask();
		loadTask.execute();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_browse_option_menu, menu);

		try {
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			searchMenuItem = menu.findItem(R.id.menu_search);

			// Search is offered only when guests may search or the user is signed in, and only
			// when the host is MainActivity; in every other case the item is hidden and the icons
			// keep their default look.
			if ((forumState.isGuestSearchAllowed() || forumState.isSignedIn()) && getActivity() instanceof MainActivity) {
				this.searchMenuItem.setVisible(true);
				this.searchView = (SearchView) searchMenuItem.getActionView();
				// Has its own try so that a failure while configuring the search view is logged
				// and the icon colouring below still runs.
				try {
					this.searchView.setIconifiedByDefault(true);
					this.searchView.setQueryHint(getString(R.string.search_hint));
					SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
					if (searchManager != null) {
						// Searchable configuration comes from the hosting activity's component,
						// not from this fragment.
						SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
						searchView.setSearchableInfo(info);
					}

					this.searchView.setOnQueryTextListener(this);
					this.searchView.setOnCloseListener(this);

				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

				// Picks icons by the contrast colour of the action bar background: if that
				// contrast is white, white icons are used, otherwise black. ActionBarBgColor must
				// be a string Color.parseColor accepts, such as "#2196F3"; otherwise the exception
				// reaches the outer catch and the icons stay unchanged.
				if (ColorUtils.getContrastColor(Color.parseColor(appContext.metadataManager.metadata.ActionBarBgColor)) == Color.WHITE) {
					refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
					searchMenuItem.setIcon(R.drawable.ic_search_white_24dp);
				} else {
					refreshMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
					searchMenuItem.setIcon(R.drawable.ic_search_black_24dp);
				}
			} else {
				searchMenuItem.setVisible(false);
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A new load starts only when none exists or the last one has status FINISHED, so
			// pressing refresh repeatedly during a load starts nothing extra.
			if (loadTask == null || loadTask.status == AsyncLoadTask.TaskStatus.FINISHED) {
				loadTask = new LoadCardsTask();
				loadTask.execute();
			}
			break;
		default:
			break;
		}
		// Refresh is handled without consuming the event; the return value always comes from the
		// superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 111 triggers a rebuild of both cards; other results are left to the
		// superclass.
		if (requestCode == 111) {
			loadTask = new LoadCardsTask();
			loadTask.execute();
		}

	}

	@Override
	public final boolean onClose() {
		// Returning false lets the SearchView perform its default collapse when closed.
		return false;
	}

	@Override
	public final boolean onQueryTextSubmit(String query) {
		// Intent
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		// The search activity receives the same module id as this screen, plus the submitted text
		// unchanged.
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);

		// Collapsing after submit returns the search view to its icon, so coming back to this
		// screen shows the plain action bar.
		searchMenuItem.collapseActionView();
		return true;
	}

	@Override
	public final boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to the SearchView's default handling; nothing is
		// filtered while typing.
		return false;
	}

	/**
	 * Loads account data in the background, then rebuilds both cards on the main thread.
	 * onPostExecute ignores the Boolean result, so the cards are built from whatever forumState
	 * holds after the load.
	 */
	private final class LoadCardsTask extends AsyncLoadTask {

		@Override
		protected final void onPostExecute(Object result) {
			// The fragment may have been detached while the background work ran; getString and
			// getActivity used below need it attached.
			if (ForumAccountFragment.this.isAdded()) {
				AccountCardList accountList = new AccountCardList(appContext);
				accountList.init();

				// getCard is null only on the first load; later loads take the replace path.
				if (accountCard.getCard() == null) {
					accountCard.setCard(accountList);
				} else {
					// Force the rebuild for native cards
					accountCard.replaceCard(accountList);
				}
				accountCard.setVisibility(View.VISIBLE);

				ForumInfoCardList forumInfoList = new ForumInfoCardList(appContext);
				forumInfoList.init();

				if (forumCard.getCard() == null) {
					forumCard.setCard(forumInfoList);
				} else {
					// Force the rebuild for native cards
					forumCard.replaceCard(forumInfoList);
				}
				forumCard.setVisibility(View.VISIBLE);

				// Progress bar fade out animation
				try {

					// getView is null once the fragment's view is destroyed, in which case the
					// progress bar is left as it is.
					if (ForumAccountFragment.this.getView() != null) {
						ProgressBar bar = (ProgressBar) ForumAccountFragment.this.getView().findViewById(R.id.progress);

						Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
						// The listener hides the bar when the fade ends; see
						// ProgressAnimationListener.
						anim.setAnimationListener(new ProgressAnimationListener(bar));

						bar.startAnimation(anim);
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		}

		@Override
		protected final Object doInBackground() {
			return loadAccountState();
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * Fetches config first, then the user, each only when absent, so a refresh after both are
		 * loaded does no network work here. Any exception is logged and turns into false instead
		 * of reaching the task framework.
		 */
		private Boolean loadAccountState() {
			try {
				if (forumState.config == null) {
					appContext.forumDataStore.loadConfig(moduleId);
				}

				if (forumState.user == null) {
					// Saved credentials for this module are copied into the data store only when
					// it has none, so credentials already in the store take precedence.
					if (!appContext.forumDataStore.hasCredentials()) {
						String username = appContext.forumCredentials.getUsername(forumState);
						String password = appContext.forumCredentials.getPassword(forumState);
						appContext.forumDataStore.setCredentials(username, password);
					}

					appContext.forumDataStore.loadUser(moduleId);
				}

				return true;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return false;
			}

		}

		@Override
		protected final void onPreExecute() {
			try {
				// If the view is gone, the null dereference is caught and logged and the load
				// still proceeds.
				ProgressBar bar = (ProgressBar) getView().findViewById(R.id.progress);
				bar.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

	}

	/**
	 * Account card. initChildren builds rows in a fixed order: when signed out, Sign in, then Sign
	 * up if config.signUpAllowed is "1"; when signed in, Messages if private messages are enabled,
	 * Conversations if enabled, then Profile and Sign out. A signed-in user with messages but no
	 * conversations gets three rows.
	 */
	public final class AccountCardList extends it.gmariotti.cardslib.library.prototypes.CardWithList {

		private List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> cards;

		public AccountCardList(Context context) {
			super(context);
		}

		@Override
		protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
			AccountHeaderCard header = new AccountHeaderCard(mContext);
			// The username and avatar are shown only when signed in with a non-empty username;
			// otherwise the header gets the generic account title and no avatar URL, so the
			// theme's default avatar is drawn.
			if (forumState.isSignedIn() && !TextUtils.isEmpty(forumState.user.userName)) {
				header.mTitle = forumState.user.userName;
				header.avatarUrl = forumState.user.avatarUrl;
			} else {
				header.mTitle = getString(R.string.account);
			}
			return header;
		}

		@Override
		protected final void initCard() {
			a(false);
		}

		@Override
		protected final List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
			// A new list on every call, so a rebuilt card never keeps rows from the previous
			// sign-in state.
			cards = new ArrayList<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject>();

			if (!forumState.isSignedIn()) {
				AccountItem sInCard = new AccountItem(this);
				sInCard.label = getString(R.string.sign_in);
				sInCard.actionKey = "SIGNIN";
				sInCard.iconRes = R.drawable.ic_person_grey600_18dp;
				cards.add(sInCard);
			}

			// Sign-up needs loaded config; a null config, a null flag or any value other than "1"
			// hides the row.
			if (!forumState.isSignedIn() && forumState.config != null && forumState.config.signUpAllowed != null
					&& forumState.config.signUpAllowed.equals("1")) {
				AccountItem sUpCard = new AccountItem(this);
				sUpCard.label = getString(R.string.sign_up);
				sUpCard.actionKey = "SIGNUP";
				sUpCard.iconRes = R.drawable.ic_person_grey600_18dp;
				cards.add(sUpCard);
			}

			if (forumState.isSignedIn() && forumState.isPrivateMessageEnabled()) {
				AccountItem meCard = new AccountItem(this);
				meCard.label = getString(R.string.messages);
				meCard.actionKey = "MESSAGE";
				meCard.iconRes = R.drawable.ic_message_grey600_18dp;
				cards.add(meCard);
			}

			if (forumState.isSignedIn() && forumState.isConversationEnabled()) {
				AccountItem cCard = new AccountItem(this);
				cCard.label = getString(R.string.conversations);
				cCard.actionKey = "CONVERSATION";
				cCard.iconRes = R.drawable.ic_message_grey600_18dp;
				cards.add(cCard);
			}

			if (forumState.isSignedIn()) {
				AccountItem pfCard = new AccountItem(this);
				pfCard.label = getString(R.string.profile);
				pfCard.actionKey = "PROFILE";
				pfCard.iconRes = R.drawable.ic_account_circle_grey600_48dp;
				cards.add(pfCard);
			}

			if (forumState.isSignedIn()) {
				AccountItem snCard = new AccountItem(this);
				snCard.label = getString(R.string.sign_out);
				snCard.actionKey = "SIGNOUT";
				snCard.iconRes = R.drawable.ic_person_grey600_18dp;
				cards.add(snCard);
			}		

			return cards;
		}

		@Override
		public final View setupChildView(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject card, View convertView) {
			TextView mTitleTextView = (TextView) convertView.findViewById(R.id.row_label);
			TextView subTitleTextView = (TextView) convertView.findViewById(R.id.row_value);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
			// The cast holds because initChildren adds only AccountItem rows.
			AccountItem item = (AccountItem) card;

			mTitleTextView.setText(item.label);
			// value is not assigned anywhere in this file, so setText receives null and the value
			// column shows no text.
			subTitleTextView.setText(item.value);
			imageView.setImageResource(item.iconRes);
			// Tints every icon the same semi-transparent blue (alpha 200 of 255) so grey drawables
			// match one colour.
			imageView.setColorFilter(Color.argb(200, 60, 178, 239));
			return convertView;
		}

		@Override
		public final int getChildLayoutId() {
			// Same theme rule as onCreateView: only "DARK" picks the dark row layout.
			return appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK") ? R.layout.forum_account_cardwithlist_item_dark
					: R.layout.forum_account_cardwithlist_item_light;
		}

		/**
		 * Header with an avatar loaded through Fresco; with an empty or null URL it shows the
		 * bundled default avatar matching the theme, otherwise it loads the URL.
		 */
		public final class AccountHeaderCard extends it.gmariotti.cardslib.library.internal.CardHeader {

			public String avatarUrl;

			public AccountHeaderCard(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);

			}

			@Override
			public final void setupInnerViewElements(View view) {
				if (view != null) {
					SimpleDraweeView headerImg = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (headerImg != null) {
						try {
							if (TextUtils.isEmpty(avatarUrl)) {
								if (appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK")) {
									// Passing the old controller lets Fresco reuse it instead of
									// building a new one each time the header is bound.
									headerImg.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
											.setImageRequest(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setTapToRetryEnabled(false)
											.setOldController(headerImg.getController()).build());
								} else {
									headerImg.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
											.setImageRequest(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setTapToRetryEnabled(false)
											.setOldController(headerImg.getController()).build());
								}

							} else {
								headerImg.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
										.setImageRequest(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setTapToRetryEnabled(false)
										.setOldController(headerImg.getController()).build());
							}
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}

					TextView titleTxt = (TextView) view.findViewById(R.id.card_header_title);
					if (titleTxt != null) {
						titleTxt.setText(mTitle);

						if (appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK")) {
							titleTxt.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							titleTxt.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}

		}

		/**
		 * Row data for the account card; the click listener is attached in the constructor, so
		 * every instance handles its own clicks.
		 */
		public final class AccountItem extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {

			public String label;
			public String value;
			public int iconRes;
			public String actionKey;

			public AccountItem(it.gmariotti.cardslib.library.internal.Card parent) {
				super(parent);
				init();
			}

			private void init() {
				this.setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {

					@Override
					public void onItemClick(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject card) {
						AccountItem item = (AccountItem) card;
						// Every item built in initChildren() sets actionKey, so equals never sees
						// null; keys that match no branch do nothing.
						if (item.actionKey.equals("MESSAGE")) {
							Intent intent = new Intent(appContext, ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.actionKey.equals("CONVERSATION")) {
							Intent intent = new Intent(appContext, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.actionKey.equals("SETTINGS")) {
							Intent intent = new Intent(appContext, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.actionKey.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.actionKey.equals("PROFILE")) {
							// Sign-in state is checked again at click time because the card may
							// have been built before the user signed out.
							if (forumState.isSignedIn()) {
								Intent intent = new Intent(appContext, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", forumState.user.userName);
								intent.putExtra("ARG_USER_ID", forumState.user.userId);
								appContext.startActivity(intent);
							}
						} else if (item.actionKey.equals("SIGNIN")) {
							Intent intent = new Intent(appContext, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Sign-in and sign-up go through the activity's
							// startActivityForResult, so their results reach the activity first,
							// not this fragment directly.
							getActivity().startActivityForResult(intent, 3);
						}else if (item.actionKey.equals("SIGNUP")) {
							Intent intent = new Intent(appContext, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						} else if (item.actionKey.equals("SIGNOUT")) {
							// Asks for confirmation; choosing No only dismisses the dialog and
							// changes nothing.
							new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(getString(R.string.sign_out_prompt))
							.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Clears the user on the shared module and the saved username
									// and password for it, then signs out on the server in the
									// background and asks MainActivity to rebuild its navigation,
									// which requires the host to be MainActivity.
									forumState.user = null;
									appContext.forumCredentials.setUsername(forumState, null);
									appContext.forumCredentials.setPassword(forumState, null);

									new ReloadUserTask().execute();
									((MainActivity)getActivity()).reloadNavigation();
								}

							})
							.setNegativeButton(getString(R.string.no), null).show();
						}

					}
				});
			}

		}
	}

	/**
	 * Sets the progress bar to GONE when its fade-out finishes; the animation alone changes only
	 * how the bar is drawn, not whether it takes space in the layout.
	 */
	final class ProgressAnimationListener implements Animation.AnimationListener {

		private ProgressBar progressBar;

		public ProgressAnimationListener(ProgressBar bar) {
			this.progressBar = bar;
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			// remove the progressbar
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Forum card. A People row appears only when config is loaded, the module is not restricted,
	 * and either guestPeopleAllowed is "1" or the user is signed in; Statistics is always added
	 * last. A guest on an unrestricted module with guestPeopleAllowed "0" sees only Statistics.
	 */
	public final class ForumInfoCardList extends it.gmariotti.cardslib.library.prototypes.CardWithList {

		private List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> cards;

		public ForumInfoCardList(Context context) {
			super(context);
		}

		@Override
		protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
			ForumInfoHeaderCard header = new ForumInfoHeaderCard(mContext);
			header.mTitle = getString(R.string.forum);
			return header;
		}

		@Override
		protected final void initCard() {
			a(false);
		}

		@Override
		protected final List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
			// Rebuilt on every call, like the account card, so the People row follows the current
			// state.
			cards = new ArrayList<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject>();

			if (forumState.config != null && !forumState.isRestricted()
					&& (forumState.config.guestPeopleAllowed != null && forumState.config.guestPeopleAllowed.equals("1")
					|| forumState.isSignedIn())) {
				ForumInfoItem ppCard = new ForumInfoItem(this);
				ppCard.label = getString(R.string.people);
				ppCard.actionKey = "PEOPLE";
				ppCard.iconRes = R.drawable.ic_group_grey600_48dp;

				cards.add(ppCard);
			}

			ForumInfoItem statCard = new ForumInfoItem(this);
			statCard.label = getString(R.string.statistics);
			statCard.actionKey = "STATISTICS";
			statCard.iconRes = R.drawable.ic_view_list_grey600_18dp;

			cards.add(statCard);

			return cards;
		}

		@Override
		public final View setupChildView(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject card, View convertView) {
			TextView mTitleTextView = (TextView) convertView.findViewById(R.id.row_label);
			TextView subTitleTextView = (TextView) convertView.findViewById(R.id.row_value);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
			// The cast holds because initChildren adds only ForumInfoItem rows.
			ForumInfoItem item = (ForumInfoItem) card;

			mTitleTextView.setText(item.label);
			subTitleTextView.setText(item.value);
			imageView.setImageResource(item.iconRes);
			// Same tint as the account rows so both cards look alike.
			imageView.setColorFilter(Color.argb(200, 60, 178, 239));
			return convertView;
		}

		@Override
		public final int getChildLayoutId() {
			// Same theme rule as the account card, so both cards share one row layout.
			return appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK") ? R.layout.forum_account_cardwithlist_item_dark
					: R.layout.forum_account_cardwithlist_item_light;
		}

		/**
		 * ForumInfoCardList.initCardHeader() never sets avatarUrl, so this header always hides its
		 * image and shows only the title.
		 */
		public final class ForumInfoHeaderCard extends it.gmariotti.cardslib.library.internal.CardHeader {

			public String avatarUrl;

			public ForumInfoHeaderCard(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);

			}

			@Override
			public final void setupInnerViewElements(View view) {
				if (view != null) {
					SimpleDraweeView headerImg = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (headerImg != null) {
						if (TextUtils.isEmpty(avatarUrl)) {
							headerImg.setVisibility(View.GONE);
						} else {
							try {
								headerImg.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
										.setImageRequest(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setTapToRetryEnabled(false)
										.setOldController(headerImg.getController()).build());
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
						}
					}

					TextView titleTxt = (TextView) view.findViewById(R.id.card_header_title);
					if (titleTxt != null) {
						titleTxt.setText(mTitle);

						if (appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK")) {
							titleTxt.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							titleTxt.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}

		}

		/**
		 * Row data for the forum card; only the STATISTICS and PEOPLE keys, the two that
		 * initChildren sets, lead anywhere.
		 */
		public final class ForumInfoItem extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {

			public String label;
			public String value;
			public int iconRes;
			public String actionKey;

			public ForumInfoItem(it.gmariotti.cardslib.library.internal.Card parent) {
				super(parent);
				init();
			}

			private void init() {
				this.setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {

					@Override
					public void onItemClick(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject card) {
						ForumInfoItem item = (ForumInfoItem) card;
						// Both branches open activities with the application context and only the
						// module id, without waiting for a result.
						if (item.actionKey.equals("STATISTICS")) {
							Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.actionKey.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
					}
				});
			}

		}
	}

	/**
	 * Runs the server-side sign-out for this module after the confirmation dialog has already
	 * cleared local state.
	 */
	private final class ReloadUserTask extends AsyncLoadTask {

		private boolean loaded;

		@Override
		protected final void onCancelled() {
			// do nothing
		}

		@Override
		protected final void onPreExecute() {
			// do nothing
		}

		@Override
		protected final void onPostExecute(Object result) {
			try {
				if (isAdded())
				{
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected final Object doInBackground() {
			// The data store's username and password are cleared only after signOut has returned.
			loaded = appContext.forumDataStore.signOut(moduleId);
			// Clear states
			appContext.forumDataStore.username = null;
			appContext.forumDataStore.password = null;
			return null;
		}

	}
}
