package com.melrolia.safebox.contacts.message;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;

/**
 * Hosts SMessageFragment under a custom action bar. The launching intent's extras become the
 * fragment's arguments.
 */
public class SMessageActivity extends BaseActivity implements OnClickListener {

	SMessageFragment sMessageFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = getActionBar();
		if (bar != null) {
			// This layout must provide back_view and title, which are looked up below.
			View view = getLayoutInflater().inflate(
					R.layout.contact_editor_custom_actionbar, null);
			bar.setCustomView(view, new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayShowCustomEnabled(true);
			LinearLayout mBackLayout = (LinearLayout) view
					.findViewById(R.id.back_view);
			mBackLayout.setOnClickListener(this);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(R.string.message);
		}

		// A new fragment replaces the content on every onCreate, including a recreation after a
		// configuration change.
		sMessageFragment = new SMessageFragment();
		sMessageFragment.setArguments(getIntent().getExtras());
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, sMessageFragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		}
	}
}
