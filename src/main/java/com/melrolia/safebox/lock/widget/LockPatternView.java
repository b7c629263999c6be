package com.melrolia.safebox.lock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.melrolia.safebox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots; the user draws a pattern by dragging through them. The listener hears when a
 * pattern starts, grows, is cleared and is finished.
 */
public class LockPatternView extends View {

    /** One dot of the grid. */
    public static class Cell {
        public final int row;
        public final int column;
        private static final Cell[][] CELLS = new Cell[3][3];
        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    CELLS[i][j] = new Cell(i, j);
                }
            }
        }

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }
    }

    /** How the drawn pattern is shown. */
    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
    private final boolean[][] mDrawn = new boolean[3][3];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener mListener;
    private DisplayMode mMode = DisplayMode.Correct;
    private boolean mTactile;
    private boolean mInProgress;
    private float mX;
    private float mY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactile = enabled;
    }

    public void setDisplayMode(DisplayMode mode) {
        mMode = mode;
        invalidate();
    }

    public void clearPattern() {
        mPattern.clear();
        mDrawn[0] = new boolean[3];
        mDrawn[1] = new boolean[3];
        mDrawn[2] = new boolean[3];
        mMode = DisplayMode.Correct;
        invalidate();
    }

    /** Input is only ever turned off through setEnabled(false). */
    public void enableInput() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
        if (side == 0) {
            side = Math.max(getMeasuredWidth(), getMeasuredHeight());
        }
        setMeasuredDimension(side, side);
    }

    private float cellW() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellH() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellW() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellH() * (row + 0.5f);
    }

    /** The cell whose inner hit circle holds the point, or null. */
    private Cell hitCell(float x, float y) {
        float radius = Math.min(cellW(), cellH()) * 0.35f;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float dx = x - centerX(c), dy = y - centerY(r);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Cell.of(r, c);
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        if (!mPattern.isEmpty()) {
            // A straight move over an unused dot takes that dot too.
            Cell last = mPattern.get(mPattern.size() - 1);
            int dr = cell.row - last.row, dc = cell.column - last.column;
            if ((dr % 2 == 0) && (dc % 2 == 0)) {
                Cell mid = Cell.of(last.row + dr / 2, last.column + dc / 2);
                if (!mDrawn[mid.row][mid.column]) {
                    addCell(mid);
                }
            }
        }
        mDrawn[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mTactile) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (mListener != null) {
            mListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        mX = event.getX();
        mY = event.getY();
        Cell hit = hitCell(mX, mY);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                mInProgress = hit != null;
                if (mListener != null) {
                    if (mInProgress) {
                        mListener.onPatternStart();
                    } else {
                        mListener.onPatternCleared();
                    }
                }
                if (hit != null) {
                    addCell(hit);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (hit != null && !mDrawn[hit.row][hit.column]) {
                    if (!mInProgress && mListener != null) {
                        mListener.onPatternStart();
                    }
                    mInProgress = true;
                    addCell(hit);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mInProgress && !mPattern.isEmpty() && mListener != null) {
                    mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                }
                mInProgress = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mInProgress = false;
                clearPattern();
                if (mListener != null) {
                    mListener.onPatternCleared();
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(cellW(), cellH()) * 0.12f;
        int color = getResources().getColor(mMode == DisplayMode.Wrong
                ? R.color.lock_pattern_view_color_wrong : R.color.lock_pattern_view_color);
        mPaint.setStrokeWidth(radius * 0.8f);
        mPaint.setColor(color);
        for (int i = 1; i < mPattern.size(); i++) {
            Cell a = mPattern.get(i - 1), b = mPattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), mPaint);
        }
        if (mInProgress && !mPattern.isEmpty()) {
            Cell a = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(centerX(a.column), centerY(a.row), mX, mY, mPaint);
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                mPaint.setColor(mDrawn[r][c] ? color : 0xff9e9e9e);
                canvas.drawCircle(centerX(c), centerY(r), mDrawn[r][c] ? radius * 1.5f : radius, mPaint);
            }
        }
    }
}
