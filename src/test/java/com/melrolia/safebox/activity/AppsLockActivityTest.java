package com.melrolia.safebox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.applock.AppLockService;
import com.melrolia.safebox.applock.ApplockDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Choose the apps to lock. */
@RunWith(RobolectricTestRunner.class)
public class AppsLockActivityTest {
    private Application app;
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The phone's storage, which BaseActivity requires.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("internal",
                app.getExternalFilesDir(null), "Internal", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).build());
        addLauncherApp("com.example.chat", "Chat", "android.intent.category.APP_MESSAGING"); // advised by category
        addLauncherApp("com.android.mms", "Messages", null);                                // advised by package
        addLauncherApp("com.example.notes", "Notes", null);
    }

    private void addLauncherApp(String pkg, CharSequence label, String category) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        ri.nonLocalizedLabel = label;
        ri.filter = new IntentFilter(Intent.ACTION_MAIN);
        ri.filter.addCategory(Intent.CATEGORY_LAUNCHER);
        if (category != null) ri.filter.addCategory(category);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    private void grantUsageAccess() {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.notes")
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2).setLastTimeUsed(1).build());
    }

    private ActivityController<AppsLockActivity> open() {
        // As MainActivity.startActivity2 sends it.
        Intent i = new Intent(app, AppsLockActivity.class).putExtra("launchByMyself", true);
        ActivityController<AppsLockActivity> c = Robolectric.buildActivity(AppsLockActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) c.get().findViewById(R.id.app_list);
        return c;
    }

    /** The rows as the list shows them: app label, "+advised" when flagged, "#" for a header. */
    private List<String> rows() {
        List<String> out = new ArrayList<String>();
        ListAdapter a = list.getAdapter();
        for (int p = 0; p < a.getCount(); p++) {
            View v = a.getView(p, null, list);
            TextView name = (TextView) v.findViewById(R.id.apps_name);
            if (name == null) { out.add("#"); continue; }
            out.add(name.getText() + (v.findViewById(R.id.is_advice).getVisibility() == View.VISIBLE ? "+advised" : ""));
        }
        return out;
    }

    private void tapLock(String label) {
        ListAdapter a = list.getAdapter();
        for (int p = 0; p < a.getCount(); p++) {
            View v = a.getView(p, null, list);
            TextView name = (TextView) v.findViewById(R.id.apps_name);
            if (name != null && label.equals(name.getText().toString())) {
                v.findViewById(R.id.apps_is_selected).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private List<String> lockedPackages() {
        List<String> out = new ArrayList<String>();
        Cursor c = app.getContentResolver().query(ApplockDataProvider.URI_APPLOCK, null, null, null, "_id");
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("app_packagename")));
        c.close();
        return out;
    }

    @Test
    public void withoutUsageAccessAsksForIt() {
        open();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.applock_start_prompt), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void listsAppsLocksTwoUnlocksThemAndStopsTheService() {
        grantUsageAccess();
        open();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.advice_lock_settings_prompt), shadowOf(d).getMessage().toString());
        assertTrue(d.findViewById(R.id.checkbox).isShown()); // the tips view shows its checkbox alone
        assertFalse(d.findViewById(R.id.tips).isShown() || d.findViewById(R.id.privacy_statement).isShown());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertEquals(Arrays.asList("#", "#", "Messages+advised", "Chat+advised", "Notes"), rows());

        tapLock("Chat");
        tapLock("Notes");
        assertEquals(Arrays.asList("com.example.chat", "com.example.notes"), lockedPackages());
        assertEquals(Arrays.asList("#", "Chat", "Notes", "#", "Messages+advised"), rows());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppLockService.class.getName(), started.getComponent().getClassName());
        assertEquals(5000, shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().interval);
        AppLockService service = Robolectric.buildService(AppLockService.class, started).create().get();

        tapLock("Chat");
        assertEquals(Arrays.asList("com.example.notes"), lockedPackages());
        assertEquals(Arrays.asList("#", "Notes", "#", "Chat+advised", "Messages+advised"), rows());
        tapLock("Notes");
        assertTrue(lockedPackages().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void appWithAStyledLabelIsListed() {
        SpannableString label = new SpannableString("Maps");
        label.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 4, 0);
        addLauncherApp("com.example.maps", label, null);
        grantUsageAccess();
        open();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(rows().contains("Maps"));
    }

    @Test
    public void lockingSettingsWhileTheListLoadsListsEachAppOnce() {
        grantUsageAccess();
        List<Runnable> tasks = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Intent i = new Intent(app, AppsLockActivity.class).putExtra("launchByMyself", true);
        list = (ListView) Robolectric.buildActivity(AppsLockActivity.class, i).setup().get().findViewById(R.id.app_list);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (!tasks.isEmpty()) tasks.remove(0).run(); // the first load queues its rows behind the answer
        shadowOf(Looper.getMainLooper()).runOneTask(); // the answer reloads both lists
        while (!tasks.isEmpty()) tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("#", "#", "Messages+advised", "Chat+advised", "Notes"), rows());
    }

    @Test
    public void recycledHeaderShowsTheNoLockedAppsText() {
        grantUsageAccess();
        open();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ListAdapter a = list.getAdapter();
        View second = a.getView(1, null, list); // "not added" header: description and divider hidden
        View first = a.getView(0, second, list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.none_description_label).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.top_divider_simple).getVisibility());
    }
}
