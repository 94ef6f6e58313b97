/*
 * Launches the app's one screen. It colours the action bar from the settings and fills the content
 * area with a ForumAccountFragment for the configured forum module. It rebuilds that fragment
 * whenever a sign-in or sign-up started from it comes back with RESULT_OK.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/**
 * The launcher: shows the account screen of the forum module named in the settings.
 */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(
				((ApplicationContext) getApplication()).metadataManager.metadata.ActionBarBgColor)));
		// Skipped on recreation, because the fragment manager already restores the fragment it
		// held, and building it again would reload it needlessly.
		if (savedInstanceState == null) {
			reloadNavigation();
		}
	}

	/**
	 * Rebuilds the account screen, so that it shows the current sign-in state.
	 */
	public void reloadNavigation() {
		Bundle arguments = new Bundle();
		arguments.putLong("ARG_MODULE_ID", ((ApplicationContext) getApplication()).metadataManager.metadata.ForumModuleId);
		ForumAccountFragment fragment = new ForumAccountFragment();
		fragment.setArguments(arguments);
		// replace, not add, so a reload swaps out the old fragment instead of stacking a second
		// one over it.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 3: sign-in, 7: sign-up, as the account screen starts them.
		if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
			reloadNavigation();
		}
	}
}
