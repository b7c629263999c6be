package com.melrolia.safebox.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melrolia.safebox.R;

/**
 * Shows the privacy statement before the first start; agreeing keeps never_show_privacy_statement in
 * prefs permission_tips_data, as the entries read no other flag for it.
 */
public class PrivacyStatementTipsActivity extends PermissionTipsActivity {

	public PrivacyStatementTipsActivity() {
		mNeverShowKey = "never_show_privacy_statement";
	}

	@Override
	protected int getTipsTitle() {
		return R.string.privacy_statement;
	}

	@Override
	protected void initView(View view) {
		TextView tips = (TextView) view.findViewById(R.id.tips);
		tips.setText(R.string.privacy_statement_prompt_message);
		tips.setVisibility(View.VISIBLE);
		view.findViewById(R.id.privacy_statement).setVisibility(View.VISIBLE);
		view.findViewById(R.id.privacy_statement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PrivacyStatementTipsActivity.this, PrivacyPageActivity.class));
			}
		});
	}

	@Override
	protected void onAgree(boolean neverShow) {
		super.onAgree(true);
	}
}
