/*
 * Wraps the platform StorageManager and reaches its getVolumeList and getVolumeState methods
 * through reflection, so callers get volume data without compiling against those methods. One
 * shared instance is created on the first getInstance call and keeps the StorageManager obtained
 * then. Each public query first looks up the Method and then invokes it on that manager. A failed
 * lookup or invocation is logged and becomes an empty array or a null result instead of an
 * exception.
 */
package com.melrolia.safebox.util.storage;

import android.app.Application;
import android.content.Context;
import android.os.storage.StorageManager;

import com.melrolia.safebox.util.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageManagerHelper
{
    private static final String TAG = "StorageManagerHelper";
    
    /**
     * Obtained once in the constructor from the application context and reused for every
     * reflective call.
     */
    private StorageManager mStorageManager;
    
    /**
     * Shared instance, guarded by the class lock through the synchronized getInstance overloads.
     */
    private static StorageManagerHelper sHelper = null;
    
    private StorageManagerHelper(Context context)
    {
        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }
    
    public static synchronized StorageManagerHelper getInstance(Context context)
    {
        if (context == null)
        {
            throw new NullPointerException("application can't be null");
        }
        if (sHelper == null)
        {
            // Only the first call creates the instance, so a later caller's context is ignored;
            // the application context is stored, not the context that was passed.
            sHelper = new StorageManagerHelper(context.getApplicationContext());
        }
        return sHelper;
    }
    
    public static synchronized StorageManagerHelper getInstance(Application application)
    {
        if (application == null)
        {
            throw new NullPointerException("application can't be null");
        }
        if (sHelper == null)
        {
            // Same lazy creation as the Context overload; both overloads fill the same field, so
            // whichever runs first decides the instance.
            sHelper = new StorageManagerHelper(application.getApplicationContext());
        }
        return sHelper;
    }
    
    /**
     * call StorageManager.getVolumeList method by reflection<br>
     * <br>
     * sample :<br>
     * StorageVolumeHelper[] volumes = getVolumeList();<br>
     * for (StorageVolumeHelper volume : volumes)<br>
     * {<br>
     *     Log.i(TAG, "volume path = " + volume.getPath());<br>
     *     Log.i(TAG, "volume description = " + volume.getDescription(this));<br>
     *     Log.i(TAG, "volume emulate = " + volume.isEmulated());<br>
     * }<br>
     * @return array of StorageVolumeHelper object, return a empty array if volume list is empty
     */
    public StorageVolumeHelper[] getVolumeList()
    {
        // A null here means either the method was not found or its invocation failed, and both
        // cases end in the empty array below.
        Object[] objArray = invokeVolumeListMethod(getVolumeListMethod());
        
        StorageVolumeHelper[] volumeHelpers = null;
        
        if (objArray == null)
        {
            volumeHelpers = new StorageVolumeHelper[0];
        }
        else
        {
            int volumeCount = objArray.length;
            volumeHelpers = new StorageVolumeHelper[volumeCount];
            
            for (int index = 0; index < volumeCount; index++)
            {
                // Each raw volume object is wrapped without inspection, and the wrapper later
                // reads its fields through reflection; for example, three returned objects give a
                // three-element array in the same order.
                volumeHelpers[index] = new StorageVolumeHelper(objArray[index]);
            }
        }
        return volumeHelpers;
    }
    
    private Method getVolumeListMethod()
    {
        Method r = null;
        try
        {
            // getMethod finds only public methods, inherited ones included, on the runtime class
            // of the manager.
            r = mStorageManager.getClass().getMethod("getVolumeList");
        }
        catch (NoSuchMethodException e)
        {
            LogUtils.logE(TAG,"",e);
        }
        return r;
    }
    
    private Object[] invokeVolumeListMethod(Method method)
    {
        Object[] r = null;
        if (method == null)
        {
            LogUtils.logE(TAG,"method is null.");
        }
        else
        {
            try
            {
                // The result is cast to an untyped array, and its elements are passed on as plain
                // objects.
                r = (Object[]) method.invoke(mStorageManager);
            }
            catch (IllegalArgumentException e)
            {
                LogUtils.logE(TAG,"",e);
            }
            catch (IllegalAccessException e)
            {
                LogUtils.logE(TAG,"",e);
            }
            catch (InvocationTargetException e)
            {
                LogUtils.logE(TAG,"",e);
            }
        }
        return r;
    }
    
    /**
     * this method access StorageManager method 
     * 
     * @param mountPoint -- mount point of one storage, such as /mnt/sdcard
     * @return state of the mountPoint
     */
    public String getVolumeState(String mountPoint)
    {
        // Returns null when the method is missing or the call throws, so callers must handle null
        // as well as a state string.
        return (String) invokeVolumeStateMethod(getVolumeStateMethod(), mountPoint);
    }
    

    private Method getVolumeStateMethod()
    {
        Method r = null;
        try
        {
            // Looks up the overload that takes a single String, matching the mount point argument.
            r = mStorageManager.getClass().getMethod("getVolumeState",String.class);
        }
        catch (NoSuchMethodException e)
        {
            LogUtils.logE(TAG,"",e);
        }
        return r;
    }
    
    private Object invokeVolumeStateMethod(Method method,Object... args)
    {
        Object r = null;
        if (method == null)
        {
            LogUtils.logE(TAG,"method is null.");
            
        }
        else
        {
            try
            {
                // The varargs array is passed straight through as the invoke arguments, so here it
                // holds just the mount point.
                r = method.invoke(mStorageManager, args);
            }
            catch (IllegalArgumentException e)
            {
                LogUtils.logE(TAG,"",e);
            }
            catch (IllegalAccessException e)
            {
                LogUtils.logE(TAG,"",e);
            }
            catch (InvocationTargetException e)
            {
                LogUtils.logE(TAG,"",e);
            }
        }
        return r;
    }
}
