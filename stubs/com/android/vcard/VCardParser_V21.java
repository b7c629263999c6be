/*
 * Stand-in for the Android vCard library (com.android.vcard), which is not served: the members the app
 * calls, handing on to ez-vcard (com.googlecode.ez-vcard) to read and write vCard 2.1 and 3.0.
 */
package com.android.vcard;

import ezvcard.VCardVersion;

public class VCardParser_V21 extends VCardParser {
    public VCardParser_V21(int vcardType) {
        super(VCardVersion.V2_1);
    }
}
