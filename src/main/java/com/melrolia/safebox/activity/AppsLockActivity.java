/*
 * Shows the app-lock management screen as two lists built from the device's launcher activities:
 * apps whose launch intent string is stored in the applock content provider, and all the others.
 * One shared adapter draws both static lists. Two background tasks fill the lists by publishing
 * entries to the UI thread, and the stored strings in mDbAppList decide which list each app joins.
 * On Lollipop and later, each resume checks Usage Access first and then may offer to lock or
 * unlock the system Settings app through alert dialogs. Boolean flags and one preferences file
 * record which dialog is open, so pause, resume and destroy can dismiss or re-show it.
 */
package com.melrolia.safebox.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.applock.AppLockUtil;
import com.melrolia.safebox.applock.ApplockDataProvider;
import com.melrolia.safebox.applock.ApplockProviderHelper;
import com.melrolia.safebox.fragment.AppsInfoEntry;
import com.melrolia.safebox.fragment.AppsLockListAdapter;
import com.melrolia.safebox.view.CustActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Most state is static so that the static getDbInfo and unlockSettingsAlterDialog can use the
 * context, lists, adapter and preferences set up by the most recently created instance.
 */
public class AppsLockActivity extends BaseActivity {

    public static final String APPLOCK_MANAGE_VIEW = "applock_manage_view";
    /**
     * Apps not yet locked, filled by MyTaskUnLock, with advised apps (flagState 0) kept at the
     * front.
     */
    public static List<AppsInfoEntry> mAppList = null;
    /**
     * Apps whose launch intent matches a provider row, filled by MyTaskLocked in launcher query
     * order.
     */
    private static List<AppsInfoEntry> mAppLockedList = null;
    public static AppsLockListAdapter mAdapter;
    static ListView mListview;
    static Context mContext;
    /**
     * Launch intent strings read from the applock provider by getDbInfo. Both tasks and
     * isLockedSettings compare Intent.toString() against these, so the saved format and the
     * compared format must stay identical.
     */
    public static List<String> mDbAppList;
    /**
     * Held so the lock-Settings OK handler can cancel the loads started in onCreate.
     */
    private static MyTaskLocked mMyTaskLocked;
    private static MyTaskUnLock mMyTaskUnlock;
    PackageManager mPackageManager;
    ActivityManager mActivityManager;
    AppOpsManager mAppOpsManager;
    private PackageManager mPm;
    private AlertDialog mLockSettingsAlterDialog;
    /**
     * Static because the static unlockSettingsAlterDialog creates it; onResume dismisses it
     * through this field.
     */
    private static AlertDialog mUnlockSettingsAlterDialog;
    /**
     * The two accepted values of the type argument of lockSettingsAndUsageAccessAlterDialog.
     */
    private static final int USAGE_ACCESS_DIALOG = 1;
    private static final int LOCK_SETTINGS_DIALOG = 2;
    private AlertDialog mUsageAccessAlterDialog;
    public final static String LOCK_SETTINGS_NEVER_SHOW = "lock_settings_never_show";
    private static SharedPreferences mSettingsDialogSharedPreferences;
    /**
     * Preference key that onDestroy sets to true when the unlock prompt was still open, so the
     * next onResume reopens it; onResume clears it again.
     */
    private String SHOWED_UNLOCK_SETTINGS_ALTER_DIALOG = "showed_unlock_settings_alter_dialog";
    private SharedPreferences mShowedUnlockSettingsDialogSharedPreferences;
    public static final String SETTINGS_PKGNAME = "com.android.settings";
    private final String SETTINGS_ACTIVITY_NAME = "com.android.settings.Settings";
    /**
     * True from the moment the unlock prompt is shown until a button or a cancel closes it.
     */
    public static Boolean isNeedDismissUnlockSettingsAlterDialog = false;
    /**
     * Set by isShowUsageAccessAlterDialog to the inverse of its answer: true when usage stats
     * could be read.
     */
    public static Boolean isStartUsageAccess = false;
    /**
     * True while mUsageAccessAlterDialog is showing, so that onPause knows to dismiss it.
     */
    private Boolean isNeedDismissUsageAccessAlterDialog = false;
    /**
     * True while mLockSettingsAlterDialog is showing, which keeps onResume from stacking a second
     * copy.
     */
    private Boolean isNeedDismissLockSettingsAlterDialog = false;


