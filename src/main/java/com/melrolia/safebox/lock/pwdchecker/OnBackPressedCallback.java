/*
 * Lets a fragment consume back presses before MainActivity handles them.
 */
package com.melrolia.safebox.lock.pwdchecker;

public interface OnBackPressedCallback {
     public boolean onBackPressed() ;
}
