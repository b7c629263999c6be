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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.activity.AlbumGridActivity;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.activity.ImageGridActivity;
import com.melrolia.safebox.activity.PhotoGalleryActivity;
import com.melrolia.safebox.activity.StartCameraActivity;
import com.melrolia.safebox.model.DecryptUtils;
import com.melrolia.safebox.model.EncryptUtils;
import com.melrolia.safebox.provider.Safebox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import android.view.View;
import com.melrolia.safebox.model.ViewHolder;

/** Photos and videos vault, run from the screens' own intents on files made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoVaultTest {
    private Context ctx;
    private ContentResolver cr;
    private File ext;
    private ActivityController<?> last;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        cr = ctx.getContentResolver();
        Start.phone();
        ext = Environment.getExternalStorageDirectory();
    }

    // ---- albums --------------------------------------------------------------------------
    @Test
    public void albumIsCreatedRenamedAndDeleted() {
        String name = "A" + (System.nanoTime() % 100000);
        AlbumGridActivity a = start(AlbumGridActivity.class, new Intent().putExtra("type_fragment", 4));
        createAlbum(a, "  ");
        assertEquals(ctx.getString(R.string.album_name_empty), ShadowToast.getTextOfLatestToast());
        createAlbum(a, name);
        long id = albumId(name);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(FileSelectActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(0, pick.getIntExtra("file_type", -1));
        assertEquals(id, pick.getLongExtra("album_id", -1));
        createAlbum(a, name);
        assertEquals(ctx.getString(R.string.album_repeat), ShadowToast.getTextOfLatestToast());

        shadowOf(a).clickMenuItem(R.id.menu_rename);
        tapAlbum(a, id);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.nameEditText)).setText(name + "x");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertEquals(id, albumId(name + "x"));

        a.onBackPressed();
        shadowOf(a).clickMenuItem(R.id.menu_select);
        tapAlbum(a, id);
        action(a, R.id.action1);
        Start.confirm();
        assertEquals(-1, albumId(name + "x"));
    }

    // ---- hide photos through both picker paths ------------------------------------------
    @Test
    public void photosAreHiddenIntoAnAlbum() throws Exception {
        long album = newAlbum();
        File a = picture("DCIM/P" + album + "/a.jpg", Color.RED);
        File b = picture("DCIM/Q" + album + "/b.jpg", Color.BLUE);
        byte[] aBytes = Files.readAllBytes(a.toPath());

        // a folder opened into its grid, its photo tapped
        FileSelectActivity pick = pickPhotos(album);
        tapCellAt(pick, folderPos(grid(pick), a));
        tapCellAt(pick, 0);
        action(pick, R.id.action1);
        Start.confirm();
        assertSuccessDialog();
        // the next picker (a fresh start) selects b's folder as a whole
        pick = pickPhotos(album);
        selectFolderOf(pick, b);
        action(pick, R.id.action1);
        Start.confirm();
        assertSuccessDialog();

        assertFalse(a.exists() || b.exists());
        assertEquals(0, count(MediaStore.Files.getContentUri("external"), "media_type=1 AND _data LIKE ?", ext + "/DCIM/%"));
        assertEquals(2, count(Safebox.Image.CONTENT_URI, "e_album_id=?", "" + album));
        assertEquals(2, albumInt(album, "image_num"));
        try (Cursor c = cr.query(Safebox.Image.CONTENT_URI, null, "o_path=?", new String[] { a.getPath() }, null)) {
            assertTrue(c.moveToFirst());
            byte[] vault = Files.readAllBytes(new File(c.getString(c.getColumnIndex("e_path"))).toPath());
            assertEquals("InfocusSafebox", new String(vault, 0, 14, "UTF-8"));
            assertFalse(Arrays.equals(Arrays.copyOf(vault, aBytes.length), aBytes));
        }
        ImageGridActivity grid = start(ImageGridActivity.class, new Intent().putExtra("album_id", album).putExtra("album_name", "x"));
        assertEquals(2, grid(grid).getAdapter().getCount());
    }

    // ---- viewer ----------------------------------------------------------------------------
    @Test
    public void viewerStepsRestoresTheShownPhotoAndDeletesTheOther() throws Exception {
        long album = newAlbum();
        File a = picture("DCIM/V" + album + "/a.jpg", Color.GREEN);
        File b = picture("DCIM/V" + album + "/b.jpg", Color.YELLOW);
        byte[] aBytes = Files.readAllBytes(a.toPath());
        hide(album, a);
        assertFalse(a.exists() || b.exists());

        PhotoGalleryActivity v = start(PhotoGalleryActivity.class, new Intent().putExtra("position", 0).putExtra("album_id", album));
        assertEquals("1/2", title(v));
        v.findViewById(R.id.photo_navi_next).performClick();
        Start.settle();
        assertEquals("2/2", title(v));
        // _id DESC: position 1 is the older row, a
        shadowOf(v).clickMenuItem(R.id.restore);
        Start.confirm();
        assertArrayEquals(aBytes, Files.readAllBytes(a.toPath()));
        assertFalse(b.exists());
        assertEquals("1/1", title(v));
        shadowOf(v).clickMenuItem(R.id.delete);
        Start.confirm();
        assertFalse(b.exists());
        assertEquals(0, count(Safebox.Image.CONTENT_URI, "e_album_id=?", "" + album));
        assertEquals(0, albumInt(album, "image_num"));
        assertTrue(v.isFinishing());
    }

    // ---- chosen photos of an album grid -------------------------------------------------
    @Test
    public void gridShowsDetailsRestoresAndDeletesChosenPhotos() throws Exception {
        long album = newAlbum();
        File a = picture("DCIM/G" + album + "/a.jpg", Color.MAGENTA);
        File b = picture("DCIM/G" + album + "/b.jpg", Color.WHITE);
        byte[] bBytes = Files.readAllBytes(b.toPath());
        hide(album, a);
        ImageGridActivity grid = start(ImageGridActivity.class, new Intent().putExtra("album_id", album).putExtra("album_name", "x"));
        shadowOf(grid).clickMenuItem(R.id.menu_detail);
        tapCellAt(grid, 0);
        // _id DESC: b, hidden last, comes first
        assertEquals(b.getPath(), ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.path_result)).getText().toString());
        grid.onBackPressed();
        shadowOf(grid).clickMenuItem(R.id.menu_select);
        tapCellAt(grid, 0);
        action(grid, R.id.action3);
        Start.confirm();
        assertArrayEquals(bBytes, Files.readAllBytes(b.toPath()));
        shadowOf(grid).clickMenuItem(R.id.menu_select);
        tapCellAt(grid, 0);
        action(grid, R.id.action1);
        Start.confirm();
        assertFalse(a.exists());
        assertEquals(0, count(Safebox.Image.CONTENT_URI, "e_album_id=?", "" + album));
    }

    // ---- camera ------------------------------------------------------------------------------
    @Test
    public void cameraCaptureLandsInTheAlbum() throws Exception {
        long album = newAlbum();
        StartCameraActivity cam = start(StartCameraActivity.class,
                new Intent().putExtra("capture_mode", 0).putExtra("album_id", album));
        Intent capture = shadowOf(cam).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePicture(shot, Color.CYAN);
        shadowOf(cam).receiveResult(capture, Activity.RESULT_OK, null);
        Start.confirm();
        assertFalse(shot.exists());
        assertEquals(1, count(Safebox.Image.CONTENT_URI, "e_album_id=? AND o_path=?", "" + album,
                ext + "/DCIM/SafeBox/" + shot.getName()));
        assertTrue(cam.isFinishing());
        // a capture that is no picture can't be hidden: it is told as a failure and stays
        cam = start(StartCameraActivity.class, new Intent().putExtra("capture_mode", 0).putExtra("album_id", album));
        capture = shadowOf(cam).getNextStartedActivityForResult().intent;
        shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(shot.toPath(), "not a picture".getBytes());
        shadowOf(cam).receiveResult(capture, Activity.RESULT_OK, null);
        Start.confirm();
        assertEquals(ctx.getString(R.string.encode_fail, 1), ShadowToast.getTextOfLatestToast());
        assertTrue(shot.exists());
        assertEquals(1, count(Safebox.Image.CONTENT_URI, "e_album_id=?", "" + album));
    }

    // ---- videos ------------------------------------------------------------------------------
    @Test
    public void videoIsHiddenPlayedSealedAndRestored() throws Exception {
        File clip = new File(ext, "Movies/M" + System.nanoTime() + "/clip.mp4");
        byte[] bytes = randomBytes(5000, 7);
        String ePath = hideVideo(clip, bytes);
        assertFalse(clip.exists());

        ImageGridActivity videos = start(ImageGridActivity.class, new Intent().putExtra("type_fragment", 1));
        tapCellAt(videos, position(grid(videos), ePath));
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertArrayEquals(bytes, Files.readAllBytes(new File(play.getData().getPath()).toPath()));
        assertEquals(1, count(Safebox.Video.CONTENT_URI, "data1=?", "1"));
        last.pause().resume();
        Start.settle();
        assertTrue(new File(ePath).isFile());
        assertFalse(new File(play.getData().getPath()).exists());
        assertEquals(0, count(Safebox.Video.CONTENT_URI, "data1=?", "1"));

        shadowOf(videos).clickMenuItem(R.id.menu_select);
        tapCellAt(videos, position(grid(videos), ePath));
        action(videos, R.id.action2);
        Start.confirm();
        assertArrayEquals(bytes, Files.readAllBytes(clip.toPath()));
        assertFalse(new File(ePath).exists());
    }

    @Test
    public void videoWithoutExtensionIsPlayedAndSealedAgain() throws Exception {
        File clip = new File(ext, "Movies/N" + System.nanoTime() + "/clip");
        byte[] bytes = randomBytes(5000, 9);
        String ePath = hideVideo(clip, bytes);
        ImageGridActivity videos = start(ImageGridActivity.class, new Intent().putExtra("type_fragment", 1));
        tapCellAt(videos, position(grid(videos), ePath));
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertArrayEquals(bytes, Files.readAllBytes(new File(play.getData().getPath()).toPath()));
        last.pause().resume();
        Start.settle();
        assertEquals("InfocusSafebox", new String(Files.readAllBytes(new File(ePath).toPath()), 0, 14, "UTF-8"));
        assertFalse(new File(ePath + "_H").exists());
        DecryptUtils de = new DecryptUtils();
        assertTrue(de.init(ctx, ePath, 1, 1, clip.getPath()));
        de.doDecrypt();
        assertArrayEquals(bytes, Files.readAllBytes(clip.toPath()));
    }

    @Test
    public void videoWhoseEncodedNameWouldHoldASlashIsHidden() throws Exception {
        File f = new File(ext, "Movies/G" + System.nanoTime() + "/\u5e7f\u5dde.mp4");
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[4000];
        new java.util.Random(3).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        EncryptUtils en = new EncryptUtils(1);
        assertTrue(en.init(ctx, f.getPath(), EncryptUtils.VIDEO));
        en.onEnd();
        try (Cursor c = cr.query(Safebox.Video.CONTENT_URI, null, "o_path=?", new String[] { f.getPath() }, null)) {
            assertTrue(c.moveToFirst());
            DecryptUtils de = new DecryptUtils();
            assertTrue(de.init(ctx, c.getString(c.getColumnIndex("e_path")), 1, 1, f.getPath()));
            de.doDecrypt();
        }
        assertArrayEquals(bytes, Files.readAllBytes(f.toPath()));
    }

    // ---- rules beneath: vault format and names --------------------------------------------
    @Test
    public void vaultFormatRoundTripsSmallAndLargeFilesUnderEncodedNames() throws Exception {
        for (int size : new int[] { 300, 4000 }) {
            File f = new File(ext, "Movies/r" + size + "/" + (size < 1024 ? "tiny.mp4" : "a".repeat(70) + ".mp4"));
            f.getParentFile().mkdirs();
            byte[] bytes = new byte[size];
            new java.util.Random(size).nextBytes(bytes);
            Files.write(f.toPath(), bytes);
            EncryptUtils en = new EncryptUtils(1);
            assertTrue(en.init(ctx, f.getPath(), EncryptUtils.VIDEO));
            en.onEnd();
            File vault;
            try (Cursor c = cr.query(Safebox.Video.CONTENT_URI, null, "o_path=?", new String[] { f.getPath() }, null)) {
                assertTrue(c.moveToFirst());
                vault = new File(c.getString(c.getColumnIndex("e_path")));
            }
            String plain = new String(android.util.Base64.decode(vault.getName(), 0), "UTF-8");
            // a short name is kept with the time; one of 80 bytes or more is replaced by the time
            assertEquals(size < 1024, plain.startsWith(f.getName() + "$$"));
            assertTrue(plain.matches(size < 1024 ? ".*\\$\\$\\d+" : "\\d+"));
            byte[] head = Files.readAllBytes(vault.toPath());
            assertEquals("InfocusSafebox", new String(head, 0, 14, "UTF-8"));
            assertFalse(f.exists());
            DecryptUtils de = new DecryptUtils();
            assertTrue(de.init(ctx, vault.getPath(), 1, 1, f.getPath()));
            de.doDecrypt();
            assertArrayEquals(bytes, Files.readAllBytes(f.toPath()));
            cr.delete(Safebox.Video.CONTENT_URI, "e_path=?", new String[] { vault.getPath() });
        }
    }

    // ---- helpers -----------------------------------------------------------------------------
    private <T extends Activity> T start(Class<T> c, Intent i) {
        last = Robolectric.buildActivity(c, i.setClass(ctx, c).putExtra("launchByMyself", true)).setup();
        Start.settle();
        return c.cast(last.get());
    }

    private void createAlbum(AlbumGridActivity a, String name) {
        shadowOf(a).clickMenuItem(R.id.menu_pickphoto);
        Start.settle();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview_album);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Start.settle();
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.findViewById(R.id.nameEditText)).setText(name);
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    /** Presses OK on the task dialog and waits for the task to report. */
    private void assertSuccessDialog() {
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.encode_success), shadowOf(ok).getTitle().toString());
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    private FileSelectActivity pickPhotos(long album) {
        return start(FileSelectActivity.class, new Intent().putExtra("file_type", 0).putExtra("album_id", album)
                .putExtra("album_name", "x"));
    }

    private void hide(long album, File inFolder) {
        FileSelectActivity pick = pickPhotos(album);
        selectFolderOf(pick, inFolder);
        action(pick, R.id.action1);
        Start.confirm();
        assertSuccessDialog();
    }

    /** Ticks the folder row holding f (ticking selects a folder; a tap opens it). */
    private void selectFolderOf(FileSelectActivity pick, File f) {
        AbsListView g = grid(pick);
        g.getAdapter().getView(folderPos(g, f), null, g).findViewById(R.id.checkbox_icon).performClick();
        Start.settle();
    }

    private int folderPos(AbsListView g, File f) {
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) g.getAdapter().getItem(i);
            if (new File(c.getString(c.getColumnIndex("_data"))).getParent().equals(f.getParent())) {
                return i;
            }
        }
        throw new AssertionError("no folder row for " + f);
    }

    private AbsListView grid(Activity a) {
        return (AbsListView) a.findViewById(R.id.grid_view);
    }

    private int position(AbsListView g, String ePath) {
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) g.getAdapter().getItem(i);
            if (ePath.equals(c.getString(c.getColumnIndex("e_path")))) {
                return i;
            }
        }
        return -1;
    }

    private void tapAlbum(Activity a, long id) {
        AbsListView g = grid(a);
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            if (g.getAdapter().getItemId(i) == id) {
                tapCellAt(a, i);
                return;
            }
        }
        fail("no album " + id);
    }

    private void tapCellAt(Activity a, int i) {
        AbsListView g = grid(a);
        g.performItemClick(g.getAdapter().getView(i, null, g), i, g.getAdapter().getItemId(i));
        Start.settle();
    }

    private void action(Activity a, int id) {
        a.getActionBar().getCustomView().findViewById(id).performClick();
        Start.settle();
    }

    private String title(Activity a) {
        return ((TextView) a.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }

    private File picture(String path, int color) throws Exception {
        File f = new File(ext, path);
        writePicture(f, color);
        media(f, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        return f;
    }

    private void writePicture(File f, int color) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void media(File f, Uri table) {
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        cr.insert(table, v);
    }

    private long newAlbum() {
        ContentValues v = new ContentValues();
        v.put("album_name", "T" + System.nanoTime() % 1000000);
        return Long.parseLong(cr.insert(Safebox.Album.CONTENT_URI, v).getLastPathSegment());
    }

    private long albumId(String name) {
        try (Cursor c = cr.query(Safebox.Album.CONTENT_URI, null, "album_name=?", new String[] { name }, null)) {
            return c.moveToFirst() ? c.getLong(c.getColumnIndex("_id")) : -1;
        }
    }

    private int albumInt(long album, String column) {
        try (Cursor c = cr.query(Safebox.Album.CONTENT_URI, null, "_id=?", new String[] { "" + album }, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(c.getColumnIndex(column));
        }
    }

    private static byte[] randomBytes(int size, long seed) {
        byte[] bytes = new byte[size];
        new java.util.Random(seed).nextBytes(bytes);
        return bytes;
    }

    /** Writes the clip, hides it through the video picker as a user does, and gives its vault path. */
    private String hideVideo(File clip, byte[] bytes) throws Exception {
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), bytes);
        media(clip, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        FileSelectActivity pick = start(FileSelectActivity.class, new Intent().putExtra("file_type", 1));
        selectFolderOf(pick, clip);
        action(pick, R.id.action1);
        Start.confirm();
        try (Cursor c = cr.query(Safebox.Video.CONTENT_URI, null, "o_path=?", new String[] { clip.getPath() }, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndex("e_path"));
        }
    }

    private int count(Uri uri, String where, String... args) {
        try (Cursor c = cr.query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void emptyAlbumDrawnInACoveredAlbumsCellShowsNoCover() throws Exception {
        long full = newAlbum();
        long empty = newAlbum();
        hide(full, picture("DCIM/C" + full + "/a.jpg", Color.RED));
        AlbumGridActivity a = start(AlbumGridActivity.class, new Intent().putExtra("type_fragment", 4));
        AbsListView g = grid(a);
        int pFull = -1, pEmpty = -1;
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            if (g.getAdapter().getItemId(i) == full) pFull = i;
            if (g.getAdapter().getItemId(i) == empty) pEmpty = i;
        }
        View cell = g.getAdapter().getView(pFull, null, g);
        assertNotNull(((ViewHolder) cell.getTag()).strPath);
        cell = g.getAdapter().getView(pEmpty, cell, g); // the cell is reused for the empty album
        assertNull(((ViewHolder) cell.getTag()).strPath);
    }

    @Test
    public void cameraShotIsHiddenAfterARotationBeforeOk() throws Exception {
        long album = newAlbum();
        StartCameraActivity cam = start(StartCameraActivity.class,
                new Intent().putExtra("capture_mode", 0).putExtra("album_id", album));
        Intent capture = shadowOf(cam).getNextStartedActivityForResult().intent;
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePicture(shot, Color.CYAN);
        shadowOf(cam).receiveResult(capture, Activity.RESULT_OK, null);
        Start.settle();
        last.recreate();
        Start.confirm();
        assertFalse(shot.exists());
        assertEquals(1, count(Safebox.Image.CONTENT_URI, "e_album_id=?", "" + album));
    }

    @Test
    public void videoLeftPlayingIsSealedAndUnflaggedOnTheNextVisit() throws Exception {
        File clip = new File(ext, "Movies/R" + System.nanoTime() + "/clip.mp4");
        String ePath = hideVideo(clip, randomBytes(5000, 7));
        ImageGridActivity videos = start(ImageGridActivity.class, new Intent().putExtra("type_fragment", 1));
        tapCellAt(videos, position(grid(videos), ePath));
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(1, count(Safebox.Video.CONTENT_URI, "data1=?", "1"));
        last.pause().stop().destroy();
        start(ImageGridActivity.class, new Intent().putExtra("type_fragment", 1));
        assertTrue(new File(ePath).isFile());
        assertFalse(new File(play.getData().getPath()).exists());
        assertEquals(0, count(Safebox.Video.CONTENT_URI, "data1=?", "1"));
    }
}
