/*
 * Stand-in for the Android vCard library (com.android.vcard), which is not served: the members the app
 * calls, handing on to ez-vcard (com.googlecode.ez-vcard) to read and write vCard 2.1 and 3.0.
 */
package com.android.vcard;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;

import ezvcard.VCard;
import ezvcard.parameter.VCardParameter;
import ezvcard.property.Address;
import ezvcard.property.RawProperty;
import ezvcard.property.Title;
import ezvcard.property.Url;

import java.util.ArrayList;
import java.util.List;

/** One contact read from a vCard: the kinds of data the app restores, each as a Data row to insert. */
public class VCardEntry {
    /** vCard 2.1 IM properties, in the order of the Im.PROTOCOL_* values 0 to 7. */
    static final String[] IM_PROPERTIES = { "X-AIM", "X-MSN", "X-YAHOO", "X-SKYPE-USERNAME", "X-QQ",
            "X-GOOGLE-TALK", "X-ICQ", "X-JABBER" };
    private final List<EmailData> mEmails = new ArrayList<EmailData>();
    private final List<ImData> mIms = new ArrayList<ImData>();
    private final List<NicknameData> mNicknames = new ArrayList<NicknameData>();
    private final List<NoteData> mNotes = new ArrayList<NoteData>();
    private final List<OrganizationData> mOrganizations = new ArrayList<OrganizationData>();
    private final List<PostalData> mPostals = new ArrayList<PostalData>();
    private final List<WebsiteData> mWebsites = new ArrayList<WebsiteData>();

    VCardEntry(VCard card) {
        for (ezvcard.property.Email e : card.getEmails()) {
            mEmails.add(new EmailData(e.getValue(), type(e.getTypes(), Email.TYPE_OTHER, Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_MOBILE)));
        }
        for (RawProperty p : card.getExtendedProperties()) {
            for (int i = 0; i < IM_PROPERTIES.length; i++) {
                if (IM_PROPERTIES[i].equalsIgnoreCase(p.getPropertyName())) {
                    mIms.add(new ImData(i, p.getValue()));
                }
            }
        }
        for (ezvcard.property.Nickname n : card.getNicknames()) {
            for (String value : n.getValues()) {
                mNicknames.add(new NicknameData(value));
            }
        }
        for (ezvcard.property.Note n : card.getNotes()) {
            mNotes.add(new NoteData(n.getValue()));
        }
        List<Title> titles = card.getTitles();
        for (ezvcard.property.Organization o : card.getOrganizations()) {
            List<String> v = o.getValues();
            mOrganizations.add(new OrganizationData(v.isEmpty() ? null : v.get(0),
                    v.size() > 1 ? v.get(1) : null, titles.isEmpty() ? null : titles.get(0).getValue()));
        }
        if (card.getOrganizations().isEmpty() && !titles.isEmpty()) {
            mOrganizations.add(new OrganizationData(null, null, titles.get(0).getValue()));
        }
        for (Address a : card.getAddresses()) {
            mPostals.add(new PostalData(a, type(a.getTypes(), StructuredPostal.TYPE_OTHER, StructuredPostal.TYPE_HOME,
                    StructuredPostal.TYPE_WORK, StructuredPostal.TYPE_OTHER)));
        }
        for (Url u : card.getUrls()) {
            mWebsites.add(new WebsiteData(u.getValue()));
        }
    }

    private static int type(List<? extends VCardParameter> types, int other, int home, int work, int cell) {
        for (VCardParameter t : types) {
            String v = t.getValue();
            if ("home".equalsIgnoreCase(v)) return home;
            if ("work".equalsIgnoreCase(v)) return work;
            if ("cell".equalsIgnoreCase(v)) return cell;
        }
        return other;
    }