    private CheckBox mCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.apps_select_list);

        // mContext must be set before getDbInfo, which queries through it.
        mContext = this;
        mPm = mContext.getPackageManager();
        mAppList = new ArrayList<AppsInfoEntry>();
        mAppLockedList = new ArrayList<AppsInfoEntry>();
        mDbAppList = getDbInfo();
        // The tasks start before the adapter exists. This works because onProgressUpdate arrives
        // through the UI thread's message queue, so it cannot touch mAdapter before onCreate
        // returns. Since API 11, plain execute() runs the tasks one after the other, so the locked
        // list loads first.
        mMyTaskLocked = new MyTaskLocked();
        mMyTaskUnlock = new MyTaskUnLock();
        mMyTaskLocked.execute();
        mMyTaskUnlock.execute();

        mListview = (ListView) findViewById(R.id.app_list);
        // The adapter gets the same list objects that the tasks fill, so adding to them and
        // calling notifyDataSetChanged is enough to redraw.
        mAdapter = new AppsLockListAdapter(mContext, mAppList, mAppLockedList);
        mListview.setAdapter(mAdapter);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the activity goes away while the unlock-Settings prompt is still open, this remembers
        // it so the next onResume can show it again.
        if (isNeedDismissUnlockSettingsAlterDialog) {
            SharedPreferences.Editor editor = mShowedUnlockSettingsDialogSharedPreferences.edit();
            editor.putBoolean(SHOWED_UNLOCK_SETTINGS_ALTER_DIALOG, true).commit();
        }
    }

    /**
     * Returns column 2 of every provider row in cursor order. A null cursor or zero rows gives an
     * empty list, never null, and duplicate rows stay duplicated.
     */
    public static List<String> getDbInfo() {
        List<String> appStringList = new ArrayList<String>();
        Uri uri = ApplockDataProvider.URI_APPLOCK;
        Cursor cursor = mContext.getContentResolver().query(uri, ApplockProviderHelper.Projection,
                null, null, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                // moveToFirst only guards the empty case; the loop then seeks each position
                // directly.
                for (int j = 0; j < cursor.getCount(); j++) {
                    cursor.moveToPosition(j);
                    String intentString = cursor.getString(2);

                    appStringList.add(intentString);
                }
            }
            cursor.close();
        }
        return appStringList;
    }

    private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {
        @Override
        public void onActionBarModeChange(int index, int action) {
        }

        @Override
        public void onActionBarClick(int id) {
            // Only the back item is handled; any other id is ignored.
            switch (id) {
                case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        if (null != actionbar) {
            actionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
            actionbar.setActionBarMode(CustActionBar.ACTION_CUST_NORMAL);
            actionbar.setTitle(R.string.lock_title);
            super.initCustActionBar(actionbar);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalysisUtil.onPause(this, APPLOCK_MANAGE_VIEW);
        AnalysisUtil.onPause(this, AppInfoConst.PAGE_APPLOCK_MANAGE_VIEW);

        // The access prompt is dismissed on pause, for example when OK opens the Usage Access
        // screen, so returning builds a fresh prompt if access is still missing. Clearing the flag
        // keeps a later pause from dismissing the old dialog again.
        if (isNeedDismissUsageAccessAlterDialog) {
            mUsageAccessAlterDialog.dismiss();
            isNeedDismissUsageAccessAlterDialog = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalysisUtil.onResume(this, APPLOCK_MANAGE_VIEW);
        AnalysisUtil.onResume(this, AppInfoConst.PAGE_APPLOCK_MANAGE_VIEW);

        // All dialog logic and both preference handles are set up only on Lollipop and later,
        // where UsageStatsManager exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSettingsDialogSharedPreferences = getSharedPreferences("permission_tips_data", Context.MODE_PRIVATE);
            // The same preference file as above, held under a second name for the unlock-prompt
            // key.
            mShowedUnlockSettingsDialogSharedPreferences = getSharedPreferences("permission_tips_data", Context.MODE_PRIVATE);
            // Missing Usage Access overrides everything else. Any open lock or unlock prompt is
            // closed, the pending reopen is forgotten, and the access prompt is shown instead.
            if (isShowUsageAccessAlterDialog()) {
                if (isNeedDismissLockSettingsAlterDialog) {
                    mLockSettingsAlterDialog.dismiss();
                    isNeedDismissLockSettingsAlterDialog = false;
                }
                if (isNeedDismissUnlockSettingsAlterDialog) {
                    mUnlockSettingsAlterDialog.dismiss();
                    isNeedDismissUnlockSettingsAlterDialog = false;
                }
                // The unlock prompt was just closed here, so a reopen recorded by onDestroy no
                // longer applies.
                if (mShowedUnlockSettingsDialogSharedPreferences.getBoolean(SHOWED_UNLOCK_SETTINGS_ALTER_DIALOG, false)) {
                    SharedPreferences.Editor editor = mShowedUnlockSettingsDialogSharedPreferences.edit();
                    editor.putBoolean(SHOWED_UNLOCK_SETTINGS_ALTER_DIALOG, false).commit();
                }
                lockSettingsAndUsageAccessAlterDialog(USAGE_ACCESS_DIALOG);
            } else {
                // The checkbox in either Settings prompt writes this key; once it is true, neither
                // Settings prompt is offered on resume.
                if (!mSettingsDialogSharedPreferences.getBoolean(LOCK_SETTINGS_NEVER_SHOW, false)) {
                    // Reloaded because apps may have been locked or unlocked since onCreate.
                    mDbAppList = getDbInfo();
                    if (mDbAppList.size() > 0) {
                        // If Settings is locked, the code only reopens an unlock prompt that was
                        // left open at destroy, using the position and entry kept as statics in
                        // AppsLockListAdapter. Example: the prompt is open, the activity is
                        // destroyed, onDestroy stores true, and on resume the prompt shows again
                        // and the key is reset to false.
                        if (isLockedSettings()) {
                            if (mShowedUnlockSettingsDialogSharedPreferences.getBoolean(SHOWED_UNLOCK_SETTINGS_ALTER_DIALOG, false)) {
                                unlockSettingsAlterDialog(AppsLockListAdapter.mLockSettingsId, AppsLockListAdapter.mLockSettingsInfoEntry);
                                SharedPreferences.Editor editor = mShowedUnlockSettingsDialogSharedPreferences.edit();
                                editor.putBoolean(SHOWED_UNLOCK_SETTINGS_ALTER_DIALOG, false).commit();
                            }
                        } else {
                            // If Settings is not locked, the code offers to lock it, unless that
                            // prompt is already open from an earlier resume.
                            if (!isNeedDismissLockSettingsAlterDialog) {
                                lockSettingsAndUsageAccessAlterDialog(LOCK_SETTINGS_DIALOG);
                            }
                        }
                    } else {
                        // With no locked apps at all, the lock-Settings prompt is offered in the
                        // same way.
                        if (!isNeedDismissLockSettingsAlterDialog) {
                            lockSettingsAndUsageAccessAlterDialog(LOCK_SETTINGS_DIALOG);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalysisUtil.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalysisUtil.onStop(this);
    }

    /**
     * Builds the locked list. Each launcher activity of another package whose launch intent string
     * equals a provider row is published to the UI thread, once for each matching row.
     */
    class MyTaskLocked extends AsyncTask<String, AppsInfoEntry, String> {

        @Override
        protected String doInBackground(String... params) {

            String[] adviceCategory = getResources().getStringArray(R.array.advice_lock_app_category);
            String[] advicePkgName = getResources().getStringArray(R.array.advice_lock_app_pkgName);

            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // GET_RESOLVED_FILTER fills reInfo.filter, which the category check below reads.
            List<ResolveInfo> resolveInfos = mPm.queryIntentActivities(mainIntent,
                    PackageManager.GET_RESOLVED_FILTER);

            // Clearing first drops any entries left by an earlier load of the same list.
            if (mAppLockedList != null) {
                mAppLockedList.clear();
                for (ResolveInfo reInfo : resolveInfos) {
                    String pkgName = reInfo.activityInfo.packageName; // 包名
                    String appLabel = reInfo.loadLabel(mPm).toString(); // 获取应用名称
                    Drawable icon = reInfo.loadIcon(mPm); // 获取应用图标
                    String activityName = reInfo.activityInfo.name; // 获取Activity名字
                    Intent launchIntent = new Intent();
                    launchIntent.setComponent(new ComponentName(pkgName, activityName));

                    // The matched filter holds at least the LAUNCHER category, so the category
                    // loop below runs at least once.
                    int cateSizes = reInfo.filter.countCategories();

                    AppsInfoEntry appInfo = new AppsInfoEntry();
                    // This app's own launcher entry is never listed, so it cannot be locked from
                    // here.
                    if (pkgName != null && !pkgName.equals(mContext.getPackageName())) {
                        appInfo.setAppLabel(appLabel);
                        appInfo.setAppIcon(icon);
                        appInfo.setIntent(launchIntent);
                        appInfo.setPkgName(pkgName);

                        // With non-empty advice arrays, the value left in flagState comes from the
                        // filter's last category: 0 if that category is advised or the package is
                        // in advicePkgName, otherwise 1. Example: categories [LAUNCHER], LAUNCHER
                        // not advised, package at advicePkgName[2]; the inner loop sets 1, then 1,
                        // then 0 and breaks, so flagState is 0.
                        for (int i = 0; i < cateSizes; i++) {
                            String cates = reInfo.filter.getCategory(i);
                            for (int j = 0; j < adviceCategory.length; j++) {
                                if (cates != null && cates.equals(adviceCategory[j])) {
                                    appInfo.flagState = 0;
                                    break;
                                } else {
                                    for (int k = 0; k < advicePkgName.length; k++) {
                                        if (pkgName.equals(advicePkgName[k])) {
                                            appInfo.flagState = 0;
                                            break;
                                        } else {
                                            appInfo.flagState = 1;
                                        }
                                    }
                                }
                            }
                        }
                        // An exact string compare against the stored form of Intent.toString() for
                        // a component-only intent.
                        for (int i = 0; i < mDbAppList.size(); i++) {
                            if (launchIntent.toString().equals(mDbAppList.get(i))) {
                                publishProgress(appInfo);
                            }
                        }
                    }
                }
                return null;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(AppsInfoEntry... values) {
            super.onProgressUpdate(values);
            // This runs on the UI thread, so the shared list is changed only there. Progress that
            // a cancelled task had already queued is dropped, so a reload lists each app once.
            if (isCancelled()) {
                return;
            }
            mAppLockedList.add(values[0]);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the unlocked list with the same scan and flagState rule as MyTaskLocked, but
     * publishes only activities whose launch intent string matches no provider row.
     */
    class MyTaskUnLock extends AsyncTask<String, AppsInfoEntry, String> {

        @Override
        protected String doInBackground(String... params) {
            String[] adviceCategory = getResources().getStringArray(R.array.advice_lock_app_category);
            String[] advicePkgName = getResources().getStringArray(R.array.advice_lock_app_pkgName);

            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolveInfos = mPm.queryIntentActivities(mainIntent,
                    PackageManager.GET_RESOLVED_FILTER);

            if (mAppList != null) {
                mAppList.clear();
                for (ResolveInfo reInfo : resolveInfos) {
                    // Reset for each activity so that one locked app does not hide the ones after
                    // it.
                    boolean islocked = false;
                    String pkgName = reInfo.activityInfo.packageName; // 包名
                    String appLabel = reInfo.loadLabel(mPm).toString(); // 获取应用名称
                    Drawable icon = reInfo.loadIcon(mPm); // 获取应用图标
                    String activityName = reInfo.activityInfo.name; // 获取Activity名字
                    Intent launchIntent = new Intent();
                    launchIntent.setComponent(new ComponentName(pkgName, activityName));

                    int cateSizes = reInfo.filter.countCategories();

                    AppsInfoEntry appInfo = new AppsInfoEntry();
                    if (pkgName != null && !pkgName.equals(mContext.getPackageName())) {
                        appInfo.setAppLabel(appLabel);
                        appInfo.setAppIcon(icon);
                        appInfo.setIntent(launchIntent);
                        appInfo.setPkgName(pkgName);

                        for (int i = 0; i < cateSizes; i++) {
                            String cates = reInfo.filter.getCategory(i);
                            for (int j = 0; j < adviceCategory.length; j++) {
                                if (cates != null && cates.equals(adviceCategory[j])) {
                                    appInfo.flagState = 0;
                                    break;
                                } else {
                                    for (int k = 0; k < advicePkgName.length; k++) {
                                        if (pkgName.equals(advicePkgName[k])) {
                                            appInfo.flagState = 0;
                                            break;
                                        } else {
                                            appInfo.flagState = 1;
                                        }
                                    }
                                }
                            }
                        }

                        // Keeps scanning after a hit; a single match is enough to mark the app
                        // locked.
                        for (int i = 0; i < mDbAppList.size(); i++) {
                            if (launchIntent.toString().equals(mDbAppList.get(i))) {
                                islocked = true;
                            }
                        }

                        if (!islocked) {
                            publishProgress(appInfo);
                        }
                    }
                }

                return null;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(AppsInfoEntry... values) {
            super.onProgressUpdate(values);
            if (isCancelled()) {
                return;
            }
            // Advised apps are inserted at index 0 and the rest appended, so advised apps gather
            // at the top with the most recently published first. Any flagState other than 0 or 1
            // is not added.
            if (values[0].flagState == 0) {
                mAppList.add(0, values[0]);
            } else if (values[0].flagState == 1) {
                mAppList.add(values[0]);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 查看是否需要开启应用使用情况权限
     *
     * @return true：如需要开启应用使用情况权限（Usage Access）
     */
    public Boolean isShowUsageAccessAlterDialog() {
        Boolean isShowUsageAccess = true;
        // "usagestats" is the value of Context.USAGE_STATS_SERVICE.
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService("usagestats"); //$NON-NLS-1$
        long time = System.currentTimeMillis();
        // A daily-interval query over the last 10,000 ms serves as a probe.
        List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                time - 1000 * 10, time);
        // A null or empty result is read as Usage Access not granted, and isStartUsageAccess is
        // set to the opposite of the returned value.
        if (stats == null || stats.size() <= 0) {
            isShowUsageAccess = true;
            isStartUsageAccess = false;
            return isShowUsageAccess;
        } else {
            isShowUsageAccess = false;
            isStartUsageAccess = true;
            return isShowUsageAccess;
        }
    }

    /**
     * 查看是否对Settings包名进行加锁
     *
     * @return true：已经对Settings包名进行加锁
     */
    public Boolean isLockedSettings() {
        Boolean isLocked = false;
        // Builds the Settings launch intent string the same way the lock-Settings OK handler saves
        // it, so the strings compare equal. An empty mDbAppList gives false.
        for (int i = 0; i < mDbAppList.size(); i++) {
            Intent launchIntent = new Intent();
            launchIntent.setComponent(new ComponentName(SETTINGS_PKGNAME, SETTINGS_ACTIVITY_NAME));
            if (mDbAppList.get(i).equals(launchIntent.toString())) {
                isLocked = true;
                break;
            }
        }
        return isLocked;
    }

    /**
     * 显示是否开启应用使用情况权限的提示信息或推荐app加锁的提示信息
     *
     * @param type 帮助文档弹框类型，1 USAGE_ACCESS_DIALOG ；2 LOCK_SETTINGS_DIALOG
     */
    public void lockSettingsAndUsageAccessAlterDialog(final int type) {
        // One builder serves both prompt types, and type chooses the message, the extra view and
        // what the buttons do. Any other type creates and shows nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.prompt_title);

        if (type == USAGE_ACCESS_DIALOG) {
            builder.setMessage(com.melrolia.safebox.R.string.applock_start_prompt);
        } else if (type == LOCK_SETTINGS_DIALOG) {
            // The checkbox becomes the never-show choice saved by OK; it is kept in a field
            // because the listener reads it after this method returns.
            View view = View.inflate(mContext, R.layout.permission_tips_view, null);
            mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
            mCheckBox.setVisibility(View.VISIBLE);

            builder.setMessage(com.melrolia.safebox.R.string.advice_lock_settings_prompt);
            builder.setView(view);
        }

        // 设置确定按钮，并给按钮设置一个点击侦听，注意这个OnClickListener使用的是DialogInterface类里的一个内部接口
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK on the access prompt opens the system Usage Access screen; onPause
                        // dismisses the prompt and onResume checks again on return.
                        if (type == USAGE_ACCESS_DIALOG) {
                            isNeedDismissUsageAccessAlterDialog = false;
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            mContext.startActivity(intent);
                        } else if (type == LOCK_SETTINGS_DIALOG) {
                            isNeedDismissLockSettingsAlterDialog = false;
                            SharedPreferences.Editor editor = mSettingsDialogSharedPreferences.edit();
                            // Saved from the checkbox; true stops both Settings prompts on later
                            // resumes.
                            editor.putBoolean(LOCK_SETTINGS_NEVER_SHOW, mCheckBox.isChecked()).commit();

                            // Running loads are cancelled and both lists emptied before the
                            // reload, so old entries do not mix with new ones; results already
                            // queued by the old tasks are dropped in onProgressUpdate.
                            mMyTaskUnlock.cancel(true);
                            mMyTaskLocked.cancel(true);
                            mAppList.clear();
                            mAppLockedList.clear();

                            Intent launchIntent = new Intent();
                            launchIntent.setComponent(new ComponentName(SETTINGS_PKGNAME, SETTINGS_ACTIVITY_NAME));
                            // Stores the component-only intent string for Settings, the same form
                            // that isLockedSettings and both tasks compare against.
                            AppsLockListAdapter.saveAppLockedInfo(SETTINGS_PKGNAME, launchIntent.toString());
                            mDbAppList = getDbInfo();
                            // New tasks are needed because an AsyncTask instance can run only
                            // once; these are not stored in the static task fields.
                            MyTaskLocked mMyTaskLocked_ok = new MyTaskLocked();
                            MyTaskUnLock mMyTaskUnlock_ok = new MyTaskUnLock();
                            mMyTaskLocked_ok.execute();
                            mMyTaskUnlock_ok.execute();
                            // Redraws the lists, now empty, straight away; the new tasks then
                            // refill them.
                            mAdapter.notifyDataSetChanged();

                            // Starts the lock service and its alarm only if the shared flag says
                            // they are not running, then sets the flag so later locks skip this.
                            if (!AppsLockListAdapter.hasStartlockService) {
                                AppLockUtil.startAppLockService(mContext);
                                AppLockUtil.startAlarmManageApplockService(mContext);
                                AppsLockListAdapter.hasStartlockService = true;
                            }
                            AnalysisUtil.onEvent(mContext, "applock_packagename_button", "com.android.settings", 1);        //记录Settings
                            AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_APPLOCK_MANAGE_VIEW, Short.valueOf((short) AppInfoConst.FUNC_APPLOCK_PACKAGENAME_BUTTON), APPLOCK_MANAGE_VIEW);
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Declining Usage Access closes the whole screen; declining the Settings
                        // lock only clears the open flag.
                        if (type == USAGE_ACCESS_DIALOG) {
                            AppsLockActivity.this.finish();
                        } else if (type == LOCK_SETTINGS_DIALOG) {
                            isNeedDismissLockSettingsAlterDialog = false;
                        }
                    }
                });

        if (type == USAGE_ACCESS_DIALOG) {
            mUsageAccessAlterDialog = builder.create();
            // Touching outside cannot dismiss the access prompt. Back still cancels it, and the
            // cancel listener finishes the activity just as the Cancel button does.
            mUsageAccessAlterDialog.setCanceledOnTouchOutside(false);
            mUsageAccessAlterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AppsLockActivity.this.finish();
                }
            });
            mUsageAccessAlterDialog.show();
            // Set after show so onPause can dismiss this instance.
            isNeedDismissUsageAccessAlterDialog = true;
        } else if (type == LOCK_SETTINGS_DIALOG) {
            mLockSettingsAlterDialog = builder.create();
            // Back closes the lock prompt without saving anything.
            mLockSettingsAlterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isNeedDismissLockSettingsAlterDialog = false;
                }
            });
            mLockSettingsAlterDialog.show();
            // Keeps onResume from showing a second lock prompt while this one is open.
            isNeedDismissLockSettingsAlterDialog = true;
        }
    }

    /**
     * 显示取消加锁设置包名的提示
     *
     * @param id       mLockAppData 列表的position
     * @param infoEntry AppsInfoEntry
     */
    public static void unlockSettingsAlterDialog(final int id, final AppsInfoEntry infoEntry) {
        // Static, so it relies on mContext, mAdapter and mSettingsDialogSharedPreferences as set
        // by the last created activity and its onResume.
        View view = View.inflate(mContext, R.layout.permission_tips_view, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.prompt_title);
        builder.setMessage(R.string.advice_unlock_settings_prompt);
        builder.setView(view);
        // 设置确定按钮，并给按钮设置一个点击侦听，注意这个OnClickListener使用的是DialogInterface类里的一个内部接口
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        isNeedDismissUnlockSettingsAlterDialog = false;
                        SharedPreferences.Editor editor = mSettingsDialogSharedPreferences.edit();
                        // The checkbox here writes the same never-show key as the lock prompt, so
                        // choosing it stops both Settings prompts.
                        editor.putBoolean(LOCK_SETTINGS_NEVER_SHOW, checkBox.isChecked()).commit();

                        // id must still be the entry's position in mLockAppData because removal is
                        // by index; the entry then moves to the unlocked data.
                        AppsLockListAdapter.mLockAppData.remove(id);
                        AppsLockListAdapter.mUnlockAppData.add(infoEntry);

                        mAdapter.notifyDataSetChanged();
                        // The provider row is deleted by the same intent string that was stored
                        // when the app was locked.
                        AppsLockListAdapter.deleteAppUnLockInfo(infoEntry.getIntent().toString());

                        // Once no locked apps remain in the database, the lock service and its
                        // alarm are stopped and the shared flag is cleared, so the next lock
                        // starts them again.
                        if (AppLockUtil.getLockAppsDbInfo(mContext).isEmpty()) {
                            AppLockUtil.stopAppLockService(mContext);
                            AppLockUtil.stopAlarmManageApplockService(mContext);
                            AppsLockListAdapter.hasStartlockService = false;
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        isNeedDismissUnlockSettingsAlterDialog = false;
                    }
                });

        // Kept in a static field so that onResume can dismiss it when Usage Access is missing.
        mUnlockSettingsAlterDialog = builder.create();
        mUnlockSettingsAlterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isNeedDismissUnlockSettingsAlterDialog = false;
            }
        });
        mUnlockSettingsAlterDialog.show();
        // onDestroy reads this flag to record the open prompt for reopening.
        isNeedDismissUnlockSettingsAlterDialog = true;
    }
}
