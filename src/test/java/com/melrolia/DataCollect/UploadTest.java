package com.melrolia.DataCollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.melrolia.DataCollect.Cmd.Event;
import com.melrolia.DataCollect.Common.Util.UserData;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.standin.TelemetryServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/** Queued records go to the stand-in server (reached through the hosts-file setting of the run). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UploadTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void phoneState() {
        DataCollect.onDestroy(ctx); // no loader left by other tests on their own context
        // a phone with a charged battery and a good Wi-Fi signal, as the send gate asks
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-50);
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        for (int i = 0; i < 200; i++)
            AnalysisUtil.onEvent(ctx, 233, (short) (201 + i % 5), "");
        waitRows(200);
        DataCollect.onDestroy(ctx); // the app ends; the next start finds 200 records queued
    }

    @After
    public void tearDown() {
        DataCollect.onDestroy(ctx);
    }

    static int waitRows(int n) {
        int rows = -1;
        for (int i = 0; i < 500 && (rows = DataCollectImpl.getDBHelper().getDBSize()) != n; i++)
            try { Thread.sleep(40); } catch (InterruptedException e) { }
        return rows;
    }

    @Test
    public void queuedRecordsAreUploadedAndDeletedOnceAcknowledged() throws Exception {
        TelemetryServer server = new TelemetryServer();
        try {
            AnalysisUtil.initAnalytics(ctx); // next launch of the app
            AnalysisUtil.onResume(ctx, 231);
            assertEquals(0, waitRows(0));
            for (int i = 0; i < 100 && !server.requests.contains(TelemetryServer.DISCONNECT); i++) Thread.sleep(50);
            List<Integer> seen = new ArrayList<>(server.requests);
            assertEquals(TelemetryServer.CONNECT, (int) seen.get(0));
            assertEquals(TelemetryServer.DISCONNECT, (int) seen.get(seen.size() - 1));
            assertTrue(seen.contains(TelemetryServer.GET_CONFIG)); // fresh install: config expired
            assertTrue(seen.lastIndexOf(TelemetryServer.SEND_DATA) > 4); // two batches, in parts
            assertEquals(5, server.configAsked.size());
            assertEquals(201, server.records.size()); // device record + 200 events
            Event first = server.records.get(0);
            assertEquals(0, first.m_shContext);
            assertTrue(new String(first.m_byValue).startsWith("accs="));
            assertEquals(233, server.records.get(200).m_shContext);
            assertEquals(205, server.records.get(200).m_shEvent);
            assertTrue(UserData.getEnable(ctx));
            assertTrue(!UserData.getExpired(ctx));
            assertEquals(null, UserData.getKey(ctx)); // session key dropped at disconnect
        } finally {
            server.close();
        }
    }

    @Test
    public void recordsStayQueuedWhileTheServerDoesNotAnswer() throws Exception {
        AnalysisUtil.initAnalytics(ctx); // the app's start: send strategy APP_LAUNCH
        AnalysisUtil.onResume(ctx, 231);
        Thread.sleep(3000);
        assertEquals(200, DataCollectImpl.getDBHelper().getDBSize());
    }
}
