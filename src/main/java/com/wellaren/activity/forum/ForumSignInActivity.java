/*
 * Collects a username and password, tries them against the forum in a background load, and reports
 * the outcome. The try goes through the shared ForumDataStore: the credentials are set on it
 * first, and loadUser signs in and sets module.user. onPostExecute judges success by that user
 * alone. It then keeps the credentials in ForumCredentials and closes, or clears them from the
 * store and shows a toast.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.retail.aloe.store.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.model.ForumModule;
import com.wellaren.service.ForumDataStore.ServiceResult;
import com.wellaren.task.AsyncLoadTask;
import com.wellaren.util.ErrorLogger;

/**
 * Signs in to the forum of ARG_MODULE_ID; on success stores the credentials and closes with
 * RESULT_OK.
 */
public class ForumSignInActivity extends AppCompatActivity {

	private ApplicationContext appContext;
	private ForumModule module;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_sign_in);
		appContext = (ApplicationContext) getApplication();
		// Id 0 when the extra is missing; getModule then returns null for any id it does not hold.
		module = appContext.forumDataStore.getModule(getIntent().getLongExtra("ARG_MODULE_ID", 0));
	}

	/**
	 * The Sign in button's onClick.
	 */
	public void signIn(View button) {
		final String username = ((EditText) findViewById(R.id.username)).getText().toString();
		final String password = ((EditText) findViewById(R.id.password)).getText().toString();
		// Empty fields are refused here, with a toast and no network call.
		if (username.isEmpty() || password.isEmpty()) {
			Toast.makeText(this, R.string.sign_in_empty, Toast.LENGTH_LONG).show();
			return;
		}
		new AsyncLoadTask() {

			@Override
			protected Object doInBackground() {
				// loadUser reads the credentials from the store, so they must be set before it is
				// called.
				appContext.forumDataStore.setCredentials(username, password);
				try {
					return appContext.forumDataStore.loadUser(module.id);
				} catch (Exception ex) {
					ErrorLogger.log(ex);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (module.isSignedIn()) {
					appContext.forumCredentials.setUsername(module, username);
					appContext.forumCredentials.setPassword(module, password);
					setResult(RESULT_OK);
					finish();
				} else {
					appContext.forumDataStore.setCredentials(null, null);
					// result is null when loadUser threw; the forum's own message is shown when it
					// gave one, else the generic failure text.
					String message = result == null ? null : ((ServiceResult<?>) result).message;
					Toast.makeText(ForumSignInActivity.this, message != null ? message : getString(R.string.sign_in_failed),
							Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
}
