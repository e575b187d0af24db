/*
 * Stand-in for com.marcok.stepprogressbar.StepProgressBar (the step-progress-bar library), which
 * is not served to this build. It draws a row of 4 dots with the current one in a distinct colour
 * and offers only the member TaskDetails calls: setCurrentProgressDot(int).
 */
package com.marcok.stepprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws four evenly spaced dots across the padded width, centred vertically, with the dot at the
 * index given to setCurrentProgressDot drawn half again as large in its own colour; an index
 * outside 0..3 highlights none.
 */
public class StepProgressBar extends View {

    private static final int NUMBER_OF_DOTS = 4;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int currentProgressDot = 0;

    public StepProgressBar(Context context) {
        this(context, null);
    }

    public StepProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.LTGRAY);
        currentDotPaint.setColor(Color.parseColor("#1E88E5"));
    }

    public void setCurrentProgressDot(int currentProgressDot) {
        this.currentProgressDot = currentProgressDot;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredHeight = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float step = width / NUMBER_OF_DOTS;
        float radius = Math.min(step, height) / 4f;
        float cy = getPaddingTop() + height / 2f;

        for (int i = 0; i < NUMBER_OF_DOTS; i++) {
            float cx = getPaddingLeft() + step * i + step / 2f;
            if (i == currentProgressDot) {
                canvas.drawCircle(cx, cy, radius * 1.5f, currentDotPaint);
            } else {
                canvas.drawCircle(cx, cy, radius, dotPaint);
            }
        }
    }
}
