package com.melrolia.safebox.fragment;

/**
 * this class use for communicate with activity
 */
public interface FragmentListener {
    /**
     * activity communicate with fragment
     */
    public void onActivityNotify(int requestCode, Object data);
}
