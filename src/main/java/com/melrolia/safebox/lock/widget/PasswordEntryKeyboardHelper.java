/*
 * Holds the keyboard mode for password entry along with the context it was built with; the mode
 * starts alphabetic, setKeyboardMode stores any int unchecked, and isAlpha is true only for mode
 * 0.
 */
package com.melrolia.safebox.lock.widget;

import android.content.Context;

public class PasswordEntryKeyboardHelper {
    private static final String TAG = "PasswordEntryKeyboardHelper";
    public static final int KEYBOARD_MODE_ALPHA = 0;
    public static final int KEYBOARD_MODE_NUMERIC = 1;
    private final Context mContext;
    private int mKeyboardMode = KEYBOARD_MODE_ALPHA;

    public PasswordEntryKeyboardHelper(Context context) {
        mContext = context;
    }

    public boolean isAlpha() {
        return mKeyboardMode == KEYBOARD_MODE_ALPHA;
    }

    public void setKeyboardMode(int mode) {
        mKeyboardMode = mode;
    }

}
