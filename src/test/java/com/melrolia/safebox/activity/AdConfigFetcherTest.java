package com.melrolia.safebox.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.melrolia.standin.AdServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The public call of AdConfigFetcher against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdConfigFetcherTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Object> handed = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handed.add(msg.obj);
        }
    };

    private void fetch(AdServer server, File cache) throws Exception {
        AdConfigFetcher fetcher = new AdConfigFetcher(cache, handler);
        fetcher.setContext(ctx);
        fetcher.setServerUrl(Base64.encodeToString(server.url("/config").getBytes("utf-8"), Base64.NO_PADDING));
        fetcher.start();
        fetcher.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void imageIsDownloadedOnceAndHandedToTheHandler() throws Exception {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        AdServer server = new AdServer("safebox", image); // the manifest's APPID
        File cache = new File(ctx.getCacheDir(), "ad.png");
        try {
            fetch(server, cache);
            fetch(server, cache);
        } finally {
            server.stop();
        }
        assertArrayEquals(image, Files.readAllBytes(cache.toPath()));
        assertEquals(1, server.imageRequests.get());
        assertEquals(2, handed.size());
        assertEquals(cache, handed.get(1));
    }

    @Test
    public void statusZeroHandsNothing() throws Exception {
        AdServer server = new AdServer("another-app", new byte[] {1});
        File cache = new File(ctx.getCacheDir(), "ad.png");
        try {
            fetch(server, cache);
        } finally {
            server.stop();
        }
        assertFalse(cache.exists());
        assertEquals(0, handed.size());
        assertEquals(0, server.imageRequests.get());
    }
}
