// Stand-in for the Material Design slider library, which is not served: a small working slider.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A horizontal slider from 0 to 100: a touch or drag sets the value from x. */
public class Slider extends View {
    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    /**
     * The range is fixed here and the constructor reads no attributes, unlike the library's
     * slider, which takes min, max and value from the layout.
     */
    private static final int MAX = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int value;
    private OnValueChangedListener listener;

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(MAX, value));
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    private float radius() {
        return getHeight() / 3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = radius();
        float track = getWidth() - 2 * r;
        setValue(track <= 0 ? 0 : Math.round((event.getX() - r) / track * MAX));
        if (listener != null) {
            listener.onValueChanged(value);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        float y = getHeight() / 2f;
        float x = r + (getWidth() - 2 * r) * value / MAX;
        paint.setStrokeWidth(r / 2);
        paint.setColor(0xFF888888);
        canvas.drawLine(r, y, getWidth() - r, y, paint);
        paint.setColor(0xFF3F95C7);
        canvas.drawLine(r, y, x, y, paint);
        canvas.drawCircle(x, y, r, paint);
    }
}
