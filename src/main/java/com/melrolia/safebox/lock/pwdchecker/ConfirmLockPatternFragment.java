/*
 * Shows a pattern-entry screen and checks the drawn pattern against the stored password.
 * LockPatternView calls onPatternDetected with each finished pattern, and a match hands control to
 * the host activity through FlowControl. A second stored password is accepted only when the host
 * intent carries the confirm-with-fake action. Wrong patterns of four or more cells are counted;
 * the fifth one disables the view for three seconds through a CountDownTimer, which then resets
 * the count. The host activity must implement FlowControl, and the count survives recreation
 * through the saved instance state.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.SettingPreference;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.lock.widget.LinearLayoutWithDefaultTouchRecepient;
import com.melrolia.safebox.lock.widget.LockPatternUtils;
import com.melrolia.safebox.lock.widget.LockPatternView;

import java.util.List;

public class ConfirmLockPatternFragment extends Fragment implements OnBackPressedCallback,
        LockPatternView.OnPatternListener {

    /**
     * Prefix for the argument keys below, so they cannot clash with other extras in the same
     * bundle.
     */
    public static final String PACKAGE = "com.melrolia.pwdchecker";    
    
    // how long we wait to clear a wrong pattern
    private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 2000;

    /**
     * Argument keys read in onCreateView; a caller stores CharSequences under them to replace the
     * default prompts.
     */
    public static final String HEADER_TEXT = PACKAGE + ".ConfirmLockPattern.header";
    public static final String FOOTER_TEXT = PACKAGE + ".ConfirmLockPattern.footer";
    public static final String HEADER_WRONG_TEXT = PACKAGE + ".ConfirmLockPattern.header_wrong";
    public static final String FOOTER_WRONG_TEXT = PACKAGE + ".ConfirmLockPattern.footer_wrong";

    /**
     * Bundle key under which onSaveInstanceState stores the wrong-attempt count and onCreateView
     * reads it back.
     */
    private static final String KEY_NUM_WRONG_ATTEMPTS = "num_wrong_attempts";

    private TextView mHeaderTextView;
    private LockPatternView mLockPatternView;
    private TextView mFooterTextView;

    private TextView mForgetPwdText;

    // caller-supplied text for various prompts
    private CharSequence mHeaderText;
    private CharSequence mFooterText;
    private CharSequence mHeaderWrongText;
    private CharSequence mFooterWrongText;

    /**
     * Counts wrong patterns of four or more cells. It reaches five before a lockout, and it is
     * reset when the lockout ends or when onResume finds the view disabled.
     */
    private int mNumWrongConfirmAttempts;
    /**
     * Set only by handleAttemptLockout and cancelled in onPause, so a paused fragment's views are
     * not updated by ticks.
     */
    private CountDownTimer mCountdownTimer;
    
    /**
     * The host activity, assigned in onAttach; every successful or alternative outcome is reported
     * through it.
     */
    private FlowControl mFlowControl;

    /**
     * Selects which prompts and which view state updateStage applies.
     */
    private enum Stage {
        NeedToUnlock,
        NeedToUnlockWrong,
        LockedOut
    }

    // Runs to clear the pattern after a delay.
    private Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Throws ClassCastException if the host activity does not implement FlowControl; there is
        // no fallback.
        mFlowControl = (FlowControl)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        PwdChecker.setActivityTitle(getActivity(), R.string.lockpassword_confirm_your_pattern_header);

        final View view = inflater.inflate(R.layout.confirm_lock_pattern, null);
        mHeaderTextView = (TextView) view.findViewById(R.id.headerText);
        mLockPatternView = (LockPatternView) view.findViewById(R.id.lockPattern);
        mFooterTextView = (TextView) view.findViewById(R.id.footerText);
        
        // A missing key defaults to showing the link. getArguments() must be non-null, so this
        // fragment always needs an arguments bundle.
        final boolean forgetPwdVisible = getArguments().getBoolean("forget_pwd_visible", true);
        mForgetPwdText = (TextView)view.findViewById(R.id.forget_pwd);
        if (forgetPwdVisible) {
            mForgetPwdText.setVisibility(View.VISIBLE);
        } else {
            mForgetPwdText.setVisibility(View.GONE);
        }
        mForgetPwdText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // If a security question is set, the link moves to answering it; otherwise a
                // PwdCheckerDialog of type 6 is shown.
                if (PwdChecker.isProtectionSet(getActivity())) {
                    mFlowControl.gotoConfirmProtection();
                }else {
                    PwdCheckerDialog.showDialog(getFragmentManager(), 6);
                }
            }
        });

        // make it so unhandled touch events within the unlock screen go to the
        // lock pattern view.
        final LinearLayoutWithDefaultTouchRecepient topLayout
                = (LinearLayoutWithDefaultTouchRecepient) view.findViewById(R.id.topLayout);
        topLayout.setDefaultTouchRecepient(mLockPatternView);

        // Any of these may be null. Only the header gets a default here, and updateStage handles
        // the other null texts itself.
        mHeaderText = getArguments().getCharSequence(HEADER_TEXT);
        mFooterText = getArguments().getCharSequence(FOOTER_TEXT);
        mHeaderWrongText = getArguments().getCharSequence(HEADER_WRONG_TEXT);
        mFooterWrongText = getArguments().getCharSequence(FOOTER_WRONG_TEXT);

        // isEmpty covers both null and "", so an empty caller header is also replaced by the
        // resource string.
        if (TextUtils.isEmpty(mHeaderText)) {
            mHeaderText = getString(R.string.lockpattern_need_to_unlock);
        }

        mLockPatternView.setTactileFeedbackEnabled(true);
        mLockPatternView.setOnPatternListener(this);
        // The initial stage is applied before the saved count is restored, because updateStage
        // does not read the count.
        updateStage(Stage.NeedToUnlock);

        if (savedInstanceState != null) {
            mNumWrongConfirmAttempts = savedInstanceState.getInt(KEY_NUM_WRONG_ATTEMPTS);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the wrong-attempt count is kept, so a rotation does not give the user a fresh set
        // of five tries.
        outState.putInt(KEY_NUM_WRONG_ATTEMPTS, mNumWrongConfirmAttempts);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling here also means onFinish never runs, so the view stays disabled; onResume
        // detects this and re-enables it.
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
        AnalysisUtil.onPause(getActivity(), "password_confirm_view");
        AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_PASSWORD_CONFIRM_VIEW);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        final long deadline = 0L;
        if (deadline != 0) {
            handleAttemptLockout(deadline);
        } else if (!mLockPatternView.isEnabled()) {
            // reset the pattern view
            mNumWrongConfirmAttempts = 0;
            // This branch is reached after a lockout timer was cancelled in onPause. It does what
            // the timer's onFinish would have done.
            updateStage(Stage.NeedToUnlock);
        }
        
        // Analytics are reported under two page names, matching the two onPause calls.
        AnalysisUtil.onResume(getActivity(), "password_confirm_view");
        AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_PASSWORD_CONFIRM_VIEW);
    }

    /**
     * In each unlock stage a caller text wins over the resource text. A null footer hides the
     * footer as INVISIBLE, and nothing here makes it visible again. LockedOut leaves the header
     * alone, and the timer's onTick rewrites it.
     */
    private void updateStage(Stage stage) {
        switch (stage) {
            case NeedToUnlock:
                if (mHeaderText != null) {
                    mHeaderTextView.setText(mHeaderText);
                } else {
                    mHeaderTextView.setText(R.string.lockpattern_need_to_unlock);
                }
                if (mFooterText != null) {
                    mFooterTextView.setText(mFooterText);
                } else {
                    mFooterTextView.setVisibility(View.INVISIBLE);
                }
                mLockPatternView.setEnabled(true);
                mLockPatternView.enableInput();
                break;
            case NeedToUnlockWrong:
                if (mHeaderWrongText != null) {
                    mHeaderTextView.setText(mHeaderWrongText);
                } else {
                    mHeaderTextView.setText(R.string.lockpattern_need_to_unlock_wrong);
                }
                
                if (mFooterWrongText != null) {
                    mFooterTextView.setText(mFooterWrongText);
                } else {
                    mFooterTextView.setVisibility(View.INVISIBLE);
                }
                // Wrong mode keeps the drawn pattern shown as incorrect until
                // mClearPatternRunnable or a new drawing clears it.
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                mLockPatternView.setEnabled(true);
                mLockPatternView.enableInput();
                break;
            case LockedOut:
                // Clearing first means the wrong pattern does not stay drawn under the disabled
                // view.
                mLockPatternView.clearPattern();
                // enabled = false means: disable input, and have the
                // appearance of being disabled.
                mLockPatternView.setEnabled(false);
                break;
        }
    }

    private void postClearPatternRunnable() {
        // Removing before posting keeps a single pending clear and restarts the 2000 ms delay from
        // the latest wrong pattern.
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
        mLockPatternView.postDelayed(mClearPatternRunnable, WRONG_PATTERN_CLEAR_TIMEOUT_MS);
    }

    /**
     * @param elapsedRealtimeDeadline - elapsed realtime in the future at which
     *      the user is allowed to attempt to enter their pattern again.
     */
    private void handleAttemptLockout(long elapsedRealtimeDeadline) {
        updateStage(Stage.LockedOut);
        // The duration is the remaining time to the deadline on the elapsedRealtime clock. For
        // example, a deadline 3000 ms ahead gives a 3000 ms timer that ticks about once a second.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        mCountdownTimer = new CountDownTimer(
                elapsedRealtimeDeadline - elapsedRealtime,
                1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                mHeaderTextView.setText(R.string.lockpattern_too_many_failed_confirmation_attempts_header);
                // Integer division truncates, so a tick at 2999 ms shows 2 seconds.
                final int secondsCountdown = (int) (millisUntilFinished / 1000);
                mFooterTextView.setText(getString(
                        R.string.lockpattern_too_many_failed_confirmation_attempts_footer,
                        secondsCountdown));
            }

            @Override
            public void onFinish() {
                // Resets the count so that a new run of five wrong patterns is needed before the
                // next lockout.
                mNumWrongConfirmAttempts = 0;
                updateStage(Stage.NeedToUnlock);
            }
        }.start();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

    }

    @Override
    public void onPatternCleared() {
        // A cleared pattern needs no delayed clear, so the pending one is dropped.
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // The action stays null when there is no activity or intent; the literal-first equals
        // below then simply fails.
        String action = null;
        if (getActivity() != null && getActivity().getIntent() != null) {
            action = getActivity().getIntent().getAction();
        }
        // The pattern is encoded with patternToString and compared as a string. getPwd with false
        // gives the real password and with true gives the fake one.
        String pwdInput = LockPatternUtils.patternToString(pattern);
        if (pwdInput.equals(PwdChecker.getPwd(getActivity(), false))) {
            // On a real match during first load with no security question set, the flow goes to
            // set one up instead of reporting success.
            if (SettingPreference.getProtection1stLoad(getActivity())
                    && !PwdChecker.isProtectionSet(getActivity())) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("set_protection_in_setting", false);
                mFlowControl.gotoSetProtection(bundle);
            } else {
                // -1 reports a real-password match to the host.
                mFlowControl.postPatternConfrim(-1);
            }
        }else if (("com.melrolia.safebox.identitycheck.confirm_with_fake".equals(action)) && 
                (pwdInput.equals(PwdChecker.getPwd(getActivity(), true)))) { //for fake pwd check
            // 2 reports a fake-password match; it is checked only after the real password failed
            // to match.
            mFlowControl.postPatternConfrim(2);
        } else if (pattern.size() >= 4) {
            mNumWrongConfirmAttempts++;            
            if (mNumWrongConfirmAttempts >= 5){
                // Example: the fifth counted wrong pattern sets a deadline 3000 ms ahead. The
                // footer is made visible because updateStage may have hidden it, and the countdown
                // text needs it.
                final long deadline = SystemClock.elapsedRealtime() + 3000L;
                mFooterTextView.setVisibility(View.VISIBLE);
                handleAttemptLockout(deadline);
            }else {
                updateStage(Stage.NeedToUnlockWrong);
                postClearPatternRunnable();
            }
        } else {
            // Pattern wasn't long enough (yet)
            updateStage(Stage.NeedToUnlockWrong);
            postClearPatternRunnable();
        }
    }

    @Override
    public void onPatternStart() {
        // Drops a pending clear so it cannot erase the pattern the user is now drawing.
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        AnalysisUtil.onStart(getActivity());
    }
    
    @Override
    public void onStop() {
        super.onStop();
        AnalysisUtil.onStop(getActivity());
    }
}
