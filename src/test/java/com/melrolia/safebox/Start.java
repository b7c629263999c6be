package com.melrolia.safebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of a start (no app logic): the manifest's launcher Activity under the manifest's
 * Application on a device with an external storage volume; each Activity the app starts is built in
 * turn (results handed back to the caller) until one waits for the user. Each screen goes to
 * target/start/NN-Name.png and its texts to stdout. Run: mvn -o test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private static final Deque<Object[]> callers = new ArrayDeque<>(); // {caller, IntentForResult}
    private static int shots;
    private static boolean record;

    @Test
    public void start() {
        phone();
        record = true;
        Context app = RuntimeEnvironment.getApplication();
        follow(build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    /** What a phone has: a primary external storage volume, and a MediaStore. */
    /** Runs the main looper, giving background tasks and loaders time to post back. */
    public static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Confirms the latest dialog and waits out the task's progress dialog (slower on a busy machine). */
    public static void confirm() {
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 250 && (i == 0 || ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            settle();
        }
    }

    public static void phone() {
        Context app = RuntimeEnvironment.getApplication();
        controllers.clear();
        record = false;
        callers.clear();
        File ext = new File(app.getFilesDir().getParentFile(), "sdcard");
        ext.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(ext.toPath());
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", ext, "Phone", UserHandle.getUserHandleForUid(0), "mounted")
                .setIsPrimary(true).setIsRemovable(false).setIsEmulated(true).build());
        ShadowStatFs.registerStats(ext, 100000, 50000, 50000);
        Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, "media");
    }

    /** Builds the Activity an intent names, explicitly or through the manifest's filters. */
    public static Activity build(Intent i) {
        try {
            String name = i.getComponent() != null ? i.getComponent().getClassName()
                    : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo.name;
            ActivityController<? extends Activity> c = Robolectric
                    .buildActivity(Class.forName(name).asSubclass(Activity.class), i).setup();
            controllers.put(c.get(), c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the app itself holds the Activity (another app's stays for the caller to read). */
    public static boolean ours(Intent i) {
        Context app = RuntimeEnvironment.getApplication();
        android.content.pm.ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
        return i.getComponent() != null ? i.getComponent().getPackageName().equals(app.getPackageName())
                : r != null && r.activityInfo.packageName.equals(app.getPackageName());
    }

    /** Follows the Activities started from a until one waits for the user; returns that one. */
    public static Activity follow(Activity a) {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            show(a);
            IntentForResult next = shadowOf(a).peekNextStartedActivityForResult();
            ActivityController<? extends Activity> c = controllers.get(a);
            if (next != null && ours(next.intent)) {
                shadowOf(a).getNextStartedActivityForResult();
                c.pause();
                if (next.requestCode >= 0 && !a.isFinishing()) callers.push(new Object[]{a, next});
                Activity b = build(new Intent(next.intent));
                if (a.isFinishing()) c.stop().destroy(); else c.stop();
                a = b;
            } else if (a.isFinishing() && !callers.isEmpty()) {
                Object[] caller = callers.pop();
                Activity p = (Activity) caller[0];
                c.pause();
                controllers.get(p).restart().start();
                shadowOf(p).receiveResult(((IntentForResult) caller[1]).intent, shadowOf(a).getResultCode(),
                        shadowOf(a).getResultIntent());
                controllers.get(p).resume();
                c.stop().destroy();
                a = p;
            } else {
                return a;
            }
        }
    }

    /** Writes a PNG of the screen (and of a dialog over it) and prints its texts. */
    public static void show(Activity a) {
        if (!record) return;
        Dialog d = ShadowDialog.getLatestDialog();
        String name = String.format("%02d-%s", ++shots, a.getClass().getSimpleName());
        System.out.println("== " + name + (a.isFinishing() ? " (finishing)" : ""));
        png(a.getWindow().getDecorView(), name);
        Context c = d == null ? null : d.getContext();
        while (c instanceof android.content.ContextWrapper && c != a) c = ((android.content.ContextWrapper) c).getBaseContext();
        if (c == a && d.isShowing()) png(d.getWindow().getDecorView(), name + "-dialog");
    }

    private static void png(View v, String name) {
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        texts(v);
        if (v.getWidth() == 0 || v.getHeight() == 0) return;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        File f = new File("target/start/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
        }
    }
}
