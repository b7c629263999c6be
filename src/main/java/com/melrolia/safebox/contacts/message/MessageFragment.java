/*
 * Shows the message conversation list, one row per group of messages whose addresses share the
 * same last seven characters once spaces and dashes are removed. A CursorLoader fills the
 * MessageListAdapter, and each load also refreshes the options menu and may clear the message
 * notification. Tapping a row opens MessageDetailActivity for its address. Long-pressing a row
 * opens a quick-action dialog that can open the conversation, dial, delete, open contact details
 * or restore. Edit mode, inherited from EditListFragment, deletes the selected conversations in
 * bulk on a background task.
 */
package com.melrolia.safebox.contacts.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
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
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.contacts.EditListFragment;
import com.melrolia.safebox.contacts.SafeBoxMainActivity;
import com.melrolia.safebox.contacts.async.RequestHandler;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.ContactsUtil;
import com.melrolia.safebox.contacts.utils.ImageLoader;
import com.melrolia.safebox.contacts.utils.MessageUtils;
import com.melrolia.safebox.contacts.utils.PrivateContactsImageLoader;

import java.util.HashSet;

public class MessageFragment extends EditListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,AdapterView.OnItemLongClickListener {
	/**
	 * Created lazily by newEditListAdapter; the menu, click and loader callbacks all read it
	 * through getCursor().
	 */
	private MessageListAdapter mAdapter;
	private ImageLoader mImageLoader;
	/**
	 * Built again each time the restore action runs.
	 */
	private RequestHandler mRequestHandler=null;
    private BaseActivity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Cast once at attach so later handlers can call startActivity2 without casting again.
		mActivity=(BaseActivity)getActivity();
	}
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.no_message));
        // Style the empty view
        View emptyView = getListView().getEmptyView();
        if (emptyView != null && emptyView instanceof TextView) {

            TextView emptyText = (TextView) emptyView;
            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(
                            R.dimen.contact_list_item_text_size));
            emptyText.setTextColor(getResources().getColor(
                    R.color.contacts_list_item_text_color));
        }
        setHasOptionsMenu(true);
        // The photo size dimension sets the loader's target size, and the placeholder image shows
        // until a photo arrives.
        mImageLoader = new PrivateContactsImageLoader(this,
                getResources().getDimensionPixelSize(
                        R.dimen.contact_detail_photo_size));
        mImageLoader.setLoadingImage(R.drawable.ic_safebox_chum_people);
        mImageLoader.addImageCache(getActivity().getFragmentManager(), 0.1f);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Photo work pauses during a fling so decoding does not compete with fast
                // scrolling; idle and touch scrolling both resume it.
                if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_FLING){
                    mImageLoader.setPauseWork(true);
                }else{
                    mImageLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
            
        });
        // Only the left edge gets padding; the other three sides are zero.
        getListView().setPadding(getResources().getDimensionPixelSize(R.dimen.contact_list_margin_left),0,0,0);
        getListView().setDivider(null);
        getListView().setSelector(R.drawable.private_contact_listview_item_selector);
        getListView().setBackgroundColor(
                getResources().getColor(
                        R.color.contacts_list_color));
        getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
    	// Loader id 0 is the one that onDestroy destroys.
    	getLoaderManager().initLoader(0, null, this);
    	getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        // bindView draws photos through this loader, so it has to be set on the adapter before any
        // row is bound.
        mAdapter.setImageLoader(mImageLoader);

    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.message_option, menu);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.edit_people);
        // The edit item is enabled only when the current cursor has at least one row; moveToFirst
        // doubles as the emptiness test.
        if (mAdapter != null) {
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null && cursor.moveToFirst() && item != null) {
                item.setEnabled(true);
            } else {
                item.setEnabled(false);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions run only while the main activity reports its menu as enabled; the call
        // still goes to super either way.
        if(((SafeBoxMainActivity)getActivity()).getIsMenuEnable()){
            switch (item.getItemId()) {
            case R.id.add_people:
                Intent intent = new Intent(getActivity(),
                        MessageDetailActivity.class);
                // The newMessage flag opens the detail screen for composing instead of for an
                // existing address.
                intent.putExtra("newMessage", true);
                mActivity.startActivity2(intent);
                break;
            case R.id.edit_people:
                changeMode(true);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public BaseAdapter newEditListAdapter() {
        // Builds the adapter only once and only while attached; later calls return the same
        // instance.
        if (mAdapter == null && getActivity() != null) {
            mAdapter = new MessageListAdapter(getActivity(),null) {
                @Override
                public View getView(int position, View convertView,
                        ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // Runs after the row is bound so updateBackground can restyle it, for example
                    // to show edit-mode selection.
                    updateBackground(v, position);
                    return v;
                }
            };
        }
        return mAdapter;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id,
            boolean editMode) {

        super.onListItemClick(l, v, position, id, editMode);
        // Outside edit mode a tap opens the conversation; inside edit mode the superclass alone
        // handles the tap as a selection.
        if(!editMode){
            Cursor cursor=mAdapter.getCursor();
            // The list position is used directly as the cursor row.
            cursor.moveToPosition(position);
            String address=cursor.getString(cursor.getColumnIndex("address"));
            Intent intent = new Intent(getActivity(),
                    MessageDetailActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("address", address);
            intent.putExtras(bundle);
            mActivity.startActivity2(intent);

        }
    }

    @Override
    public boolean onEditItemClicked(final ActionMode mode, MenuItem item) {

        switch (item.getItemId()) {
        case R.id.delete:
            // The confirm dialog appears only if at least one row is selected; with none, the
            // delete item is disabled instead.
            if (sSelectedIds.size() > 0) {
                Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.delete_message)
                        .setMessage(R.string.delete_all_message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        deleteAllMessage(mode);
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                // OK, cancel and back all dismiss the dialog, so each of them leaves edit mode.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        changeMode(false);
                    }
                });
                dialog.show();

            }else{
                item.setEnabled(false);
            }
            break;
        default:
            
        }
                // Every edit action, including unknown ones, is reported as handled.
                return true;
    }

    /**
     * Deletes every conversation in the current selection. For each selected id it looks up that
     * row's address and deletes all messages with the same seven-character key. A blocking
     * progress dialog stays on screen until the task finishes.
     */
    public void deleteAllMessage(final ActionMode mode) {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog ; 
            HashSet<Long>selectedIds ;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.waiting));
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The selection is copied before mode.finish() so the background loop works on a
                // fixed snapshot, whatever happens to the shared set when edit mode ends.
                selectedIds = new HashSet<Long>(sSelectedIds);
                mode.finish();
            }

            @Override
            protected Void doInBackground(Void... params) {
                Cursor cursor = null;
                if (getActivity() != null) {
                    ContentResolver reslover = getActivity()
                            .getContentResolver();
                    try {
                        // Delete every message sharing the address of each selected one
                        for (long id : selectedIds) {
                            // One lookup and one delete per selected id; the delete matches the
                            // same last-seven-digit key the conversation list groups by.
                            cursor = reslover.query(SafeBoxContacts.PSms.SMS_URI, new String[] {
                                    "_id", "address" }, "_id = ? ",
                                    new String[] { String.valueOf(id) }, null);
                            // If two selected rows share a key, the first pass deletes both, and
                            // the second query finds no row and is skipped.
                            if (cursor != null && cursor.moveToFirst()) {
                                Log.e("EditListFragment", "id--count:" + cursor.getCount());
                                String address = cursor.getString(cursor
                                        .getColumnIndex("address"));
                                // For example, "555-123 4567" and "+15551234567" both reduce to
                                // "1234567", so both are deleted.
                                reslover.delete(SafeBoxContacts.PSms.SMS_URI,
                                        "SUBSTR(replace(replace(address,' ',''),'-',''),-7,7) = SUBSTR(replace(replace(?,' ',''),'-',''),-7,7) ",
                                        new String[] { address });
                            }
                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }
                        }

                    } catch (Exception e) {
                        // Any failure stops the loop, so ids after the failing one are left
                        // undeleted.
                        e.printStackTrace();
                    } finally {
                        // Closes the cursor left open when an exception skipped the in-loop close.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                return null;
                
            }
            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after the loop, whether it finished or stopped on an
                // exception.
                progressDialog.dismiss();
            };
        }.execute();

    }
    @Override
    public EditModeListener newEditModeListener(){
        // Pager swiping is turned off for as long as edit mode lasts, so a swipe cannot change
        // tabs in the middle of a selection.
        return new EditModeListener(){

            @Override
            public void enableEditMode() {
                ((SafeBoxMainActivity)getActivity()).getmViewPager().setSwipeable(false);
            }

            @Override
            public void disableEditMode() {
                ((SafeBoxMainActivity)getActivity()).getmViewPager().setSwipeable(true);
            }
            
        };
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection argument carries a full grouping query: each row is tagged with its
        // seven-character key, rows are grouped by that key with COUNT(*) as repeat, and groups
        // are ordered newest first. The adapter reads the repeat column as the group's message
        // count.
        return new CursorLoader(getActivity(), SafeBoxContacts.PSms.VIEW_URI, null,
                "SELECT *, COUNT(*) AS repeat FROM (SELECT *,SUBSTR(replace(replace(address,' ',''),'-',''),-7,7) tempaddress FROM view_sms ) GROUP BY tempaddress ORDER BY date DESC ",
                null, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands back the old cursor rather than closing it, leaving the loader to
        // manage it.
        mAdapter.swapCursor(cursor);
        // Runs on every load, so new messages arriving while this page is visible also clear the
        // notification.
        clearMessageNotifi();
        if(getActivity()!=null&&!isDetached()){
            // Recomputes the menu so the edit item follows whether the new cursor is empty.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Drops the cursor before the loader closes it so the adapter never reads a closed
            // cursor.
            mAdapter.swapCursor(null);
        }
    }

  

    private void clearMessageNotifi(){
        // Clears the notification only when the pager is on page index 2.
        if(getActivity() instanceof SafeBoxMainActivity && ((SafeBoxMainActivity)getActivity()).mViewPager.getCurrentItem()==2){
            MessageUtils.clearMessageNotifi(getActivity());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Address and name are read from the row's views, not from the cursor; the address view
        // holds text even when it is hidden.
        MessageListAdapter.ViewCache viewCache = (MessageListAdapter.ViewCache) view.getTag();
        final String address = (String) viewCache.smsAddress.getText();
        String name=(String) viewCache.smsName.getText();
        speedChooseDialog(name,address,position);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
    private void speedChooseDialog(String name,final String address,final int position) {
        final String message;
        // A null or whitespace-only name falls back to the address, and that label is used both as
        // the title and in the delete prompt.
        if(name==null||"".equals(name.trim())){
            message=address;
        }else{
            message=name;
        }
        new AlertDialog.Builder(getActivity())
        .setTitle(message)
        .setItems(R.array.message_items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // which is the index of the tapped entry in R.array.message_items, and
                        // messageAction's cases follow that order.
                        messageAction(address,message,which,position);
                        dialog.dismiss();
                    }
                }).create().show();
    }
    private void messageAction(final String address , final String message,int which,int position) {
        // The cases cover indexes 0 to 4; any other index does nothing.
        switch(which){
        case 0:
            Intent intent = new Intent(getActivity(),
                    MessageDetailActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("address", address);
            intent.putExtras(bundle);
          mActivity.startActivity2(intent);
            break;
        case 1:
            // ACTION_DIAL only fills in the dialer with the number and does not place the call.
            String uri = "tel:" + address;
            Intent dialintent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse(uri));
            mActivity.startActivity(dialintent);
            break;
        case 2:
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_message)
                    .setMessage(getString(R.string.delete_any_message,message))
                    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // The resolver is captured on the UI thread before the task starts,
                            // while the fragment still has its activity.
                            final ContentResolver resolver = getActivity().getContentResolver();
                            new AsyncTask<Void, Void, Void>() {
                                
                                @Override
                                protected Void doInBackground(Void... params) {
                                    
                                    // Runs off the UI thread with no progress dialog and removes
                                    // every message with the same last-seven-digit key.
                                    resolver.delete(SafeBoxContacts.PSms.SMS_URI, "SUBSTR(replace(replace(address,' ',''),'-',''),-7,7) = SUBSTR(replace(replace(?,' ',''),'-',''),-7,7) ", new String[]{address});// 删除短信
                                    return null;
                                }
                            }.execute();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create().show();
            break;
        case 3:
            // Reads contact_id from the row that was long-pressed and passes it with the details
            // action.
            Cursor cursor=mAdapter.getCursor();
            cursor.moveToPosition(position);
            long contact_id=cursor.getLong(cursor.getColumnIndex("contact_id"));
            Intent MmsIntent=new Intent("com.melrolia.safebox.contacts.details");
            MmsIntent.putExtra("contact_id", contact_id);
            mActivity.startActivity2(MmsIntent);
            break;
        case 4:
            // The restore flow receives the row's contact_id through the bundle, and the final
            // false is passed through to restorePrivateContactsConfirm.
            mRequestHandler=new RequestHandler(getActivity(),"com.melrolia.safebox.contacts.deleteOrRestore");
            Bundle resbundle=new Bundle();
            Cursor rescursor=mAdapter.getCursor();
            rescursor.moveToPosition(position);
            long rescontact_id=rescursor.getLong(rescursor.getColumnIndex("contact_id"));
            resbundle.putLong("contact_id", rescontact_id);
            ContactsUtil.restorePrivateContactsConfirm(getActivity(), mRequestHandler, resbundle,false);
            break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases cached photos whenever the fragment leaves the foreground; they are loaded
        // again on the next bind.
        mImageLoader.clearCache();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys loader 0, the one created in onViewCreated.
        getLoaderManager().destroyLoader(0);
    }
}
