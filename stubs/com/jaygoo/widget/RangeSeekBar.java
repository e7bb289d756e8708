// Stand-in for the RangeSeekBar library (not served by any registry here): a plain two-handle
// range bar. A drag moves the nearer handle; it draws in solid colours.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {

    private static final float HANDLE_RADIUS = 24;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0, max = 100, left = 0, right = 100;
    private String progressDescription = "", leftDescription = "", rightDescription = "";
    private boolean draggingLeft;
    private OnRangeChangedListener listener;

    /**
     * Reads none of the library's rsb_ layout attributes, so a range or mode set in XML is
     * ignored.
     */
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(28);
    }

    /**
     * Takes any pair; when max is not above min, every value draws at the left edge. The library's
     * setRange throws IllegalArgumentException instead.
     */
    public void setRange(float min, float max) {
        this.min = min;
        this.max = max;
        invalidate();
    }

    public void setValue(float leftValue, float rightValue) {
        left = leftValue;
        right = rightValue;
        report(false);
    }

    public void setProgressDescription(String description) {
        progressDescription = description;
        invalidate();
    }

    public void setLeftProgressDescription(String description) {
        leftDescription = description;
        invalidate();
    }

    public void setRightProgressDescription(String description) {
        rightDescription = description;
        invalidate();
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    private void report(boolean isFromUser) {
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, left, right, isFromUser);
        }
    }

    private float toX(float value) {
        float span = max > min ? (value - min) / (max - min) : 0;
        return HANDLE_RADIUS + span * (getWidth() - 2 * HANDLE_RADIUS);
    }

    private float toValue(float x) {
        float span = (x - HANDLE_RADIUS) / Math.max(1, getWidth() - 2 * HANDLE_RADIUS);
        return min + Math.max(0, Math.min(1, span)) * (max - min);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = toValue(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(value - left) <= Math.abs(value - right);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, draggingLeft);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingLeft) {
                    left = Math.min(value, right);
                } else {
                    right = Math.max(value, left);
                }
                report(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this, draggingLeft);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(8);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(toX(min), y, toX(max), y, paint);
        paint.setColor(Color.rgb(21, 101, 192));
        canvas.drawLine(toX(left), y, toX(right), y, paint);
        canvas.drawCircle(toX(left), y, HANDLE_RADIUS / 2, paint);
        canvas.drawCircle(toX(right), y, HANDLE_RADIUS / 2, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText(progressDescription, HANDLE_RADIUS, paint.getTextSize(), paint);
        canvas.drawText(leftDescription, toX(left), getHeight(), paint);
        canvas.drawText(rightDescription, toX(right) - paint.measureText(rightDescription), getHeight(), paint);
    }
}
