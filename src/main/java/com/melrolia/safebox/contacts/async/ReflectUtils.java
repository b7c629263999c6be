package com.melrolia.safebox.contacts.async;

import java.lang.reflect.Method;

import android.util.Log;

/**
 * Calls methods that the SDK hides. Any failure is logged and gives null.
 */
public class ReflectUtils {
    private static final String TAG = "ReflectUtils";

    public static Object invokeMethod(Object target, String name, Class<?>[] types, Object[] args) {
        try {
            Method method = target.getClass().getMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Throwable e) {
            Log.w(TAG, "invokeMethod " + name + " failed: " + e);
            return null;
        }
    }
}
