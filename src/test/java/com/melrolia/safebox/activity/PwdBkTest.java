package com.melrolia.safebox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.InputType;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.Start;
import com.melrolia.safebox.model.PasswordBKCryptoEntity;
import com.melrolia.safebox.model.PasswordBKEntity;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.service.DataBaseManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PwdBkTest {
    private static final String[] COLUMNS = {"name", "website", "tel", "account", "pwd", "memo"};

    @Before
    public void setUp() {
        // CursorLoader's query runs inline; its result still comes back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh phone: no safe box database left by an earlier test.
        new java.io.File(com.melrolia.safebox.util.Utils.DB_DIR, "Safebox.db").delete();
        // The phone's storage, which BaseActivity requires.
        Start.phone();
    }

    @Test
    public void entityEncryptionRoundTrip() {
        PasswordBKEntity plain = entity(4, "Bank", "bank.example.com", "bob", "pw2");
        plain.set_id(7);
        plain.setTel("");
        PasswordBKCryptoEntity stored = plain.encrypt();
        assertEquals(7, stored.get_id());
        assertEquals(4, stored.getType());
        assertEquals("", stored.getTel());
        assertNull(stored.getMemo());
        for (String s : new String[] {stored.getName(), stored.getWebsite(), stored.getAccount(), stored.getPwd()}) {
            assertFalse(s.isEmpty() || s.contains("Bank") || s.contains("bank.example.com") || s.contains("bob") || s.contains("pw2"));
        }
        PasswordBKEntity back = stored.decrypt();
        assertEquals("Bank|bank.example.com|bob|pw2|", back.getName() + "|" + back.getWebsite() + "|" + back.getAccount() + "|" + back.getPwd() + "|" + back.getTel());
        // The list reads only name and memo; a row not found keeps _id -1.
        PasswordBKCryptoEntity row = new PasswordBKCryptoEntity();
        row.set_id(-1);
        row.setName(stored.getName());
        assertEquals("Bank", row.decrypt().getName());
        assertNull(row.decrypt().getPwd());
        assertEquals(-1, DataBaseManager.pwdBkGetEntity(12345, RuntimeEnvironment.getApplication()).get_id());
    }

    @Test
    public void addTwoAccountsListsThemDecryptedAndStoresNoPlainText() {
        add(1, "Mail", "mail.example.com", "alice", "pw1");
        add(4, "Bank", "bank.example.com", "bob", "pw2");

        List<String> expected = new ArrayList<String>();
        try (Cursor c = resolver().query(Safebox.Pwd_bk.CONTENT_URI, null, null, null, "name DESC")) {
            assertEquals(2, c.getCount());
            while (c.moveToNext()) {
                for (String col : COLUMNS) {
                    String v = c.getString(c.getColumnIndexOrThrow(col));
                    for (String p : new String[] {"Mail", "mail.example.com", "alice", "pw1", "Bank", "bank.example.com", "bob", "pw2"}) {
                        assertFalse(col + " holds " + p, v != null && v.contains(p));
                    }
                }
                PasswordBKCryptoEntity e = new PasswordBKCryptoEntity();
                e.setName(c.getString(c.getColumnIndexOrThrow("name")));
                expected.add(e.decrypt().getName());
            }
        }
        ListView list = openList().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        assertEquals(expected, shown);
    }

    @Test
    public void viewShowPasswordOpenWebsiteEditAndDeleteFromDetail() {
        add(1, "Mail", "mail.example.com", "alice", "pw1");
        PwdBkMainActivity main = openList();
        ListView list = main.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals("view", view.getStringExtra("mode"));
        int id = view.getIntExtra("_id", -1);

        PwdBkDetailActivity detail = openDetail(view);
        TextView pwd = detail.findViewById(R.id.pwd);
        TextView show = detail.findViewById(R.id.show_pwd);
        assertEquals("pw1", pwd.getText().toString());
        show.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals(detail.getString(R.string.pwb_account_hide_pwd), show.getText().toString());
        show.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType() & InputType.TYPE_MASK_VARIATION);

        detail.findViewById(R.id.linkto).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://mail.example.com", web.getDataString());

        shadowOf(detail).clickMenuItem(R.id.edit);
        ((TextView) detail.findViewById(R.id.name)).setText("Mail2");
        shadowOf(detail).clickMenuItem(R.id.save);
        assertFalse(detail.isFinishing());
        confirm(detail.getString(R.string.pwb_dialog_msg_overwrite));
        assertTrue(detail.isFinishing());
        assertEquals("Mail2", DataBaseManager.pwdBkGetEntity(id, detail).getName());
        assertEquals("pw1", DataBaseManager.pwdBkGetEntity(id, detail).getPwd());

        detail = openDetail(view);
        shadowOf(detail).clickMenuItem(R.id.edit);
        shadowOf(detail).clickMenuItem(R.id.delete);
        confirm(detail.getString(R.string.pwb_dialog_msg_detail_delete));
        assertTrue(detail.isFinishing());
        assertEquals(0, DataBaseManager.pwdBkGetCount(detail));
    }

    @Test
    public void selectModeDeletesTheCheckedAccount() {
        add(1, "Mail", "mail.example.com", "alice", "pw1");
        add(4, "Bank", "bank.example.com", "bob", "pw2");
        PwdBkMainActivity main = openList();
        shadowOf(main).clickMenuItem(R.id.edit);
        assertEquals(1, main.getCustActionBar().getActionBarMode());
        ListView list = main.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        String checked = ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString();
        shadowOf(list).performItemClick(0);
        assertEquals(1, list.getCheckedItemCount());

        main.getActionBar().getCustomView().findViewById(R.id.action1).performClick();
        confirm(main.getString(R.string.pwb_dialog_msg_detail_delete));
        assertEquals(1, DataBaseManager.pwdBkGetCount(main));
        assertEquals(0, main.getCustActionBar().getActionBarMode());
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertNotEquals(checked, ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void savingWithoutARequiredFieldShowsTheToast() {
        PwdBkDetailActivity detail = openDetail(new Intent().putExtra("mode", "new").putExtra("type", 0));
        int rows = DataBaseManager.pwdBkGetCount(detail);
        ((TextView) detail.findViewById(R.id.name)).setText("Forum");
        ((TextView) detail.findViewById(R.id.account)).setText("carol");
        shadowOf(detail).clickMenuItem(R.id.save);
        assertEquals(detail.getString(R.string.pwb_toast_necessary_data), ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        assertEquals(rows, DataBaseManager.pwdBkGetCount(detail));
    }

    @Test
    public void typedTextSurvivesRecreationOfTheDetailScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PwdBkDetailActivity.class)
                .putExtra("mode", "new").putExtra("type", 1).putExtra("launchByMyself", true);
        org.robolectric.android.controller.ActivityController<PwdBkDetailActivity> c =
                Robolectric.buildActivity(PwdBkDetailActivity.class, intent).setup();
        idle();
        ((TextView) c.get().findViewById(R.id.name)).setText("Mail");
        c.recreate();
        idle();
        assertEquals("Mail", ((TextView) c.get().findViewById(R.id.name)).getText().toString());
    }

    /** Adds an account the way a user does: the list's add item, the type grid, then the detail screen. */
    private void add(int type, String name, String website, String account, String pwd) {
        PwdBkMainActivity main = openList();
        shadowOf(main).clickMenuItem(R.id.add);
        idle();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
        grid.performItemClick(null, type, 0);
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PwdBkDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("new", intent.getStringExtra("mode"));
        PwdBkDetailActivity detail = openDetail(intent);
        ((TextView) detail.findViewById(R.id.name)).setText(name);
        ((TextView) detail.findViewById(R.id.website)).setText(website);
        ((TextView) detail.findViewById(R.id.account)).setText(account);
        ((TextView) detail.findViewById(R.id.pwd)).setText(pwd);
        shadowOf(detail).clickMenuItem(R.id.save);
        assertTrue(detail.isFinishing());
        idle();
    }

    private static PasswordBKEntity entity(int type, String name, String website, String account, String pwd) {
        PasswordBKEntity e = new PasswordBKEntity();
        e.setType(type);
        e.setName(name);
        e.setWebsite(website);
        e.setAccount(account);
        e.setPwd(pwd);
        return e;
    }

    private void confirm(String message) {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private PwdBkMainActivity openList() {
        // As MainActivity.startActivity2 sends it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PwdBkMainActivity.class).putExtra("launchByMyself", true);
        PwdBkMainActivity a = Robolectric.buildActivity(PwdBkMainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private PwdBkDetailActivity openDetail(Intent intent) {
        intent = new Intent(intent).setClass(RuntimeEnvironment.getApplication(), PwdBkDetailActivity.class).putExtra("launchByMyself", true);
        PwdBkDetailActivity a = Robolectric.buildActivity(PwdBkDetailActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static android.content.ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
