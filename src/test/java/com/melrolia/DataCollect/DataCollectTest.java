package com.melrolia.DataCollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import com.melrolia.DataCollect.Cmd.ConfigData;
import com.melrolia.DataCollect.Cmd.Event;
import com.melrolia.DataCollect.Cmd.Packet;
import com.melrolia.DataCollect.Cmd.PktHeader_FPP;
import com.melrolia.DataCollect.Cmd.Body.PktBody_GetConfig;
import com.melrolia.DataCollect.Cmd.Body.PktBody_SendData;
import com.melrolia.DataCollect.Common.Const;
import com.melrolia.DataCollect.Common.Crypt.CryptObject;
import com.melrolia.DataCollect.Common.Crypt.CryptSyn;
import com.melrolia.DataCollect.Common.Util.PktStream;
import com.melrolia.safebox.analysis.AnalysisUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataCollectTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshStart() {
        // other tests of this JVM may have left pages pending or a loader on their own context
        DataCollect.onDestroy(ctx);
        DataCollectImpl.getEventMap().clear();
        DataCollectImpl.getTimeMap().clear();
        DataCollectImpl.getIDMap().clear();
    }

    @After
    public void tearDown() {
        DataCollect.onDestroy(ctx);
    }

    static Event[] waitRows(int n) throws InterruptedException {
        for (int i = 0; i < 200 && DataCollectImpl.getDBHelper().getDBSize() < n; i++) Thread.sleep(20);
        return DataCollectImpl.getDBHelper().readFromDB(0, 100);
    }

    @Test
    public void pageAndEventCallsEndAsRecords() throws Exception {
        // as every screen logs: AnalysisUtil's page calls reach DataCollect
        AnalysisUtil.initAnalytics(ctx);
        AnalysisUtil.onResume(ctx, 231);
        AnalysisUtil.onPause(ctx, 231);
        Event[] rows = waitRows(1);
        assertEquals(1, rows.length);
        assertEquals(231, rows[0].m_shContext);

        // a resume within 30 s continues the same record instead of writing a new one
        DataCollect.onResume(ctx, (short) 231);
        Thread.sleep(30);
        DataCollect.onPause(ctx, (short) 231);
        // an end without begin writes nothing; begin/end and plain events are records
        DataCollect.sendEventEnd(ctx, (short) 231, (short) 9, "");
        DataCollect.sendEventBegin(ctx, (short) 231, (short) 8, "b");
        DataCollect.sendEventEnd(ctx, (short) 231, (short) 8, "b");
        AnalysisUtil.onEvent(ctx, 231, (short) 201, "v");
        rows = waitRows(3);
        assertEquals(3, rows.length);
        assertTrue(rows[0].m_iDurTime >= 30);
        assertEquals(8, rows[1].m_shEvent);
        assertEquals(201, rows[2].m_shEvent);
        assertEquals(0, rows[2].m_byValue.length); // AnalysisUtil sends no value
        assertTrue(rows[2].m_lGenTime > 0);
    }

    @Test
    public void eventRecordLayoutAndIdentity() {
        Event ev = new Event((short) 3, (short) 4, "ab".getBytes());
        ev.m_lGenTime = 0x0102030405060708L;
        ev.m_iDurTime = 500;
        ByteBuffer bb = ByteBuffer.wrap(ev.getBytes());
        assertEquals(22, bb.getInt());
        assertEquals(3, bb.getShort());
        assertEquals(4, bb.getShort());
        assertEquals(0x0102030405060708L, bb.getLong());
        assertEquals(500, bb.getInt());
        assertEquals('a', bb.get());
        // a page's pending entry is found by a fresh Event(page); other values differ
        Event page = new Event((short) 3);
        page.m_lGenTime = 99;
        assertEquals(new Event((short) 3), page);
        assertEquals(new Event((short) 3).hashCode(), page.hashCode());
        assertNotEquals(new Event((short) 3, (short) 4, "x".getBytes()), ev);
    }

    @Test
    public void configRecordsRoundTripAsTheLoaderParsesThem() {
        byte[] rec = new ConfigData(501, 86400).getBytes();
        assertEquals(13, PktStream.byteArrayToVal(Arrays.copyOfRange(rec, 0, 4)));
        assertEquals(501, PktStream.byteArrayToVal(Arrays.copyOfRange(rec, 4, 8)));
        assertEquals("86400", new ConfigData(rec).m_szValue);

        byte[] body = new PktBody_GetConfig(ctx).getBytes();
        List<ConfigData> list = new ArrayList<>();
        for (int i = 0, len; i < body.length; i += len) {
            len = (int) PktStream.byteArrayToVal(Arrays.copyOfRange(body, i, i + 4));
            list.add(new ConfigData(Arrays.copyOfRange(body, i, i + len)));
        }
        assertEquals(5, list.size());
        assertEquals(ctx.getPackageName(), list.get(0).m_szValue);
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), list.get(2).m_szValue);
        assertEquals(1005, list.get(4).m_iKey);
        assertEquals("2", list.get(4).m_szValue);
    }

    @Test
    public void fullDataSegmentFitsOneDatagramAndIsSealedWithTheSessionKey() throws Exception {
        UUID id = UUID.randomUUID();
        CryptSyn key = new CryptSyn();
        key.init(CryptSyn.EJ_AES_256);
        CryptObject.getInstance().setAESKey(id, key.getKey());
        byte[] seg = new byte[PktBody_SendData.MAX_LEN];
        Arrays.fill(seg, (byte) 7);
        Packet pkt = new Packet(id, new PktBody_SendData(seg));
        pkt.m_pktHeader.m_lSeqNo = 42;
        pkt.m_pktHeader.m_iPartNo = 2;
        byte[] dg = pkt.getBytes();
        assertTrue(dg.length <= Const.MAX_PACKET_LENGTH);
        ByteBuffer bb = ByteBuffer.wrap(dg);
        PktHeader_FPP head = new PktHeader_FPP(bb);
        assertEquals(dg.length, head.m_iLenPkt);
        assertEquals(42, head.m_lSeqNo);
        assertEquals(2, head.m_iPartNo);
        byte[] uid = new byte[16];
        bb.get(uid);
        assertEquals(id, CryptObject.getUUIDFromBytes(uid));
        byte[] plain = key.decrypt(Arrays.copyOfRange(dg, bb.position(), dg.length));
        assertEquals(seg.length + 64, plain.length);
        assertEquals(7, plain[plain.length - 1]);
        CryptObject.getInstance().clearAESKey(id);
    }
}
