/*
 * Stand-in for the Android vCard library (com.android.vcard), which is not served: the members the app
 * calls, handing on to ez-vcard (com.googlecode.ez-vcard) to read and write vCard 2.1 and 3.0.
 */
package com.android.vcard;

import com.android.vcard.exception.VCardException;
import com.android.vcard.exception.VCardVersionException;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Reads every card of the stream; a card of another version than the parser's throws VCardVersionException. */
public abstract class VCardParser {
    private final VCardVersion mVersion;

    VCardParser(VCardVersion version) {
        mVersion = version;
    }

    public void parse(InputStream is, VCardInterpreter interpreter) throws IOException, VCardException {
        List<VCard> cards = Ezvcard.parse(is).all();
        for (VCard card : cards) {
            if (card.getVersion() != mVersion) {
                throw new VCardVersionException("vCard " + card.getVersion() + " is not " + mVersion);
            }
        }
        interpreter.onVCardStarted();
        for (VCard card : cards) {
            interpreter.onEntryParsed(card);
        }
        interpreter.onVCardEnded();
    }
}
