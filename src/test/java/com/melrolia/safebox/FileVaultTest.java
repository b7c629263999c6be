package com.melrolia.safebox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import com.melrolia.safebox.activity.FileEnActivity;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.model.FileDecryptUtils;
import com.melrolia.safebox.model.FileEncryptUtils;
import com.melrolia.safebox.model.HeadInfo;
import com.melrolia.safebox.model.ViewHolder;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.share.ShareSolveActivity;
import com.melrolia.safebox.util.FileDES;
import com.melrolia.safebox.util.MimeTypeMap;
import com.melrolia.safebox.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import static org.junit.Assert.assertSame;

/** Files vault and share, run from the screens' own intents on files made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileVaultTest {
    private Context ctx;
    private ContentResolver cr;
    private File ext;
    private File docs;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        cr = ctx.getContentResolver();
        Start.phone();
        ext = Environment.getExternalStorageDirectory();
        docs = new File(ext, "Docs" + System.nanoTime() % 100000);
    }

    // ---- hide a file and a folder -------------------------------------------------
    @Test
    public void fileAndFolderAreHidden() throws Exception {
        File note = write(new File(docs, "note.txt"), "hello vault");
        File folder = folderWithEmptySubfolder();
        media(note);
        media(new File(folder, "sub/b.txt"));

        hide(note, folder);

        assertFalse(note.exists() || folder.exists());
        byte[] vault = Files.readAllBytes(new File(ePath(note)).toPath());
        byte[] tail = Arrays.copyOfRange(vault, vault.length - 1024, vault.length);
        assertEquals("InfocusSafebox", new String(tail, 0, 14, StandardCharsets.UTF_8));
        assertEquals(4, tail[39]); // AES
        assertEquals(16, vault.length - 1024); // one AES block for 11 bytes
        assertEquals(0, count(MediaStore.Files.getContentUri("external"), "_data LIKE ?", docs + "/%"));
        FileEnActivity list = start(FileEnActivity.class, new Intent());
        assertTrue(shown(list(list), note) >= 0 && shown(list(list), folder) >= 0);
    }

    // ---- open a hidden file --------------------------------------------------------------
    @Test
    public void hiddenFileOpensDecryptedInAViewer() throws Exception {
        File note = write(new File(docs, "note.txt"), "read me");
        hide(note);
        FileEnActivity a = start(FileEnActivity.class, new Intent());
        tap(list(a), shown(list(a), note));

        Intent view = shadowOf(a).getNextStartedActivity();
        for (int i = 0; view == null && i < 20; i++) { // the decrypt runs on a worker thread
            Start.settle();
            view = shadowOf(a).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("read me", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()),
                StandardCharsets.UTF_8));
        assertTrue(new File(ePath(note)).exists()); // still hidden
    }

    // ---- restore both byte for byte, delete another ----------------------------------
    @Test
    public void hiddenItemsAreRestoredAndDeleted() throws Exception {
        File note = write(new File(docs, "note.txt"), "restore me");
        File folder = folderWithEmptySubfolder();
        File gone = write(new File(docs, "gone.bin"), "x");
        hide(note, folder, gone);
        String goneVault = ePath(gone);
        FileEnActivity a = start(FileEnActivity.class, new Intent());

        select(a, note, folder);
        action(a, R.id.action2); // slot 4: restore
        Start.confirm();
        assertEquals("restore me", new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));
        assertEquals("beta", new String(Files.readAllBytes(new File(folder, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(folder, "empty").isDirectory());
        assertNull(ePath(note));
        assertNull(ePath(folder));
        assertEquals(1, count(MediaStore.Files.getContentUri("external"), "_data=?", folder + "/empty"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(note.getPath()));

        select(a, gone);
        action(a, R.id.action1); // slot 3: delete
        Start.confirm();
        assertFalse(new File(goneVault).exists());
        assertNull(ePath(gone));
    }

    // ---- share into the vault -------------------------------------------------------------
    @Test
    public void sharedImagesAndDocumentLandInTheirVaults() throws Exception {
        File a = image("a.jpg"), b = image("b.jpg");
        File doc = write(new File(docs, "doc.pdf"), "%PDF-1.4");
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(media(a), media(b), Uri.fromFile(doc)));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        assertEquals(ctx.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
        assertFalse(a.exists() || b.exists() || doc.exists());
        assertEquals(2, count(Safebox.Image.CONTENT_URI, "e_album_id=1 AND o_path LIKE ?", docs + "/%"));
        assertNotNull(ePath(doc));
    }

    @Test
    public void shareFailuresAreCountedOnce() throws Exception {
        // a missing file counts one error: "1" and the prompt, not the generic failure
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(docs, "none.txt"))));
        assertEquals("1" + ctx.getString(R.string.share_fail_prompt), ShadowToast.getTextOfLatestToast());
        // a media item whose row is gone is not counted at all
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
                Uri.parse("content://media/external/images/media/999999")));
        assertEquals(ctx.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
        // an image that is not one fails as an ordinary error, not as a too-large one
        File fake = write(new File(docs, "fake.jpg"), "not a picture");
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, media(fake)));
        assertEquals("1" + ctx.getString(R.string.share_fail_prompt), ShadowToast.getTextOfLatestToast());
    }

    // ---- rules beneath ------------------------------------------------------------------------
    @Test
    public void aFileGoneBeforeHidingIsToldAsAFailure() {
        FileEncryptUtils fe = new FileEncryptUtils();
        assertFalse(fe.init(ctx, new File(docs, "gone.txt").getPath(), FileEncryptUtils.TYPE_FILE, null));
        assertFalse(fe.onEnd());
    }

    @Test
    public void desVaultFileIsRestoredAndBadTrailerKeepsNothing() throws Exception {
        File plain = write(new File(docs, "old.txt"), "legacy des data");
        File vault = new File(docs, "old.vault");
        assertTrue(new FileDES((android.os.Handler) null).doEncryptFile(plain.getPath(), vault.getPath()));
        try (RandomAccessFile f = new RandomAccessFile(vault, "rw")) {
            f.seek(f.length());
            f.write(new HeadInfo(plain.getPath(), 2).getHead());
        }
        File out = new File(docs, "back.txt");
        assertTrue(new FileDecryptUtils().init(ctx, vault.getPath(), 1, FileDecryptUtils.FILE_DORESTORE, out.getPath(), null));
        assertEquals("legacy des data", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertFalse(vault.exists());

        // a file shorter than the trailer is refused and left as it was
        File tiny = write(new File(docs, "tiny"), "abc");
        assertFalse(new FileDecryptUtils().init(ctx, tiny.getPath(), 1, FileDecryptUtils.FILE_DORESTORE, out.getPath() + "2", null));
        assertEquals(3, tiny.length());
    }

    @Test
    public void filesAreHiddenFromAPickerThatWasRecreated() throws Exception {
        File note = write(new File(docs, "note.txt"), "turned");
        Intent i = new Intent(ctx, FileSelectActivity.class).putExtra("file_type", 3).putExtra("storage_type", 0)
                .putExtra("launchByMyself", true);
        ActivityController<FileSelectActivity> c = Robolectric.buildActivity(FileSelectActivity.class, i).setup();
        c.recreate(); // e.g. a rotation
        Start.settle();
        hide(c.get(), note);
        assertFalse(note.exists());
    }

    @Test
    public void runningOutOfSpaceIsToldForTheFullStorage() {
        ShadowStatFs.registerStats(ext, 100000, 1, 1); // a few KB left
        Utils.showNoEnoughMemory(ctx, new File(docs, "a.txt").getPath());
        Start.settle();
        assertEquals(ctx.getString(R.string.internal_full), ShadowToast.getTextOfLatestToast());
        Utils.showNoEnoughMemory(ctx);
        Start.settle();
        assertEquals(ctx.getString(R.string.not_enough_memory), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mimeTypeFollowsTheExtension() {
        assertEquals("text/plain", MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"));
        assertEquals("*/*", MimeTypeMap.getSingleton().getMimeTypeFromExtension("qqzz"));
        assertEquals("*/*", MimeTypeMap.getSingleton().getMimeTypeFromExtension(""));
    }

    // ---- helpers -------------------------------------------------------------------------------
    /** Picks the files in their folder on the phone's storage and hides them (FileSelectActivity, file_type 3). */
    private void hide(File... files) {
        hide(start(FileSelectActivity.class, new Intent().putExtra("file_type", 3).putExtra("storage_type", 0)), files);
    }

    private void hide(FileSelectActivity pick, File... files) {
        ListView l = pick.findViewById(android.R.id.list);
        tap(l, row(l, docs));
        for (File f : files) {
            l.getAdapter().getView(row(l, f), null, l).findViewById(R.id.id_checkbox).performClick();
        }
        action(pick, R.id.action1);
        Start.confirm();
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.encode_success), shadowOf(ok).getTitle().toString());
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    private int row(ListView l, File f) {
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (f.equals(l.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no row for " + f);
    }

    private void select(FileEnActivity a, File... files) {
        shadowOf(a).clickMenuItem(R.id.menu_select);
        Start.settle();
        for (File f : files) {
            tap(list(a), shown(list(a), f));
        }
    }

    /** Row of the hidden list that shows f, or -1. */
    private static int shown(ListView l, File f) {
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            ViewHolder h = (ViewHolder) l.getAdapter().getView(i, null, l).getTag();
            if (h.strOscrPath.equals(f.getPath())) {
                return i;
            }
        }
        return -1;
    }

    private void share(Intent send) {
        ShareSolveActivity a = Robolectric.buildActivity(ShareSolveActivity.class,
                send.setClass(ctx, ShareSolveActivity.class)).setup().get();
        Start.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertTrue(a.isFinishing());
    }

    private <T extends Activity> T start(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i.setClass(ctx, c).putExtra("launchByMyself", true)).setup().get();
        Start.settle();
        return a;
    }

    private void action(Activity a, int id) {
        a.getActionBar().getCustomView().findViewById(id).performClick();
        Start.settle();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.grid_view);
    }

    private void tap(ListView l, int i) {
        l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getAdapter().getItemId(i));
        Start.settle();
    }

    private File folderWithEmptySubfolder() throws Exception {
        File folder = new File(docs, "folder");
        write(new File(folder, "sub/b.txt"), "beta");
        write(new File(folder, "a.txt"), "alpha");
        new File(folder, "empty").mkdirs();
        return folder;
    }

    private static File write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private File image(String name) throws Exception {
        File f = new File(docs, name);
        f.getParentFile().mkdirs();
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** The MediaStore row the phone's scanner would have for f; images go to the images table. */
    private Uri media(File f) {
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        return cr.insert(f.getName().endsWith(".jpg") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external"), v);
    }

    private String ePath(File original) {
        try (Cursor c = cr.query(Safebox.EnFile.CONTENT_URI, null, "o_path=?", new String[] { original.getPath() }, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("e_path")) : null;
        }
    }

    private int count(Uri uri, String where, String... args) {
        try (Cursor c = cr.query(uri, null, where, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void detailOfAMissingHiddenFileShowsNoProperties() throws Exception {
        File note = write(new File(docs, "gone.txt"), "soon gone");
        hide(note);
        assertTrue(new File(ePath(note)).delete());
        FileEnActivity a = start(FileEnActivity.class, new Intent());
        shadowOf(a).clickMenuItem(R.id.menu_detail);
        Start.settle();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(list(a), shown(list(a), note));
        assertEquals(ctx.getString(R.string.file_no_exist), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
