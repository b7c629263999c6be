/*
 * Shows one private contact from the app's own contacts provider: a header with photo and name, a
 * list of phone numbers, and a footer with the fake name, fake message, answer-call mode and
 * hang-up reply. A CursorLoader queries the data rows for the "contact_id" argument, and its
 * loadInBackground sorts them by mimetype into a fresh ContactData, which it hands over through
 * the volatile mLoadedContactData. onLoadFinished adopts that object as mContactData, then fills
 * the header, the footer and the NumberAdapter from its in-memory number cursor. The menu handlers
 * and row clicks read that same number cursor to send messages, make calls or look up matching
 * system contacts in an AsyncTask, and several matches are listed in SysContactListDialog.
 */
package com.melrolia.safebox.contacts.details;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.contacts.async.RequestHandler;
import com.melrolia.safebox.contacts.calllog.CallLogDetailActivity;
import com.melrolia.safebox.contacts.list.ContactsDialogFragment;
import com.melrolia.safebox.contacts.message.MessageDetailActivity;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.ContactsImageLoader;
import com.melrolia.safebox.contacts.utils.ContactsUtil;
import com.melrolia.safebox.contacts.utils.ImageLoader;

/**
 * Acts as its own loader callback and row click listener. It needs an arguments bundle holding a
 * long "contact_id", which is read when the loader is created and passed on to the editor, call
 * log and delete/restore helpers.
 */
