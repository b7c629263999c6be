/*
 * Runs a background service that watches which app is in the foreground. When that app's package
 * is in the locked list from AppLockUtil, it covers the screen with a full-screen overlay asking
 * for a pattern or password. A polling thread finds the top package and sends messages to a
 * main-thread Handler, which builds, attaches, checks and removes the overlay. The shared fields
 * hasAddView, lastTopName and tempStopProtectedPackageNames coordinate the two threads. Broadcast
 * receivers clear the temporary unlock on home, recents and screen off, rebuild the pattern
 * overlay on rotation, and stop the service, while a content observer keeps the locked list
 * current.
 */
package com.melrolia.safebox.applock;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.lock.provider.DatabaseHelper;
import com.melrolia.safebox.lock.pwdchecker.PwdChecker;
import com.melrolia.safebox.lock.pwdchecker.SimpleCrypto;
import com.melrolia.safebox.lock.widget.LinearLayoutWithDefaultTouchRecepient;
import com.melrolia.safebox.lock.widget.LockPatternUtils;
import com.melrolia.safebox.lock.widget.LockPatternView;
import com.melrolia.safebox.lock.widget.PasswordEntryKeyboardHelper;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class AppLockService extends Service implements View.OnClickListener, LockPatternView.OnPatternListener , TextView.OnEditorActionListener, TextWatcher {
    public static final String TAG = "appLockService";

    /**
     * How long to wait to clear a wrong pattern, in milliseconds
     */
    private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 2000;
    
    /**
     * Delay before showError puts the normal confirm header back, in milliseconds.
     */
    private static final long ERROR_MESSAGE_TIMEOUT = 3000;

    /**
     * Message codes for mHandler: LOADING attaches the overlay, GO_ON checks the input and removes
     * the overlay, and CANCEL sends the user to the home screen.
     */
    private static final int MESSAGE_LOCK_APP_LOADING = 0x01;
    private static final int MESSAGE_LOCK_APP_GO_ON = 0x02;
    private static final int MESSAGE_LOCK_APP_CANCEL = 0x00;
    private static final int MESSAGE_LOCK_APP_BACK = 0x04;

    /**
     * Key and values of the reason extra carried by ACTION_CLOSE_SYSTEM_DIALOGS;
     * homeListenerReceiver reacts only to the home and recent-apps reasons.
     */
    final String SYSTEM_DIALOG_REASON_KEY = "reason";  
    final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";  
    final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    /**
     * Keeps the polling loop running. onDestroy and StopServiceReceiver clear it before
     * interrupting the thread, so an interrupt swallowed inside a sleep still ends the loop at its
     * next check.
     */
    volatile boolean isLocked = true;
    
    /**
     * Package that was just unlocked with the correct code. The polling thread ignores it while it
     * stays on top and clears it as soon as another package appears; the home, recents and
     * screen-off receivers clear it too. It holds one name, so unlocking a second app replaces the
     * first.
     */
    private String tempStopProtectedPackageNames = "";
    private Context mContext;
    /**
     * True while mLockView is attached to the window manager. It is read by the polling thread and
     * changed on the main thread, so every add and remove checks and updates it to avoid adding
     * twice or removing a detached view.
     */
    private volatile boolean hasAddView = false;
    private List<String> mLockPackageNames;
    private ActivityManager mActivityManager;
    private WindowManager mWindowManager;
    private CountDownTimer mCountdownTimer;
    private LockPatternView mLockPatternView;
    private LockScreenReceiver lockScreenReceiver;
    private AppLockObserver applockObserver;
        
    private boolean isPatternLock = false;
    /**
     * Set after the thread asks for an add or remove, so the next pass sleeps 500 ms instead of
     * polling and the main thread has time to act before hasAddView is read again.
     */
    private boolean waitingThread = false;
    
    private Button mContinueButton;
    private View mLockView;
    private TextView mHeaderText;
    private TextView mFooterText;
    private TextView mForgetPwdText;
    private EditText mPasswordEntry;
    /**
     * Counts wrong patterns of four or more cells; it is reset only when a lockout countdown
     * finishes.
     */
    private int mNumWrongConfirmAttempts;
    private static DatabaseHelper mDatabaseHelper;
    private PasswordEntryKeyboardHelper mKeyboardHelper;
    private StopServiceReceiver stopServiceReceiver;
    private AppLockServiceThread appLockServiceThread = null;
    /**
     * Package seen on top in the previous poll. A change of top package while the overlay is shown
     * removes the overlay, and a correct unlock puts this name on the temporary unlock.
     */
    private String lastTopName;
    /**
     * Orientation at start or at the last pattern rebuild, compared against the current one in
     * configurationListenerReceiver.
     */
    private int initOrientation;
    private static final String SEED_PWDCHECKER = "iamsafeboxpwdcheckerxilihualala";

    /**
     * Static reference to the running instance, used by StopServiceReceiver to call stopSelf.
     */
    private static AppLockService mServiceItself = null;
    
    private static final boolean SEPARATE_DATABASE = false;
    private static final Uri SAFEBOX_SECURITY_URI = Uri
            .parse("content://com.melrolia.safebox.provider/security");
    
    @Override
    public void onCreate() {
        // Observers and receivers are set up first, then the locked list is read and a first lock
        // view is built, and the polling thread starts last so it begins with a loaded list and a
        // non-null view.
        mContext = getApplicationContext();
        mServiceItself = this;
        
        initOrientation = mContext.getResources().getConfiguration().orientation;
        //Start Observer ApplockDB
        Uri uri = ApplockDataProvider.URI_APPLOCK;
        Handler handler = new Handler();
        applockObserver = new AppLockObserver(handler);
        // notifyForDescendants is true, so a change to any URI under URI_APPLOCK refreshes the
        // locked list.
        getContentResolver().registerContentObserver(uri, true, applockObserver);
        
        //Register broadcast receiver that can stop this service
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(1000);
        intentFilter.addAction("com.melrolia.safebox.applock.stopservice");
        stopServiceReceiver = new StopServiceReceiver();
        // Android 13 adds the export flag; RECEIVER_NOT_EXPORTED limits delivery to broadcasts
        // sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopServiceReceiver, intentFilter);
        }
        
        //Register broadcast receiver that can handle SCREEN_OFF action
        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.setPriority(1000);
        screenIntentFilter.addAction("android.intent.action.SCREEN_OFF");
        lockScreenReceiver = new LockScreenReceiver();
        registerReceiver(lockScreenReceiver, screenIntentFilter);
        
        //Register listener that monitor home button
        IntentFilter homeIntentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);  
        // Home and recent-apps presses arrive as ACTION_CLOSE_SYSTEM_DIALOGS with a reason extra.
        mContext.registerReceiver(homeListenerReceiver, homeIntentFilter);
        
        IntentFilter configurationIntentFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);  
        mContext.registerReceiver(configurationListenerReceiver, configurationIntentFilter);

        super.onCreate();
        //call when app start to update db
        mLockPackageNames = AppLockUtil.getLockAppsDbInfo(mContext);

        // The view is rebuilt for each LOADING message, so this first one only has to be non-null,
        // because LOADING refuses to attach anything while mLockView is null.
        isPatternLock = isPatternLockView(mContext);
        if (isPatternLock) {
            mLockView = setUpLockPatternView();
        } else {
            mLockView = setUpLockPasswordView();
        }
        
        //Register a thread that check top Activity
        if (appLockServiceThread == null) {
            appLockServiceThread = new AppLockServiceThread();
            appLockServiceThread.start();
        }
    }

    @Override
    public void onDestroy() {
        // The overlay is detached before anything else so that no window outlives the service.
        if (hasAddView) {
            if (mWindowManager != null && mLockView != null) {
                mWindowManager.removeView(mLockView);
            }
            hasAddView = false;
        }
        if (applockObserver != null) {
            getContentResolver().unregisterContentObserver(applockObserver);
            applockObserver = null;
        }
        
        if (stopServiceReceiver != null) {
            unregisterReceiver(stopServiceReceiver);
        }
        if (lockScreenReceiver != null) {
            unregisterReceiver(lockScreenReceiver);
        }
        if (homeListenerReceiver != null) {
            mContext.unregisterReceiver(homeListenerReceiver);
        }
        if (configurationListenerReceiver != null) {
            mContext.unregisterReceiver(configurationListenerReceiver);
        }

        // The loop flag is cleared before the interrupt so that an interrupt caught during a sleep
        // still stops the loop.
        isLocked = false;
        if (appLockServiceThread != null) {
            appLockServiceThread.interrupt();
        }

        //Restart Service when it be killed
        mLockPackageNames = AppLockUtil.getLockAppsDbInfo(mContext);
        if (!mLockPackageNames.isEmpty()) {
            AppLockUtil.startAppLockService(mContext);
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initOrientation = mContext.getResources().getConfiguration().orientation;
        if (appLockServiceThread == null) {
            appLockServiceThread = new AppLockServiceThread();
            appLockServiceThread.start();
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onClick(View v) {
        // Only the password layout has these buttons. Both actions go through mHandler, so
        // checking the input and removing the view happen in handleMessage.
        if (!isPatternLock) {
            if (v.getId() == R.id.next_button) {
                mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_GO_ON);
            } else if (v.getId() == R.id.cancel_button) {
                mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_CANCEL);
            }
        }
    }

    /**
     * Returns true for the pattern lock, because the pattern was already checked in
     * onPatternDetected. For the password lock it returns true only when the entry text equals the
     * stored password from PwdChecker, and then hides the keyboard. A missing entry or missing
     * text counts as wrong.
     */
    private boolean handleNext() {
        boolean result = true;
        if (!isPatternLock) {
            if (mPasswordEntry != null && mPasswordEntry.getText() != null) {
                final String pin = mPasswordEntry.getText().toString();
                if (pin != null && PwdChecker.getPwd(mContext, false).equals(pin)) {
                    PwdChecker.hideKeyboard(mContext, mPasswordEntry);      
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }
    
    public void tempStopProtectedApp(String packageName) {
        tempStopProtectedPackageNames = packageName;
    }

    /**
     * Called from the polling thread, so the removal is posted to mHandler and hasAddView is
     * checked again there in case the main thread already removed the view.
     */
    private void removeLockViewOnMainThread() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (hasAddView && mWindowManager != null && mLockView != null) {
                    mWindowManager.removeView(mLockView);
                    hasAddView = false;
                }
            }
        });
    }

    /**
     * Shows the error in the header and clears the entry at once. After ERROR_MESSAGE_TIMEOUT
     * (3000 ms) it restores the prompt that fits the current quality. If mContext is null, the
     * default 0x40000 picks the password header.
     */
    private void showError(int msg) {
        mHeaderText.setText(msg);
        mPasswordEntry.setText(null);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                int quality = 0x40000;
                if(mContext != null)
                    quality = PwdChecker.getQuality(mContext);
                boolean isAlpha = (0x40000 == quality || 0x50000 == quality || 0x60000 == quality);
                mHeaderText.setText(isAlpha ? R.string.lockpassword_confirm_your_password_header : R.string.lockpassword_confirm_your_pin_header);
            }
        }, ERROR_MESSAGE_TIMEOUT);
    }

    /**
     * Inflates a fresh password layout and rebinds mContinueButton, mPasswordEntry and mHeaderText
     * to it, so those fields always point at the newest view. The quality values 0x40000, 0x50000
     * and 0x60000 choose the password header and the full keyboard. Any other value, including -1,
     * gives the PIN header and a numeric password field.
     */
    private View setUpLockPasswordView() {

        int quality = PwdChecker.getQuality(mContext);

        View view = LayoutInflater.from(mContext).inflate(R.layout.confirm_lock_password, null);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.setBackgroundColor(Color.WHITE);
        mContinueButton = (Button) view.findViewById(R.id.next_button);
        mContinueButton.setOnClickListener(this);
        // Stays disabled until afterTextChanged sees at least one character.
        mContinueButton.setEnabled(false);

        mPasswordEntry = (EditText) view.findViewById(R.id.password_entry);
        mPasswordEntry.setOnEditorActionListener(this);
        mPasswordEntry.addTextChangedListener(this);
        mPasswordEntry.setBackgroundColor(Color.LTGRAY);

        mHeaderText = (TextView) view.findViewById(R.id.headerText);
        
        
        boolean isAlpha = (0x40000 == quality || 0x50000 == quality || 0x60000 == quality);
        mHeaderText.setText(isAlpha ? R.string.lockpassword_confirm_your_password_header
                : R.string.lockpassword_confirm_your_pin_header);


        mKeyboardHelper = new PasswordEntryKeyboardHelper(mContext);
        // 0 = alphabetic keyboard, 1 = numeric keyboard
        mKeyboardHelper.setKeyboardMode(isAlpha ? 0 : 1);
        int inputType = mPasswordEntry.getInputType();
        mPasswordEntry.setInputType(isAlpha ? inputType
                : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        
        mPasswordEntry.setFocusableInTouchMode(true);
        mPasswordEntry.setClickable(true);
        mPasswordEntry.setFocusable(true);
                
        mForgetPwdText = (TextView) view.findViewById(R.id.forget_pwd);
        mForgetPwdText.setVisibility(View.GONE);
        // The root view must be focusable in touch mode to receive the back key in onKey.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {  
                boolean res = false;
                Log.v(TAG,  "MESSAGE_LOCK_APP_BACK ... ");
                // Back works like cancel, sending the user to the home screen instead of past the
                // lock.
                switch (keyCode) {  
                    case KeyEvent.KEYCODE_BACK: // 拦截back键  
                        mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_CANCEL);
                        res = true;
                        break;  
                    default:  
                        break;  
                }  
                return res;  
            }
        });
        return view;
    }
    
    /**
     * Builds a fresh pattern layout and rebinds mHeaderText, mFooterText and mLockPatternView.
     * Stray touches in the top layout are forwarded to the pattern view, and finished patterns
     * come back to onPatternDetected.
     */
    private View setUpLockPatternView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.applock_pattern, null);
        mHeaderText = (TextView) view.findViewById(R.id.headerText);
        mFooterText = (TextView) view.findViewById(R.id.footerText);
        
        mHeaderText.setText(R.string.lockpattern_need_to_unlock);
        mFooterText.setText(R.string.lockpattern_need_to_unlock_footer);

        mLockPatternView = (LockPatternView) view.findViewById(R.id.lockPattern);
        
        // make it so unhandled touch events within the unlock screen go to the
        // lock pattern view.
        final LinearLayoutWithDefaultTouchRecepient topLayout = (LinearLayoutWithDefaultTouchRecepient) view
                .findViewById(R.id.topLayout);
        topLayout.setDefaultTouchRecepient(mLockPatternView);
        mLockPatternView.setEnabled(true);
        mLockPatternView.enableInput();
        mLockPatternView.setTactileFeedbackEnabled(true);
        mLockPatternView.setOnPatternListener(AppLockService.this);
        
        mForgetPwdText = (TextView) view.findViewById(R.id.forget_pwd);
        mForgetPwdText.setVisibility(View.GONE);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {  
                boolean res = false;
                switch (keyCode) {  
                    case KeyEvent.KEYCODE_BACK: // 拦截back键  
                        mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_CANCEL);
                        res = true;
                        break;  
                    default:  
                        break;  
                }  
                return res;  
            }
        });
        return view;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onPatternStart() {
      // A new stroke cancels any pending delayed clear so the pattern being drawn is not wiped.
      mLockPatternView.removeCallbacks(mClearPatternRunnable);
    }

    @Override
    public void onPatternCleared() {
      mLockPatternView.removeCallbacks(mClearPatternRunnable);
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // The drawn pattern is turned into a string and compared with the stored password. A wrong
        // pattern of four or more cells counts toward the limit, and the fifth counted failure
        // locks input for 3000 ms; shorter patterns show as wrong without counting. Example: four
        // wrong six-cell patterns each show the wrong stage, and the fifth starts a three-second
        // countdown.
        final String inputStr = LockPatternUtils.patternToString(pattern);
        final String pwd = PwdChecker.getPwd(mContext, false);
        if (inputStr.equals(pwd)) {
            mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_GO_ON);
        } else if (pattern.size() >= 4) {
            if (++mNumWrongConfirmAttempts >= 5) {
                long deadline = SystemClock.elapsedRealtime() + 3000;
                
                mFooterText.setVisibility(View.VISIBLE);
                handleAttemptLockout(deadline);
            } else {
                updateStage(Stage.NeedToUnlockWrong);
                postClearPatternRunnable();
            }
        } else {
            updateStage(Stage.NeedToUnlockWrong);
            postClearPatternRunnable();
        }
    }

    /**
     * Disables the pattern view and ticks once a second until the deadline, showing whole seconds
     * left; for example, 2500 ms remaining shows 2. When the timer ends, the counter goes back to
     * zero and input is enabled again.
     */
    private void handleAttemptLockout(long elapsedRealtimeDeadline) {
        updateStage(Stage.LockedOut);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        mCountdownTimer = new CountDownTimer(elapsedRealtimeDeadline - elapsedRealtime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mHeaderText.setText(R.string.lockpattern_too_many_failed_confirmation_attempts_header);
                final int secondsCountdown = (int) (millisUntilFinished / 1000);
                mFooterText.setText(getString(
                        R.string.lockpattern_too_many_failed_confirmation_attempts_footer,
                        secondsCountdown));
            }

            @Override
            public void onFinish() {
              mNumWrongConfirmAttempts = 0;
              updateStage(Stage.NeedToUnlock);
            }
        }.start();
    }

    private enum Stage {
        
        /**
         * The pattern hasn't been started.
         */
        NeedToUnlock,
        
        /**
         * The pattern was wrong.
         */
        NeedToUnlockWrong,
        
        /**
         * Too many wrong patterns, input is disabled for a while.
         */
        LockedOut
    }

    private void updateStage(Stage stage) {
        // NeedToUnlock restores the prompt, hides the footer and turns input back on after a
        // lockout. NeedToUnlockWrong marks the pattern as Wrong but keeps input on. LockedOut
        // clears the pattern and disables the view.
        switch (stage) {
            case NeedToUnlock:
                mHeaderText.setText(R.string.lockpattern_need_to_unlock);
                mFooterText.setVisibility(View.INVISIBLE);
                mLockPatternView.setEnabled(true);
                mLockPatternView.enableInput();
                break;
            case NeedToUnlockWrong:
                mHeaderText.setText(R.string.lockpattern_need_to_unlock_wrong);
                mFooterText.setText(R.string.lockpattern_need_to_unlock_wrong_footer);
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                mLockPatternView.setEnabled(true);
                mLockPatternView.enableInput();
                break;
            case LockedOut:
                mLockPatternView.clearPattern();
                mLockPatternView.setEnabled(false);
                break;
        }
    }

    /**
     * Clear the recorded pattern if the user has been idle for a specified
     * amount of time.
     */
    private Runnable mClearPatternRunnable = new Runnable() {

        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    /**
     * Post a command to clear the pattern view.
     */
    private void postClearPatternRunnable() {
        // Removing first keeps only one clear pending, so the 2000 ms wait restarts from the
        // latest wrong attempt.
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
        mLockPatternView.postDelayed(mClearPatternRunnable, WRONG_PATTERN_CLEAR_TIMEOUT_MS);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit of the entry, including the clears done by showError and the
        // receivers, so the button follows the current text.
        mContinueButton.setEnabled(mPasswordEntry.getText().length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {      
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // A hardware Enter arrives as IME_NULL for both its down and its up event. Events other
        // than down are consumed without acting, so one press sends a single GO_ON.
        if (actionId == EditorInfo.IME_NULL && event != null
                && event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT) {
            mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_GO_ON);
            handled = true;
        }
        return handled;
    }
    
    /**
     * Built with the looper of the thread that creates the service, which is the main thread, so
     * every message here runs on the UI thread where the overlay views are changed.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_LOCK_APP_CANCEL:
                    Log.v(TAG,  "MESSAGE_LOCK_APP_CANCEL ... ");
                    if(mContext != null) {
                        // Launching the home screen moves the locked app to the background; the
                        // polling thread then sees a new top package and removes the overlay.
                        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainIntent.addCategory(Intent.CATEGORY_HOME);
                        mContext.startActivity(mainIntent);
                    }
                    break;
                case MESSAGE_LOCK_APP_LOADING:
                    Log.v(TAG,  "MESSAGE_LOCK_APP_LOADING ... ");
					// Full-screen, translucent system-alert window centred over the locked app.
					WindowManager.LayoutParams blockMinsReps = new WindowManager.LayoutParams(
					        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
					        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					        WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
					        PixelFormat.TRANSLUCENT);
					blockMinsReps.gravity = Gravity.CENTER;
					
					if (mWindowManager == null) {
					    mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
					}

					// The lock type is read again and the view rebuilt each time, so a switch
					// between pattern and password takes effect at the next lock; a leftover
					// pattern is cleared before showing.
					if (mWindowManager != null && mLockView != null && !hasAddView) {
					    isPatternLock = isPatternLockView(mContext);
						if (isPatternLock) {
						    mLockView = setUpLockPatternView();
						    if (mLockPatternView != null) {
						        mLockPatternView.clearPattern();
						    }
						} else {
						    mLockView = setUpLockPasswordView();
						}
						mWindowManager.addView(mLockView, blockMinsReps);
					    hasAddView = true;
					}
					break;
				case MESSAGE_LOCK_APP_GO_ON:
				    Log.v(TAG,  "MESSAGE_LOCK_APP_GO_ON ... ");
				    // After a correct answer the overlay is removed and the top package is stored
				    // in tempStopProtectedPackageNames, so the polling thread leaves it open until
				    // another package comes to the front. A wrong password shows the error
				    // instead.
				    boolean hasCorrectPwd = handleNext();
					if (hasCorrectPwd) {
	                   if (hasAddView && mWindowManager != null && mLockView != null) {
	                           mWindowManager.removeView(mLockView);
	                           tempStopProtectedApp(lastTopName);
	                           hasAddView = false;
					   }
					} else {
					    showError(R.string.lockpattern_need_to_unlock_wrong);
					}
					break;
				default:
					break;
            }
            
        }
        
    };
    
    private final BroadcastReceiver homeListenerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pressing home or recents clears any typed password and the temporary unlock, so
            // coming back to a locked app asks again.
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {

                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {

                    if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason) || SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {

                        if(mPasswordEntry != null) {
                            mPasswordEntry.setText("");
                        }

                        if (tempStopProtectedPackageNames != null)
                            tempStopProtectedPackageNames = "";
                    }
                }
            }
        }
    };    
    
    private final BroadcastReceiver configurationListenerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
           
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                // Only the pattern overlay is rebuilt on rotation: the attached view is removed,
                // and LOADING inflates and attaches a fresh one for the new orientation. The
                // password overlay is left as it is.
                if (initOrientation != getResources().getConfiguration().orientation) {
                    if (isPatternLock) {
                        initOrientation = getResources().getConfiguration().orientation;
                        
                        if (hasAddView) {
                            mWindowManager.removeView(mLockView);
                            hasAddView = false;
                           
                            mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_LOADING);
                        }
                    }
                } 
            }
        }
    };    
    
    
    /**
     * Polls the foreground package every 300 to 500 ms while isLocked is true and decides whether
     * the overlay should be shown or removed. View changes are posted to mHandler.
     */
    private class AppLockServiceThread extends Thread {

        @SuppressLint("NewApi")
        
        @Override
        public void run() {
            while (isLocked) {
 
                if(waitingThread) {
                    waitingThread = false;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                
                // From Lollipop on, the top package is the one with the latest last-used time
                // among the usage stats of the last 10 seconds; older releases read the top
                // activity of the first running task.
                boolean hasFiredSpecailAction = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                String currentPackageNames = "";

                if (hasFiredSpecailAction) {
                    UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                    long time = System.currentTimeMillis();
                    List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time);

                    if (stats != null && stats.size() > 0) {
                        // Keyed by last-used time, so lastKey gives the most recent package.
                        // Entries with equal times replace each other, and the one later in the
                        // list stays.
                        SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                        for (UsageStats usageStats : stats) {
                            mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                        }

                        if (mySortedMap != null && !mySortedMap.isEmpty()) {
                            String topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                            currentPackageNames = topPackageName;
                        }
                    }
                } else {
                    mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    ComponentName cn = mActivityManager.getRunningTasks(1).get(0).topActivity;
                    currentPackageNames = cn.getPackageName();
                }

                // An interrupt seen here removes any overlay and ends the thread. An interrupt
                // during a sleep is caught instead, and the loop then stops only if isLocked was
                // cleared.
                if (!isInterrupted()) {
                    // With no usage stats in the window the name stays empty, so nothing is
                    // decided and the poll is retried after 300 ms.
                    if (currentPackageNames.equals("")) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // The app that was just unlocked stays open without a new lock while it
                    // remains on top.
                    if (tempStopProtectedPackageNames.equals(currentPackageNames)) {
                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // Any other top package ends the temporary unlock.
                    tempStopProtectedPackageNames = "";
                    
                    // If the top package changed while the overlay is shown, the overlay is
                    // removed and lastTopName is not updated on this pass. Otherwise, a locked
                    // package with no overlay gets its entry cleared and the overlay requested.
                    if (!currentPackageNames.equals(lastTopName) && hasAddView) {
                          if(mWindowManager != null && mLockView != null) {
                            removeLockViewOnMainThread();
                            waitingThread = true;
                          }
                          continue;
                    } else {
                    	  if (mLockPackageNames.contains(currentPackageNames)) {
                          	  if(!hasAddView) {
                                if(mPasswordEntry != null) {
                                  mPasswordEntry.setText("");
                                }
                                mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_LOADING);
                                waitingThread = true;
                              }
                          } 
                      }	
                    
                    // Example: locked app A opens, the overlay appears and lastTopName becomes A.
                    // After the unlock, A is on the temporary unlock. When launcher L comes to the
                    // front, the temporary unlock clears, so reopening A locks again.
                    lastTopName = currentPackageNames;

                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (hasAddView && mWindowManager != null && mLockView != null) {
                            removeLockViewOnMainThread();
                    }
                    return;
                }
            }

            if (isInterrupted()) {}
        }
    }

    private class StopServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the loop, interrupts the thread and ends the service through the static
            // instance. abortBroadcast keeps an ordered broadcast from reaching receivers of lower
            // priority.
            isLocked = false;
            appLockServiceThread.interrupt();
            abortBroadcast();
            mServiceItself.stopSelf();
        }
    }

    private class LockScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turning the screen off ends the temporary unlock, so an app still on top asks for
            // the code again when the screen comes back.
            tempStopProtectedPackageNames = "";
        }
    }
    
    private class AppLockObserver extends ContentObserver {

        public AppLockObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Reloads the locked list whenever the app lock data changes; the polling thread reads
            // this field on its next pass.
            mLockPackageNames = AppLockUtil.getLockAppsDbInfo(mContext);
        }
    }
    
    private boolean isPatternLockView(Context context) {
        // Pattern lock is used only when the stored quality equals PASSWORD_QUALITY_SOMETHING. Any
        // other value, including -1 for missing or unreadable data, selects the password view.
        Security security = readData(context);
        if (security.QUALITY == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
            return true;
        } else {
            return false;
        }
    }
    
    private static Security readData(Context context) {
        // Reads the quality from the first row of the security provider. If there is no row, a row
        // of "-1" and empty values is inserted and the returned quality stays -1. Any exception is
        // logged and the default is returned, and the cursor is closed in every case.
        Cursor c = null;
        Security data = new Security();
        try {
            if (getContentResolver(context) != null) {
                c = getContentResolver(context).query(SAFEBOX_SECURITY_URI, null, null,
                        null, null);
                if (c != null && c.moveToFirst()) {
                    readCursor(data, c);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("q", "-1");
                    values.put("p", "");
                    values.put("u", "-1");
                    values.put("f", "-1");
                    values.put("fp", "");
                    values.put("fu", "-1");
                    values.put("ff", "-1");
                    values.put("ppqt", "-1");

                    getContentResolver(context).insert(SAFEBOX_SECURITY_URI, values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return data;
    }
    
    private static void readCursor(Security data, Cursor c) {
        data.QUALITY = decryptIntData(c.getString(c.getColumnIndexOrThrow("q")));
    }
    
    private static int decryptIntData(String data) {
        // Returns -1 for empty input or for the stored marker "-1" without decrypting, and also
        // when decryption or integer parsing throws.
        int ret = -1;

        try {
            if (!TextUtils.isEmpty(data) && !data.equals("-1")) {
                String dec = SimpleCrypto.decrypt(SEED_PWDCHECKER, data);
                ret = Integer.parseInt(dec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;

    }

    /**
     * Holds the decoded quality read by readData, which is -1 when nothing could be read.
     */
    static class Security {
        public int QUALITY;

        public Security() {
            this.QUALITY = -1;
        }
    }
    
    /**
     * Return the {@link DatabaseHelper} for Password Checker Data.
     */
    private static DatabaseHelper getDatabaseHelper(Context context) {
        if (mDatabaseHelper == null) {
            synchronized (PwdChecker.class) {
                if (mDatabaseHelper == null) {
                    mDatabaseHelper = new DatabaseHelper(context);
                }
            }
        }
        return mDatabaseHelper;
    }
    
    private static ContentResolver getContentResolver(Context context) {
        // Returns null for a null context, which makes readData skip the query.
        return (context == null) ? null : context.getContentResolver();
    }
    
}
