package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolia.safebox.R;

/**
 * Asks for a new PIN or password twice, checks it and saves it as the real or the disguise
 * password. The pattern screen saves through {@link #save} as well.
 */
public class ChooseLockPasswordFragment extends Fragment implements View.OnClickListener,
        TextView.OnEditorActionListener, OnBackPressedCallback {

    private FlowControl mFlowControl;
    private TextView mHeaderText;
    private TextView mPasswordEntry;
    private int mQuality;
    private int mMin;
    private int mMax;
    private String mFirstPin;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mFlowControl = (FlowControl) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        mQuality = args.getInt("lockscreen.password_type");
        mMin = args.getInt("lockscreen.password_min");
        mMax = args.getInt("lockscreen.password_max");
        View view = inflater.inflate(R.layout.choose_lock_password, null);
        mHeaderText = (TextView) view.findViewById(R.id.headerText);
        mPasswordEntry = (TextView) view.findViewById(R.id.password_entry);
        mPasswordEntry.setOnEditorActionListener(this);
        if (isPin()) {
            mPasswordEntry.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.next_button).setOnClickListener(this);
        mHeaderText.setText(isPin() ? R.string.lockpassword_choose_your_pin_header
                : R.string.lockpassword_choose_your_password_header);
        PwdChecker.setActivityTitle(getActivity(), isPin() ? R.string.unlock_set_unlock_pin_title
                : R.string.unlock_set_unlock_password_title);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        PwdChecker.showKeyboard(getActivity(), mPasswordEntry);
    }

    private boolean isPin() {
        return mQuality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
    }

    /** The reason the entry can't be used, or null when it can. */
    String validatePassword(String pwd) {
        if (pwd.length() < mMin) {
            return getString(isPin() ? R.string.lockpassword_pin_too_short
                    : R.string.lockpassword_password_too_short, mMin);
        }
        if (pwd.length() > mMax) {
            return getString(isPin() ? R.string.lockpassword_pin_too_long
                    : R.string.lockpassword_password_too_long, mMax + 1);
        }
        boolean letter = false;
        for (int i = 0; i < pwd.length(); i++) {
            char c = pwd.charAt(i);
            if (c < 32 || c > 127) {
                return getString(R.string.lockpassword_illegal_character);
            }
            if (isPin() && (c < '0' || c > '9')) {
                return getString(R.string.lockpassword_pin_contains_non_digits);
            }
            letter |= (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
        }
        if (!isPin() && !letter) {
            return getString(R.string.lockpassword_password_requires_alpha);
        }
        return null;
    }

    private void handleNext() {
        String pwd = mPasswordEntry.getText().toString();
        mPasswordEntry.setText(null);
        if (mFirstPin == null) {
            String error = validatePassword(pwd);
            if (error != null) {
                mHeaderText.setText(error);
                return;
            }
            mFirstPin = pwd;
            mHeaderText.setText(isPin() ? R.string.lockpassword_input_your_pin_again_header
                    : R.string.lockpassword_input_your_password_again_header);
        } else if (mFirstPin.equals(pwd)) {
            PwdChecker.hideKeyboard(getActivity(), mPasswordEntry);
            save(this, mQuality, pwd);
        } else {
            mFirstPin = null;
            mHeaderText.setText(isPin() ? R.string.lockpassword_confirm_pins_dont_match
                    : R.string.lockpassword_confirm_passwords_dont_match);
        }
    }

    /**
     * Saves the chosen lock, with the checks between the real and the disguise password, then asks
     * for the protection question (first setup) or ends the flow.
     */
    static void save(Fragment f, int quality, String pwd) {
        Context ctx = f.getActivity();
        Bundle args = f.getArguments();
        FlowControl flow = (FlowControl) ctx;
        boolean fake = args.getBoolean("fake_pwd", false);
        int dialog = 0;
        if (fake) {
            if (pwd.equals(PwdChecker.getPwd(ctx, false))) {
                PwdCheckerDialog.showDialog(f.getFragmentManager(), 3);
                return;
            }
        } else if (PwdChecker.isFakePwdSet(ctx)) {
            if (PwdChecker.isPwdTypeChanged(ctx, -1, quality)) {
                dialog = 1;
            } else if (pwd.equals(PwdChecker.getPwd(ctx, true))) {
                dialog = 2;
            }
            if (dialog != 0) {
                PwdChecker.clearFakePwd(ctx);
            }
        }
        if (args.getBoolean("clear_fake_pwd", false)) {
            PwdChecker.clearFakePwd(ctx);
        }
        PwdChecker.savePwd(ctx, quality, pwd, fake);
        if (args.containsKey("user_id") && args.containsKey("finger")) {
            PwdChecker.saveFingerprint(ctx, args.getInt("user_id"), args.getInt("finger"), fake);
        }
        if (dialog != 0) {
            PwdCheckerDialog.showDialog(f.getFragmentManager(), dialog);
        } else if (args.getBoolean("need_set_protection", false)) {
            Bundle extras = new Bundle();
            extras.putBoolean("set_protection_in_setting", false);
            flow.gotoSetProtection(extras);
        } else {
            flow.finish(Activity.RESULT_OK);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_button) {
            handleNext();
        } else if (v.getId() == R.id.cancel_button) {
            mFlowControl.finish(Activity.RESULT_CANCELED);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        handleNext();
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
