package com.melrolia.safebox.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;

import com.android.providers.host.HostTableProvider;
import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.MainActivity;
import com.melrolia.safebox.contacts.provider.SafeBoxContactsDatabaseHelper;
import com.melrolia.safebox.util.Utils;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivateContactsRestoreTest {
    private static final String P = "vnd.melrolia.cursor.item/";
    private Context mApp = RuntimeEnvironment.getApplication();
    private File mDbFile;

    @Before
    public void setUp() {
        for (String authority : new String[] { "com.android.contacts", "call_log", "sms" }) {
            Robolectric.setupContentProvider(HostTableProvider.class, authority);
        }
        StorageManager sm = (StorageManager) mApp.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                "Internal storage", UserHandle.of(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        new File(Utils.DB_DIR).mkdirs();
        mDbFile = new File(Utils.DB_DIR, SafeBoxContactsDatabaseHelper.DATABASE_NAME);
        mDbFile.delete();
    }

    /** A private database made by the app's helper: each contact with its phone, one call and one SMS. */
    private void makePrivateDb(String vcard) {
        SafeBoxContactsDatabaseHelper helper = new SafeBoxContactsDatabaseHelper(mApp);
        SQLiteDatabase db = helper.getWritableDatabase("123456");
        addContact(db, 1, "Li", "Lei", "5550101", vcard);
        addContact(db, 2, "Han", "Mei", "5550202", null);
        helper.close();
    }

    private void addContact(SQLiteDatabase db, long id, String family, String given, String number, String vcard) {
        db.insert("contacts", null, values("_id", id, "display_name", family + " " + given));
        db.insert("data", null, values("contact_id", id, "mimetype", P + "name", "data1", family + " " + given, "data2", family, "data3", given));
        db.insert("data", null, values("contact_id", id, "mimetype", P + "phone", "data1", number, "data2", 2));
        if (vcard != null) {
            ContentValues v = values("contact_id", id, "mimetype", P + "system_contact");
            v.put("data1", vcard.getBytes());
            db.insert("data", null, v);
        }
        db.insert("calllog", null, values("number", number, "type", 1, "date", 1000L * id, "duration", 30L));
        db.insert("sms", null, values("address", number, "body", "hello " + id, "date", 2000L * id, "type", 1, "read", "1"));
    }

    private static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            Object o = kv[i + 1];
            if (o instanceof Long) v.put((String) kv[i], (Long) o);
            else if (o instanceof Integer) v.put((String) kv[i], (Integer) o);
            else v.put((String) kv[i], (String) o);
        }
        return v;
    }

    private List<String> rows(String uri, String column, String selection) {
        List<String> out = new ArrayList<String>();
        Cursor c = mApp.getContentResolver().query(Uri.parse(uri), new String[] { column }, selection, null, column);
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    /** The main screen as the app opens it after unlock. */
    private MainActivity openMain() {
        Intent intent = new Intent(mApp, MainActivity.class).putExtra("launchByMyself", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Taps the contacts tile; the second dialog's button decides the delete. Returns whether the tile hid. */
    private boolean restore(int secondButton) throws Exception {
        MainActivity main = openMain();
        View tile = main.findViewById(R.id.main_page_friend);
        assertEquals(View.VISIBLE, tile.getVisibility());
        tile.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(secondButton).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        boolean delete = secondButton == DialogInterface.BUTTON_POSITIVE;
        for (int i = 0; i < 200 && (progress.isShowing() || delete && tile.getVisibility() != View.GONE); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return tile.getVisibility() == View.GONE;
    }

    @Test
    public void withoutPrivateDatabaseTheTileIsHidden() {
        assertEquals(View.GONE, openMain().findViewById(R.id.main_page_friend).getVisibility());
    }

    @Test
    public void tileRestoresEveryPrivateContactWithCallsAndSmsThenDeletesTheDatabase() throws Exception {
        makePrivateDb("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Li;Lei;;;\r\nTEL;CELL:5550101\r\n"
                + "EMAIL;HOME:lei@example.com\r\nORG:Acme Ltd;Sales\r\nTITLE:Buyer\r\nEND:VCARD\r\n");
        assertTrue(restore(DialogInterface.BUTTON_POSITIVE));

        String data = "content://com.android.contacts/data";
        assertEquals(2, rows("content://com.android.contacts/raw_contacts", "_id", null).size());
        assertEquals(List.of("5550101", "5550202"), rows(data, "data1", "mimetype = 'vnd.android.cursor.item/phone_v2'"));
        assertEquals(List.of("Lei", "Mei"), rows(data, "data2", "mimetype = 'vnd.android.cursor.item/name'"));
        assertEquals(List.of("lei@example.com"), rows(data, "data1", "mimetype = 'vnd.android.cursor.item/email_v2'"));
        assertEquals(List.of("Acme Ltd"), rows(data, "data1", "mimetype = 'vnd.android.cursor.item/organization'"));
        assertEquals(List.of("Sales"), rows(data, "data5", "mimetype = 'vnd.android.cursor.item/organization'"));
        assertEquals(List.of("Buyer"), rows(data, "data4", "mimetype = 'vnd.android.cursor.item/organization'"));
        assertEquals(List.of("5550101", "5550202"), rows("content://call_log/calls", "number", null));
        assertEquals(List.of("\u001dhello 1", "\u001dhello 2"), rows("content://sms", "body", null));
        assertFalse(mDbFile.exists());
    }

    @Test
    public void restoreOnlyKeepsTheDatabaseAndReadsEveryKindOfVCardField() throws Exception {
        makePrivateDb("BEGIN:VCARD\r\nVERSION:2.1\r\nN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E6=9D=8E;=E9=9B=B7;;;\r\n"
                + "X-AIM:leiaim\r\nNICKNAME:Lei Lei\r\nNOTE:met at work\r\nADR;WORK:;;1 Main St;Springfield;IL;62701;US\r\n"
                + "URL:http://example.com\r\nEND:VCARD\r\n");
        assertFalse(restore(DialogInterface.BUTTON_NEGATIVE));

        String data = "content://com.android.contacts/data";
        assertEquals(List.of("leiaim"), rows(data, "data1", "mimetype = 'vnd.android.cursor.item/im' AND data5 = 0"));
        assertEquals(List.of("Lei Lei"), rows(data, "data1", "mimetype = 'vnd.android.cursor.item/nickname'"));
        assertEquals(List.of("met at work"), rows(data, "data1", "mimetype = 'vnd.android.cursor.item/note'"));
        assertEquals(List.of("Springfield"), rows(data, "data7", "mimetype = 'vnd.android.cursor.item/postal-address_v2' AND data2 = 2"));
        assertEquals(List.of("http://example.com"), rows(data, "data1", "mimetype = 'vnd.android.cursor.item/website'"));
        assertEquals(2, rows("content://sms", "body", null).size());
        assertTrue(mDbFile.exists());
    }

    @Test
    public void aVersion30VCardIsReadOnTheRetry() throws Exception {
        makePrivateDb("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Li;Lei;;;\r\nTEL;TYPE=CELL:5550101\r\n"
                + "EMAIL;TYPE=HOME:lei@example.com\r\nEND:VCARD\r\n");
        assertFalse(restore(DialogInterface.BUTTON_NEGATIVE));
        String data = "content://com.android.contacts/data";
        assertEquals(2, rows("content://com.android.contacts/raw_contacts", "_id", null).size());
        assertEquals(List.of("lei@example.com"), rows(data, "data1", "mimetype = 'vnd.android.cursor.item/email_v2'"));
    }

    @Test
    public void aVCardThatNoParserReadsStillRestoresNameAndPhoneBeforeTheDelete() throws Exception {
        makePrivateDb("BEGIN:VCARD\r\nVERSION:4.0\r\nN:Li;Lei;;;\r\nTEL:5550101\r\nEND:VCARD\r\n");
        assertTrue(restore(DialogInterface.BUTTON_POSITIVE));
        String data = "content://com.android.contacts/data";
        assertEquals(2, rows("content://com.android.contacts/raw_contacts", "_id", null).size());
        assertEquals(List.of("5550101", "5550202"), rows(data, "data1", "mimetype = 'vnd.android.cursor.item/phone_v2'"));
        assertFalse(mDbFile.exists());
    }

    /** The phone's SMS store, refusing writes from an app that isn't the default SMS app, as Android does from 4.4. */
    public static class RefusingSmsProvider extends HostTableProvider {
        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) throws OperationApplicationException {
            throw new OperationApplicationException("App op not allowed", 0);
        }
    }

    @Test
    public void aRefusedSmsRestoreKeepsThePrivateDatabase() throws Exception {
        Robolectric.setupContentProvider(RefusingSmsProvider.class, "sms");
        makePrivateDb(null);
        assertFalse(restore(DialogInterface.BUTTON_POSITIVE));
        assertTrue(mDbFile.exists());
        SafeBoxContactsDatabaseHelper helper = new SafeBoxContactsDatabaseHelper(mApp);
        Cursor c = helper.getWritableDatabase("123456").query("sms", null, null, null, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
        helper.close();
    }
}
