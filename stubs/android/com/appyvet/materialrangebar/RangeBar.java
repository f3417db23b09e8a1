/*
 * Keeps one pin index, clamped to 0..mTickEnd, and redraws on every change; -1 means no pin yet,
 * which getRightIndex reports as 0. A touch maps its x across the padded width to the nearest
 * tick, so with 200 px and tickEnd 100 a touch 50 px in selects 25, and each move reaches the
 * listener with left index 0.
 */
package com.appyvet.materialrangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Stand-in for the material range bar library (not served): a horizontal bar of ticks 0..tickEnd
 * (the app attribute "tickEnd", default 100) with coloured ticks, bottom labels and one seek pin
 * that a touch moves. The pin is drawn once setSeekPinByIndex() has placed it.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);

        void onTouchStarted(RangeBar rangeBar);

        void onTouchEnded(RangeBar rangeBar);
    }

    public interface PinTextFormatter {
        String getText(String value);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTickEnd;
    private CharSequence[] mLabels;
    private ArrayList<Integer> mTickColors;
    private PinTextFormatter mFormatter = value -> value;
    private OnRangeBarChangeListener mListener;
    private int mIndex = -1;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int attr = context.getResources().getIdentifier("tickEnd", "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
        mTickEnd = Math.max(1, a.getInt(0, 100));
        a.recycle();
        mPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTickBottomLabels(CharSequence[] labels) {
        mLabels = labels;
        invalidate();
    }

    public void setTickColors(ArrayList<Integer> colors) {
        mTickColors = colors;
        invalidate();
    }

    public void setPinTextFormatter(PinTextFormatter formatter) {
        mFormatter = formatter;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    public void setSeekPinByIndex(int index) {
        mIndex = Math.max(0, Math.min(mTickEnd, index));
        if (mListener != null) {
            mListener.onRangeChangeListener(this, 0, mIndex, "0", String.valueOf(mIndex));
        }
        invalidate();
    }

    public int getRightIndex() {
        return Math.max(mIndex, 0);
    }

    private float x(int index) {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * (float) index / mTickEnd;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && mListener != null) {
            mListener.onTouchStarted(this);
        }
        if (width > 0) {
            setSeekPinByIndex(Math.round((event.getX() - getPaddingLeft()) / width * mTickEnd));
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mListener != null) {
            mListener.onTouchEnded(this);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(x(0), y, x(mTickEnd), y, mPaint);
        for (int i = 0; mTickColors != null && i < mTickColors.size(); i++) {
            if (mTickColors.get(i) != 0) {
                mPaint.setColor(mTickColors.get(i));
                canvas.drawLine(x(i), y - y / 2, x(i), y + y / 2, mPaint);
            }
        }
        mPaint.setColor(Color.GRAY);
        for (int i = 0; mLabels != null && i < mLabels.length; i++) {
            float lx = x(mTickEnd * i / Math.max(1, mLabels.length - 1)) - mPaint.measureText(mLabels[i].toString()) / 2;
            canvas.drawText(mLabels[i].toString(), lx, getHeight() - mPaint.descent(), mPaint);
        }
        if (mIndex >= 0) {
            mPaint.setColor(Color.DKGRAY);
            canvas.drawCircle(x(mIndex), y, y / 2, mPaint);
            String text = mFormatter.getText(String.valueOf(mIndex));
            if (!TextUtils.isEmpty(text)) {
                canvas.drawText(text, x(mIndex), mPaint.getTextSize(), mPaint);
            }
        }
    }
}
