/*
 * Custom view that draws each firmware segment as a colored square in a grid, with the colour
 * chosen by the segment's state. Layout values are computed from the view size and the segment
 * count, both on size change and on the next draw after forceRecalc, when the image is fetched
 * again through the callback. Drawing goes into an offscreen bitmap that keeps earlier squares, so
 * after a full repaint only segments marked changed are redrawn before the bitmap is copied to the
 * screen.
 */
package com.lorvinex.modeluge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lorvinex.smartexp.R;

import timber.log.Timber;

public class ModelugeTable extends View {

    /**
     * Lets the table pull the image instead of being handed it; the returned image may be null.
     */
    public interface IModelugeTableCallback {
        FirmwareImage getFirmwareImage();
    }

    private IModelugeTableCallback callback;
    /**
     * Cached copy of the callback's image, refreshed only when recalc is set.
     */
    protected FirmwareImage fwImage;
    protected int segmentCount;
    protected float squareSide;
    /**
     * Starts true so the first draw fetches the image; setCallback must be called before that
     * draw, because onDraw calls the callback without a null check.
     */
    protected boolean recalc = true;
    protected int width;
    protected int height;
    private Bitmap bitmap;
    private Rect bitmapRect;
    private Canvas canvas;
    /**
     * When true, the next draw clears the bitmap and paints every segment; otherwise only changed
     * segments are painted.
     */
    protected boolean drawAll = true;
    protected Paint redPaint = new Paint();
    protected Paint orangeLightPaint = new Paint();
    protected Paint orangeDarkPaint = new Paint();
    protected Paint greenPaint = new Paint();
    protected Paint grayPaint = new Paint();
    protected Rect rect = new Rect();
    protected int cols;
    protected int rows;
    protected int xOffset;
    protected int yOffset;
    protected int cellSize;
    protected int x;
    protected int y;
    protected int column;
    protected int row;
    protected int lastLine;
    protected int backgroundColor;
    protected int gray;
    protected int red;
    protected int orangeLight;
    protected int orangeDark;
    protected int green;

    public ModelugeTable(Context context, AttributeSet attrs) {
        super(context, attrs);

        backgroundColor = ContextCompat.getColor(context, R.color.color_background);
        gray = ContextCompat.getColor(context, android.R.color.darker_gray);
        red = ContextCompat.getColor(context, android.R.color.holo_red_light);
        orangeLight = ContextCompat.getColor(context, android.R.color.holo_orange_light);
        orangeDark = ContextCompat.getColor(context, android.R.color.holo_orange_dark);
        green = ContextCompat.getColor(context, android.R.color.holo_green_light);

        grayPaint.setColor(gray);
        redPaint.setColor(red);
        orangeLightPaint.setColor(orangeLight);
        orangeDarkPaint.setColor(orangeDark);
        greenPaint.setColor(green);
    }

    public void setCallback(IModelugeTableCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts from the side that would tile the padded area exactly by area, then shrinks it one
     * pixel at a time until the grid holds every segment, stopping at 1. For example, a 100x50
     * area with 30 segments gives floor(sqrt(5000/30)) = 12, and 8x4 = 32 cells fit.
     */
    protected float calcSquareSide(int segmentCount) {
        int w = width - getPaddingStart() - getPaddingEnd();
        int h = height - getPaddingTop() - getPaddingBottom();
        float side = (float) Math.floor(Math.sqrt((double) w * h / segmentCount));
        // The long cast keeps the cell-count product from overflowing.
        while (side > 1 && (long) (int) (w / side) * (int) (h / side) < segmentCount) {
            side--;
        }
        return side;
    }

    protected void calcDrawingStuff() {
        // Without an image or segments nothing changes, and recalc stays set so the next draw
        // tries again.
        if (fwImage == null || fwImage.segments == null) {
            return;
        }
        segmentCount = fwImage.segments.size();
        squareSide = calcSquareSide(segmentCount);
        int widthAvailable = width - getPaddingStart() - getPaddingEnd();
        int heightAvailable = height - getPaddingTop() - getPaddingBottom();
        cols = (int) (widthAvailable / squareSide);
        rows = (int) (heightAvailable / squareSide);
        cellSize = (int) squareSide;

        //brutally position vertically
        yOffset = getPaddingTop();
        //centering horizontally
        xOffset = getPaddingStart() + (widthAvailable - cellSize * cols) / 2;
        // Number of segments on the final row; in the example above, 30 - 3*8 = 6.
        lastLine = segmentCount - (rows - 1) * cols;

        // recalc is cleared only after a successful computation, and a full repaint is forced
        // because the grid may have moved.
        recalc = false;
        drawAll = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The old bitmap is recycled and replaced by a blank one of the new size; calcDrawingStuff
        // then sets drawAll again when an image is present.
        if (bitmap != null) {
            bitmap.recycle();
        }
        canvas = new Canvas();
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        width = w;
        height = h;

        calcDrawingStuff();

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Only sets a flag; the work happens on the next onDraw.
     */
    public void forceRecalc() {
        this.recalc = true;
    }

    @Override
    protected void onDraw(Canvas c) {
        // The image is fetched only here, so a new image reaches the table only after forceRecalc.
        if (recalc) {
            fwImage = callback.getFirmwareImage();
            calcDrawingStuff();
        }
        if (drawAll) {
            Timber.i("draw all!");
            canvas.drawColor(backgroundColor);
        }
        if (fwImage != null && fwImage.segments != null) {
            for (Segment s : fwImage.segments) {
                // With cols at 0, as before any layout, the division below would fail, so nothing
                // is placed.
                if ((drawAll || s.changed) && cols != 0) {
                    // Position comes from the segment number, not from list order: with 8 columns,
                    // segment 13 lands at row 1, column 5.
                    row = s.msg.segmentNo / cols;
                    column = s.msg.segmentNo % cols;
                    y = yOffset + row * cellSize;
                    x = xOffset + column * cellSize;
                    rect.top = y;
                    rect.left = x;
                    // Making the square one pixel smaller than the cell leaves a gap line between
                    // neighbouring squares.
                    rect.bottom = rect.top + cellSize - 1;
                    rect.right = rect.left + cellSize - 1;
                    switch(s.state) {
                        case UNTOUCHED:
                            canvas.drawRect(rect, grayPaint);
                            break;
                        case SENDING:
                            canvas.drawRect(rect, orangeDarkPaint);
                            break;
                        case SENT:
                            canvas.drawRect(rect, orangeLightPaint);
                            break;
                        case MISSING:
                            canvas.drawRect(rect, redPaint);
                            break;
                        case PRESENT:
                            canvas.drawRect(rect, greenPaint);
                            break;
                    }
                }
                // The changed flag is cleared for every segment, including those skipped because
                // cols is 0.
                s.changed = false;
            }
        }
        if (drawAll)
            drawAll = false;
        // Copies the whole offscreen bitmap one to one onto the view's canvas.
        c.drawBitmap(bitmap, bitmapRect, bitmapRect, null);
    }
}
