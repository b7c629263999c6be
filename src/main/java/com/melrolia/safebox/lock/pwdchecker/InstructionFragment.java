/*
 * Shows an instruction page before a password is chosen. The title and description come from the
 * arguments, and the "fake_pwd" argument selects the layout and the Next behaviour. In the normal
 * flow, Next goes to choosing a lock with a security question to follow. In the fake flow, Next
 * either chooses a lock without a question or, when a fingerprint is set, starts an external
 * fingerprint activity for a result. A returned fingerprint pair equal to the real password's
 * shows dialog 5 and keeps this screen. Any other pair is saved as the fake fingerprint, and the
 * flow finishes with the result code.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolia.safebox.R;

public class InstructionFragment extends Fragment implements View.OnClickListener ,OnBackPressedCallback {
    
    private FlowControl mFlowControl;
    /**
     * Read in onAttach, so it is set before onCreateView picks the layout.
     */
    private boolean mFakePwd = false;
    /**
     * Request code that onActivityResult matches against the fingerprint activity's result.
     */
    private static final int FINGERPRINT_CHOOSE = 100;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        mFlowControl = (FlowControl)activity;
        // getArguments() must be non-null here, so callers must set arguments before the fragment
        // is attached.
        mFakePwd = getArguments().getBoolean("fake_pwd", false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CharSequence title = PwdChecker.getCharSequence(getResources(), getArguments(), "instruction_title");
        PwdChecker.setActivityTitle(getActivity(), title);
        View rootView;
        if(mFakePwd){
            rootView = inflater.inflate(R.layout.instruction, null);
        }else{
            rootView = inflater.inflate(R.layout.instruction_load, null);
        }
        
        CharSequence desc = PwdChecker.getCharSequence(getResources(), getArguments(), "instruction_desc");
        // An empty or missing description leaves the layout's own text in place.
        if (!TextUtils.isEmpty(desc)) {
            ((TextView)rootView.findViewById(R.id.description)).setText(desc);
        }
        
        rootView.findViewById(R.id.next_button).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_button) {
            if (mFakePwd) {
                // With a fingerprint set, the fake flow picks a fingerprint instead of choosing a
                // lock.
                if(PwdChecker.isFingerprintSet(getActivity())) {
                    gotoFingerprintSetting();
                }else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fake_pwd", true);
                    bundle.putBoolean("need_set_protection", false);
                    mFlowControl.gotoChooseLock(bundle);
                }
            }else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("need_set_protection", true);
                mFlowControl.gotoChooseLock(bundle);
            }
            
        }
    }

    private void gotoFingerprintSetting() {
        Intent intent = new Intent("com.melrolia.fingerprintmanager.LOCKSCREAM_PROMPT_ACTIVITY");
        // The action and the "Type" extra must be understood by whatever activity handles this
        // intent.
        intent.putExtra("Type", 5);
        startActivityForResult(intent, FINGERPRINT_CHOOSE);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("InstructionFragment", "-- requestCode " + requestCode + " | resultCode: " + resultCode);
        // Only RESULT_OK for this request is processed. Any other result, such as a cancel, falls
        // through and is passed to finish unchanged.
        if ((requestCode == FINGERPRINT_CHOOSE) && (resultCode == Activity.RESULT_OK)){
            int user_id = data.getIntExtra("user_id", -1);
            int finger = data.getIntExtra("finger", -1);
            
            // A missing user_id or finger extra cancels the whole flow instead of saving an
            // incomplete pair.
            if (user_id == -1 || finger == -1) { //fail
                mFlowControl.finish(Activity.RESULT_CANCELED);
                return;
            }else {
                int uid = PwdChecker.getUserId(getActivity(), false);
                int idx = PwdChecker.getFinger(getActivity(), false);
                // The real password's own fingerprint cannot also serve as the fake one, so a
                // dialog is shown and the flow does not finish.
                if ((user_id == uid) && (finger == idx)) {
                    PwdCheckerDialog.showDialog(getFragmentManager(), 5);
                    return;
                }
                //save fake fingerprint uid & finger
                PwdChecker.saveFingerprint(getActivity(), user_id, finger, true);
            }
        }
        
        // After a fake fingerprint is saved, this finishes with RESULT_OK.
        mFlowControl.finish(resultCode);
    }
    
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
