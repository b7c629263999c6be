/*
 * A bound service that takes add and restore requests for private contacts as Messenger messages
 * and runs each one as a RequestTask through one shared RequestHandler. When a task completes, it
 * replies to the caller's Messenger. onCreate builds the RequestHandler, onBind builds the Handler
 * and Messenger that feed handleMessage, and onDestroy calls finish on the handler. Each request's
 * listener shows a non-cancelable system-alert progress dialog in onPreHandle and dismisses it on
 * completion, error, exception or cancel; only completion sends a reply.
 */
package com.melrolia.safebox.contacts.service;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.WindowManager;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.async.BaseRequestListener;
import com.melrolia.safebox.contacts.async.RequestError;
import com.melrolia.safebox.contacts.async.RequestException;
import com.melrolia.safebox.contacts.async.RequestHandler;
import com.melrolia.safebox.contacts.async.RequestTask;

public class SecretFriendAddOrRestoreService extends Service implements Handler.Callback {
    /**
     * Message codes: the two COMPLETE values are sent back to the client, and the other two are
     * the msg.what values this service accepts as requests.
     */
    public static final int MSG_COMPLETE_ADD_SECRET_FRIEND = 300;
    public static final int MSG_COMPLETE_RESOTRE_SECRET_FRIEND = 400;
    public static final int MSG_RESTORE_SECRET_FRIEND = 500;
    public static final int MSG_ADD_SECRET_FRIEND = 600;

    /**
     * Created in onCreate, shared by both request kinds, and finished in onDestroy.
     */
    private RequestHandler mRequestHandler;
    private Messenger mMessenger;
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mRequestHandler = new RequestHandler(getBaseContext(), "com.melrolia.safebox.contacts.deleteOrRestore");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A Handler built here attaches to the thread running onBind, which is the main thread, so
        // handleMessage and the request starts run there; each bind replaces the previous Handler
        // and Messenger.
        mHandler = new Handler(this);
        mMessenger = new Messenger(mHandler);
        return mMessenger.getBinder();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Requests whose obj is not a Bundle are dropped without a reply; msg.replyTo may be null,
        // in which case the task still runs but no reply is sent.
        switch (msg.what) {
        case MSG_RESTORE_SECRET_FRIEND:
            if (msg.obj != null && msg.obj instanceof Bundle) {
                doRestoreSecretFriend((Bundle) msg.obj, msg.replyTo);
            }
            break;
        case MSG_ADD_SECRET_FRIEND:
            if (msg.obj != null && msg.obj instanceof Bundle) {
                doAddSecretFriend((Bundle) msg.obj, msg.replyTo);
            }
        default:
            break;
        }
        // Returning false lets the Handler's own handleMessage run too, which does nothing for a
        // plain Handler.
        return false;
    }

    /**
     * Runs the restore under the task name "DeletePrivateContact" with the caller's Bundle as
     * parameters, and on completion sends MSG_COMPLETE_RESOTRE_SECRET_FRIEND with the listener's
     * info object to replyTo.
     */
    private void doRestoreSecretFriend(Bundle params, final Messenger replyTo) {
        RequestTask task = new RequestTask("DeletePrivateContact", params, new BaseRequestListener() {

            ProgressDialog progressDialog;

            @Override
            public void onPreHandle() {
                // A service has no activity window, so the dialog gets the system-alert window
                // type so it can be shown from the base context.
                progressDialog = new ProgressDialog(getBaseContext());
                progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                progressDialog.setMessage(getResources().getString(R.string.waiting));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void onComplete(Object info) {
                // This dismiss call and the ones below rely on onPreHandle having created the
                // dialog first.
                progressDialog.dismiss();
                if (null != replyTo) {
                    try {
                        // Message.obtain puts info in obj; a RemoteException, such as when the
                        // client process has gone, is only printed.
                        replyTo.send(Message.obtain(null, MSG_COMPLETE_RESOTRE_SECRET_FRIEND, info));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onException(RequestException e) {
                super.onException(e);
                progressDialog.dismiss();
            }

            @Override
            public void onError(RequestError e) {
                super.onError(e);
                progressDialog.dismiss();
            }

            @Override
            public void onCancel() {
                super.onCancel();
                progressDialog.dismiss();
            }

        });
        mRequestHandler.startRequest(task);
    }

    /**
     * Same flow as doRestoreSecretFriend, using the task name "AddPrivateContact" and replying
     * with MSG_COMPLETE_ADD_SECRET_FRIEND.
     */
    private void doAddSecretFriend(Bundle params, final Messenger replyTo) {
        RequestTask task = new RequestTask("AddPrivateContact", params, new BaseRequestListener() {

            ProgressDialog progressDialog;

            @Override
            public void onPreHandle() {
                progressDialog = new ProgressDialog(getBaseContext());
                progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                progressDialog.setMessage(getResources().getString(R.string.waiting));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void onComplete(Object info) {
                progressDialog.dismiss();
                if (null != replyTo) {
                    try {
                        replyTo.send(Message.obtain(null, MSG_COMPLETE_ADD_SECRET_FRIEND, info));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onException(RequestException e) {
                super.onException(e);
                progressDialog.dismiss();
            }

            @Override
            public void onError(RequestError e) {
                super.onError(e);
                progressDialog.dismiss();
            }

            @Override
            public void onCancel() {
                super.onCancel();
                progressDialog.dismiss();
            }

        });
        mRequestHandler.startRequest(task);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Finishes the shared RequestHandler when the service is destroyed, so no further requests
        // go through it.
        mRequestHandler.finish();
    }

}
