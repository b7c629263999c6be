/*
 * Collects a password-protection question and answer, hands them to PwdChecker, then ends the flow
 * through the host's FlowControl. The user picks a preset question from a spinner, whose position
 * becomes the question type. Choosing the spinner's last entry instead reveals a field for a
 * custom question, stored as type 100. Two text watchers and the spinner listener keep the
 * emptiness flags current. Together they enable the next button only when an answer exists and,
 * for a custom question, the question too. The next button and the keyboard's Enter, Done or Next
 * actions share one save-and-finish path, while the left button either closes the activity or
 * skips setup.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.SettingPreference;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.view.SafeEditText;

public class SetPwdProtectionFragment extends Fragment implements
        TextView.OnEditorActionListener {

    /**
     * Type code stored instead of the spinner position when the last, custom entry is chosen;
     * preset questions store their position.
     */
    public static final int QUESTION_TYPE_CUSTOM = 100;

    /**
     * Holds the view from the most recent onCreateView.
     */
    private SafeEditText mCustomQuestionView;

    /**
     * With no arguments the screen behaves as opened from settings, so the left button just closes
     * the activity.
     */
    private boolean mIsInSetting = true;

    /**
     * Static, so the selected type is shared by every instance and outlives this fragment; the
     * spinner listener overwrites it on each selection.
     */
    private static int mCurrentType = 0;

    /**
     * Emptiness flags cached by the text watchers, so each watcher can weigh the other field's
     * state when it sets the button.
     */
    private boolean mAnswerIsEmpty = true;

    private boolean mQuestionIsEmpty = true;

    private Button mNextBtn;

    private SafeEditText mAnswerView;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.safety_questions, null);
        mCustomQuestionView = (SafeEditText) view
                .findViewById(R.id.questions_custom);
        mCustomQuestionView.setMaxTextCnt(50);
        mCustomQuestionView.setShowToast(true);
        mCustomQuestionView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the question changes the button only when an answer exists; with an
                // empty answer the button is left as it was.
                mQuestionIsEmpty = (mCustomQuestionView.getText().length() <= 0);
                // If answer is not empty, update the button according to
                // question.
                if (!mAnswerIsEmpty) {
                    mNextBtn.setEnabled(mCustomQuestionView.getText().length() > 0);
                }
            }

        });
        mAnswerView = (SafeEditText) view.findViewById(R.id.answer_list);
        mAnswerView.setOnEditorActionListener(this);
        mAnswerView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mAnswerIsEmpty = (mAnswerView.getText().length() <= 0);
                // If custom is not empty, update the button.
                if ((!mQuestionIsEmpty && mCurrentType == QUESTION_TYPE_CUSTOM)
                        || mCurrentType != QUESTION_TYPE_CUSTOM) {
                    mNextBtn.setEnabled(mAnswerView.getText().length() > 0);
                }
            }

        });
        mAnswerView.setMaxTextCnt(50);
        mAnswerView.setShowToast(true);
        Spinner spinner = (Spinner) view.findViewById(R.id.questions_list);
        // Create an ArrayAdapter using the string array and a default spinner
        // layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.setting_pwd_question_list, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int count = parent.getCount();
                // The last entry is the custom question. With five entries, position 4 shows the
                // custom field and sets type 100, while position 2 hides it and stores type 2.
                if (position == count - 1) {
                    mCustomQuestionView.setVisibility(View.VISIBLE);
                    mCurrentType = QUESTION_TYPE_CUSTOM;
                    mCustomQuestionView.requestFocus();
                    mQuestionIsEmpty = (mCustomQuestionView.getText().length() <= 0);
                    mAnswerIsEmpty = (mAnswerView.getText().length() <= 0);
                    // Both fields are re-read because they may have been edited in the other mode.
                    // For example, an answer typed for a preset question still counts after
                    // switching to custom.
                    mNextBtn.setEnabled(!mQuestionIsEmpty && !mAnswerIsEmpty);
                } else {
                    mCustomQuestionView.setVisibility(View.GONE);
                    mCurrentType = position;
                    mAnswerIsEmpty = (mAnswerView.getText().length() <= 0);
                    mNextBtn.setEnabled(!mAnswerIsEmpty);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            // If arguments exist but lack this key, getBoolean returns false and the skip
            // behaviour applies.
            mIsInSetting = args.getBoolean("set_protection_in_setting");
        }

        Button leftButton = (Button) view.findViewById(R.id.footerLeftButton);
        // Outside settings the left button is relabelled skip. Its press calls
        // setProtection1stLoad with false and ends the flow with RESULT_OK without saving any
        // question.
        if (!mIsInSetting) {
            leftButton.setText(R.string.string_skip);
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsInSetting) {
                    getActivity().finish();
                } else {
                    SettingPreference.setProtection1stLoad(getActivity(), false);
                    ((FlowControl) getActivity()).finish(Activity.RESULT_OK);
                }
            }
        });

        mNextBtn = (Button) view.findViewById(R.id.footerRightButton);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saving happens before finish, so the question and answer are stored before the
                // flow ends with RESULT_OK.
                handleNext();

                ((FlowControl) getActivity()).finish(Activity.RESULT_OK);
                return;
            }
        });
        // Starts disabled; the spinner listener and text watchers enable it once the required
        // fields hold text.
        mNextBtn.setEnabled(false);
        PwdChecker.setActivityTitle(getActivity(), R.string.setting_pwd_questions);
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The Enter key also sends a key-up event with IME_NULL. Returning true consumes it so
        // that one press does not save and finish twice.
        if (actionId == EditorInfo.IME_NULL && event != null
                && event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        // An actionId of 0 is IME_NULL, which comes from the Enter key. Enter, Done and Next all
        // save and finish while the Next button is enabled, with the same effect as that button.
        if (((actionId == 0) || (actionId == EditorInfo.IME_ACTION_DONE)
                || (actionId == EditorInfo.IME_ACTION_NEXT)) && mNextBtn.isEnabled()) {
            handleNext();

            ((FlowControl) getActivity()).finish(Activity.RESULT_OK);
            handled = true;
        }
        return handled;
    }

    private void handleNext() {

        // The custom field's text is passed even when a preset question is selected; for presets
        // it holds whatever the hidden field contains, alongside the current type.
        String customQstn = mCustomQuestionView.getText().toString();
        String answer = mAnswerView.getText().toString();

        PwdChecker.putPwdProtectionArgs(getActivity(), mCurrentType, customQstn, answer);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the page under two names, a literal and an AppInfoConst constant. onResume
        // reports the same pair, so the two must change together.
        AnalysisUtil.onPause(getActivity(),
                "pwd_protection_setting_view");
        AnalysisUtil.onPause(getActivity(),
                AppInfoConst.PAGE_PWD_PROTECTION_SETTING_VIEW);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalysisUtil.onResume(getActivity(),
                "pwd_protection_setting_view");
        AnalysisUtil.onResume(getActivity(),
                AppInfoConst.PAGE_PWD_PROTECTION_SETTING_VIEW);
    }

    /**
     * Session start and stop are reported separately from the per-page pause and resume calls.
     */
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
