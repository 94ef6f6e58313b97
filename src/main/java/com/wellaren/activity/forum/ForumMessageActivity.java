package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * Opened from the account screen with its extras; its own screen is not part of this app yet.
 */
public class ForumMessageActivity extends AppCompatActivity {
}