    public List<EmailData> getEmailList() { return mEmails; }
    public List<ImData> getImList() { return mIms; }
    public List<NicknameData> getNickNameList() { return mNicknames; }
    public List<NoteData> getNotes() { return mNotes; }
    public List<OrganizationData> getOrganizationList() { return mOrganizations; }
    public List<PostalData> getPostalList() { return mPostals; }
    public List<WebsiteData> getWebsiteList() { return mWebsites; }

    /** One Data row: its mimetype and the columns read from the card. */
    abstract static class EntryElement {
        final ContentValues mValues = new ContentValues();
        private final String mTextColumns;

        EntryElement(String mimeType, String textColumns) {
            mValues.put(ContactsContract.Data.MIMETYPE, mimeType);
            mTextColumns = textColumns;
        }

        public boolean isEmpty() {
            for (String column : mTextColumns.split(",")) {
                if (!TextUtils.isEmpty(mValues.getAsString(column))) return false;
            }
            return true;
        }

        /** Adds the insert of this row, its raw contact being the one the operation at backReferenceIndex inserts. */
        public void constructInsertOperation(List<ContentProviderOperation> operationList, int backReferenceIndex) {
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReferenceIndex)
                    .withValues(mValues).build());
        }
    }

    public static class EmailData extends EntryElement {
        EmailData(String address, int type) {
            super(Email.CONTENT_ITEM_TYPE, Email.ADDRESS);
            mValues.put(Email.ADDRESS, address);
            mValues.put(Email.TYPE, type);
        }
    }

    public static class ImData extends EntryElement {
        ImData(int protocol, String address) {
            super(Im.CONTENT_ITEM_TYPE, Im.DATA);
            mValues.put(Im.PROTOCOL, protocol);
            mValues.put(Im.DATA, address);
            mValues.put(Im.TYPE, Im.TYPE_OTHER);
        }
    }

    public static class NicknameData extends EntryElement {
        NicknameData(String name) {
            super(Nickname.CONTENT_ITEM_TYPE, Nickname.NAME);
            mValues.put(Nickname.NAME, name);
            mValues.put(Nickname.TYPE, Nickname.TYPE_DEFAULT);
        }
    }

    public static class NoteData extends EntryElement {
        NoteData(String note) {
            super(Note.CONTENT_ITEM_TYPE, Note.NOTE);
            mValues.put(Note.NOTE, note);
        }
    }

    public static class OrganizationData extends EntryElement {
        OrganizationData(String company, String department, String title) {
            super(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY + "," + Organization.DEPARTMENT + "," + Organization.TITLE);
            mValues.put(Organization.COMPANY, company);
            mValues.put(Organization.DEPARTMENT, department);
            mValues.put(Organization.TITLE, title);
            mValues.put(Organization.TYPE, Organization.TYPE_WORK);
        }
    }

    public static class PostalData extends EntryElement {
        PostalData(Address a, int type) {
            super(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.POBOX + "," + StructuredPostal.NEIGHBORHOOD + ","
                    + StructuredPostal.STREET + "," + StructuredPostal.CITY + "," + StructuredPostal.REGION + ","
                    + StructuredPostal.POSTCODE + "," + StructuredPostal.COUNTRY);
            mValues.put(StructuredPostal.POBOX, a.getPoBox());
            mValues.put(StructuredPostal.NEIGHBORHOOD, a.getExtendedAddress());
            mValues.put(StructuredPostal.STREET, a.getStreetAddress());
            mValues.put(StructuredPostal.CITY, a.getLocality());
            mValues.put(StructuredPostal.REGION, a.getRegion());
            mValues.put(StructuredPostal.POSTCODE, a.getPostalCode());
            mValues.put(StructuredPostal.COUNTRY, a.getCountry());
            mValues.put(StructuredPostal.TYPE, type);
        }
    }

    public static class WebsiteData extends EntryElement {
        WebsiteData(String url) {
            super(Website.CONTENT_ITEM_TYPE, Website.URL);
            mValues.put(Website.URL, url);
            mValues.put(Website.TYPE, Website.TYPE_OTHER);
        }
    }
}
