/*
 * Sets each grid cell's offsets from its column so that every cell gets the same gaps. The
 * RecyclerView asks for them child by child, and the first headerCount adapter positions get no
 * offsets.
 */
package utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal gaps between the cells of a grid, and around it when includeEdge is set. The first
 * headerCount items are headers and get no gaps.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount, spacing, headerCount;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int headerCount) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.headerCount = headerCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Counted from the first non-header item, so the columns start at 0 after the headers.
        int position = parent.getChildAdapterPosition(view) - headerCount;
        if (position < 0) return;
        int column = position % spanCount;
        if (includeEdge) {
            // Each gap is split between its two neighbours. With spanCount 3 and spacing 12,
            // left/right are 12/4, 8/8 and 4/12, so the outer edges and the inner gaps are all 12.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            // Only the first row gets a top gap, and every row gets a bottom one.
            if (position < spanCount) outRect.top = spacing;
            outRect.bottom = spacing;
        } else {
            // Without edges, spanCount 3 and spacing 12 give 0/8, 4/4 and 8/0: inner gaps of 12
            // and outer edges of 0. Every row but the first gets a top gap.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) outRect.top = spacing;
        }
    }
}
