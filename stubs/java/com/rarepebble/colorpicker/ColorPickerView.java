// Stand-in for com.rarepebble:colorpicker (not served here): a hue field to touch; across is hue, the upper
// half runs from white to the full colour (saturation), the lower half from the full colour to black (value).
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a 36 by 20 grid of colours scaled up with filtering, and sets the colour from the touched
 * point, circling the current colour; unlike the library's picker, it offers no alpha, hex or
 * preview controls.
 */
public class ColorPickerView extends View {
    private static final int COLS = 36, ROWS = 20;
    private final ObservableColor color = new ObservableColor(Color.WHITE);
    private final Bitmap field = Bitmap.createBitmap(COLS, ROWS, Bitmap.Config.ARGB_8888);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int x = 0; x < COLS; x++) {
            for (int y = 0; y < ROWS; y++) field.setPixel(x, y, Color.HSVToColor(hsvAt((x + 0.5f) / COLS, (y + 0.5f) / ROWS)));
        }
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(3);
    }

    // fx, fy in 0..1 across the field
    private static float[] hsvAt(float fx, float fy) {
        return new float[]{Math.min(fx * 360f, 359.9f), fy < 0.5f ? fy * 2 : 1f, fy < 0.5f ? 1f : (1f - fy) * 2};
    }

    public int getColor() {
        return color.getColor();
    }

    public void setColor(int newColor) {
        color.set(newColor);
        color.notifyObservers();
        invalidate();
    }

    public void addColorObserver(ObservableColor.Observer observer) {
        color.addObserver(observer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0 || getHeight() == 0) return false;
        float fx = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        float fy = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
        float[] hsv = hsvAt(fx, fy);
        color.setHsv(hsv[0], hsv[1], hsv[2]);
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width * 2 / 3, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(field, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        float[] hsv = new float[3];
        Color.colorToHSV(getColor(), hsv);
        float y = hsv[1] < 1f ? hsv[1] / 2 : 1f - hsv[2] / 2;
        marker.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(hsv[0] / 360f * getWidth(), y * getHeight(), Math.min(getWidth(), getHeight()) / 20f, marker);
    }
}
