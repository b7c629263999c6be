/*
 * Asks the saved password security question and checks the typed answer. onCreateView loads the
 * PwdProtection from PwdChecker and shows either its custom question (type 100) or the resource
 * question for its type. The Next button is enabled only while the answer field is non-empty. Both
 * Next and the keyboard action call handleNext, which reports -1 to FlowControl on an exact match
 * or shows a toast otherwise. The left button reports RESULT_CANCEL_HIDE, and the host activity
 * must implement FlowControl.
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.model.PwdProtection;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.view.SafeEditText;

public class ConfirmPwdProtectionFragment extends Fragment implements TextView.OnEditorActionListener, TextWatcher {
    
    private SafeEditText mAnswerView;
    private TextView mCustomQuestionView;
    private FlowControl mFlowControl;
    
    private Button mNextBtn;
    /**
     * Loaded in onCreateView; handleNext reads the stored answer from it, so handleNext must not
     * run before the view exists.
     */
    private PwdProtection mProtection;
    
    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is shown on every resume for the answer field, which requested focus in
        // onCreateView.
        PwdChecker.showKeyboard(getActivity(), mAnswerView);
        
        AnalysisUtil.onResume(getActivity(), "password_protection_view");
        AnalysisUtil.onResume(getActivity(), AppInfoConst.PAGE_PASSWORD_PROTECTION_VIEW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirm_protection, null);
        
        mProtection = PwdChecker.getPwdProtection(getActivity());
        int questionType = mProtection.getType();
        String question = null;
        // type 100 is a user-defined question
        if (questionType == 100) {
            question = mProtection.getCusQuestion();
        } else {
            question = PwdProtection.getQuestionFromType(getActivity(), questionType);
        }
        
        mCustomQuestionView = (TextView)view.findViewById(R.id.questions_custom);
        // The question view is not focusable, so focus and keyboard input stay on the answer
        // field.
        mCustomQuestionView.setFocusable(false);
        mCustomQuestionView.setText(question);
        
        mAnswerView = (SafeEditText)view.findViewById(R.id.answer_list);
        mAnswerView.setOnEditorActionListener(this);
        mAnswerView.addTextChangedListener(this);
        mAnswerView.requestFocus();
        // Caps the answer at 50 characters through SafeEditText.
        mAnswerView.setMaxTextCnt(50);
        mAnswerView.setShowToast(true);
        
        final Button leftButton = (Button)view.findViewById(R.id.footerLeftButton);
        leftButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mFlowControl.postProtectionConfirm(FlowControl.RESULT_CANCEL_HIDE);
            }
        });
        
        mNextBtn = (Button)view.findViewById(R.id.footerRightButton);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                handleNext();
            }
        });
        // Starts disabled because the field starts empty; afterTextChanged enables the button
        // after the first character.
        mNextBtn.setEnabled(false);
        PwdChecker.setActivityTitle(getActivity(), R.string.confirm_protection);
        return view;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        mFlowControl = (FlowControl)activity;
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        // Any character counts, including spaces, so an answer of only whitespace enables Next.
        mNextBtn.setEnabled(mAnswerView.getText().length() > 0);
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // An IME_NULL with a key event is a hardware Enter. Its non-down events are consumed so
        // that handleNext runs once per press, on ACTION_DOWN.
        if (actionId == EditorInfo.IME_NULL && event != null
                && event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT) {
            handleNext();
            handled = true;
        }            
        return handled;
    }
    
    private void handleNext() {
        String savedAnswer = mProtection.getAnswer();
        String answer = mAnswerView.getText().toString();
        // String.equals is exact and case-sensitive, so "Blue" does not match "blue", and a null
        // saved answer never matches.
        if (answer.equals(savedAnswer)) {
            PwdChecker.hideKeyboard(getActivity(), mAnswerView);
            mFlowControl.postProtectionConfirm(-1);
        }else {
            // A wrong answer only shows a toast; there is no attempt limit on this screen.
            showError(R.string.wrong_answer);
        }
    }
    
    private void showError(int msg) {
        SmartToast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        AnalysisUtil.onPause(getActivity(), "password_protection_view");
        AnalysisUtil.onPause(getActivity(), AppInfoConst.PAGE_PASSWORD_PROTECTION_VIEW);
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
