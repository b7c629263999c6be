/*
 * Stand-in for the Android vCard library (com.android.vcard), which is not served: the members the app
 * calls, handing on to ez-vcard (com.googlecode.ez-vcard) to read and write vCard 2.1 and 3.0.
 */
package com.android.vcard;

public class VCardConfig {
    /** The low bit tells the version: 0 is vCard 2.1, 1 is vCard 3.0. */
    public static final int VCARD_TYPE_V21_GENERIC = 0xC0000000;
    public static final int VCARD_TYPE_V30_GENERIC = VCARD_TYPE_V21_GENERIC | 1;

    static boolean isVersion30(int vcardType) {
        return (vcardType & 1) != 0;
    }
}
