// Stand-in for the colour picker library (com.flask.colorpicker), which no reachable registry
// serves: a wheel of colours, hue around the centre and saturation outwards, each in `density`
// steps, ringed in the picked colour. A touch on the wheel picks the colour under it.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public enum WHEEL_TYPE {
        CIRCLE
    }

    private final int density;
    private final OnColorSelectedListener listener;
    private final Paint paint = new Paint();
    private int selectedColor;

    /**
     * The library builds this view from a context and attributes and sets density, colour and
     * listener by methods; here all come in one constructor.
     */
    public ColorPickerView(Context context, int density, int initialColor, OnColorSelectedListener listener) {
        super(context);
        this.density = density;
        this.selectedColor = initialColor;
        this.listener = listener;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    private float wheelRadius() {
        return getWidth() * 0.4f;
    }

    private int cellColor(int sector, int ring) {
        return Color.HSVToColor(new float[]{sector * 360f / density, (float) ring / density, 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float c = getWidth() / 2f;
        paint.setColor(selectedColor);
        canvas.drawCircle(c, c, c, paint);
        // Outer rings first, so each inner ring covers the middle of the one outside it.
        for (int ring = density; ring >= 1; --ring) {
            float r = wheelRadius() * ring / density;
            for (int sector = 0; sector < density; ++sector) {
                paint.setColor(cellColor(sector, ring));
                canvas.drawArc(c - r, c - r, c + r, c + r, sector * 360f / density, 360f / density, true, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getWidth() / 2f;
        double distance = Math.hypot(dx, dy) / wheelRadius();
        if (distance <= 1) {
            double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
            int sector = (int) (angle * density / 360);
            int ring = Math.max(1, (int) Math.ceil(distance * density));
            selectedColor = cellColor(sector, ring);
            if (listener != null) {
                listener.onColorSelected(selectedColor);
            }
            invalidate();
        }
        return true;
    }
}
