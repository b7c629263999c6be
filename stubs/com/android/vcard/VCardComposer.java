/*
 * Stand-in for the Android vCard library (com.android.vcard), which is not served: the members the app
 * calls, handing on to ez-vcard (com.googlecode.ez-vcard) to read and write vCard 2.1 and 3.0.
 */
package com.android.vcard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;

import java.util.ArrayList;
import java.util.List;

/** Writes the system contacts that init() selects, one vCard per createOneEntry(), from their Data rows. */
public class VCardComposer {
    private final Context mContext;
    private final VCardVersion mVersion;
    private final List<Long> mContactIds = new ArrayList<Long>();
    private int mPosition;

    public VCardComposer(Context context, int vcardType, boolean careHandlerErrors) {
        mContext = context;
        mVersion = VCardConfig.isVersion30(vcardType) ? VCardVersion.V3_0 : VCardVersion.V2_1;
    }

    public boolean init(Uri contentUri, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mContext.getContentResolver().query(contentUri, new String[] { ContactsContract.Contacts._ID },
                selection, selectionArgs, sortOrder);
        if (c == null) {
            return false;
        }
        try {
            while (c.moveToNext()) {
                mContactIds.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        mPosition = 0;
        return true;
    }

    /** Ends the run; this stand-in keeps no cursor open between entries, so only the selection is dropped. */
    public void terminate() {
        mContactIds.clear();
    }

    public int getCount() {
        return mContactIds.size();
    }

    public String createOneEntry() {
        if (mPosition >= mContactIds.size()) {
            return null;
        }
        Cursor c = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ?", new String[] { Long.toString(mContactIds.get(mPosition++)) }, null);
        if (c == null) {
            return null;
        }
        VCard card = new VCard();
        List<String> org = new ArrayList<String>();
        try {
            while (c.moveToNext()) {
                String mime = c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
                String data1 = c.getString(c.getColumnIndexOrThrow("data1"));
                int type = c.getInt(c.getColumnIndexOrThrow("data2"));
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    ezvcard.property.StructuredName n = new ezvcard.property.StructuredName();
                    n.setFamily(c.getString(c.getColumnIndexOrThrow(StructuredName.FAMILY_NAME)));
                    n.setGiven(c.getString(c.getColumnIndexOrThrow(StructuredName.GIVEN_NAME)));
                    card.setStructuredName(n);
                    card.setFormattedName(data1);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    card.addTelephoneNumber(data1, type == Phone.TYPE_MOBILE ? TelephoneType.CELL
                            : type == Phone.TYPE_HOME ? TelephoneType.HOME : type == Phone.TYPE_WORK ? TelephoneType.WORK : TelephoneType.VOICE);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    card.addEmail(data1, type == Email.TYPE_HOME ? EmailType.HOME : type == Email.TYPE_WORK ? EmailType.WORK
                            : EmailType.INTERNET);
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                    org.add(data1);
                    String title = c.getString(c.getColumnIndexOrThrow(Organization.TITLE));
                    if (title != null) card.addTitle(title);
                } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                    Address a = new Address();
                    a.setPoBox(c.getString(c.getColumnIndexOrThrow(StructuredPostal.POBOX)));
                    a.setExtendedAddress(c.getString(c.getColumnIndexOrThrow(StructuredPostal.NEIGHBORHOOD)));
                    a.setStreetAddress(c.getString(c.getColumnIndexOrThrow(StructuredPostal.STREET)));
                    a.setLocality(c.getString(c.getColumnIndexOrThrow(StructuredPostal.CITY)));
                    a.setRegion(c.getString(c.getColumnIndexOrThrow(StructuredPostal.REGION)));
                    a.setPostalCode(c.getString(c.getColumnIndexOrThrow(StructuredPostal.POSTCODE)));
                    a.setCountry(c.getString(c.getColumnIndexOrThrow(StructuredPostal.COUNTRY)));
                    card.addAddress(a);
                } else if (Website.CONTENT_ITEM_TYPE.equals(mime)) {
                    card.addUrl(data1);
                } else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
                    card.addNote(data1);
                } else if (Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
                    card.setNickname(data1);
                } else if (Im.CONTENT_ITEM_TYPE.equals(mime)) {
                    int protocol = c.getInt(c.getColumnIndexOrThrow(Im.PROTOCOL));
                    if (protocol >= 0 && protocol < VCardEntry.IM_PROPERTIES.length) {
                        card.addExtendedProperty(VCardEntry.IM_PROPERTIES[protocol], data1);
                    }
                } else if (Photo.CONTENT_ITEM_TYPE.equals(mime)) {
                    byte[] photo = c.getBlob(c.getColumnIndexOrThrow(Photo.PHOTO));
                    if (photo != null) card.addPhoto(new ezvcard.property.Photo(photo, ImageType.JPEG));
                }
            }
        } finally {
            c.close();
        }
        if (!org.isEmpty()) {
            card.setOrganization(org.toArray(new String[0]));
        }
        return Ezvcard.write(card).version(mVersion).prodId(false).go();
    }
}
