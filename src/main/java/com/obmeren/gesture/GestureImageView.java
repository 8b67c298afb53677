/*
 * One Matrix, zoom, holds the user's scale and pan on top of a fit-to-view transform. The pinch
 * detector and the gesture detector (double tap, drag) change zoom. apply() then rebuilds the full
 * image matrix and writes its edge correction back into zoom. A new drawable or view size runs
 * apply() again, so the image is always fitted, then zoomed, then kept against the view's edges.
 */
package com.obmeren.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image and lets the user zoom it with two fingers (1x to 4x), pan
 * it while zoomed, and switch between fitted and 2x with a double tap. Any image loader can set
 * its image.
 */
public class GestureImageView extends AppCompatImageView {
    /**
     * The upper bound of the user's zoom; the lower bound, 1, is the fitted image.
     */
    private static final float MAX_ZOOM = 4f;
    /**
     * Holds only uniform scale and translation, so its X scale alone gives the zoom level. It is
     * kept apart from the fit so the fit can be redone on resize without losing the zoom.
     */
    private final Matrix zoom = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch step is clamped so the total zoom stays within 1 to MAX_ZOOM. For
                // example, at zoom 3 a step of 1.5 is cut to 4/3, which lands exactly on 4.
                float factor = Math.max(1f / getZoom(), Math.min(MAX_ZOOM / getZoom(), detector.getScaleFactor()));
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A zoomed image goes back to fitted; a fitted one doubles around the tap point.
                if (getZoom() > 1f) zoom.reset();
                else zoom.setScale(2f, 2f, e.getX(), e.getY());
                apply();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The scroll distances are the finger's movement reversed, so they are negated to
                // make the image follow the finger. apply() then stops the pan at the image edges.
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
    }

    /** The user's zoom: 1 when the image is fitted. */
    public float getZoom() {
        float[] values = new float[9];
        zoom.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // zoom is still null while the superclass constructor runs, and that constructor can set
        // an image from the layout attributes. Later images restart fitted with no zoom.
        if (zoom != null) {
            zoom.reset();
            apply();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so it is redone whenever the size changes.
        apply();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Both detectors see every event, and returning true keeps the whole gesture coming to
        // this view.
        return true;
    }

    /** Fits the image, applies the zoom and keeps the zoomed image over the whole view. */
    private void apply() {
        Drawable drawable = getDrawable();
        // Nothing can be fitted before layout, with no image, or with an image of unknown size
        // such as a plain colour.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) return;
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF view = new RectF(0, 0, getWidth(), getHeight());
        Matrix matrix = new Matrix();
        // The fit centres the whole image in the view, keeping its aspect ratio; the user's zoom
        // is applied after it.
        matrix.setRectToRect(image, view, Matrix.ScaleToFit.CENTER);
        matrix.postConcat(zoom);
        matrix.mapRect(image);
        // An image narrower than the view is centred; a wider one is pushed so no gap shows at
        // either side. For example, with a view 1000 wide and the image mapped from 50 to 2050,
        // max(1000-2050, min(0,-50)) gives -50, which moves the left edge to 0. The same rule
        // holds vertically.
        float dx = image.width() <= view.width() ? view.centerX() - image.centerX()
                : Math.max(view.right - image.right, Math.min(0, -image.left));
        float dy = image.height() <= view.height() ? view.centerY() - image.centerY()
                : Math.max(view.bottom - image.bottom, Math.min(0, -image.top));
        // The correction is stored in zoom as well, so the next gesture starts from the corrected
        // position and panning cannot drift past an edge.
        zoom.postTranslate(dx, dy);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
