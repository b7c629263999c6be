package com.melrolia.safebox.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.lock.pwdchecker.PwdChecker;
import com.melrolia.safebox.lock.widget.LockPatternView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The lock view over a locked app that comes to the front. */
@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {
    private static final String CHAT = "com.example.chat";
    private Application app;
    private AppLockService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The security database lives on the storage, which outlasts a test: start with no lock.
        app.getContentResolver().delete(Uri.parse("content://com.melrolia.safebox.provider/security"), null, null);
        ContentValues v = new ContentValues();
        v.put("app_packagename", CHAT);
        v.put("app_type", "chat");
        app.getContentResolver().insert(ApplockDataProvider.URI_APPLOCK, v);
        // The phone reports the locked app as the one in front.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(CHAT)
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2).setLastTimeUsed(1000).build());
    }

    @After
    public void stopService() {
        app.sendOrderedBroadcast(new Intent("com.melrolia.safebox.applock.stopservice"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /** Lets the service's watch thread see the front app and the main looper add the view. */
    private View waitForLockView() throws InterruptedException {
        for (int i = 0; i < 60 && overlays().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, overlays().size());
        return overlays().get(0);
    }

    /** As the lock screen does: the first read makes the security row, then the lock is saved. */
    private void setLock(int quality, String pwd) {
        PwdChecker.isPasswordSet(app);
        PwdChecker.savePwd(app, quality, pwd, false);
    }

    private static List<LockPatternView.Cell> cells(String digits) {
        List<LockPatternView.Cell> l = new ArrayList<LockPatternView.Cell>();
        for (char c : digits.toCharArray()) l.add(LockPatternView.Cell.of((c - '1') / 3, (c - '1') % 3));
        return l;
    }

    private String header(View v) {
        return ((TextView) v.findViewById(R.id.headerText)).getText().toString();
    }

    @Test
    public void patternLockCoversLockedAppUntilRightPattern() throws Exception {
        setLock(65536, "12369");
        service = Robolectric.setupService(AppLockService.class);
        View v = waitForLockView();
        assertNotNull(v.findViewById(R.id.lockPattern));

        service.onPatternDetected(cells("14789"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.lockpattern_need_to_unlock_wrong), header(v));
        assertEquals(1, overlays().size());

        service.onPatternDetected(cells("12369"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void passwordLockKeepsWrongEntryCancelGoesHomeRightOneUnlocks() throws Exception {
        setLock(262144, "abc123");
        service = Robolectric.setupService(AppLockService.class);
        View v = waitForLockView();
        TextView entry = (TextView) v.findViewById(R.id.password_entry);

        entry.setText("abc124");
        v.findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.lockpattern_need_to_unlock_wrong), header(v));
        assertEquals(1, overlays().size());

        v.findViewById(R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        entry.setText("abc123");
        v.findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void fiveWrongPatternsLockInputForAWhile() throws Exception {
        setLock(65536, "12369");
        service = Robolectric.setupService(AppLockService.class);
        View v = waitForLockView();
        LockPatternView pattern = (LockPatternView) v.findViewById(R.id.lockPattern);
        service.onPatternDetected(cells("123")); // too short: not counted
        for (int i = 0; i < 4; i++) service.onPatternDetected(cells("14789"));
        assertTrue(pattern.isEnabled());
        service.onPatternDetected(cells("14789"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pattern.isEnabled());
        assertEquals(app.getString(R.string.lockpattern_too_many_failed_confirmation_attempts_header), header(v));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertTrue(pattern.isEnabled());
        assertEquals(app.getString(R.string.lockpattern_need_to_unlock), header(v));
    }

    @Test
    public void stoppingTheServiceTakesTheLockViewAway() throws Exception {
        setLock(65536, "12369");
        org.robolectric.android.controller.ServiceController<AppLockService> c =
                Robolectric.buildService(AppLockService.class).create();
        service = c.get();
        waitForLockView();
        c.destroy(); // as the system does once the service has stopped itself
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void alarmRestartsServiceOnlyWhileAnAppIsLocked() {
        Intent tick = new Intent("com.melrolia.safebox.applock.alarmmanage");
        new AlarmReceiver().onReceive(app, tick);
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        app.getContentResolver().delete(ApplockDataProvider.URI_APPLOCK, null, null);
        new AlarmReceiver().onReceive(app, tick);
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void defaultSecurityRowOfServiceSetsNoFakePassword() {
        service = Robolectric.setupService(AppLockService.class);
        assertFalse(PwdChecker.checkSetFakePwd(app));
        assertFalse(PwdChecker.isPasswordSet(app));
    }
}
