package com.melrolia.safebox.activity;

import android.app.Activity;
import android.os.Bundle;

import com.melrolia.safebox.R;

/**
 * Shows the privacy text.
 */
public class PrivacyPageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.about_privacy);
		setContentView(R.layout.privacy_page);
	}
}
