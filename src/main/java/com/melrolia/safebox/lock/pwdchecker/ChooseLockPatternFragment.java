package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.lock.widget.LinearLayoutWithDefaultTouchRecepient;
import com.melrolia.safebox.lock.widget.LockPatternUtils;
import com.melrolia.safebox.lock.widget.LockPatternView;

import java.util.List;

/**
 * Asks for a new pattern of at least four dots, then for the same pattern again, and saves it as
 * the real or the disguise password.
 */
public class ChooseLockPatternFragment extends Fragment implements OnBackPressedCallback,
        LockPatternView.OnPatternListener, View.OnClickListener {

    private static final int MIN_CELLS = 4;

    private TextView mHeaderText;
    private LockPatternView mLockPatternView;
    private Button mLeftButton;
    private Button mRightButton;
    /** The first drawing; null while it is being drawn. */
    private String mFirstPattern;
    /** The drawing that the right button takes: the first one, then the matching second one. */
    private String mPending;
    /** Whether the left button is labelled retry. */
    private boolean mRetry;

    private final Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_lock_pattern, null);
        mHeaderText = (TextView) view.findViewById(R.id.headerText);
        mLockPatternView = (LockPatternView) view.findViewById(R.id.lockPattern);
        mLockPatternView.setOnPatternListener(this);
        mLockPatternView.setTactileFeedbackEnabled(true);
        ((LinearLayoutWithDefaultTouchRecepient) view.findViewById(R.id.topLayout))
                .setDefaultTouchRecepient(mLockPatternView);
        mLeftButton = (Button) view.findViewById(R.id.footerLeftButton);
        mRightButton = (Button) view.findViewById(R.id.footerRightButton);
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
        PwdChecker.setActivityTitle(getActivity(), R.string.lockpassword_choose_your_pattern_header);
        showStage(R.string.lockpattern_recording_intro_header);
        return view;
    }

    private void showStage(int header) {
        mLockPatternView.clearPattern();
        mPending = null;
        mHeaderText.setText(header);
        mLeftButton.setText(R.string.lockpattern_tutorial_cancel_label);
        mRetry = false;
        mRightButton.setText(mFirstPattern == null ? R.string.lockpattern_continue_button_text
                : R.string.lockpattern_confirm_button_text);
        mRightButton.setEnabled(false);
    }

    private void showWrong(int header) {
        mHeaderText.setText(header);
        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
        mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
    }

    @Override
    public void onPatternStart() {
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
        mPending = null;
        mRightButton.setEnabled(false);
        mHeaderText.setText(R.string.lockpattern_recording_inprogress);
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
        String drawn = LockPatternUtils.patternToString(pattern);
        if (mFirstPattern == null) {
            if (pattern.size() < MIN_CELLS) {
                showWrong(R.string.lockpattern_recording_incorrect_too_short);
                return;
            }
            mHeaderText.setText(R.string.lockpattern_pattern_entered_header);
            mLeftButton.setText(R.string.lockpattern_retry_button_text);
            mRetry = true;
        } else if (drawn.equals(mFirstPattern)) {
            mHeaderText.setText(R.string.lockpattern_pattern_confirmed_header);
        } else {
            showWrong(R.string.lockpattern_need_to_unlock_wrong);
            return;
        }
        mPending = drawn;
        mRightButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.footerRightButton && mPending != null) {
            if (mFirstPattern == null) {
                mFirstPattern = mPending;
                showStage(R.string.lockpattern_need_to_confirm);
            } else {
                ChooseLockPasswordFragment.save(this,
                        DevicePolicyManager.PASSWORD_QUALITY_SOMETHING, mPending);
            }
        } else if (v.getId() == R.id.footerLeftButton) {
            if (mFirstPattern == null && mRetry) {
                // retry the first drawing
                showStage(R.string.lockpattern_recording_intro_header);
            } else {
                ((FlowControl) getActivity()).finish(Activity.RESULT_CANCELED);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
