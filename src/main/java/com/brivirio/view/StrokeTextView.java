package com.brivirio.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text has an outline: the text is drawn once stroked in the outline colour, then
 * filled in its own colour on top.
 */
public class StrokeTextView extends TextView {
    private static final int STROKE_COLOR = Color.BLACK;

    private boolean isStroking;

    public StrokeTextView(Context context) {
        super(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void invalidate() {
        // the colour swaps in onDraw must not ask for another draw
        if (!isStroking) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ColorStateList colors = getTextColors();
        Paint paint = getPaint();

        isStroking = true;
        setTextColor(STROKE_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        super.onDraw(canvas);

        setTextColor(colors);
        paint.setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
        isStroking = false;
    }
}
