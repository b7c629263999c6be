package com.melrolia.safebox.contacts.details;

import android.os.Bundle;

import com.melrolia.safebox.activity.BaseActivity;

/**
 * Shows one private contact (action com.melrolia.safebox.contacts.details, long extra
 * contact_id): PrivateContactDetailsFragment with the intent's extras as its arguments.
 */
public class PrivateContactDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            PrivateContactDetailsFragment fragment = new PrivateContactDetailsFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
