/*
 * Shows the private contacts as a list sorted by sort_key and backed by a CursorLoader, with an
 * edit mode for bulk delete from EditListFragment. The loader restarts on every resume. When it
 * finishes, its cursor is swapped into the adapter and the options menu is refreshed, so the edit
 * item is enabled only when rows exist. Tapping a row opens the contact details, a long press
 * opens the options dialog, and the call button calls the single number or shows a number picker.
 * Photos come from an ImageLoader that pauses during flings and has its cache cleared on every
 * pause.
 */
package com.melrolia.safebox.contacts.list;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.contacts.EditListFragment;
import com.melrolia.safebox.contacts.SafeBoxMainActivity;
import com.melrolia.safebox.contacts.async.RequestHandler;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.ContactsUtil;
import com.melrolia.safebox.contacts.utils.ImageLoader;
import com.melrolia.safebox.contacts.utils.PrivateContactsImageLoader;

public class ContactsListFragment extends EditListFragment implements AdapterView.OnItemLongClickListener{
    /**
     * Loader id restarted in onResume and destroyed in onDestroy.
     */
    public static final int LIST_LOADER = 100;
    private ContactsListAdapter mAdapter;
    private ImageLoader mImageLoader;
    private BaseActivity mActivity;

    /**
     * Created in onAttach and finished in onDestroy; handed to the bulk delete confirmation.
     */
    private RequestHandler mRequestHandler;
    private LoaderManager.LoaderCallbacks<Cursor> callbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // No selection and a null projection return every contact with all columns, which the
            // adapter reads by name.
            CursorLoader cl = new CursorLoader(getActivity(), SafeBoxContacts.Contacts.CONTENT_URI, null, null, null, "sort_key");
            return cl;
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference to the old cursor once the loader resets.
            mAdapter.swapCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mAdapter.swapCursor(data);
            // The list starts hidden in onActivityCreated; it is shown with animation only when
            // the fragment is resumed.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
            if (getActivity() != null && !isDetached()) {
                // Re-runs onPrepareOptionsMenu so the edit item matches whether the new cursor has
                // rows.
                getActivity().invalidateOptionsMenu();
            }
        }
    };

    // 联系人列表，点呼叫按钮时触发
    private ContactsListAdapter.ContactsListClickListener mListClickListener = new ContactsListAdapter.ContactsListClickListener() {
        @Override
        public void  click(long id) {
            // Call button taps are ignored while editing.
            if(!isEditMode()) {
                if (id > 0) {
                    // Several numbers open the picker dialog, exactly one calls straight away, and
                    // null or empty does nothing.
                    String numbers[] = ContactsUtil.getPhoneNumber(mActivity, id);
                    if (numbers != null && numbers.length > 1) {
                        ContactsDialogFragment.show(getFragmentManager(), numbers, ContactsDialogFragment.DIALOG_CALL_SELECT_NUMBER);
                    } else if (numbers != null && numbers.length == 1) {
                        Uri uri = Uri.fromParts("tel", numbers[0], null);
                        Intent it = new Intent(Intent.ACTION_CALL, uri);
                        mActivity.startActivity(it);
                    }
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = (BaseActivity) activity;
        mRequestHandler = new RequestHandler(activity, "com.melrolia.safebox.contacts.deleteOrRestore");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 隐私联系人列表，为空时，用html方式显示，中间会创建一个匹配个图片，用作提示告诉用户。
        StringBuffer sb = new StringBuffer();
        // The empty text is HTML made of two lines joined by a break; the second carries an img
        // tag, and imageGetter returns the same icon whatever its source.
        sb.append(getString(R.string.no_private_contacts_0)).append("<br>");
        sb.append(getString(R.string.no_private_contacts_1, "<img src=\"1234\"/>"));
        setEmptyText(Html.fromHtml(sb.toString(), imageGetter, null));
        // Hidden until the first load finishes.
        setListShown(false);
        setEditModeTitle(R.string.select_private_contacts);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true);
        int dimension = getResources().getDimensionPixelSize(R.dimen.contact_detail_photo_size);
        mImageLoader = new PrivateContactsImageLoader(this, dimension);
        mImageLoader.setLoadingImage(R.drawable.ic_safebox_chum_people);
        mImageLoader.addImageCache(getActivity().getFragmentManager(), 0.1F);
        // The adapter needs the loader before it binds any row, since it calls it without a null
        // check.
        mAdapter.setImageLoader(mImageLoader);
        getListView().setOnItemLongClickListener(this);
        getListView().setDivider(null);
    }

    // 当界面从别的切过来时，重新装入数据
    @Override
    public void onResume() {
        super.onResume();
        // restartLoader discards any earlier loader with this id, so the list reloads each time
        // the fragment comes back.
        getLoaderManager().restartLoader(LIST_LOADER, null, callbacks);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 快速滑动时暂停后台图片任务
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image work pauses only during a fling and resumes on idle or touch scrolling.
                if (scrollState == SCROLL_STATE_FLING) {
                    mImageLoader.setPauseWork(true);
                } else {
                    mImageLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
        int paddingLeft = getResources().getDimensionPixelSize(R.dimen.contact_list_margin_left);
        // Only left padding is set; the outside-overlay style keeps the scrollbar at the view's
        // edge.
        getListView().setPadding(paddingLeft, 0, 0, 0);
        getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id, boolean isCheckMode) {
    	// 查看隐私联系人的详细
        super.onListItemClick(l, v, position, id, isCheckMode);
        // Details open only outside check mode.
        if(!isCheckMode){
            Intent detailIntent = new Intent("com.melrolia.safebox.contacts.details");
            // id is the row's _id, passed as contact_id.
            detailIntent.putExtra("contact_id", id);
            mActivity.startActivity2(detailIntent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press so no click follows it.
        ContactsDialogFragment.show(getFragmentManager(), id, ContactsDialogFragment.DIALOG_OPTION_CONTACT);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contacts_option, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.edit_people);
        if (item != null && mAdapter != null) {
            Cursor cursor = mAdapter.getCursor();
            // moveToFirst is false for an empty cursor, so the edit item is disabled when there
            // are no contacts.
            if (cursor != null && cursor.moveToFirst()) {
                item.setEnabled(true);
            } else {
                item.setEnabled(false);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions run only when the host reports the menu enabled; the cast requires the host
        // to be a SafeBoxMainActivity.
        if (((SafeBoxMainActivity)mActivity).getIsMenuEnable()) {
            switch (item.getItemId()) {
            case R.id.add_people:
                // The import dialog ignores the contact id, so -1 is passed.
                ContactsDialogFragment.show(getFragmentManager(), -1, ContactsDialogFragment.DIALOG_IMPORT_CONTACT);
                break;
            case R.id.edit_people:
                changeMode(true);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // 进入编辑模式时，进行初始化
    @Override
    public EditModeListener newEditModeListener() {
        return new EditModeListener() {
            @Override
            public void enableEditMode() {
                SafeBoxMainActivity activity = (SafeBoxMainActivity) getActivity();
                // Swiping between pages is turned off while editing and turned back on when
                // editing ends.
                activity.getmViewPager().setSwipeable(false);
            }

            @Override
            public void disableEditMode() {
                SafeBoxMainActivity activity = (SafeBoxMainActivity) getActivity();
                activity.getmViewPager().setSwipeable(true);
            }
        };
    }

    // 联系人列表中设置了一些事件是为了结合 联系人列表设置的，所以给它个新实例
    @Override
    public BaseAdapter newEditListAdapter() {
        if (mAdapter == null) {
            // Created once; the anonymous subclass runs updateBackground on each row after the
            // normal cursor binding.
            mAdapter = new ContactsListAdapter(getActivity(), null) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    updateBackground(v, position);
                    return v;
                }
            };
            mAdapter.setContactsListClickListener(mListClickListener);
        }
        return mAdapter;
    }

    // 在编辑模式下的操作
    @Override
    public boolean onEditItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                // sSelectedIds holds the ids chosen in edit mode; they are copied into a long
                // array for the contact_ids bundle.
                if(sSelectedIds.size() > 0){
                    long[] ids = new long[sSelectedIds.size() ];
                    int i = 0;
                    for (long id : sSelectedIds) {
                        ids[i] = id;
                        i++;
                    }
                    Bundle deletebundle = new Bundle();
                    deletebundle.putLongArray("contact_ids", ids);
                    ContactsUtil.deletePrivateContactsConfirm(getActivity(),mRequestHandler, deletebundle, false);
                    // Edit mode ends as soon as the confirmation call returns, not when deletion
                    // completes.
                    mode.finish();
                } else{
                    // With nothing selected the delete item is disabled instead.
                    item.setEnabled(false);
                }
                break;
        }
        // Returns true for every item, including ones not handled here.
        return true;
    }

    // 当切回到别的页面时，需清理掉缓存中的数据
    @Override
    public void onPause() {
        super.onPause();
        // Safe to drop cached images here because onResume reloads the list.
        mImageLoader.clearCache();
    }

    final Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {

            int id = R.drawable.ic_contact_small;

            BitmapDrawable d = new BitmapDrawable(BitmapFactory.decodeResource(ContactsListFragment.this.getResources(), id));
            // The bounds are twice the intrinsic size, so the icon draws at double size within the
            // text.
            d.setBounds(0, 0, d.getIntrinsicWidth() * 2, d.getIntrinsicHeight() * 2);

            return d;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the list loader and the handler from onAttach.
        getLoaderManager().destroyLoader(LIST_LOADER);
        mRequestHandler.finish();
    }
}
