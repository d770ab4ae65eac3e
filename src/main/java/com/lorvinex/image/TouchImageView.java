package com.lorvinex.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that zooms with a pinch and pans with a drag while zoomed. The zoom is drawn on top of
 * the scaleType, so a new bitmap keeps the current zoom until resetZoom(). A tap still clicks.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 5f;

    private final Matrix zoomMatrix = new Matrix();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;

    private float lastX, lastY;
    // Set once a gesture pans or zooms, so lifting the finger is not taken as a click.
    private boolean moved = false;

    public TouchImageView(@NonNull Context context) {
        this(context, null);
    }

    public TouchImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(@NonNull ScaleGestureDetector detector) {
                float scale = getZoom();
                float factor = Math.max(1f, Math.min(MAX_ZOOM, scale * detector.getScaleFactor())) / scale;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    public void resetZoom() {
        zoomMatrix.reset();
        invalidate();
    }

    private float getZoom() {
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Moves the zoomed image back so it still covers the whole view.
     */
    private void keepInside() {
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        zoomMatrix.mapRect(r);
        float dx = r.left > 0 ? -r.left : Math.max(0, getWidth() - r.right);
        float dy = r.top > 0 ? -r.top : Math.max(0, getHeight() - r.bottom);
        zoomMatrix.postTranslate(dx, dy);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning goes on with the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                if (!scaleDetector.isInProgress() && getZoom() > 1f
                        && (moved || Math.hypot(dx, dy) > touchSlop)) {
                    moved = true;
                    zoomMatrix.postTranslate(dx, dy);
                    keepInside();
                }
                if (moved) {
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
        }
        if (getParent() != null && (moved || getZoom() > 1f)) {
            // A scrolling parent must not take over while the image is zoomed.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (moved) {
            // Ends the press state without a click.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(zoomMatrix);
        super.onDraw(canvas);
        canvas.restore();
    }
}
