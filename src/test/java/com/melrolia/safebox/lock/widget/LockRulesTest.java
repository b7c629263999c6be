package com.melrolia.safebox.lock.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.view.MotionEvent;

import com.melrolia.safebox.lock.pwdchecker.SimpleCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {
    @Test
    public void patternIsStoredAsOneDigitPerDotAndAStraightDragTakesTheDotBetween() {
        assertEquals("159", LockPatternUtils.patternToString(Arrays.asList(
                LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(1, 1), LockPatternView.Cell.of(2, 2))));
        LockPatternView v = new LockPatternView(RuntimeEnvironment.getApplication(), null);
        v.layout(0, 0, 300, 300);
        final List<String> got = new ArrayList<String>();
        v.setOnPatternListener(new LockPatternView.OnPatternListener() {
            public void onPatternStart() {}
            public void onPatternCleared() {}
            public void onPatternCellAdded(List<LockPatternView.Cell> p) {}
            public void onPatternDetected(List<LockPatternView.Cell> p) {
                got.add(LockPatternUtils.patternToString(p));
            }
        });
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 250, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, 250, 250, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_UP, 250, 250, 0));
        assertEquals(Arrays.asList("12369"), got);
        v.setEnabled(false);
        assertFalse(v.dispatchTouchEvent(MotionEvent.obtain(0, 4, MotionEvent.ACTION_DOWN, 50, 50, 0)));
    }

    @Test
    public void simpleCryptoReadsWhatAnyRunWroteWithTheSameSeedOnly() throws Exception {
        String e1 = SimpleCrypto.encrypt("seed", "4826"), e2 = SimpleCrypto.encrypt("seed", "4826");
        assertNotEquals(e1, e2);
        assertFalse(e1.contains("4826"));
        assertEquals("4826", SimpleCrypto.decrypt("seed", e1));
        assertEquals("4826", SimpleCrypto.decrypt("seed", e2));
        try {
            assertNotEquals("4826", SimpleCrypto.decrypt("other", e1));
        } catch (Exception expected) {
            // a wrong key usually breaks the padding
        }
    }
}
