/*
 * The corners are kept in bitmap pixels and shifted by the margin only to draw and to read
 * touches. getOrderedPoints gives raw points their corner keys, and isValidShape checks them
 * before setPoints takes a copy. Touches pick the nearest handle on down and move it on later
 * events, clamped to the bitmap area. getPoints returns copies, so callers never move handles
 * directly.
 */
package com.scanlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.DimenIds;

/**
 * The crop outline over the shown image: four corner handles joined by lines, which the user
 * drags. Points are in the shown bitmap's pixels, keyed 0 top-left, 1 top-right, 2 bottom-left,
 * 3 bottom-right. The view is the bitmap plus a margin on every side, so handles can reach the
 * edges.
 */
public class PolygonView extends View {
    /**
     * Holds either no points or the keys 0 to 3. Drawing is skipped unless all four are present.
     */
    private final Map<Integer, PointF> points = new HashMap<>();
    /**
     * The space on each side of the bitmap inside this view. The view's size is expected to be the
     * bitmap plus twice this value, which the drag clamp relies on.
     */
    private final float margin;
    private final float handleRadius;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The key of the handle being dragged, or -1 when none is.
     */
    private int dragged = -1;

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        margin = getResources().getDimension(DimenIds.scanPadding);
        // Handle size and line width follow the margin, so they scale with the same dimension
        // resource.
        handleRadius = margin * 0.75f;
        linePaint.setColor(Color.parseColor("#FF007AE4"));
        linePaint.setStrokeWidth(margin / 4);
        handlePaint.setColor(Color.parseColor("#FF007AE4"));
    }

    /** Keys each point by the quarter around their centre that it lies in. */
    public Map<Integer, PointF> getOrderedPoints(List<PointF> list) {
        // The centre is the mean of the points; each term is divided as it is added. An empty list
        // leaves it at 0 without dividing.
        float cx = 0, cy = 0;
        for (PointF p : list) {
            cx += p.x / list.size();
            cy += p.y / list.size();
        }
        Map<Integer, PointF> ordered = new HashMap<>();
        for (PointF p : list) {
            // The key is 0 above the centre and 2 below it, plus 1 right of it. With (10,10),
            // (90,12), (8,80) and (95,85), the centre is (50.75, 46.75), which gives keys 0, 1, 2
            // and 3. Two points in the same quarter share a key, so the later one replaces the
            // earlier and fewer than four remain.
            ordered.put((p.y < cy ? 0 : 2) + (p.x < cx ? 0 : 1), p);
        }
        return ordered;
    }

    /** True for four points that make a convex four-sided shape with an area. */
    public boolean isValidShape(Map<Integer, PointF> map) {
        if (map.size() != 4) return false;
        // Keys 0, 1, 3, 2 walk around the outline: top-left, top-right, bottom-right, bottom-left.
        PointF[] ring = {map.get(0), map.get(1), map.get(3), map.get(2)};
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            PointF a = ring[i], b = ring[(i + 1) % 4], c = ring[(i + 2) % 4];
            if (a == null || b == null || c == null) return false;
            // The cross product of two consecutive edges gives the turn direction at each corner.
            // A zero means three points lie on a line. A shape that crosses itself turns both
            // ways, so mixed signs reject it.
            float cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
            if (cross == 0 || (sign != 0 && Math.signum(cross) != sign)) return false;
            sign = (int) Math.signum(cross);
        }
        return true;
    }

    public void setPoints(Map<Integer, PointF> map) {
        points.clear();
        for (Map.Entry<Integer, PointF> entry : map.entrySet()) {
            // The points are copied, so the caller changing its own PointF objects later does not
            // move the handles.
            points.put(entry.getKey(), new PointF(entry.getValue().x, entry.getValue().y));
        }
        invalidate();
    }

    public Map<Integer, PointF> getPoints() {
        Map<Integer, PointF> copy = new HashMap<>();
        for (Map.Entry<Integer, PointF> entry : points.entrySet()) {
            copy.put(entry.getKey(), new PointF(entry.getValue().x, entry.getValue().y));
        }
        return copy;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points.size() != 4) return;
        // The same walk around the outline as in isValidShape, so the lines join neighbouring
        // corners and never cross the diagonal.
        int[] ring = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            PointF a = points.get(ring[i]), b = points.get(ring[(i + 1) % 4]);
            canvas.drawLine(a.x + margin, a.y + margin, b.x + margin, b.y + margin, linePaint);
        }
        for (PointF p : points.values()) {
            canvas.drawCircle(p.x + margin, p.y + margin, handleRadius, handlePaint);
        }
    }

    /** A touch near a handle drags it, kept within the bitmap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch is moved into bitmap pixels so it can be compared with the stored points.
        float x = event.getX() - margin, y = event.getY() - margin;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = -1;
                // Only a handle within three radii of the touch is taken, and the nearest one
                // wins.
                float nearest = handleRadius * 3;
                for (Map.Entry<Integer, PointF> entry : points.entrySet()) {
                    float distance = (float) Math.hypot(entry.getValue().x - x, entry.getValue().y - y);
                    if (distance < nearest) {
                        nearest = distance;
                        dragged = entry.getKey();
                    }
                }
                // Returning false when no handle is near means this view gets no further events
                // for that gesture.
                return dragged != -1;
            case MotionEvent.ACTION_MOVE:
                if (dragged == -1) return false;
                // The clamp uses the view size minus both margins, which is the bitmap's size, so
                // a handle can reach each edge but not go past it.
                points.get(dragged).set(Math.max(0, Math.min(getWidth() - 2 * margin, x)),
                        Math.max(0, Math.min(getHeight() - 2 * margin, y)));
                invalidate();
                return true;
            default:
                // Lifting or cancelling ends the drag, so the next move without a new down does
                // nothing.
                dragged = -1;
                return true;
        }
    }
}
