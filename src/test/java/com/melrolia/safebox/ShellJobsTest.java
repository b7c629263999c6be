package com.melrolia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.melrolia.safebox.activity.*;
import com.melrolia.safebox.lock.pwdchecker.ConfirmLockPasswordFragment;
import com.melrolia.safebox.lock.pwdchecker.PwdChecker;
import com.melrolia.safebox.share.ShareSolveActivity;
import com.melrolia.safebox.lock.pwdchecker.ChooseLockGenericFragment;
import com.melrolia.safebox.lock.pwdchecker.InstructionFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The start and the shell, from the launcher's intent as the host sends it. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    private static final String PIN = "4826";
    private android.app.Application app;

    @Before
    public void freshPhone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN, true);
        new java.io.File(com.melrolia.safebox.util.Utils.DB_DIR, "Safebox.db").delete();
        ReflectionHelpers.setStaticField(com.melrolia.safebox.service.SafeboxKeyGuard.class, "mInstance", null);
        Start.phone();
    }

    private static Activity idle(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static Fragment top(Activity a) {
        return idle(a).getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(a);
    }

    private static void enter(Activity a, String text) {
        ((EditText) a.findViewById(R.id.password_entry)).setText(text);
        click(a, R.id.next_button);
    }

    private Activity launch() {
        return Start.follow(Start.build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    private static Activity agree(Activity tips) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return Start.follow(tips);
    }

    /** On the lock screen that asks for a first lock: a PIN, entered twice, question skipped. */
    private static Activity setPin(Activity lock, String pin) {
        click(lock, R.id.next_button);
        ChooseLockGenericFragment g = (ChooseLockGenericFragment) top(lock);
        g.onPreferenceTreeClick(g.getPreferenceScreen(), g.findPreference("unlock_set_pin"));
        top(lock);
        enter(lock, pin);
        enter(lock, pin);
        click(lock, R.id.footerLeftButton); // skip the question
        return Start.follow(lock);
    }

    /** Fresh install: tips agreed, a first PIN set; returns the main screen. */
    private Activity firstRun() {
        return setPin(agree(launch()), PIN);
    }

    /** Follows an entry to the lock screen and enters the PIN there. */
    private static Activity unlock(Activity entry, String pin) {
        Activity lock = Start.follow(entry);
        assertTrue(top(lock) instanceof ConfirmLockPasswordFragment);
        enter(lock, pin);
        return Start.follow(lock);
    }

    /** Taps a view, follows to the screen it opens, checks it, and comes back. */
    private static void opens(Activity from, Runnable tap, Class<?> screen) {
        tap.run();
        Activity s = Start.follow(from);
        assertEquals(screen, s.getClass());
        assertFalse(s.isFinishing());
        s.finish();
        assertEquals(from, Start.follow(s));
    }

    private static Runnable tile(final Activity a, final int id) {
        return new Runnable() {
            public void run() {
                a.findViewById(id).performClick();
            }
        };
    }

    private static Runnable row(final Activity a, final int pos) {
        return new Runnable() {
            public void run() {
                ListView l = (ListView) a.findViewById(R.id.left_drawer);
                l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
            }
        };
    }

    @Test
    public void tipsThenLockAsksForALockThenMainScreen() {
        assertEquals(R.drawable.ic_safebox, app.getApplicationInfo().icon);
        Activity a = launch();
        assertTrue(a instanceof PrivacyStatementTipsActivity);
        View tips = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tips);
        assertTrue(tips.isShown());
        assertTrue(((View) tips.getParent()).findViewById(R.id.privacy_statement).isShown());
        Activity lock = agree(a);
        assertTrue(lock instanceof com.melrolia.safebox.lock.pwdchecker.MainActivity);
        assertTrue(top(lock) instanceof InstructionFragment);
        assertTrue(setPin(lock, PIN) instanceof MainActivity);
    }

    @Test
    public void pinEnteredShowsTheTilesWhichOpenTheirScreens() {
        firstRun().finish();
        Activity main = unlock(launch(), PIN); // no tips the second time
        assertTrue(main instanceof MainActivity);
        for (int id : new int[]{R.id.main_page_image, R.id.main_page_video, R.id.main_page_folder,
                R.id.main_page_passsword, R.id.main_page_lock}) {
            assertTrue(main.findViewById(id).isShown());
        }
        assertEquals(View.GONE, main.findViewById(R.id.main_page_friend).getVisibility()); // no private DB
        opens(main, tile(main, R.id.main_page_image), AlbumGridActivity.class);
        opens(main, tile(main, R.id.main_page_video), ImageGridActivity.class);
        opens(main, tile(main, R.id.main_page_folder), FileEnActivity.class);
        opens(main, tile(main, R.id.main_page_passsword), PwdBkMainActivity.class);
        opens(main, tile(main, R.id.main_page_lock), AppsLockActivity.class);
        opens(main, row(main, 0), HideStartActivity.class);
        opens(main, row(main, 1), SettingActivity.class);
        opens(main, row(main, 2), EvenwellAboutActivity.class); // not an FIH phone
    }

    @Test
    public void disguisePinOpensTheDecoy() {
        firstRun().finish();
        PwdChecker.savePwd(app, 131072, "5555", true);
        assertTrue(unlock(launch(), "5555") instanceof MainFakeActivity);
    }

    @Test
    public void settingsSetTheTimeoutAfterWhichTheLockComesBack() {
        Activity main = firstRun();
        row(main, 1).run();
        Activity settings = Start.follow(main);
        ListPreference p = (ListPreference) ((PreferenceFragment) top(settings)).findPreference("timeout_preference");
        p.getOnPreferenceChangeListener().onPreferenceChange(p, p.getEntryValues()[0]); // 30 seconds, as its dialog hands on
        assertEquals(30000, SettingPreference.getTimeout(app));
        settings.finish();
        assertEquals(main, Start.follow(settings));
        ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
        t.topActivity = main.getComponentName(); // the phone reports the safe box in front
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(t));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(main, Start.follow(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(main, unlock(main, PIN));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // and at once when the screen goes off
        assertEquals(main, unlock(main, PIN));
    }

    @Test
    public void lockComesBackAfterTheTimeoutWhenTheTaskLookupFails() {
        Activity main = firstRun();
        SettingPreference.setTimeout(app, 30000);
        com.melrolia.safebox.service.SafeboxKeyGuard.getInstance(app).kickdog();
        // the phone gives no running tasks (Robolectric's default: an empty list)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(main, unlock(main, PIN));
    }

    @Test
    public void feedbackWithoutAnEmailAppDoesNotCrash() {
        Activity main = firstRun();
        row(main, 2).run();
        Activity about = Start.follow(main);
        assertEquals(EvenwellAboutActivity.class, about.getClass());
        shadowOf(app).checkActivities(true);
        about.findViewById(R.id.imageView_feedback).performClick();
        about.findViewById(R.id.textView_feedback).performClick();
        assertFalse(about.isFinishing());
    }

    @Test
    public void hidingTheIconDisablesTheEntriesAndTheCodeCanChange() throws Exception {
        Activity main = firstRun();
        row(main, 0).run();
        Activity hide = Start.follow(main);
        ((Switch) hide.findViewById(R.id.switchBtn)).setChecked(true);
        PackageManager pm = app.getPackageManager();
        for (Class<?> c : new Class<?>[]{AppLoader.class, ShareSolveActivity.class}) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(app, c)));
        }
        opens(hide, tile(hide, R.id.browser), BrowserActivity.class);
        // the page put on the storage links to the hidden app's browser entry
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "safebox.html").toPath()), "UTF-8"));
        assertTrue(link.find());
        assertEquals(BrowserStartActivity.class.getName(), pm.resolveActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(link.group(1))).addCategory(Intent.CATEGORY_BROWSABLE), 0).activityInfo.name);
        hide.findViewById(R.id.contacts).performClick();
        Activity number = Start.follow(hide);
        ((EditText) number.findViewById(R.id.setnumber)).setText("*7788");
        click(number, R.id.btn_dial_ok);
        assertEquals(hide, Start.follow(number));
        assertTrue(((TextView) hide.findViewById(R.id.start_items_text)).getText().toString().contains("*7788"));
        assertFalse(call("#1234"));
        assertTrue(call("*7788"));
    }

    /** Dials a number; true when that started BrowserStartActivity. */
    private boolean call(String number) {
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).peekNextStartedActivity();
        return i != null && BrowserStartActivity.class.getName().equals(i.getComponent().getClassName());
    }

    @Test
    public void dialCodeReopensThroughTheLock() {
        firstRun().finish();
        assertTrue(call("#1234"));
        assertTrue(unlock(Start.build(shadowOf(app).getNextStartedActivity()), PIN) instanceof MainActivity);
    }

    @Test
    public void apiActivityStartsTheCallersActionAfterUnlock() {
        firstRun().finish();
        Bundle param = new Bundle();
        param.putString("k", "v");
        Activity api = unlock(Start.build(new Intent(app, APIActivity.class)
                .putExtra("action", "com.example.caller.SHOW").putExtra("param", param)), PIN);
        assertTrue(api instanceof APIActivity);
        IntentForResult i = shadowOf(api).getNextStartedActivityForResult();
        assertEquals("com.example.caller.SHOW", i.intent.getAction());
        assertEquals("v", i.intent.getBundleExtra("param").getString("k"));
        shadowOf(api).receiveResult(i.intent, Activity.RESULT_OK, new Intent().putExtra("picked", "x")); // the caller's screen is done
        assertEquals(Activity.RESULT_OK, shadowOf(api).getResultCode());
        assertEquals("x", shadowOf(api).getResultIntent().getStringExtra("picked"));
        assertTrue(api.isFinishing());
        PwdChecker.savePwd(app, 131072, "5555", true); // the disguise PIN opens the decoy, which stays
        assertTrue(unlock(Start.build(new Intent(app, APIActivity.class).putExtra("action", "x")), "5555") instanceof MainFakeActivity);
    }
}
