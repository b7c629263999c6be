/*
 * Base activity that keeps screens behind an identity check launched by startKeyGuard. The
 * activity's key-guard listener is given to the SafeboxKeyGuard instance on create and resume and
 * removed on pause. A permission-guarded receiver reacts to screen-off and to result and exit
 * broadcasts, and every input dispatch calls kickdog. Three flags (resumed by self, launched by
 * self, moved to back) decide in onResume between kickoff(true), kickdog and opening the home
 * screen. The flags are restored from saved state and cleared after each resume and on stop, and
 * startActivity2 plus onActivityResult set them so that moving between this app's own activities
 * takes the kickdog path.
 */
package com.melrolia.safebox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.fragment.FragmentListener;
import com.melrolia.safebox.service.SafeboxKeyGuard;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.view.CustActionBar;

public class BaseActivity extends Activity2 implements FragmentListener, CustActionBar.FragmentActionbar {
    private final static String TAG = "BaseActivity";

    /**
     * Request code of the third-party lock screen
     */
    public final static int REQUEST_CODE_3RD_LOCK_SCREEN = 101;

    /**
     * Request code of system lock-screen
     */
    public final static int REQUEST_CODE_LOCK_SCREEN_LOADER = 1001;

    public final static int REQUEST_CODE_EXTERNAL_LOADER = 1002;

    public final static int REQUEST_CODE_NORMAL = 1000;

    /**
     * Result code for a passed fake password; both onActivityResult and the result broadcast route
     * it to onUnlockFakePass.
     */
    public final static int RESULT_FAKE = 2;
    /**
     * Start Lockscreen and parent-activity will be destory
     */
    public final static int RESULT_START_LOCK = 3;

    /**
     * Set by onActivityResult when a started activity returns, so the following onResume calls
     * kickdog instead of kickoff; cleared right after that resume.
     */
    protected boolean mResumedByMyself = false;
    /**
     * True when the intent carried launchByMyself, which putBaseExtra adds to every intent sent
     * through startActivity2 or startActivityForResult2.
     */
    protected boolean mLaunchByMyself = false;
    // Move to back with home key if true
    private boolean mMoveTaskToBack;

    private CustActionBar mActionBar;

    private final boolean mForMonkey = false;

    /**
     * Keys used to save the three flags; onCreate restores them over the value read from the
     * intent.
     */
    public final static String KEY_RESUMED_BY_MYSELF = "KEY_RESUMED_BY_MYSELF";
    public final static String KEY_LAUNCH_BY_MYSELF = "KEY_LAUNCH_BY_MYSELF";
    public final static String KEY_MOVE_TASK_TO_BACK = "KEY_MOVE_TASK_TO_BACK";
    public BaseActivity() {
        mMoveTaskToBack = false;
    }

