/*
 * Sends RequestTask objects to a bound service through a Messenger and routes the service's
 * replies to each task's listener. startRequest binds on first use and parks the task in a
 * RequestServiceConnection until onServiceConnected sends it; while bound, it sends at once. Every
 * request carries this handler's Messenger as replyTo, so replies land in handleMessage.
 * mRequestLock guards mBound, mService and mConnection, and finish unbinds.
 */
package com.melrolia.safebox.contacts.async;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * This class is a <code>RequestHandler</code> which used for connecting with service.
 */
@SuppressWarnings("unused")
public class RequestHandler implements Handler.Callback {
    private static final String TAG = "RequestHandler";

    private static final boolean DEBUG = true;

    private Context mContext;

    private String mServiceAction;

    private boolean mCrossApp;

    private Handler mHandler;

    private Messenger mMessenger;

    /**
     * True only after the connection held in mConnection has connected; startRequest sends
     * directly when true and binds when false.
     */
    private boolean mBound = false;

    private Messenger mService;

    private Object mRequestLock = new Object();

    /**
     * The latest connection passed to bindService; onServiceConnected compares itself to it by
     * identity to learn whether it is current.
     */
    private ServiceConnection mConnection;

    /**
     * RequestServiceConnection will be started after called bindService.
     */
    class RequestServiceConnection implements ServiceConnection {
        /**
         * Sent once on connect and then cleared, so a later reconnect of the same binding does not
         * send it again.
         */
        private RequestTask mTask;

        public RequestServiceConnection(RequestTask task) {
            this.mTask = task;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
            mService = null;
            mConnection = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            boolean current;
            // mService is set even for a superseded connection, so its parked task goes to the
            // service it just reached.
            synchronized (mRequestLock) {
                mService = new Messenger(service);
                current = mConnection == this;
                if (current) {
                    mBound = true;
                }
            }
            if (mTask != null) {
                request(mTask);
                mTask = null;
            }
            if (!current) {
                // A newer bind replaced this one; its task has been sent, so release it.
                mContext.unbindService(this);
            }
        }
    }

    public RequestHandler(Context context, String serviceAction) {
        this(context, serviceAction, false);
    }

    public RequestHandler(Context context, String serviceAction, boolean crossApp) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        if (serviceAction == null) {
            throw new IllegalArgumentException("Service action cannot be null");
        }

        this.mContext = context;
        this.mServiceAction = serviceAction;
        this.mCrossApp = crossApp;

        // new Handler(this) uses the constructing thread's Looper, so replies and listener
        // callbacks run on that thread, which must have a Looper.
        this.mHandler = new Handler(this);
        this.mMessenger = new Messenger(mHandler);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (DEBUG) {
            Log.i(TAG, "handle message - the current type is " + msg.what);
        }
        // msg.obj must be a RequestTask or the cast fails; with no listener the reply is dropped.
        RequestTask task = (RequestTask) msg.obj;

        if (task.getRequestListener() != null) {
            switch (msg.what) {
                case Constants.MessageType.MSG_CALLBACK_COMPLETE:
                    task.getRequestListener().onComplete(task.getRequestResult());
                    break;
                // The stored exception is cast by message type, so an exception reply needs a
                // RequestException and an error reply needs a RequestError.
                case Constants.MessageType.MSG_CALLBACK_EXCEPTION:
                    task.getRequestListener().onException((RequestException) task.getException());
                    break;
                case Constants.MessageType.MSG_CALLBACK_ERROR:
                    task.getRequestListener().onError((RequestError) task.getException());
                    break;
                case Constants.MessageType.MSG_CALLBACK_CANCEL:
                    task.getRequestListener().onCancel();
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    public void startRequest(RequestTask task) {
        if (task != null) {
            synchronized (mRequestLock) {
                // Example: the first call binds and parks the task, while calls made after
                // connecting send at once; each call made before the first connection starts
                // another binding.
                if (mBound) {
                    request(task);
                } else {
                    boolean bound = bindService(task);
                    Log.d(TAG, "-- " + (bound ? "Connected " : "Cannot connect ") + "service: "
                            + mServiceAction);
                }
            }
        }
    }

    private void request(RequestTask task) {
        if (task.getRequestListener() != null) {
            task.getRequestListener().onPreHandle();
        }
        sendRequest(task);
    }

    private void sendRequest(RequestTask task) {
        Message msg = Message.obtain(null, Constants.MessageType.MSG_ADD_REQUEST, task);
        msg.replyTo = mMessenger;
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            Log.w(TAG, "Send request to http request service error", e);
        }
    }

    private boolean bindService(RequestTask task) {
        Intent requestIntent = new Intent(mServiceAction);
        // Without crossApp the intent is limited to this app's package, so only a service of this
        // app can match the action.
        if (!mCrossApp) {
            requestIntent.setPackage(mContext.getPackageName());
        }

        mConnection = new RequestServiceConnection(task);
        return mContext.bindService(requestIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unregisterClient() {
        Message msg = Message.obtain(null, Constants.MessageType.MSG_UNREGISTER_CLIENT, null);
        msg.replyTo = mMessenger;
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            Log.w(TAG, "Send request to http request service error", e);
        }
    }

    public void finish() {
        unbindService();
    }

    private void unbindService() {
        synchronized (mRequestLock) {
            // Does nothing until the current connection has connected; clearing the fields makes a
            // later startRequest bind again.
            if (mBound) {
                mContext.unbindService(mConnection);
                mBound = false;
                mService = null;
                mConnection = null;
            }
        }
    }

}
