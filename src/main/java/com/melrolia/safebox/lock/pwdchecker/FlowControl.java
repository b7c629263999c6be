/*
 * Defines the contract through which the pwdchecker fragments drive their host activity. Each
 * fragment gets it by casting its activity in onAttach. The goto methods switch screens, the post
 * methods report confirmation results, and finish closes with a result code.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.os.Bundle;

public interface FlowControl {
    
    /**
     * ConfirmPwdProtectionFragment sends this for its cancel button. It differs from -1, sent on
     * success, and 2, sent for a fake-password match.
     */
    public static final int  RESULT_CANCEL_HIDE = 30;
    
    // state defination
    // undefined state
    public static final int STATE_UNKNOWN = 0;
    
    // instruction
    public static final int STATE_INSTRUCTION = 1;
    
    // setting password
    public static final int STATE_SET_PASSWORD= 2;
    
    public static final int STATE_SET_PASSWORD_IF_NONE = 3;
    
    // confirm for right
    public static final int STATE_CONFRIM_LOCK = 4;
    
    // Set/Change Fake Pwd
    public static final int STATE_SET_FAKE_PWD = 5;
    
    // Set Pwd Protection
    public static final int STATE_SET_PROTECTION = 6;
    
    // Confirm Pwd Protection
    public static final int STATE_CONFIRM_PROTECTION = 7;
    
    // flow mode
    public static final int FLOW_MODE_NORMAL = 0;
    
    public static final int FLOW_MODE_SETTING_LOCK = 1;
    
    void gotoConfirmLock(String title, String desc, final boolean fingerprint);
    
    void gotoPasswordConfirm(Bundle bundle);
    
    void gotoFakePwdSetting();
    
    void gotoPasswordSetting(Bundle bundle);
    
    void gotoChooseLock(Bundle bundle);
    
    void gotoPinSetting(Bundle bundle);
    
    void gotoPatternConfirm(Bundle bundle);
    
    void gotoPatternSetting(Bundle bundle);
    
    void gotoSetProtection(Bundle bundle);
    
    void gotoConfirmProtection();
    
    void gotoInstruction(Bundle bundle);
    
    void gotoFingerprintSetting();
    
    void gotoFingerprintConfirm();
    
    /**
     * ConfirmLockPatternFragment passes -1 for the real pattern and 2 for the fake one.
     */
    void postPatternConfrim(int result);
    
    void postPasswordConfrim(int result);
    
    /**
     * Receives -1 for a correct answer or RESULT_CANCEL_HIDE from the cancel button.
     */
    void postProtectionConfirm(int result);
    
    /**
     * InstructionFragment passes Activity result codes here, such as RESULT_CANCELED when the
     * fingerprint extras are missing.
     */
    void finish(int resultCode);
}
