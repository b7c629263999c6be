package com.melrolia.safebox.contacts.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;

/**
 * One private conversation (extras address, newMessage, name): MessageDetailFragment with the
 * intent's extras as its arguments, and the menu to call, edit or pick the recipient. A
 * conversation with several recipients (a comma-separated address) gets its group first.
 */
public class MessageDetailActivity extends BaseActivity {
	private static final int REQUEST_SELECT_FROM_CONTACTS = 3;
	private MessageDetailFragment mFragment;
	private String mMultiAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mFragment = (MessageDetailFragment) getFragmentManager().findFragmentById(android.R.id.content);
			return;
		}
		Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		String address = args.getString("address");
		if (address != null && address.contains(",")) {
			// The fragment loads a group only once AddMultiAddressTask has made its group_id.
			mMultiAddress = address;
			args.remove("address");
		}
		mFragment = new MessageDetailFragment();
		mFragment.setArguments(args);
		getFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mMultiAddress != null) {
			mFragment.address = mMultiAddress;
			mFragment.new AddMultiAddressTask().execute(mMultiAddress);
			mMultiAddress = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.message_detail_option, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.call_phone:
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mFragment.address)));
			return true;
		case R.id.edit_message:
			mFragment.changeMode(true);
			return true;
		case R.id.add_phone:
			mFragment.startActivityForResult(new Intent(this, PickPContactsListActivity.class),
					REQUEST_SELECT_FROM_CONTACTS);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
