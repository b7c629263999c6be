package com.melrolia.safebox.lock.pwdchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.SettingPreference;
import com.melrolia.safebox.lock.widget.LockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    private static final String A = "com.melrolia.safebox.identitycheck.";
    private static final int PATTERN = 65536, PIN = 131072, PASSWORD = 262144;

    @Before
    public void phoneHasASecureLockScreen() {
        // a phone's DevicePolicyManager caps passwords at 16 only with this feature
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN, true);
        // a fresh phone: no safe box database from an earlier test
        new java.io.File(com.melrolia.safebox.util.Utils.DB_DIR, "Safebox.db").delete();
    }

    /** The lock screen as the app starts it: from the settings (own launch) or as the key guard. */
    private static MainActivity start(String action, boolean fromSettings) {
        return controller(new Intent(action), fromSettings).get();
    }

    private static ActivityController<MainActivity> controller(Intent i, boolean fromSettings) {
        if (fromSettings) {
            i.putExtra("launchByMyself", true);
        } else {
            i.putExtra("set_password_if_none", true);
        }
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    private static Fragment top(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enter(Activity a, String text) {
        ((EditText) a.findViewById(R.id.password_entry)).setText(text);
        click(a, R.id.next_button);
    }

    /** Drags through the cells (0..8, row by row) of the pattern view on screen. */
    private static void draw(Activity a, int... cells) {
        LockPatternView v = (LockPatternView) a.findViewById(R.id.lockPattern);
        float w = v.getWidth() / 3f, h = v.getHeight() / 3f;
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(0, i, action, (c % 3 + .5f) * w, (c / 3 + .5f) * h, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int result(Activity a) {
        assertTrue(a.isFinishing());
        return shadowOf(a).getResultCode();
    }

    private static int[] cells(String pattern) {
        int[] cells = new int[pattern.length()];
        for (int i = 0; i < cells.length; i++) cells[i] = pattern.charAt(i) - '1';
        return cells;
    }

    /** Enters the current lock on a confirm screen. */
    private static void confirm(Activity a, String pwd) {
        if (top(a) instanceof ConfirmLockPatternFragment) {
            draw(a, cells(pwd));
        } else {
            enter(a, pwd);
        }
    }

    /**
     * Sets a lock from the settings' intent: first run (instruction, chooser, setter, skip the
     * question) or, with the old lock given, change it (confirm the old one first).
     */
    private static void setLock(int quality, String pwd, String old) {
        MainActivity a = start(A + "instruction", true);
        if (old == null) {
            assertTrue(top(a) instanceof InstructionFragment);
            click(a, R.id.next_button);
        } else {
            confirm(a, old);
        }
        ChooseLockGenericFragment g = (ChooseLockGenericFragment) top(a);
        String key = quality == PATTERN ? "unlock_set_pattern" : quality == PIN ? "unlock_set_pin" : "unlock_set_password";
        g.onPreferenceTreeClick(g.getPreferenceScreen(), g.findPreference(key));
        top(a);
        if (quality == PATTERN) {
            draw(a, cells(pwd));
            click(a, R.id.footerRightButton);
            draw(a, cells(pwd));
            click(a, R.id.footerRightButton);
        } else {
            enter(a, pwd);
            enter(a, pwd);
        }
        if (old == null) {
            assertTrue(top(a) instanceof SetPwdProtectionFragment);
            click(a, R.id.footerLeftButton); // skip
        }
        assertEquals(Activity.RESULT_OK, result(a));
        assertEquals(quality, PwdChecker.getQuality(a));
        assertFalse(rawColumn("p").contains(pwd));
    }

    private static MainActivity unlockScreen() {
        return start(A + "confirm_with_fake", false);
    }

    private static String rawColumn(String col) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.melrolia.safebox.provider/security"), new String[]{col}, null, null, null);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    @Test
    public void setUnlockAndChangePinPasswordPattern() {
        String[][] locks = {{"131072", "4826"}, {"262144", "secret7"}, {"65536", "12369"}};
        String old = null;
        for (String[] l : locks) {
            setLock(Integer.parseInt(l[0]), l[1], old);
            old = l[1];
            MainActivity a = unlockScreen();
            confirm(a, l[0].equals("65536") ? "15978" : "00000");
            assertFalse(a.isFinishing());
            assertEquals(a.getString(R.string.lockpattern_need_to_unlock_wrong),
                    ((TextView) a.findViewById(R.id.headerText)).getText().toString());
            confirm(a, l[1]);
            assertEquals(Activity.RESULT_OK, result(a));
        }
        // skipping the question cleared only its own first-load flag
        assertFalse(SettingPreference.getProtection1stLoad(RuntimeEnvironment.getApplication()));
        assertTrue(SettingPreference.getPwdbk1stLoad(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void fiveWrongPatternsLockInputForAWhile() {
        setLock(PATTERN, "14789", null);
        MainActivity a = unlockScreen();
        LockPatternView v = (LockPatternView) a.findViewById(R.id.lockPattern);
        for (int i = 0; i < 5; i++) {
            draw(a, 0, 1, 2, 5);
        }
        assertFalse(v.isEnabled());
        assertEquals(a.getString(R.string.lockpattern_too_many_failed_confirmation_attempts_header),
                ((TextView) a.findViewById(R.id.headerText)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(v.isEnabled());
        draw(a, cells("14789"));
        assertEquals(Activity.RESULT_OK, result(a));
    }

    @Test
    public void disguisePasswordGivesResult2AndMustDifferFromTheRealOne() {
        setLock(PIN, "4826", null);
        Intent fake = new Intent(A + "set_password").setPackage("com.melrolia.safebox").putExtra("fake_pwd", true);
        MainActivity a = controller(new Intent(fake), true).get();
        assertTrue(top(a) instanceof InstructionFragment);
        click(a, R.id.next_button);
        assertTrue(top(a) instanceof ChooseLockPasswordFragment); // same kind as the real lock
        enter(a, "4826");
        enter(a, "4826");
        assertEquals(3, ((PwdCheckerDialog) a.getFragmentManager().findFragmentByTag("dialog")).getArguments().getInt("type"));
        assertNull(PwdChecker.getPwd(a, true));

        a = controller(new Intent(fake), true).get();
        click(a, R.id.next_button);
        top(a);
        enter(a, "5555");
        enter(a, "5555");
        assertEquals(Activity.RESULT_OK, result(a));
        assertFalse(rawColumn("fp").contains("5555"));
        a = unlockScreen();
        enter(a, "5555");
        assertEquals(2, result(a));

        // a new real lock equal to the disguise one clears the disguise one
        a = start(A + "instruction", true);
        enter(a, "4826");
        ChooseLockGenericFragment g = (ChooseLockGenericFragment) top(a);
        g.onPreferenceTreeClick(g.getPreferenceScreen(), g.findPreference("unlock_set_pin"));
        top(a);
        enter(a, "5555");
        enter(a, "5555");
        assertEquals(2, ((PwdCheckerDialog) a.getFragmentManager().findFragmentByTag("dialog")).getArguments().getInt("type"));
        assertEquals("5555", PwdChecker.getPwd(a, false));
        assertNull(PwdChecker.getPwd(a, true));
    }

    @Test
    public void fingerprintDisguiseMustDifferAndAFingerGetsABackupLock() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        setLock(PIN, "4826", null);
        PwdChecker.saveFingerprint(app, 3, 1, false);
        MainActivity a = controller(new Intent(A + "set_password").putExtra("fake_pwd", true), true).get();
        top(a);
        click(a, R.id.next_button); // the fingerprint manager is asked for the disguise finger
        IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.melrolia.fingerprintmanager.LOCKSCREAM_PROMPT_ACTIVITY", ask.intent.getAction());
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("user_id", 3).putExtra("finger", 1));
        top(a);
        AlertDialog same = (AlertDialog) ((PwdCheckerDialog) a.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals(app.getString(R.string.fake_pwd_same_fingerprint_as_true),
                ((TextView) same.findViewById(android.R.id.message)).getText().toString());

        a = start(A + "instruction", true); // change the lock: the finger confirms, then a finger is chosen
        ask = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        ChooseLockGenericFragment g = (ChooseLockGenericFragment) top(a);
        g.onActivityResult(102, Activity.RESULT_OK, new Intent().putExtra("user_id", 3).putExtra("finger", 4));
        ListView list = (ListView) top(a).getView().findViewById(android.R.id.list);
        assertEquals(app.getString(R.string.fingerprint_confirm_backup_info),
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    }

    @Test
    public void questionIsSetThenAnsweredToChooseANewLock() {
        setLock(PIN, "4826", null);
        ActivityController<MainActivity> c = controller(new Intent(A + "set_protection"), true);
        MainActivity a = c.get();
        top(a);
        assertEquals(android.view.View.GONE, a.findViewById(R.id.forget_pwd).getVisibility());
        // the app goes to the background and comes back: the screen locks again, the flow goes on
        c.pause().stop().restart().start().resume();
        enter(a, "4826");
        assertTrue(top(a) instanceof SetPwdProtectionFragment);
        ((Spinner) a.findViewById(R.id.questions_list)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.answer_list)).setText("Rex");
        click(a, R.id.footerRightButton);
        assertEquals(Activity.RESULT_OK, result(a));
        assertEquals(2, PwdChecker.getPwdProtection(a).getType());
        assertNotEquals("Rex", rawColumn("ppa"));

        a = unlockScreen();
        click(a, R.id.forget_pwd);
        assertTrue(top(a) instanceof ConfirmPwdProtectionFragment);
        assertEquals(a.getString(R.string.setting_pwd_questions_3),
                ((TextView) a.findViewById(R.id.questions_custom)).getText().toString());
        ((EditText) a.findViewById(R.id.answer_list)).setText("Max");
        click(a, R.id.footerRightButton);
        assertEquals(a.getString(R.string.wrong_answer), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        ((EditText) a.findViewById(R.id.answer_list)).setText("Rex");
        click(a, R.id.footerRightButton);
        ChooseLockGenericFragment g = (ChooseLockGenericFragment) top(a);
        g.onPreferenceTreeClick(g.getPreferenceScreen(), g.findPreference("unlock_set_password"));
        top(a);
        enter(a, "n3wlock");
        enter(a, "n3wlock");
        assertEquals(Activity.RESULT_OK, result(a));
        assertEquals("n3wlock", PwdChecker.getPwd(a, false));
    }

    @Test
    public void deletedFingerprintClearsThePasswordsStoredWithIt() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        setLock(PIN, "4826", null);
        PwdChecker.saveFingerprint(app, 3, 1, false);
        PwdChecker.savePwd(app, PIN, "5555", true);
        PwdChecker.saveFingerprint(app, 3, 2, true);
        Intent deleted = new Intent().setClass(app, FingerprintReceiver.class).putExtra("user_id", 3);
        app.sendBroadcast(new Intent(deleted).putExtra("finger", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PwdChecker.getPwd(app, true));
        assertEquals("4826", PwdChecker.getPwd(app, false));
        app.sendBroadcast(new Intent(deleted).putExtra("finger", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PwdChecker.isPasswordSet(app));
    }

    @Test
    public void chooseLockPasswordChecksLengthAndCharacters() {
        String[][] cases = {
                {"131072", "482", "PIN must be at least 4 digits"},
                {"131072", "48a6", "PIN must contain only digits 0-9"},
                {"131072", "12345678901234567", "PIN must be fewer than 17 digits"},
                {"131072", "4826", null},
                {"262144", "12345", "Password must contain at least one letter"},
                {"262144", "pässwort", "Password contains an illegal character"},
                {"262144", "abc", "Password must be at least 4 characters"},
                {"262144", "abc1", null}};
        for (String[] t : cases) {
            MainActivity a = start(A + "instruction", true);
            click(a, R.id.next_button);
            ChooseLockGenericFragment g = (ChooseLockGenericFragment) top(a);
            g.onPreferenceTreeClick(g.getPreferenceScreen(),
                    g.findPreference(t[0].equals("131072") ? "unlock_set_pin" : "unlock_set_password"));
            assertEquals(t[1], t[2], ((ChooseLockPasswordFragment) top(a)).validatePassword(t[1]));
        }
    }

    @Test
    public void aFingerConfirmedQuestionSettingOpensTheQuestionScreen() {
        setLock(PIN, "4826", null);
        PwdChecker.saveFingerprint(RuntimeEnvironment.getApplication(), 3, 1, false);
        MainActivity a = controller(new Intent(A + "set_protection"), true).get();
        IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        assertTrue(top(a) instanceof SetPwdProtectionFragment);
        assertFalse(a.isFinishing());
    }

    @Test
    public void doneOnAnEmptyAnswerSavesNoQuestion() {
        setLock(PIN, "4826", null);
        MainActivity a = controller(new Intent(A + "set_protection"), true).get();
        top(a);
        enter(a, "4826");
        assertTrue(top(a) instanceof SetPwdProtectionFragment);
        ((EditText) a.findViewById(R.id.answer_list)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertEquals(-1, PwdChecker.getPwdProtection(a).getType());
    }

    @Test
    public void retryAfterATooShortSecondPatternStartsTheDrawingAgain() {
        MainActivity a = start(A + "instruction", true);
        click(a, R.id.next_button);
        ChooseLockGenericFragment g = (ChooseLockGenericFragment) top(a);
        g.onPreferenceTreeClick(g.getPreferenceScreen(), g.findPreference("unlock_set_pattern"));
        top(a);
        draw(a, cells("12369"));
        draw(a, cells("12"));
        click(a, R.id.footerLeftButton);
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.lockpattern_recording_intro_header),
                ((TextView) a.findViewById(R.id.headerText)).getText().toString());
    }
}
