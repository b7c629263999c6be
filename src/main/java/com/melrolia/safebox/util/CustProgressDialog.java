/*
 * Shows a progress dialog whose bar always runs from 0 to 100, with text showing either byte sizes
 * or plain counts. Callers push the current value with setProgress and the total with setMax. Each
 * change posts message 0 to a Handler created in onCreate, which recomputes the percentage and
 * refreshes the bar, the "current/max" label and the percent label. At most one refresh is queued
 * at a time, and views are redrawn only when the whole-number percentage changes.
 */
package com.melrolia.safebox.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.safebox.R;

import java.text.NumberFormat;

public class CustProgressDialog extends AlertDialog {
    public static final int CUST_PRGDLG_TYPE_SIZE = 0;
    public static final int CUST_PRGDLG_TYPE_COUNT = 1;

    private ProgressBar mProgress;
    private TextView mProgressNumber;
    private TextView mProgressPercent;

    private CharSequence mMessage;
    private TextView mMessageView;

    private Handler mViewUpdateHandler;
    private long mMax;
    private long mProgressVal;
    private boolean mHasStarted;
    /**
     * Formats a fraction with the default locale, so 0.25 becomes a label such as 25%.
     */
    private static final NumberFormat percentFormat = NumberFormat.getPercentInstance();
    /**
     * Last percentage drawn. Starting at -1 makes the first refresh draw even at 0%.
     */
    private int mPrev = -1;
    
    private int mPrgType = CUST_PRGDLG_TYPE_SIZE;

    public CustProgressDialog(Context context) {
        super(context);
    }

    public CustProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static CustProgressDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false);
    }

    public static CustProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static CustProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
            boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    public static CustProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

        CustProgressDialog dialog = new CustProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setCancelable(cancelable);

        dialog.setOnCancelListener(cancelListener);

        dialog.show();

        return dialog;
    }

    /**
     * Turns a byte count into readable text via FileUtils.formatSize, using this dialog's context.
     */
    private String getMyCustString(long size) {
        // we support to display the file size.
        return FileUtils.formatSize(size, getContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Built with no Looper argument, so it runs on the thread that calls onCreate, which is
        // where the views are touched.
        mViewUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Update the progress bar
                double progress = (mMax > 0) ? ((double) mProgressVal / mMax) : 1;
                int progressInt = (int) (progress * 100);

                if (mPrev != progressInt) {
                    Log.e("55", "Set Progress: [" + progressInt + "]");
                    mProgress.setProgress(progressInt);

                    switch (mPrgType) {
                    case CUST_PRGDLG_TYPE_SIZE:
                        mProgressNumber.setText(getMyCustString(mProgressVal) + "/"
                                + getMyCustString(mMax));
                        break;

                    case CUST_PRGDLG_TYPE_COUNT:
                        mProgressNumber.setText(mProgressVal + "/" + mMax);
                        break;

                    default:
                        mProgressNumber.setText(getMyCustString(mProgressVal) + "/"
                                + getMyCustString(mMax));
                        break;
                    }
                    mProgressPercent.setText(percentFormat.format(progress));
                    mPrev = progressInt;
                }
            }
        };

        // Inflated without a parent and passed to setView before super.onCreate, because
        // AlertDialog installs its custom view during its own onCreate.
        View view = inflater.inflate(R.layout.cust_progress_dialog, null);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mProgressNumber = (TextView) view.findViewById(R.id.progress_number);
        mProgressPercent = (TextView) view.findViewById(R.id.progress_percent);
        mMessageView = (TextView) view.findViewById(R.id.message);
        mMessageView.setText(mMessage);

        setView(view);
        // Queues a first refresh so that values set before the dialog was created are shown.
        onProgressChanged();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHasStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHasStarted = false;
    }

    /**
     * Before onStart or after onStop only the value is stored. It appears at the next setMax, or
     * at the next setProgress while started.
     */
    public void setProgress(long value) {
        Log.e("55", "setProgress: [" + value + "]");
        mProgressVal = value;
        if (mHasStarted) {
            onProgressChanged();
        }
    }

    public long getProgress() {
        return mProgressVal;
    }

    /**
     * Gets the maximum allowed progress value in this dialog.
     * 
     * @return The maximum allowed progress value.
     */
    public long getMax() {
        return mMax;
    }

    /**
     * Sets the maximum allowed progress value in this dialog.
     * 
     * @param max The maximum value to set
     */
    public void setMax(long max) {
        mMax = max;
        if (mProgress != null) {
            // The bar works in percent, so its own max stays 100 whatever the total. The real
            // total is kept in mMax for the text.
            mProgress.setMax(100);
            onProgressChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMessage(CharSequence message) {
        mMessage = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
        }
    }

    /**
     * Should be called when the progress, message, progress max, or anything
     * else is updated.
     */
    private void onProgressChanged() {
        // Skipping the send while message 0 is still pending keeps rapid setProgress calls from
        // flooding the queue. The pending refresh reads the latest fields when it runs.
        if (mViewUpdateHandler != null && !mViewUpdateHandler.hasMessages(0)) {
            mViewUpdateHandler.sendEmptyMessage(0);
        }
    }
    
    /**
     * Any type other than the two known ones falls back to size display.
     */
    public void setPrgDlgType(int type) {
        switch (type) {
        case CUST_PRGDLG_TYPE_SIZE:
        case CUST_PRGDLG_TYPE_COUNT:
            mPrgType = type;
            break;

        default:
            mPrgType = CUST_PRGDLG_TYPE_SIZE;
            break;
        }
        
    }
}
