/*
 * Item-click listener whose subclasses put their work in onSafeboxItemClick. When built with delay
 * set, it forwards the first click and ignores later ones until a message posted 500 ms afterwards
 * clears bClick; otherwise every click is forwarded. The Handler binds to the constructing
 * thread's Looper, so construction must happen on a thread that has one.
 */
package com.melrolia.safebox.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

public class OnSafeboxItemClickListener implements AdapterView.OnItemClickListener {

    private static final int MSG_ID_HANDLE = 1;

    private Handler mHandler;

    private boolean bClick = false;

    private boolean dDelay = false;

    public OnSafeboxItemClickListener() {
        this(false);
    }

    public OnSafeboxItemClickListener(boolean delay) {
        dDelay = delay;
        mHandler = new Handler(mHandlerCallback);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (dDelay) {
            if (!bClick) {
                bClick = true;
                onSafeboxItemClick(parent, view, position, id);
                // Removing any pending message first keeps one timer alive. For taps at 0, 200 and
                // 600 ms, the first and third are forwarded.
                mHandler.removeMessages(MSG_ID_HANDLE);
                mHandler.sendEmptyMessageDelayed(MSG_ID_HANDLE, 500);
            }
        } else {
            onSafeboxItemClick(parent, view, position, id);
        }
    }

    public void onSafeboxItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ID_HANDLE:
                bClick = false;
                break;
            default:
                break;
            }
            return false;
        }
    };

}