    @Override
    public void onAttachedToWindow() {
        LogUtils.logD("Safebox_Lock", this.getClass().getSimpleName() + " onAttachedToWindow() ");
        super.onAttachedToWindow();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onPause removes this listener and onResume sets it again, so after a pause only the
        // activity that is resumed again is registered.
        SafeboxKeyGuard.getInstance(getApplicationContext()).setKeyGuardListener(mKeyGuardListener);
        mLaunchByMyself = getIntent().getBooleanExtra("launchByMyself", false);
        LogUtils.logW(TAG, "onCreate():" + this.getClass().getName() + " safemode:"
                + getIntent().getBooleanExtra("safemode", true) + " mResumedByMyself: " + mResumedByMyself
                + " mLaunchByMyself: " + mLaunchByMyself);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("com.melrolia.safebox.action.unlock");
        filter.addAction("com.melrolia.safebox.action.exit");
        filter.addAction("com.melrolia.identitycheck.confirm.result");
        // Only senders holding the safebox broadcast permission reach the receiver; onDestroy
        // unregisters it.
        registerReceiver(mScreenReceiver, filter, "com.melrolia.safebox.permission.SAFEBOX_BROADCAST", null);
        if (savedInstanceState != null) {
            mResumedByMyself = savedInstanceState.getBoolean(KEY_RESUMED_BY_MYSELF);
            mLaunchByMyself = savedInstanceState.getBoolean(KEY_LAUNCH_BY_MYSELF);
            mMoveTaskToBack = savedInstanceState.getBoolean(KEY_MOVE_TASK_TO_BACK);
            LogUtils.logW(TAG, "savedInstanceState  mResumedByMyself: " + mResumedByMyself + " mLaunchByMyself: "
                    + mLaunchByMyself);
        }
        // This runs before super.onCreate; subclasses that set their layout before calling super,
        // as BrowserActivity does, have it in place when initCustActionBar runs.
        if (isCustActionBar()) {
            mActionBar = new CustActionBar(this);
            initCustActionBar(mActionBar);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        LogUtils.logD("Safebox_Lock", this.getClass().getSimpleName() + " onPause() ");
        SafeboxKeyGuard.getInstance(getApplicationContext()).setKeyGuardListener(null);
        super.onPause();
    }

    /**
     * Forwards to startKeyGuard, which subclasses may override.
     */
    protected final SafeboxKeyGuard.KeyGuardListener mKeyGuardListener = new SafeboxKeyGuard.KeyGuardListener() {
        @Override
        public boolean startKeyGuard() {
            return BaseActivity.this.startKeyGuard();
        }
    };

    /**
     * The flags describe only the next resume, so each is reset once it has been used or the
     * activity stops.
     */
    private void clearData() {
        mResumedByMyself = false;
        mLaunchByMyself = false;
        mMoveTaskToBack = false;
    }

    @Override
    protected void onResume() {
        SafeboxKeyGuard.getInstance(getApplicationContext()).setKeyGuardListener(mKeyGuardListener);
        LogUtils.logD("Safebox_Lock", this.getClass().getSimpleName() + "onResume():" + this.getClass().getName()
                + " safemode:" + getIntent().getBooleanExtra("safemode", true) + " mResumedByMyself: "
                + mResumedByMyself + " mLaunchByMyself: " + mLaunchByMyself);
        super.onResume();

        // Example: a fresh launch with no extras has safemode defaulting to true and both flags
        // false, so kickoff(true) runs; returning from a child started with startActivity2 sets
        // mResumedByMyself, so kickdog runs unless needStartKeyGuard is true.
        if (onPrepareKickoff() && !mMoveTaskToBack) {
            if (getIntent().getBooleanExtra("safemode", true)
                    && (!(mResumedByMyself || mLaunchByMyself) || SafeboxKeyGuard
                            .getInstance(getApplicationContext()).needStartKeyGuard())) {
                // safemode Activity onResume
                // 1.1 not be started by activity
                // 1.2 started activity onResume
                // 1.2.2 start lockscreen fail
                // Solution: start lockscreen force
                SafeboxKeyGuard.getInstance(getApplicationContext()).kickoff(true);
            } else {
                // no safemode Activity or normal activity onResume
                SafeboxKeyGuard.getInstance(getApplicationContext()).kickdog();
            }
        } else {
            if (mMoveTaskToBack && getIntent().getBooleanExtra("safemode", true)
                    && !(mResumedByMyself || mLaunchByMyself)) {
                // move to home if activity not started by youself and move task
                // to back by mYself
                if (Utils.hasLollipop() && this != null && getApplicationContext() != null) {
                    // Launched from the application context, so FLAG_ACTIVITY_NEW_TASK is
                    // required.
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    home.addCategory(Intent.CATEGORY_HOME);
                    getApplicationContext().startActivity(home);
                }
            }
        }
        // Cleared after the decision, so a later resume, such as after the screen turns back on,
        // counts as an external return.
        clearData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Storage index 0 being null shows a dialog; both the cancel button and dismissal finish
        // the activity.
        if (SDCardUtils.getStoragePath(this, 0) == null) {
            // No external storage: tell the user and leave
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            };

            DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            };

            AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.no_external_storage_title)
                    .setMessage(R.string.no_external_storage).setIcon(android.R.drawable.ic_dialog_alert)
                    .setNegativeButton(android.R.string.cancel, cancelButtonListener).setOnCancelListener(cancelListener);

