/*
 * Wraps one storage volume object of unknown static type and reads its properties by reflection.
 * Each getter finds a public method by name with getMethod and hands it to a matching invoke
 * helper, which calls it on the wrapped object. Lookup and invocation failures are logged and
 * replaced by fixed fallbacks: an empty string for path and description, -1 for the storage id,
 * false for removable and true for emulated. Nothing is cached, so every call repeats the
 * reflective lookup.
 */
package com.melrolia.safebox.util.storage;

import android.content.Context;
import android.os.Build;

import com.melrolia.safebox.util.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumeHelper
{
    private static final String TAG = "StorageManagerHelper";
    /**
     * Raw volume object as returned by StorageManagerHelper.getVolumeList; it is not checked for
     * null here.
     */
    private Object mStorageVolume;

    public StorageVolumeHelper(Object storageVolumeObj)
    {
        mStorageVolume = storageVolumeObj;
    }

    /**
     * @see StorageManagerHelper#getVolumeList()
     * @return return "" if volume path is null. 
     */
    public String getPath()
    {
        // Null comes back both when the method is missing and when the call fails, and both
        // collapse to the empty string below.
        String r = this.invokeGetPathMethod(this.getMethod("getPath"));
        if (r == null)
        {
            LogUtils.logE(TAG, "volume path is null.");
            return "";
        }

        return r;
    }

    public int getStorageId()
    {
        // Returns -1 when the id cannot be read; see invokeGetStorageId.
        return this.invokeGetStorageId(this.getMethod("getStorageId"));
    }

    /**
     * call StorageVolume.getDescription method by reflection
     * @return return "" if volume description is null.
     */
    public String getDescription(Context context)
    {
        String r = null;
        // From Jelly Bean onward the overload taking a Context is looked up, and on older releases
        // the no-argument one; the boolean tells the invoke helper which argument list to pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            r = this.invokeGetDescriptionMethod(this.getMethod("getDescription", Context.class), context, true);
        }
        else
        {
            r = this.invokeGetDescriptionMethod(this.getMethod("getDescription"), context, false);
        }

        if (r == null)
        {
            LogUtils.logE(TAG, "volume description is null.");
            return "";
        }

        return r;
    }

    public boolean isRemovable()
    {
        // Falls back to false when the method cannot be found or called.
        return this.invokeIsRemovableMethod(this.getMethod("isRemovable"));
    }

    /**
     * @see StorageManagerHelper#getVolumeList()
     */
    public boolean isEmulated()
    {
        // Falls back to true when the method cannot be found or called, so an unreadable volume is
        // reported as emulated.
        return this.invokeIsEmulatedMethod(this.getMethod("isEmulated"));
    }

    /**
     * Returns null instead of throwing when no public method with that name and parameter list
     * exists, and every invoke helper checks for that null first.
     */
    private Method getMethod(String methodName,Class<?>... parameterTypes)
    {
        Method r = null;
        try
        {
            r = mStorageVolume.getClass().getMethod(methodName,parameterTypes);
        }
        catch (NoSuchMethodException e)
        {
            LogUtils.logE(TAG, "", e);
        }
        return r;
    }

    private int invokeGetStorageId(Method method)
    {
        // -1 stays as the result whenever the lookup or the invocation fails.
        int r = -1;
        if (method == null)
        {
            LogUtils.logE(TAG, "method is null.");
        }
        else
        {
            try
            {
                // The boxed Integer result is unboxed into the int.
                r = (Integer) method.invoke(mStorageVolume);
            }
            catch (IllegalArgumentException e)
            {
                LogUtils.logE(TAG, "", e);
            }
            catch (IllegalAccessException e)
            {
                LogUtils.logE(TAG, "", e);
            }
            catch (InvocationTargetException e)
            {
                LogUtils.logE(TAG, "", e);
            }
        }
        return r;
    }

    private String invokeGetPathMethod(Method method)
    {
        String r = null;
        if (method == null)
        {
            LogUtils.logE(TAG, "method is null.");
        }
        else
        {
            try
            {
                r = (String) method.invoke(mStorageVolume);
            }
            catch (IllegalArgumentException e)
            {
                LogUtils.logE(TAG, "", e);
            }
            catch (IllegalAccessException e)
            {
                LogUtils.logE(TAG, "", e);
            }
            catch (InvocationTargetException e)
            {
                LogUtils.logE(TAG, "", e);
            }
        }
        return r;
    }

    private String invokeGetDescriptionMethod(Method method, Context context, boolean withContext)
    {
        String r = null;
        if (method == null)
        {
            LogUtils.logE(TAG, "method is null.");
        }
        else
        {
            // The flag must match the overload chosen in getDescription; passing the context to
            // the no-argument method would make invoke throw IllegalArgumentException, which is
            // only logged here and leaves the result null.
            if (withContext)
            {
                try
                {
                    r = (String) method.invoke(mStorageVolume, context);
                }
                catch (IllegalArgumentException e)
                {
                    LogUtils.logE(TAG, "", e);
                }
                catch (IllegalAccessException e)
                {
                    LogUtils.logE(TAG, "", e);
                }
                catch (InvocationTargetException e)
                {
                    LogUtils.logE(TAG, "", e);
                }
            }
            else
            {
                try
                {
                    r = (String) method.invoke(mStorageVolume);
                }
                catch (IllegalArgumentException e)
                {
                    LogUtils.logE(TAG, "", e);
                }
                catch (IllegalAccessException e)
                {
                    LogUtils.logE(TAG, "", e);
                }
                catch (InvocationTargetException e)
                {
                    LogUtils.logE(TAG, "", e);
                }
            }
        }
        return r;
    }

    private boolean invokeIsRemovableMethod(Method method)
    {
        boolean r = false;
        if (method == null)
        {
            LogUtils.logE(TAG, "method is null.");
        }
        else
        {
            try
            {
                // Unlike the other helpers, failures here print the stack trace instead of going
                // through LogUtils, and the result stays false.
                r = (Boolean) method.invoke(mStorageVolume);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }

    private boolean invokeIsEmulatedMethod(Method method)
    {
        // Default true, kept when the lookup or the call fails.
        boolean r = true;
        if (method == null)
        {
            LogUtils.logE(TAG, "method is null.");
        }
        else
        {
            try
            {
                r = (Boolean) method.invoke(mStorageVolume);
            }
            catch (IllegalArgumentException e)
            {
                LogUtils.logE(TAG, "", e);
            }
            catch (IllegalAccessException e)
            {
                LogUtils.logE(TAG, "", e);
            }
            catch (InvocationTargetException e)
            {
                LogUtils.logE(TAG, "", e);
            }
        }
        return r;
    }
}
