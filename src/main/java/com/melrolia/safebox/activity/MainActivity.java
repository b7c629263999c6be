/*
 * Shows the safe box's home screen: a grid of tiles that open the photo, video, file, password
 * book, app lock and private contacts screens, plus a navigation drawer for hide start, settings
 * and about. Every navigation also logs two analytics events through AnalysisUtil, once under a
 * string key and once under a numeric page and function code. The private contacts tile depends on
 * the platform version and on whether a private contacts database file exists. When that file
 * exists on KitKat or later, the tile restores contacts and then hides itself via a message to
 * mHandler. A cursor loader over the private contacts provider collects contact ids for a
 * one-time, non-cancelable delete-and-restore dialog.
 */
package com.melrolia.safebox.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.applock.AppLockUtil;
import com.melrolia.safebox.contacts.SafeBoxMainActivity;
import com.melrolia.safebox.contacts.async.RequestHandler;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.service.BootService;
import com.melrolia.safebox.contacts.utils.ContactsUtil;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.fragment.DeleteOrRestorePrivateContacts;
import com.melrolia.safebox.fragment.HidePrivateIcon;
import com.melrolia.safebox.view.CustActionBar;

import java.io.File;
import java.lang.reflect.Method;

public class MainActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Drawer row positions; they must match the order of the arrays in MyDrawerListAdapter, since
     * DrawerItemClickListener switches on the clicked position.
     */
    private final static int PAGE_HIDE_START = 0;
    private final static int PAGE_SETTING = 1;
    private final static int PAGE_SETTING_ABOUT = 2;
    /**
     * String page key that is passed to each analytics call, next to the numeric page code.
     */
    private final static String SAFE_BOX_MAIN_VIEW = "safe_box_main_view";
     private final static int LOADER_ID = 123456;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private MyDrawerListAdapter mDrawerListAdapter;
    /**
     * Holds this activity; it is set before super.onCreate so listeners and analytics calls that
     * run during setup already have a context.
     */
    private BaseActivity mContext;

    private CustActionBar mCustActionBar;
    private DeleteOrRestorePrivateContacts mDeleteOrRestorePrivateContacts;

    /**
     * Becomes true once the KitKat dialog has been shown, so later cursor deliveries are ignored.
     */
    private boolean mFlag = false;
    /**
     * Filled by onLoadFinished and read by the dialog's OK handler when the button is clicked, not
     * when the dialog is built.
     */
    private long[] contact_ids = null;

    /**
     * Shared by every home tile; it dispatches on the tile's view id, opens the matching screen
     * through startActivity2, and then logs the string event and the numeric event.
     */
    public View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
            case R.id.main_page_image:
                intent = new Intent(MainActivity.this, AlbumGridActivity.class);
                // The photo and video tiles pass different type_fragment values (4 and 1) to
                // choose what the target grid activity shows.
                intent.putExtra("type_fragment", 4);
                startActivity2(intent);
                AnalysisUtil.onEvent(mContext, "photo_button", "photo_button", 1);
                AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, (short) AppInfoConst.FUNC_PHOTO_BUTTON, SAFE_BOX_MAIN_VIEW);
                break;
            case R.id.main_page_video:
                Intent intentvideo = new Intent(MainActivity.this, ImageGridActivity.class);
                intentvideo.putExtra("type_fragment", 1);
                startActivity2(intentvideo);
                AnalysisUtil.onEvent(mContext, "video_button", "video_button", 1);
                AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, (short) AppInfoConst.FUNC_VIDEO_BUTTON, SAFE_BOX_MAIN_VIEW);
                break;
            case R.id.main_page_folder:
                Intent intentFile = new Intent(MainActivity.this, FileEnActivity.class);
                startActivity2(intentFile);
                AnalysisUtil.onEvent(mContext, "file_button", "file_button", 1);
                AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, (short) AppInfoConst.FUNC_FILE_BUTTON, SAFE_BOX_MAIN_VIEW);
                break;
            case R.id.main_page_passsword:
                Intent intentpass = new Intent(MainActivity.this, PwdBkMainActivity.class);
                startActivity2(intentpass);
                AnalysisUtil.onEvent(mContext, "password_book_button", "password_book_button", 1);
                AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, (short) AppInfoConst.FUNC_PASSWORD_BOOK_BUTTON, SAFE_BOX_MAIN_VIEW);
                break;
            case R.id.main_page_lock:
                Intent intentlock = new Intent(MainActivity.this, AppsLockActivity.class);
                startActivity2(intentlock);
                AnalysisUtil.onEvent(mContext, "applock_manage_button", "applock_manage_button", 1);
                AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, (short) AppInfoConst.FUNC_APPLOCK_MANAGE_BUTTON, SAFE_BOX_MAIN_VIEW);
                break;
            // On KitKat or later this tile does not open a screen: when the private database file
            // exists, it starts a restore and registers a callback that posts message 1 to
            // mHandler. When the file is missing nothing happens, and initViews normally hides the
            // tile in that case already.
            case R.id.main_page_friend:
                if (Utils.hasKitKat()) {
                    if (isExistPrivateContactsData()) {
                        mDeleteOrRestorePrivateContacts = new DeleteOrRestorePrivateContacts(mContext);
                        mDeleteOrRestorePrivateContacts.queryAndRestore();
                        mDeleteOrRestorePrivateContacts.setCallBack(new HidePrivateIcon() {
                            @Override
                            public void hidePrivate() {
                                // The callback goes through mHandler rather than touching views
                                // directly, so the tile is hidden on the handler's thread.
                                Message msg = new Message();
                                msg.what = 1;
                                mHandler.sendMessage(msg);
                            }
                        });
                    }
                } else {
                    Intent intentFriend = new Intent(MainActivity.this, SafeBoxMainActivity.class);
                    startActivity2(intentFriend);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * activity (the main thread), and view changes run there. Message 1 makes main_invisible
     * INVISIBLE, so it keeps its space, and removes the friend tile with GONE; a toast then
     * confirms the restore.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                LinearLayout linear = (LinearLayout) findViewById(R.id.main_invisible);
                LinearLayout friend = (LinearLayout) findViewById(R.id.main_page_friend);
                linear.setVisibility(View.INVISIBLE);
                friend.setVisibility(View.GONE);
                Toast.makeText(
                        mContext,
                        mContext.getResources().getString(
                        R.string.contacts_restore_kitkat_toast),
                        Toast.LENGTH_LONG).show();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so mContext is never null by the time any base class
        // setup runs.
        mContext = this;
        super.onCreate(savedInstanceState);
        mCustActionBar = this.getCustActionBar();
        mCustActionBar.setActionBarMode(CustActionBar.ACTION_CUST_MAINPAGE);
        // Shows the up indicator without the home icon; the drawer toggle uses that indicator to
        // open and close the drawer.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        initViews(savedInstanceState, null);
        // When AppLockUtil reports its browser file exists, the file is copied to external storage
        // on every creation of this screen.
        if (AppLockUtil.isExistBroswerFile()) {
            AppLockUtil.copyFileToSdcard(mContext);
        }
        // BootService is started only below KitKat; on newer versions the private contacts feature
        // is hidden or wound down instead.
        if (!Utils.hasKitKat()) {
            getApplicationContext().startService(new Intent(getApplicationContext(), BootService.class));
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState, Configuration newConfig) {
        // Each tile is a LinearLayout whose children share the ids main_page_item_imageview and
        // main_page_item_TextView. The lookups are therefore scoped to the tile, because a lookup
        // through the activity would return the first match only. The photo tile gets just its
        // click listener and keeps the icon and text from the layout.
        setContentView(R.layout.main_activity);
        LinearLayout lock = (LinearLayout) findViewById(R.id.main_page_lock);
        lock.setOnClickListener(mClickListener);
        ImageView lockview = (ImageView) lock.findViewById(R.id.main_page_item_imageview);
        lockview.setImageResource(R.drawable.mainpage_lock_select_drawable);
        TextView locktextview = (TextView) lock.findViewById(R.id.main_page_item_TextView);
        locktextview.setText(R.string.lock);

        LinearLayout image = (LinearLayout) findViewById(R.id.main_page_image);
        image.setOnClickListener(mClickListener);

        LinearLayout video = (LinearLayout) findViewById(R.id.main_page_video);
        video.setOnClickListener(mClickListener);
        ImageView videoview = (ImageView) video.findViewById(R.id.main_page_item_imageview);
        videoview.setImageResource(R.drawable.mainpage_video_select_drawable);
        TextView videotextview = (TextView) video.findViewById(R.id.main_page_item_TextView);
        videotextview.setText(R.string.videos);

        LinearLayout folder = (LinearLayout) findViewById(R.id.main_page_folder);
        folder.setOnClickListener(mClickListener);
        ImageView folderview = (ImageView) folder.findViewById(R.id.main_page_item_imageview);
        folderview.setImageResource(R.drawable.mainpage_folder_select_drawable);
        TextView foldertextview = (TextView) folder.findViewById(R.id.main_page_item_TextView);
        foldertextview.setText(R.string.files);

        LinearLayout password = (LinearLayout) findViewById(R.id.main_page_passsword);
        password.setOnClickListener(mClickListener);
        ImageView passwordview = (ImageView) password.findViewById(R.id.main_page_item_imageview);
        passwordview.setImageResource(R.drawable.mainpage_codebook_select_drawable);
        TextView passwordtextview = (TextView) password.findViewById(R.id.main_page_item_TextView);
        passwordtextview.setText(R.string.passwordbook);

        LinearLayout friend = (LinearLayout) findViewById(R.id.main_page_friend);
        friend.setOnClickListener(mClickListener);
        ImageView friends = (ImageView) friend.findViewById(R.id.main_page_item_imageview);
        friends.setImageResource(R.drawable.mainpage_chun_select_drawable);
        TextView friendtextview = (TextView) friend.findViewById(R.id.main_page_item_TextView);
        friendtextview.setText(R.string.secretfriends);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // Drawer rows come from MyDrawerListAdapter, and clicks go to DrawerItemClickListener,
        // which switches on the row position.
        mDrawerListAdapter = new MyDrawerListAdapter();

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerList.setAdapter(mDrawerListAdapter);

        // The overridden open, close and state callbacks only delegate to super, so the toggle's
        // default indicator handling is kept.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.safebox_ic_classification,
                R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The same rule as the click handler: on KitKat or later without the private database
        // file, the friend tile is removed and its placeholder is made invisible.
        if (Utils.hasKitKat() && !isExistPrivateContactsData()) {
            LinearLayout linear = (LinearLayout) findViewById(R.id.main_invisible);
            linear.setVisibility(View.INVISIBLE);
            friend.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the drawer toggle decides this; any menu item that the toggle does not consume is
        // reported as not handled.
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The focused view id, the checked drawer row and the drawer's open state are read before
        // super and reapplied after it. findViewById then re-resolves the id against whatever
        // views exist once super returns; when nothing was focused, NO_ID finds no view and no
        // focus is requested.
        View focusView = getCurrentFocus();
        int id = focusView != null ? focusView.getId() : View.NO_ID;
        int position = mDrawerList.getCheckedItemPosition();
        Boolean drawerState = mDrawerLayout.isDrawerOpen(mDrawerList);
        super.onConfigurationChanged(newConfig);
        View restoredFocus = findViewById(id);
        if (restoredFocus != null) {
            restoredFocus.requestFocus();
        }
        // If no row was checked, the position is ListView.INVALID_POSITION and is passed through
        // unchanged.
        mDrawerList.setItemChecked(position, true);
        if (drawerState) {
            mDrawerLayout.openDrawer(mDrawerList);
        }
        // Re-syncing the toggle makes the indicator agree with the drawer state that was just
        // restored.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        // The start_mode extra is overwritten with an empty value on every start, before the base
        // class's onStart runs, so a start mode that was passed in is honoured at most once.
        if (getIntent() != null) {
            getIntent().putExtra("start_mode", "");
        }
        super.onStart();
        AnalysisUtil.onStart(mContext);
    }

    @Override
    public void onBackPressed() {
        // Ends the activity directly instead of relying on the default back handling.
        finish();
    }

    /**
     * Only checks whether SafeBoxContacts.db exists in DB_DIR; its contents are not opened or
     * checked.
     */
    private boolean isExistPrivateContactsData() {
        String fileName = com.melrolia.safebox.util.Utils.DB_DIR + "/"
                + "SafeBoxContacts.db";
        File privateContactsDeatabase = new File(fileName);
        if (privateContactsDeatabase.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the device manufacturer matches any entry of the mobile_phone_type array,
     * ignoring case. That result picks which about screen the drawer opens.
     */
    private boolean isFIHPhone() {
        String[] fihPhoneName = getResources().getStringArray(R.array.mobile_phone_type);
        String phoneName = getProductBrand();

        for (int i = 0; i < fihPhoneName.length; i++) {
            if (fihPhoneName[i].equalsIgnoreCase(phoneName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * SystemProperties is a hidden platform class, so it is reached by reflection. Because get is
     * static, the receiver passed to invoke is ignored. Any failure, such as the class or method
     * being absent, is swallowed and the initial value is returned.
     */
    public String getProductBrand() {
        String product_brand = "";
        try {
            Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("get", String.class);
            product_brand = (String) method.invoke(SystemPropertiesClass, "ro.product.manufacturer");
        } catch (Exception e) {
        }
        return product_brand;
    }

    /**
     * The id and args are ignored: every loader created here queries all columns of the private
     * contacts provider, ordered by sort_key.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getApplicationContext(), SafeBoxContacts.Contacts.CONTENT_URI, null, null, null,
                "sort_key");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Returns early once the dialog has been shown, or when no cursor was delivered.
        if (mFlag || cursor == null) {
            return;
        } else {
            // An empty cursor fails moveToFirst, so contact_ids keeps its previous value and mFlag
            // stays false, which lets a later non-empty load still show the dialog.
            if (cursor.moveToFirst()) {
                // The array is sized to the row count and indexed by cursor position; for 3 rows
                // the _id values land at indexes 0, 1 and 2 in sort_key order.
                contact_ids = new long[cursor.getCount()];
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    contact_ids[cursor.getPosition()] = id;
                } while (cursor.moveToNext());
                if (!mFlag) {
                    showKitKat();
                    mFlag = true;
                }
            }
        }
    }

    /**
     * The dialog has only an OK button and is not cancelable, so the user can close it only by
     * starting the delete-and-restore. The bundle asks ContactsUtil to delete and restore the
     * collected contacts together with their SMS and calls, and passes the toast string id to show
     * afterwards.
     */
    private void showKitKat() {
        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.delete_kitkat_frends)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("delete", true);
                        bundle.putBoolean("restore", true);
                        bundle.putBoolean("withSmsAndCalls", true);
                        bundle.putLongArray("contact_ids", contact_ids);
                        bundle.putInt("contact_restore_kitkat",
                                R.string.contacts_restore_kitkat_toast);
                        // The RequestHandler is built on the application context with the
                        // deleteOrRestore action name, so it is not tied to this activity
                        // instance.
                        RequestHandler requestHandler = new RequestHandler(
                                getApplicationContext(),
                                "com.melrolia.safebox.contacts.deleteOrRestore");
                        ContactsUtil.deleteOrRestorePrivateContacts(MainActivity.this,
                                requestHandler, bundle, false);
                    }
                })
                .setCancelable(false).create().show();
    }

    /**
     * No cursor is kept, so there is no reference to release when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Pause and resume each report both page keys, so the string-keyed and the code-keyed
     * analytics stay paired.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AnalysisUtil.onPause(this, SAFE_BOX_MAIN_VIEW);
        AnalysisUtil.onPause(this, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalysisUtil.onResume(this, SAFE_BOX_MAIN_VIEW);
        AnalysisUtil.onResume(this, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Analytics start is reported in onStart, so stop is reported here to match it.
        AnalysisUtil.onStop(this);
    }

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        /**
         * Positions 0 to 2 map to the PAGE_ constants; any other position is ignored.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
            case PAGE_HIDE_START:
                Intent intenthidestart = new Intent(MainActivity.this, HideStartActivity.class);
                startActivity2(intenthidestart);
                AnalysisUtil.onEvent(mContext, "hide_safebox_button", "hide_safebox_button", 1);
                AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, (short) AppInfoConst.FUNC_HIDE_SAFEBOX_BUTTON, SAFE_BOX_MAIN_VIEW);
                break;
            case PAGE_SETTING:
                Intent intentsetting = new Intent(MainActivity.this, SettingActivity.class);
                startActivity2(intentsetting);
                AnalysisUtil.onEvent(mContext, "setting_button", "setting_button", 1);
                AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_SAFE_BOX_MAIN_VIEW, (short) AppInfoConst.FUNC_SETTING_BUTTON, SAFE_BOX_MAIN_VIEW);
                break;
            case PAGE_SETTING_ABOUT:
                // Devices that match the manufacturer list get AboutActivity, and all others get
                // the alternative about screen.
                if (isFIHPhone()) {
                    Intent intentabout = new Intent(MainActivity.this, AboutActivity.class);
                    startActivity2(intentabout);
                } else {
                    Intent intentabout = new Intent(MainActivity.this, EvenwellAboutActivity.class);
                    startActivity2(intentabout);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * A grid adapter with six entries: all six use the same icon, and the labels follow the home
     * tile order.
     */
    public class GridAdapter extends BaseAdapter {
        private Integer[] mIconIds = {
                R.drawable.menu_secretfriends, R.drawable.menu_secretfriends,
                R.drawable.menu_secretfriends, R.drawable.menu_secretfriends,
                R.drawable.menu_secretfriends, R.drawable.menu_secretfriends
        };

        private Integer[] mStringIds = {
                R.string.photos, R.string.videos, R.string.files, R.string.passwordbook,
                R.string.lock, R.string.secretfriends
        };

        private Context mContext;

        public GridAdapter(Context c) {
            mContext = c;
        }

        /**
         * The count comes from the icon array, so both arrays must keep the same length or getView
         * will index past the end of the label array.
         */
        public int getCount() {
            return mIconIds.length;
        }

        public Object getItem(int position) {
            return position;
        }

        /**
         * The string resource id serves as the item id, so ids stay stable and unique as long as
         * the labels differ.
         */
        public long getItemId(int position) {
            return mStringIds[position];
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is not reused; inflating with a
            // null parent means layout parameters from the item layout's root are not applied.
            View view = LayoutInflater.from(mContext).inflate(R.layout.main_menu_item_layout, null);
            ImageView menuimageview = (ImageView) view.findViewById(R.id.menu_image);
            menuimageview.setImageResource(mIconIds[position]);
            TextView menutextview = (TextView) view.findViewById(R.id.menu_textView);
            menutextview.setText(mStringIds[position]);
            return view;
        }
    }

    /**
     * Backs the drawer list with three rows in the order hide start, settings, about; that order
     * is what DrawerItemClickListener relies on.
     */
    public class MyDrawerListAdapter extends BaseAdapter {

        private Integer[] mIconIds = {
                R.drawable.ic_safebox_hidestart, R.drawable.ic_safebox_setting,
                R.drawable.ic_safebox_about
        };

        private Integer[] mStringIds = {
                R.string.hide_start, R.string.setting, R.string.setting_about
        };

        /**
         * Like GridAdapter, the count is taken from the icon array, and the label array must be
         * kept the same length.
         */
        public int getCount() {
            return mIconIds.length;
        }

        public Object getItem(int position) {
            return position;
        }

        /**
         * Returns the label's resource id as the row id; the click listener uses the position, not
         * this id.
         */
        public long getItemId(int position) {
            return mStringIds[position];
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates with the application context and a null parent, producing a new row every
            // call without reusing convertView.
            View view = LayoutInflater.from(getApplicationContext()).inflate(
                    R.layout.drawerlist_item_layout, null);
            ImageView menuimageview = (ImageView) view.findViewById(R.id.drawer_item_image);
            menuimageview.setImageResource(mIconIds[position]);
            TextView menutextview = (TextView) view.findViewById(R.id.drawer_item_text);
            menutextview.setText(mStringIds[position]);
            return view;
        }
    }
}