            // Shows the dialog once; the loop always breaks after one pass.
            while (true) {
                b.show();
                break;
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // onActivityResult runs after this, just before onResume, so returning from a child still
        // counts as resumed by self.
        clearData();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mScreenReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                // Screen off calls kickoff with no argument, unlike the forced kickoff(true) in
                // onResume.
                SafeboxKeyGuard.getInstance(getApplicationContext()).kickoff();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            } else if (intent.getAction().equals("com.melrolia.safebox.action.unlock")) {
                int resultCode = intent.getIntExtra("resultCode", 0);
            } else if (intent.getAction().equals("com.melrolia.identitycheck.confirm.result")) {
                // Handles the identity-check result sent as a broadcast the same way as the loader
                // branch of onActivityResult, but without killdog.
                SafeboxKeyGuard.getInstance(getApplicationContext()).kickdog();
                int resultCode = intent.getIntExtra("resultCode", 0);
                if (resultCode == Activity.RESULT_OK) {
                    onUnlockPass();
                } else if (resultCode == RESULT_FAKE) {
                    onUnlockFakePass();
                } else {
                    onUnlockCancel();
                }
            } else if (intent.getAction().equals("com.melrolia.safebox.action.exit")) {
                // move to home if activity move task to back by mYself
                mMoveTaskToBack = moveTaskToBack(true);
            }

        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key, touch, trackball, motion and accessibility dispatch first calls onUserWakeup.
        onUserWakeup();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        onUserWakeup();
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        onUserWakeup();
        return super.dispatchTrackballEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        onUserWakeup();
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        onUserWakeup();
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        onUserWakeup();
        return super.dispatchTouchEvent(ev);
    }

    public void startActivity2(Intent intent) {
        // putBaseExtra marks the intent as launched by self and returns REQUEST_CODE_NORMAL
        // (1000); start_mode is copied so the child keeps the caller's mode.
        int requestCode = putBaseExtra(intent, -1);
        if (getIntent() != null)
            intent.putExtra("start_mode", getIntent().getStringExtra("start_mode"));
        // Started for a result so that onActivityResult fires on return and sets mResumedByMyself.
        startActivityForResult(intent, requestCode);
    }

    public void startActivityForResult2(Intent intent, int requestCode) {
        // The returned code is ignored; the caller's requestCode is used.
        putBaseExtra(intent, -1);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Put data into {@link Intent} and change requestCode
     * 
     * @param intent
     * @param requestCode
     * @return the request code of activity-for-result
     */
    private int putBaseExtra(Intent intent, int requestCode) {
        LogUtils.logW(TAG, this.getClass().getName() + ":putBaseExtra()");

        intent.putExtra("launchByMyself", true);
        // -1 means no code was chosen and becomes REQUEST_CODE_NORMAL.
        if (requestCode == -1) {
            requestCode = REQUEST_CODE_NORMAL;
        }

        return requestCode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result except RESULT_START_LOCK counts as resumed by self; RESULT_START_LOCK leaves
        // the flag false, so a safemode onResume takes the kickoff path.
        if (resultCode == RESULT_START_LOCK) {
            mResumedByMyself = false;
        } else {
            mResumedByMyself = true;
        }

        if (requestCode == REQUEST_CODE_LOCK_SCREEN_LOADER) {
            // killdog is called before kickdog when the loader returns; both apply to the instance
            // from getInstance.
            SafeboxKeyGuard.getInstance(getApplicationContext()).killdog();
            SafeboxKeyGuard.getInstance(getApplicationContext()).kickdog();
            if (resultCode == Activity.RESULT_OK) {
                onUnlockPass();
            } else if (resultCode == RESULT_FAKE) {
                onUnlockFakePass();
            } else {
                onUnlockCancel();
            }
        } else if (requestCode == REQUEST_CODE_3RD_LOCK_SCREEN) {
            if (resultCode == Activity.RESULT_OK) {
                onUnlockPass();
            } else if (resultCode == RESULT_FAKE) {
                onUnlockFakePass();
            } else if (SafeboxKeyGuard.getInstance(getApplicationContext()).canMoveToBack()) {
                // cancel unlock , return to home
                LogUtils.logD("Safebox_Lock", this.getClass().getSimpleName() + " onUnlockCancel() ");
                onUnlockCancel();
                mMoveTaskToBack = moveTaskToBack(true);
            } else {
                onUnlockCancel();
            }
        }
    }

    public void setResumedBySelf(boolean bool) {
        mResumedByMyself = bool;
    }

    /**
     * Hook called with a null bundle on each configuration change, before the superclass handles
     * the change.
     */
    protected void initViews(Bundle savedInstanceState, Configuration newConfig) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        initViews(null, newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Because we get the resuming action while {screen off -> screen on -> user
     * input password-> unlock/restart-activity }, the user should override this
     * method to check the condition is ok to do unlock
     * 
     * @return if it's prepare to do unlock
     */
    protected boolean onPrepareKickoff() {
        return true;
    }

    /**
     * Default handling of user input calls kickdog; subclasses may override it.
     */
    protected void onUserWakeup() {
        SafeboxKeyGuard.getInstance(getApplicationContext()).kickdog();
    }

    protected void onUnlockFakePass() {
        // Started through startActivity2, so MainFakeActivity sees launchByMyself and the request
        // code is 1000.
        Intent intent = new Intent(this, MainFakeActivity.class);
        startActivity2(intent);
    }

    protected void onUnlockPass() {
    }

    protected void onUnlockCancel() {
        // Clears the flags, so the next resume is treated as an external return.
        clearData();
    }

    @Override
    public CustActionBar getCustActionBar() {
        return mActionBar;
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
    }

    @Override
    public void onActivityNotify(int what, Object object) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_RESUMED_BY_MYSELF, mResumedByMyself);
        outState.putBoolean(KEY_LAUNCH_BY_MYSELF, mLaunchByMyself);
        outState.putBoolean(KEY_MOVE_TASK_TO_BACK, mMoveTaskToBack);
        super.onSaveInstanceState(outState);
    }

    protected boolean isCustActionBar() {
        return true;
    }

    /**
     * True when the separate identitycheck package is installed.
     */
    private boolean is3rdLockScreen() {
        boolean is3rdLockSecure = (com.melrolia.safebox.util.Utils.isApkInstalled(this,
                "com.melrolia.identitycheck"));
        return is3rdLockSecure;
    }

    /**
     * Uses that package's confirm_with_fake action when its version passes the isApkVersionSupport
     * check, its plain confirm action otherwise, and this app's own confirm_with_fake action when
     * it is not installed; each intent sets set_password_if_none.
     */
    protected Intent getStartKeyGuardIntent() {
        Intent intent = null;
        if (is3rdLockScreen()) {
            if (com.melrolia.safebox.util.Utils.isApkVersionSupport(this, 4003001, "com.melrolia.identitycheck")) {
                intent = new Intent("com.melrolia.identitycheck.confirm_with_fake");
                intent.putExtra("set_password_if_none", true);
            } else {
                intent = new Intent("com.melrolia.identitycheck.confirm");
                intent.putExtra("set_password_if_none", true);
            }
        } else {
            intent = new Intent("com.melrolia.safebox.identitycheck.confirm_with_fake");
            intent.putExtra("set_password_if_none", true);
        }
        return intent;
    }

    /**
     * In safemode (the default) the chosen intent is always started with
     * REQUEST_CODE_3RD_LOCK_SCREEN, so its result goes to that branch of onActivityResult;
     * otherwise the activity finishes with RESULT_OK. A launch failure shows a toast, and the
     * method always returns true.
     */
    protected boolean startKeyGuard() {
        Intent intent = getStartKeyGuardIntent();
        try {
            // start the lock key guard
            if (getIntent().getBooleanExtra("safemode", true)) {
                startActivityForResult(intent, REQUEST_CODE_3RD_LOCK_SCREEN);
            } else {
                // or leave the safe-mode-activity
                setResult(Activity.RESULT_OK);
                finish();
            }
        } catch (Exception ex) {
            SmartToast.makeText(this, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

}
