package com.melrolia.safebox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.melrolia.DataCollect.Cmd.Event;
import com.melrolia.DataCollect.DataCollect;
import com.melrolia.DataCollect.DataCollectImpl;
import com.melrolia.safebox.R;
import com.melrolia.safebox.SafeboxManagerApp;
import com.melrolia.safebox.Start;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.service.SafeboxKeyGuard;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

    private SafeboxManagerApp app;

    @Before
    public void start() {
        app = (SafeboxManagerApp) RuntimeEnvironment.getApplication();
        AnalysisUtil.initAnalytics(app);   // as AppLoader does at launch
    }

    @After
    public void stop() {
        DataCollect.onDestroy(app);
    }

    @Test
    public void screenOpensWithActionBarAndItsAnalyticsReachDataCollect() throws Exception {
        assertTrue(SafeboxManagerApp.getApp() == app);
        Start.phone();
        // the drawer row of the main screen: startActivity2 marks it launchByMyself
        Intent intent = new Intent(app, HideStartActivity.class).putExtra("launchByMyself", true);
        ActivityController<HideStartActivity> c = Robolectric.buildActivity(HideStartActivity.class, intent).setup();
        HideStartActivity screen = c.get();
        TextView title = (TextView) screen.getActionBar().getCustomView().findViewById(R.id.title);
        assertEquals("Hide and start", title.getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());   // no lock screen
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // storage found
        ((Switch) screen.findViewById(R.id.switchBtn)).setChecked(true);   // event 2029 on page 2328
        c.pause();                                                           // page 2328's record

        Set<String> rows = new HashSet<String>();
        long end = System.currentTimeMillis() + 10000;
        while (rows.size() < 2 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            int n = DataCollectImpl.getDBHelper().getDBSize();
            Event[] events = n == 0 ? null : DataCollectImpl.getDBHelper().readFromDB(0, n);
            rows.clear();
            if (events != null) for (Event e : events) rows.add(e.m_shContext + "/" + e.m_shEvent);
        }
        assertTrue(rows.toString(), rows.contains("2328/2029"));
        assertTrue(rows.toString(), rows.contains("2328/-1") || rows.contains("2328/0"));
    }

    @Test
    public void disguisePasswordOpensTheDecoy() {
        Start.phone();
        // opened by no screen of the app: the lock screen comes first
        HideStartActivity screen = Robolectric.buildActivity(HideStartActivity.class).setup().get();
        Intent lock = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.melrolia.safebox.identitycheck.confirm_with_fake", lock.getAction());
        shadowOf(screen).receiveResult(lock, BaseActivity.RESULT_FAKE, null);

        Intent decoy = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainFakeActivity.class.getName(), decoy.getComponent().getClassName());
        MainFakeActivity fake = Robolectric.buildActivity(MainFakeActivity.class, decoy).setup().get();
        TextView title = (TextView) fake.getActionBar().getCustomView().findViewById(R.id.title);
        assertEquals("SafeBox", title.getText().toString());
        ViewGroup tiles = (ViewGroup) ((ViewGroup) fake.findViewById(android.R.id.content)).getChildAt(0);
        tiles.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.fake_main_toast), ShadowToast.getTextOfLatestToast());

        SafeboxKeyGuard.getInstance(app).kickoff(true);   // re-lock on the decoy
        Intent relock = shadowOf(fake).getNextStartedActivityForResult().intent;
        shadowOf(fake).receiveResult(relock, Activity.RESULT_OK, null);   // the real password
        assertEquals(MainActivity.class.getName(),
                shadowOf(fake).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fake.isFinishing());
    }

    @Test
    public void noStorageVolumeTellsTheUserAndLeaves() {
        HideStartActivity screen = Robolectric.buildActivity(HideStartActivity.class,
                new Intent().putExtra("launchByMyself", true)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No storage", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }
}
