package com.melrolia.safebox.contacts.async;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Bound service side of RequestHandler, which sends only MSG_ADD_REQUEST. Each carries a
 * RequestTask whose method name picks the request method; the method runs on the service's worker
 * thread and the task goes back to msg.replyTo with its result (MSG_CALLBACK_COMPLETE), its RequestError
 * (MSG_CALLBACK_ERROR) or any other failure as a RequestException (MSG_CALLBACK_EXCEPTION).
 */
public abstract class RequestService extends Service implements Handler.Callback {
    private static final String TAG = "RequestService";

    private HandlerThread mThread;

    private Messenger mMessenger;

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread(TAG);
        mThread.start();
        mMessenger = new Messenger(new Handler(mThread.getLooper(), this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        mThread.quit();
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        RequestTask task = (RequestTask) msg.obj;
        int what = Constants.MessageType.MSG_CALLBACK_COMPLETE;
        try {
            Bundle params = (Bundle) task.getRequestParam();
            String method = task.getMethodName();
            if ("deleteOrRestorePrivateContacts".equals(method)) {
                task.setRequestResult(deleteOrRestorePrivateContacts(params));
            } else if ("DeletePrivateContact".equals(method)) {
                task.setRequestResult(DeletePrivateContact(params));
            } else if ("AddPrivateContact".equals(method)) {
                task.setRequestResult(AddPrivateContact(params));
            } else {
                throw new RequestError("No request method " + method);
            }
        } catch (RequestError e) {
            task.setException(e);
            what = Constants.MessageType.MSG_CALLBACK_ERROR;
        } catch (Exception e) {
            task.setException(new RequestException(task.getMethodName() + " failed", e));
            what = Constants.MessageType.MSG_CALLBACK_EXCEPTION;
        }
        try {
            msg.replyTo.send(Message.obtain(null, what, task));
        } catch (RemoteException e) {
            Log.w(TAG, "Cannot reply to " + task.getMethodName(), e);
        }
        return true;
    }

    protected abstract Bundle deleteOrRestorePrivateContacts(Bundle params);

    protected abstract Bundle DeletePrivateContact(Bundle params);

    protected abstract Bundle AddPrivateContact(Bundle params);
}
