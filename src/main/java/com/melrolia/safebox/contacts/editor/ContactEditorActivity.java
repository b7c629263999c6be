/*
 * Hosts the contact editor screen. It builds or reuses one ContactEditorFragment, copies the
 * launching intent's action and contact extras into the fragment's arguments, and replaces the
 * action bar with a custom view whose back area closes the screen. Menu actions and activity
 * results go to the fragment: the done item calls save(), and successful camera or gallery results
 * call the fragment's crop or save-photo step. Dialogs reach the fragment's listener through
 * getEditorListener(), so the fragment must exist before any such dialog is clicked.
 */
package com.melrolia.safebox.contacts.editor;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;

public class ContactEditorActivity extends BaseActivity implements View.OnClickListener{
    public static final String INTENT_ACTION = "intent_action";

    /**
     * Request codes matched in onActivityResult; a result arriving with either code and RESULT_OK
     * is passed to the fragment.
     */
    public static final int REQUEST_CODE_CAMERA_WITH_DATA = 1011;
    public static final int REQUEST_CODE_PHOTO_PICKED_WITH_DATA = 1012;

    private ContactEditorFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_editor_main);

        // After recreation the framework restores the fragment into the container, so reusing it
        // here keeps a second copy from being added on top.
        Fragment fragment = getFragmentManager().findFragmentById(
                R.id.contact_editor_fragment);
        if (fragment != null && fragment instanceof ContactEditorFragment) {
            mFragment = (ContactEditorFragment) fragment;
        } else {
            // Create the fragment and add it to the activity
            // using a fragment transaction.
            mFragment = new ContactEditorFragment();
            Bundle b = new Bundle();
            Intent intent = getIntent();
            String action = intent.getAction();
            // A missing contact_id extra yields -1, which is passed on unchanged; a missing uri or
            // number is stored as null.
            long contactId = intent
                    .getLongExtra("contact_id", -1);
            Uri contactUri = intent.getParcelableExtra("contact_uri");
            String number = intent.getStringExtra("contact_number");
            b.putString(INTENT_ACTION, action);
            b.putLong("contact_id", contactId);
            b.putParcelable("contact_uri", contactUri);
            b.putString("contact_number", number);
            mFragment.setArguments(b);
            // State loss is allowed so the add still goes through if it runs after the activity's
            // state was saved.
            getFragmentManager().beginTransaction()
                    .add(R.id.contact_editor_fragment, mFragment, null)
                    .commitAllowingStateLoss();
            getFragmentManager().beginTransaction().disallowAddToBackStack();
        }
        configureActionBar(getActionBar());
    }
    
    private void configureActionBar(ActionBar actionBar) {
        // Without an action bar, for example under a theme that has none, the custom back view is
        // not shown at all.
        if (actionBar != null) {
            final View customActionBarView = getLayoutInflater().inflate(
                    R.layout.contact_editor_custom_actionbar, null);
            final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(customActionBarView, lp);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            LinearLayout backView = (LinearLayout) customActionBarView.findViewById(R.id.back_view);
            backView.setOnClickListener(this);
            TextView title = (TextView)customActionBarView.findViewById(R.id.title);
            // The title shows the platform cancel string, so the back area reads as
            // discard-and-close.
            title.setText(android.R.string.cancel);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view:
                finish();
                break;

            default:
                break;
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
         getMenuInflater().inflate(R.menu.contact_editor_menu,menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.done:
                // mFragment is set in both branches of onCreate, so it is non-null by the time a
                // menu item is handled.
                mFragment.save();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed results are ignored for every code, and unknown codes fall through
        // the switch with no effect.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA_WITH_DATA:
                    mFragment.doCropPhoto();
                    break;
                case REQUEST_CODE_PHOTO_PICKED_WITH_DATA:
                    mFragment.doSavePhoto();
                    break;
            }
        }
    }

    /**
     * Returns null until onCreate assigns the fragment, so callers must check for null.
     */
    public ContactEditorDialogFragment.ContactEditorListener getEditorListener() {
        return mFragment == null ? null : mFragment.getEditorListener();
    }
}