public class PrivateContactDetailsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    public static final String TAG = "PrivateContactDetailsFragment";

    /**
     * Set in onCreate by casting the host activity, so the host must be a BaseActivity;
     * startActivity2 is called on it.
     */
    private BaseActivity mActivity;
    private NumberAdapter mNumberAdapter;
    private RequestHandler mRequestHandler;
    /**
     * Starts as an empty object so that onLoaderReset and the menu handlers have something to read
     * before the first load. Each finished load replaces it, and onDestroy sets it to null.
     */
    private ContactData mContactData = new ContactData();
    /**
     * Written on the loader's background thread and read on the main thread in onLoadFinished,
     * hence volatile.
     */
    private volatile ContactData mLoadedContactData;
    private View mHeader;
    private View mFooter;

    /**
     * Column positions in PROJECTION, used while walking the provider's data rows.
     */
    public static final int COLUMN_INDEX_ID = 0;
    public static final int COLUMN_INDEX_CONTACT_ID = 1;
    public static final int COLUMN_INDEX_MIMEYPTE = 2;
    public static final int COLUMN_INDEX_DATA1 = 3;
    public static final int COLUMN_INDEX_DATA2 = 4;
    public static final int COLUMN_INDEX_DATA3 = 5;

    public static final String[] PROJECTION = { "_id", "contact_id", "mimetype", "data1", "data2", "data3" };

    /**
     * Column positions in NUMBER_PROJECTION. Those columns belong to the MatrixCursor built in
     * loadInBackground, not to a provider query.
     */
    public static final int NUMBER_COLUMN_INDEX_ID = 0;
    public static final int NUMBER_COLUMN_INDEX_LABEL = 1;
    public static final int NUMBER_COLUMN_INDEX_NUMBER = 2;

    public static final String[] NUMBER_PROJECTION = {"_id", "label", "number"};

    /**
     * Column positions in SYSTEM_CONTACT_PROJECTION, shared by the system contact lookup, its list
     * dialog and the dialog's adapter.
     */
    public static final int SYSTEM_CONTACT_ID = 0;
    public static final int SYSTEM_CONTACT_LOOKUP_KEY = 1;
    public static final int SYSTEM_CONTACT_DISPLAY_NAME = 2;
    public static final int SYSTEM_CONTACT_PHOTO_ID = 3;
    public static final int SYSTEM_CONTACT_PHOTO_THUMBNAIL_URI = 4;

    public static final String[] SYSTEM_CONTACT_PROJECTION = { ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (BaseActivity) getActivity();
        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built in onAttach, so the delete/restore menu items always have a handler. onDestroy
        // releases it by calling finish.
        mRequestHandler = new RequestHandler(activity, "com.melrolia.safebox.contacts.deleteOrRestore");
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header and footer are added with isSelectable false before setListAdapter. List
        // positions therefore include the header, which onItemClick subtracts.
        getListView().setDivider(null);
        mHeader = LayoutInflater.from(getActivity()).inflate(R.layout.contact_details_header, null);
        getListView().addHeaderView(mHeader, null, false);
        mFooter = LayoutInflater.from(getActivity()).inflate(R.layout.contact_details_footer, null);
        getListView().addFooterView(mFooter, null, false);
        getListView().setPadding(getResources().getDimensionPixelSize(R.dimen.contact_detail_margin_left), 0, 0, 0);
        getListView().setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        getListView().setOnItemClickListener(this);
        getListView().setBackgroundColor(getResources().getColor(R.color.contacts_list_color));
        mNumberAdapter = new NumberAdapter(getActivity());
        setListAdapter(mNumberAdapter);
        // Loader id 2013 must match the id in destroyLoader in onDestroy. The adapter is set first
        // so that onLoadFinished can swap the number cursor into it.
        getLoaderManager().initLoader(2013, null, this);
    }

    /**
     * One row of the number cursor, copied into fields so bindView can read a label and a number.
     */
    protected static final class NumberData {

        int id;
        String label;
        String number;

        public NumberData(int id, String label, String number) {
            this.id = id;
            this.label = label;
            this.number = number;
        }

    }

    /**
     * Reads the row the cursor is currently on, so the caller must position it first.
     */
    private static NumberData getNumberData(Cursor c) {
        int id = c.getInt(NUMBER_COLUMN_INDEX_ID);
        String label = c.getString(NUMBER_COLUMN_INDEX_LABEL);
        String number = c.getString(NUMBER_COLUMN_INDEX_NUMBER);
        NumberData nd = new NumberData(id, label, number);
        return nd;
    }

    /**
     * Everything one load produced: the decoded photo, the raw data cursor, an in-memory number
     * cursor, and the fields read from single-valued rows. Fields whose mimetype row is missing
     * keep their defaults, null or 0.
     */
    protected static final class ContactData {

        Bitmap photo;
        Cursor data;
        Cursor numberData;
        String name;
        String fakeName;
        String fakeSms;
        int answerCallType;
        int hangUpSmsSwitch;
        String hangUpSms;
    }

    private static final class NumberAdapter extends CursorAdapter {

        private Context mContext;

        public NumberAdapter(Context context) {
            // Starts with no cursor and without auto-requery; the number cursor arrives later
            // through swapCursor.
            super(context, null, false);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Moves the cursor to the requested row itself, then reuses convertView when it can,
            // so bindView always reads the row for this position.
            getCursor().moveToPosition(position);
            View v;
            if (convertView == null) {
                v = newView(mContext, getCursor(), parent);
            } else {
                v = convertView;
            }
            bindView(v, mContext, getCursor());
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            NumberData nd = getNumberData(cursor);
            TextView tv = (TextView) view.findViewById(R.id.numberLebel);
            tv.setText(nd.label);
            tv = (TextView) view.findViewById(R.id.number);
            tv.setText(nd.number);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent; the ListView supplies layout params when it adds the row.
            View inFadingView = LayoutInflater.from(context).inflate(R.layout.contact_details_number_item, null);
            return inFadingView;
        }

    }

    public void onDestroy() {
        super.onDestroy();
        // Recycles the photo bitmap and closes the in-memory number cursor of the current
        // ContactData. It then destroys loader 2013 and finishes the request handler.
        if (mContactData != null) {
            if (mContactData.photo != null) {
                mContactData.photo.recycle();
            }
            if (mContactData.numberData != null) {
                mContactData.numberData.close();
            }
            mContactData = null;
        }
        getLoaderManager().destroyLoader(2013);
        mRequestHandler.finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Bundle.getLong returns 0 when the key is absent, so a missing argument queries
        // contact_id 0.
        long contactId = getArguments().getLong("contact_id");
        // Selects every data row of this contact, in no particular order, so the loop below cannot
        // rely on row order.
        return new CursorLoader(getActivity(), SafeBoxContacts.Data.CONTENT_URI, PROJECTION, "contact_id = ?", new String[] { String.valueOf(contactId) }, null) {
            @Override
            public Cursor loadInBackground() {
                // Every load builds a new ContactData on the loader thread; onLoadFinished makes it
                // the one the UI reads. The photo, name and other fields come from this load only.
                final ContactData mContactData = new ContactData();
                // Phone rows are copied into this MatrixCursor. The adapter and the menu handlers
                // therefore work on a small cursor with NUMBER_PROJECTION columns, not on the
                // provider cursor.
                MatrixCursor numberData = new MatrixCursor(NUMBER_PROJECTION);
                mContactData.numberData = numberData;
                // The superclass runs the actual query on this background thread.
                Cursor c = super.loadInBackground();
                if (c != null) {
                    // Sort each data row into the contact fields by its mimetype
                    while (c.moveToNext()) {
                        String mimeType = c.getString(COLUMN_INDEX_MIMEYPTE);
                        if ("vnd.melrolia.cursor.item/photo".equals(mimeType)) {
                            byte[] photoBytes = c.getBlob(COLUMN_INDEX_DATA1);
                            if (photoBytes != null) {
                                // Decoded to a bitmap scaled for the contact_detail_photo_size
                                // dimension, so the full-size image is not kept in memory.
                                mContactData.photo = ImageLoader.decodeSampledBitmapFromBytes(photoBytes, getResources().getDimensionPixelSize(R.dimen.contact_detail_photo_size));
                            }
                        } else if ("vnd.melrolia.cursor.item/name".equals(mimeType)) {
                            mContactData.name = c.getString(COLUMN_INDEX_DATA1);
                        } else if ("vnd.melrolia.cursor.item/phone".equals(mimeType)) {
                            int id = c.getInt(COLUMN_INDEX_ID);
                            // DATA2 holds the phone type code, which ContactsUtil.getTypeChar
                            // turns into the label text shown next to the number.
                            String label = (ContactsUtil.getTypeChar(getResources(), c.getInt(COLUMN_INDEX_DATA2))).toString();
                            String number = c.getString(COLUMN_INDEX_DATA1);
                            // Each phone row adds one {id, label, number} row, so three phone rows
                            // give the adapter three items, in query order.
                            numberData.addRow(new Object[] { id, label, number });
                        } else if ("vnd.melrolia.cursor.item/fake_name".equals(mimeType)) {
                            mContactData.fakeName = c.getString(COLUMN_INDEX_DATA1);
                        } else if ("vnd.melrolia.cursor.item/fake_message".equals(mimeType)) {
                            mContactData.fakeSms = c.getString(COLUMN_INDEX_DATA1);
                        } else if ("vnd.melrolia.cursor.item/answer_call".equals(mimeType)) {
                            mContactData.answerCallType = c.getInt(COLUMN_INDEX_DATA1);
                        } else if ("vnd.melrolia.cursor.item/auto_back".equals(mimeType)) {
                            // An auto_back row holds the on/off switch in DATA1 and the reply text
                            // in DATA2.
                            mContactData.hangUpSmsSwitch = c.getInt(COLUMN_INDEX_DATA1);
                            mContactData.hangUpSms = c.getString(COLUMN_INDEX_DATA2);
                        }
                    }
                }
                // Set before returning, so that when onLoadFinished runs on the main thread it
                // reads the ContactData built by this load.
                mLoadedContactData = mContactData;
                // The loop has already moved this cursor past its last row; onLoadFinished uses
                // moveToFirst both to rewind it and to test whether it is empty.
                return c;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // From here on the UI and the menu handlers read the newly loaded data.
        mContactData = mLoadedContactData;
        if (mContactData.data != null) {
            mContactData.data.close();
        }
        mContactData.data = data;
        // A null or empty result means the contact has no rows, so the host activity is finished.
        // The method still goes on to fill in the views.
        if (data == null || !data.moveToFirst()) {
            getActivity().finish();
        }
        // Hands the in-memory number cursor to the adapter; the cursor stays referenced by
        // mContactData for the menu and click handlers.
        mNumberAdapter.swapCursor(mContactData.numberData);
        if (mContactData.photo != null) {
            ((ImageView) mHeader.findViewById(R.id.contact_photo)).setImageBitmap(mContactData.photo);
        } else {
            ((ImageView) mHeader.findViewById(R.id.contact_photo)).setImageResource(R.drawable.ic_safebox_chum_people);
        }
        ((TextView) mHeader.findViewById(R.id.contact_name)).setText(mContactData.name);
        // Header and footer are made visible only once data has arrived.
        mHeader.setVisibility(View.VISIBLE);

        ((TextView) mFooter.findViewById(R.id.fake_name)).setText(mContactData.fakeName);
        ((TextView) mFooter.findViewById(R.id.fake_sms)).setText(mContactData.fakeSms);
        ((TextView) mFooter.findViewById(R.id.answer_call_type)).setText(mContactData.answerCallType == 0 ? R.string.hang_up : R.string.answer_call_normal);
        ((ImageView) mFooter.findViewById(R.id.answer_call_type_indicator)).setImageResource(mContactData.answerCallType == 0 ? R.drawable.ic_safebox_detail_call_off : R.drawable.ic_safebox_detail_call_on);
        ((TextView) mFooter.findViewById(R.id.hang_up_sms)).setText(mContactData.hangUpSms);
        // An answerCallType of 0 shows the hang-up text and the call-off icon; any other value
        // shows normal answering. The hang-up reply item and its divider show only when
        // hangUpSmsSwitch is exactly 1, and any other value hides both.
        mFooter.findViewById(R.id.hang_up_sms_item).setVisibility(mContactData.hangUpSmsSwitch == 1 ? View.VISIBLE : View.GONE);
        mFooter.findViewById(R.id.hang_up_sms_line).setVisibility(mContactData.hangUpSmsSwitch == 1 ? View.VISIBLE : View.GONE);
        mFooter.setVisibility(View.VISIBLE);

        // Animates the list in only while the fragment is resumed; otherwise it is shown at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Closes the query cursor and detaches the number cursor from the adapter. swapCursor
        // returns the old cursor without closing it.
        if (mContactData.data != null) {
            mContactData.data.close();
        }
        mContactData.data = null;
        mNumberAdapter.swapCursor(null);
        mContactData.numberData = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.priavte_contact_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch handles one menu item, and every path ends in the call to super below.
        if (R.id.edit_private_contact == item.getItemId()) {
            Intent intent = new Intent("com.melrolia.safebox.contacts.editor.EDITOR");
            // The editor gets the same arguments bundle, including "contact_id".
            intent.putExtras(getArguments());
            mActivity.startActivity2(intent);
        } else if (R.id.delete_private_contact == item.getItemId()) {
            // Delete and restore both show a confirmation through ContactsUtil, using the shared
            // RequestHandler and the same arguments.
            ContactsUtil.deletePrivateContactsConfirm(getActivity(), mRequestHandler, getArguments(), true);
        } else if (R.id.restore_private_contact == item.getItemId()) {
            ContactsUtil.restorePrivateContactsConfirm(getActivity(), mRequestHandler, getArguments(), false);
        } else if (R.id.view_system_contact == item.getItemId()) {
            viewSystemConact();
        } else if (R.id.view_private_contact_call_log == item.getItemId()) {
            Intent intent = new Intent(getActivity(), CallLogDetailActivity.class);
            // The call log screen receives the contact id as a string, not as a long.
            intent.putExtra("contact_id", "" + getArguments().getLong("contact_id"));
            mActivity.startActivity2(intent);
        } else if (R.id.view_private_contact_sms == item.getItemId()) {
            // Collects every number. With two or more, a chooser dialog is shown; with exactly
            // one, the message screen opens with that address and the contact name; with none,
            // nothing happens.
            Cursor c = mContactData.numberData;
            if (c != null && c.moveToFirst()) {
                String[] numbers = new String[c.getCount()];
                int i = 0;
                do {
                    numbers[i++] = c.getString(NUMBER_COLUMN_INDEX_NUMBER);
                } while (c.moveToNext());
                if (c.getCount() > 1) {
                    ContactsDialogFragment.show(getFragmentManager(), numbers, ContactsDialogFragment.DIALOG_SMS_SELECT_NUMBER);
                } else if (c.getCount() == 1) {
                    Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                    Bundle data = new Bundle();
                    data.putString("address", numbers[0]);
                    data.putString("name", mContactData.name);
                    intent.putExtras(data);
                    mActivity.startActivity2(intent);
                }
            }
        }
        // Falls through to the superclass even after handling an item, and returns its result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up system phone-book contacts that share any of this contact's numbers, then opens
     * one, lists several, or shows a toast when none match.
     */
    private void viewSystemConact() {
        new AsyncTask<Void, Void, Cursor>() {

            ProgressDialog progressDialog;
            String[] numbers;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.waiting));
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The number cursor is read here on the UI thread, before the background step.
                // numbers stays null when there are no numbers.
                Cursor c = mContactData.numberData;
                if (c != null && c.getCount() > 0) {
                    numbers = new String[c.getCount()];
                    for (int i = 0; i < numbers.length; i++) {
                        c.moveToPosition(i);
                        numbers[i] = c.getString(NUMBER_COLUMN_INDEX_NUMBER);
                    }
                }
            }

            @Override
            protected Cursor doInBackground(Void... voids) {
                // Without numbers there is nothing to match, and a null result makes onPostExecute
                // only dismiss the progress dialog.
                if (numbers == null) {
                    return null;
                }
                final StringBuilder selection = new StringBuilder();
                // Opens a subquery on the contacts provider's view_data and mimetypes tables,
                // picking contacts that have a phone row matching one of the numbers.
                selection.append(ContactsContract.Contacts._ID + " in (select contact_id from view_data where mimetype_id = (select _id from mimetypes where mimetype = 'vnd.android.cursor.item/phone_v2') and ");
                String[] selectionArgs = new String[numbers.length];
                boolean firstTime = true;
                for (int i = 0; i < numbers.length; i++) {
                    if (firstTime) {
                        firstTime = false;
                    } else {
                        selection.append(" or ");
                    }
                    // One clause and one selection argument per number. For two numbers the
                    // clauses are joined by " or " and selectionArgs holds both numbers in order.
                    selection.append(" PHONE_NUMBERS_EQUAL(data1, ?, 1) ");
                    selectionArgs[i] = numbers[i];
                }
                // Closes the parenthesis opened by the "in (" subquery.
                selection.append(')');
                // Results come back sorted by the primary sort key, which is the order the list
                // dialog shows.
                return mActivity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, SYSTEM_CONTACT_PROJECTION, selection.toString(), selectionArgs, ContactsContract.Contacts.SORT_KEY_PRIMARY);
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                // Dismissed before any branch, so the dialog closes whatever the result.
                progressDialog.dismiss();
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        Toast.makeText(getActivity(), R.string.no_contacts_in_phone_book, Toast.LENGTH_SHORT).show();
                    } else if (cursor.getCount() == 1) {
                        // A fresh cursor sits before the first row, so one moveToNext reaches the
                        // only match.
                        cursor.moveToNext();
                        Uri uri = ContactsContract.Contacts.getLookupUri(cursor.getLong(SYSTEM_CONTACT_ID), cursor.getString(SYSTEM_CONTACT_LOOKUP_KEY));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mActivity.startActivity(intent);
                    } else {
                        // With two or more matches the cursor goes to the dialog, which closes it
                        // in its own onDestroy.
                        SysContactListDialog dialogFragment = new SysContactListDialog(cursor);
                        dialogFragment.show(getFragmentManager(), "view_system_contact");
                    }
                    // The list dialog owns the cursor when there are several matches
                    if (cursor.getCount() == 0 || cursor.getCount() == 1) {
                        cursor.close();
                    }
                }
            }

        }.execute();
    }

    /**
     * Lists matched system contacts with a name and a QuickContactBadge; tapping a row opens that
     * contact and dismisses the dialog. Fragments need a public no-argument constructor, and that
     * one leaves contacts null.
     */
    public static class SysContactListDialog extends DialogFragment implements AdapterView.OnItemClickListener {

        private Cursor contacts;
        private ImageLoader mImageLoader;

        public SysContactListDialog() {
        }

        public SysContactListDialog(Cursor contacts) {
            this.contacts = contacts;
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The image loader is sized to the list's preferred item height and shows the default
            // people icon while a photo loads.
            mImageLoader = new ContactsImageLoader(this, ImageLoader.getListPreferredItemHeight(getActivity()));
            mImageLoader.setLoadingImage(R.drawable.ic_safebox_chum_people);
            mImageLoader.addImageCache(getActivity().getFragmentManager(), 0.1f);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().setTitle(R.string.view_system_contact);
            View v = inflater.inflate(android.R.layout.list_content, container, false);
            ListView list = (ListView) v.findViewById(android.R.id.list);
            list.setOnItemClickListener(this);
            list.setAdapter(new SysContactListAdapter(getActivity(), contacts));
            list.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // Photo loading pauses during a fling and resumes on any other scroll state.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        mImageLoader.setPauseWork(true);
                    } else {
                        mImageLoader.setPauseWork(false);
                    }
                }

                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }

            });
            return v;
        }

        public void onPause() {
            super.onPause();
            // The image cache is cleared each time the dialog pauses.
            mImageLoader.clearCache();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // This dialog owns the cursor handed to it, so it is closed here.
            if (contacts != null) {
                contacts.close();
            }
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // This list has no header views, so the click position is the cursor row.
            contacts.moveToPosition(position);
            Uri uri = ContactsContract.Contacts.getLookupUri(contacts.getLong(SYSTEM_CONTACT_ID), contacts.getString(SYSTEM_CONTACT_LOOKUP_KEY));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(intent);
            dismiss();
        }

        private final class SysContactListAdapter extends CursorAdapter {

            public SysContactListAdapter(Context context, Cursor c) {
                // No auto-requery; the dialog shows the cursor as it was when it was handed over.
                super(context, c, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                String name = cursor.getString(SYSTEM_CONTACT_DISPLAY_NAME);
                ((TextView) view.findViewById(android.R.id.text1)).setText(name);
                Uri uri = ContactsContract.Contacts.getLookupUri(cursor.getLong(SYSTEM_CONTACT_ID), cursor.getString(SYSTEM_CONTACT_LOOKUP_KEY));
                QuickContactBadge badge = (QuickContactBadge) view.findViewById(android.R.id.icon);
                badge.assignContactUri(uri);
                // A contact without a thumbnail yields a null Uri, which is still passed to
                // loadImage.
                String photoUriStr = cursor.getString(SYSTEM_CONTACT_PHOTO_THUMBNAIL_URI);
                Uri photoUri = null;
                if (photoUriStr != null) {
                    photoUri = Uri.parse(photoUriStr);
                }
                mImageLoader.loadImage(photoUri, badge);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View inFadingView = LayoutInflater.from(context).inflate(R.layout.sys_contact_list_item, null);
                return inFadingView;
            }

        }

    }

    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Subtracts the header count, so with one header a click at position 1 reads number row 0.
        // Footer positions fall past the last row, moveToPosition returns false, and nothing
        // happens.
        if (mContactData.numberData.moveToPosition(position - ((ListView) l).getHeaderViewsCount())) {
            String number = mContactData.numberData.getString(NUMBER_COLUMN_INDEX_NUMBER);
            // ACTION_CALL starts the call straight away, with no dialer step to confirm it.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            mActivity.startActivity(intent);
        }
    }

}
