package com.melrolia.safebox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyAsyncTaskTest {

    @Test
    public void callbacksRunOnMainThreadAndFinishTheadDropsWaitingTasks() throws Exception {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch started = new CountDownLatch(3);
        class Task extends MyAsyncTask<Void, Long, String> {
            final String name;
            Task(String name) { this.name = name; }
            @Override protected void onPreExecute() { log.add(name + ":pre"); }
            @Override protected String doInBackground(Void... p) {
                assertTrue(Looper.myLooper() != Looper.getMainLooper());
                started.countDown();
                try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                publishProgress(1L);
                return name;
            }
            @Override protected void onProgressUpdate(Long... v) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                log.add(name + ":progress" + v[0]);
            }
            @Override protected void onPostExecute(String r) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                log.add(r + ":post");
            }
        }
        for (int i = 0; i < 4; i++) new Task("t" + i).execute();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        MyAsyncTask.finishThead();   // t3 still waits for a worker: dropped
        release.countDown();
        long end = System.currentTimeMillis() + 5000;
        while (log.size() < 10 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(10, log.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(log.indexOf("t" + i + ":progress1") < log.indexOf("t" + i + ":post"));
        }
        assertTrue(log.contains("t3:pre") && !log.contains("t3:post"));
    }
}
