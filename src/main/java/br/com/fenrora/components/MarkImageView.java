/*
 * Keeps a point wherever a touch goes down and draws every kept point as a red ring of fixed size.
 * The points live only in this view's memory until clear() is called, and the rings reach an image
 * only when something draws this view onto a bitmap.
 */
package br.com.fenrora.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent overlay over the vehicle drawing. Every touch leaves a red circle marking a damage.
 * Saving is done by MarkImageCarActivity, which captures the parent container.
 */
public class MarkImageView extends View {

    private static final float MARK_RADIUS_DP = 12f;
    private static final float STROKE_WIDTH_DP = 3f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<PointF> marks = new ArrayList<>();
    private final float radius;

    public MarkImageView(Context context) {
        this(context, null);
    }

    public MarkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Sizes are given in dp so the rings look alike on every screen: at density 2 the radius
        // is 24 px and the stroke 6 px.
        float density = getResources().getDisplayMetrics().density;
        radius = MARK_RADIUS_DP * density;

        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH_DP * density);

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (PointF mark : marks) {
            canvas.drawCircle(mark.x, mark.y, radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event adds a mark, so a drag leaves a single ring; returning true claims
        // the gesture, and its later events go to View's default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            marks.add(new PointF(event.getX(), event.getY()));
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Erases every mark.
     */
    public void clear() {
        marks.clear();
        invalidate();
    }
}
