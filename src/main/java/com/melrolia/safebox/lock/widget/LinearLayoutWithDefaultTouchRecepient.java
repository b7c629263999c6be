package com.melrolia.safebox.lock.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that hands the touches none of its children takes to one chosen view (the pattern
 * view), so a drag that starts beside the grid still draws.
 */
public class LinearLayoutWithDefaultTouchRecepient extends LinearLayout {

    private final Rect mTempRect = new Rect();
    private View mDefaultTouchRecepient;

    public LinearLayoutWithDefaultTouchRecepient(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultTouchRecepient(View defaultTouchRecepient) {
        mDefaultTouchRecepient = defaultTouchRecepient;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (super.dispatchTouchEvent(ev)) {
            return true;
        }
        mTempRect.set(0, 0, 0, 0);
        offsetRectIntoDescendantCoords(mDefaultTouchRecepient, mTempRect);
        ev.setLocation(ev.getX() + mTempRect.left, ev.getY() + mTempRect.top);
        return mDefaultTouchRecepient.dispatchTouchEvent(ev);
    }
}
