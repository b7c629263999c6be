/*
 * Declares one callback, hidePrivate, taking no arguments and returning nothing.
 */
package com.melrolia.safebox.fragment;

public interface HidePrivateIcon {
    public void hidePrivate();
}
