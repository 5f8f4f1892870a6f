/*
 * Custom ViewGroup. After show(), each onDraw clears a rectangle width by height dp at
 * originX/originY with CLEAR mode, moves a horizontal line by scanSpeed pixels, draws it, and
 * calls invalidate() to ask for the next frame. Sizes and colours come from styled attributes,
 * with resource values as defaults. The chained setters change the rectangle size, and hide()
 * stops drawing by setting paused.
 */
package vicky.bonick.gst.gstin.checker.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import unnamed.GstUtils;

/**
 * Overlay that clears the scanning area and animates a scan line moving
 * up and down inside it.
 */
public class ScannerOverlay extends ViewGroup {
    /**
     * width and height are in dp and go through dpToPx when drawn; lineWidth is the stroke width
     * and scanSpeed the pixels the line moves per frame.
     */
    private int width, height, lineColor, lineWidth, scanSpeed;
    private float originX, originY, scanLineY;
    /**
     * paused starts true, so nothing is cleared or animated until show() is called.
     */
    private boolean paused = true, movingUp;

    public ScannerOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScannerOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.scanner_overlay, 0, 0);
        width = attributes.getInteger(R.styleable.scanner_overlay_width, getResources().getInteger(R.integer.scanner_width));
        height = attributes.getInteger(R.styleable.scanner_overlay_height, getResources().getInteger(R.integer.scanner_height));
        lineColor = attributes.getColor(R.styleable.scanner_overlay_line_color, ContextCompat.getColor(context, R.color.scanner_line));
        lineWidth = attributes.getInteger(R.styleable.scanner_overlay_line_width, getResources().getInteger(R.integer.scanner_line_width));
        scanSpeed = attributes.getInteger(R.styleable.scanner_overlay_line_speed, getResources().getInteger(R.integer.scanner_line_width));
        // The TypedArray is recycled once every attribute has been read into the fields.
        attributes.recycle();
    }

    public void hide() {
        paused = true;
        invalidate();
    }

    public void show() {
        paused = false;
        invalidate();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    public ScannerOverlay setHeight(int height) {
        this.height = height;
        return this;
    }

    public ScannerOverlay setWidth(int width) {
        this.width = width;
        return this;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) { }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // A size change puts the area's origin and the line back at the top-left.
        originX = (0);
        originY = (0);
        scanLineY = (0);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // paint that clears the scanning area
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Returning before invalidate() also ends the redraw loop, so hide() stops the animation
        // until show() invalidates again.
        if (paused) {
            return;
        }

        RectF scanArea = new RectF(originX, originY, originX + GstUtils.dpToPx(width), originY + GstUtils.dpToPx(height));
        // With both corner radii 0 this is a plain rectangle, and the CLEAR paint erases its
        // pixels.
        canvas.drawRoundRect(scanArea, 0, 0, paint);

        Paint linePaint = new Paint();

        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineWidth);
        // When movingUp is true, scanLineY decreases. For example, with originY 0, scanSpeed 4
        // and a 200 px area, y rises 4, 8 … 204, then falls back to 4. The equality test only
        // matches while y stays on whole steps of scanSpeed from originY.
        if (scanLineY >= (originY + GstUtils.dpToPx(height) + scanSpeed)) {
            movingUp = true;
        } else if (scanLineY == (originY + scanSpeed)) {
            movingUp = false;
        }

        if (movingUp) {
            scanLineY -= scanSpeed;
        } else {
            scanLineY += scanSpeed;
        }

        canvas.drawLine(
                originX, scanLineY,
                originX + GstUtils.dpToPx(width), scanLineY, linePaint
        );

        // Each frame asks for the next one, so the line keeps moving until paused is set.
        invalidate();
    }
}
