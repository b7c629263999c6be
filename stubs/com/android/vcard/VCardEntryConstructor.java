/*
 * Stand-in for the Android vCard library (com.android.vcard), which is not served: the members the app
 * calls, handing on to ez-vcard (com.googlecode.ez-vcard) to read and write vCard 2.1 and 3.0.
 */
package com.android.vcard;

import android.accounts.Account;

import ezvcard.VCard;

import java.util.ArrayList;
import java.util.List;

/** Turns each parsed card into a VCardEntry and hands it to the handlers. */
public class VCardEntryConstructor implements VCardInterpreter {
    private final List<VCardEntryHandler> mHandlers = new ArrayList<VCardEntryHandler>();

    public VCardEntryConstructor(int vcardType, Account account) {
    }

    public void addEntryHandler(VCardEntryHandler handler) {
        mHandlers.add(handler);
    }

    /** Nothing of a failed parse is kept between cards, so there is nothing to drop. */
    public void clear() {
    }

    @Override
    public void onVCardStarted() {
        for (VCardEntryHandler h : mHandlers) {
            h.onStart();
        }
    }

    @Override
    public void onEntryParsed(VCard vcard) {
        VCardEntry entry = new VCardEntry(vcard);
        for (VCardEntryHandler h : mHandlers) {
            h.onEntryCreated(entry);
        }
    }

    @Override
    public void onVCardEnded() {
        for (VCardEntryHandler h : mHandlers) {
            h.onEnd();
        }
    }
}
