/*
 * Lists private contacts' phone entries so the user can pick a recipient. onActivityCreated builds
 * the image loader and adapter and starts a CursorLoader over data rows with the phone mimetype;
 * the list stays hidden until the first load finishes. A tap returns the row's display name and
 * number to the calling activity through setResult and finishes that activity. Photo loading
 * pauses while the list flings, and the photo cache is cleared on pause.
 */
package com.melrolia.safebox.contacts.message;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.ImageLoader;
import com.melrolia.safebox.contacts.utils.PrivateContactsImageLoader;

public class PickPContacsListFragment extends ListFragment {
    /**
     * Loader id shared by initLoader, onCreateLoader's switch and destroyLoader.
     */
    public static final int LIST_LOADER = 100;
    private PickPContacsPhoneAdapter mAdapter;
    private ImageLoader mImageLoader;

    public static final int REQUEST_SELECT_FROM_CONTACTS = 1000;
    public static final int REQUEST_SELECT_FROM_CALLLOG = 1001;
    public static final int REQUEST_SELECT_FROM_MMS = 1002;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.no_private_contacts));
        View emptyView = getListView().getEmptyView();
        if (emptyView != null && emptyView instanceof TextView) {

            TextView emptyText = (TextView) emptyView;
            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(
                            R.dimen.contact_list_item_text_size));
            emptyText.setTextColor(getResources().getColor(
                    R.color.contacts_list_item_text_color));
        }
        // Shows the progress indicator until onLoadFinished reveals the list.
        setListShown(false);
        setHasOptionsMenu(true);
        // The photo size dimension sets the loader's target size, and the placeholder image shows
        // until a photo arrives.
        mImageLoader = new PrivateContactsImageLoader(this,
                getResources().getDimensionPixelSize(
                        R.dimen.contact_detail_photo_size));
        mImageLoader.setLoadingImage(R.drawable.ic_safebox_chum_people);
        mImageLoader.addImageCache(getActivity().getFragmentManager(), 0.1f);
        getListView().setDivider(null);
        getListView().setSelector(
                R.drawable.private_contact_listview_item_selector);
        getListView().setBackgroundColor(
                getResources().getColor(R.color.contacts_list_color));
        mAdapter = new PickPContacsPhoneAdapter(getActivity(), null);
        setListAdapter(mAdapter);
        // The adapter needs the image loader before the first load binds any rows.
        mAdapter.setImageLoader(mImageLoader);
        // Starts the load through the callbacks field, not through the fragment itself.
        getLoaderManager().initLoader(LIST_LOADER, null, callbacks);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This listener reads mImageLoader only when scrolling begins, after onActivityCreated has
        // set it.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only a fling pauses photo work; every other scroll state resumes it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageLoader.setPauseWork(true);
                } else {
                    mImageLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Left and right padding come from separate dimensions; top and bottom stay zero.
        getListView().setPadding(
                getResources().getDimensionPixelSize(
                        R.dimen.contact_list_margin_left),
                0,
                getResources().getDimensionPixelSize(
                        R.dimen.message_list_margin_right), 0);

        getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
        // The list position maps directly to the cursor row.
        Cursor cursor = mAdapter.getCursor();
        cursor.moveToPosition(position);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        String contactName = cursor.getString(cursor.getColumnIndex("display_name"));
        // data1 holds the phone number for rows with the phone mimetype chosen in the loader.
        String contactPhone = cursor.getString(cursor.getColumnIndex("data1"));
        bundle.putString("contact_name", contactName);
        bundle.putString("contact_number", contactPhone);
        intent.putExtras(bundle);
        // The name and number return to the caller as contact_name and contact_number extras.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees cached photos when the picker leaves the foreground.
        mImageLoader.clearCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(LIST_LOADER);
    }

    /**
     * Kept in a field so the loader callbacks stay separate from the fragment, which is not itself
     * a LoaderCallbacks.
     */
    private LoaderManager.LoaderCallbacks<Cursor> callbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = null;
            String selection;
            // Only LIST_LOADER builds a loader; any other id returns null.
            switch (id) {
                case LIST_LOADER:
                    // Restricts the data rows to phone entries, so each phone number of a contact
                    // gets its own row.
                    selection = "mimetype = 'vnd.melrolia.cursor.item/phone'";
                    loader = new CursorLoader(getActivity(), SafeBoxContacts.Data.CONTENT_URI,
                            new String[] {
                                    "_id",
                                    "data1",
                                    "display_name",
                                    "contact_id",
                                    "photo_id",
                            }, selection, null, null);
                    break;
            }
            return loader;
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the cursor before the loader closes it.
            mAdapter.swapCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mAdapter.swapCursor(data);
            // Fades the list in when resumed; otherwise shows it at once, because no animation
            // would be seen.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

    };
}
