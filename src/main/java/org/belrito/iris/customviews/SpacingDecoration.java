/*
 * Adds a fixed gap above every row except the first and, when LayoutInfo is given, the
 * section-start rows, then paints the drawable in that gap.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.belrito.iris.util.ColorUtils;

/**
 * A space between the rows of a list, painted with a drawable; none above a row where the layout
 * info has a section header.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int size;
    /**
     * null with the drawable constructor, which then spaces every row after the first.
     */
    private final DecorationManager.LayoutInfo layoutInfo;

    /** A space of the dimen, in the colour. */
    public SpacingDecoration(Context context, int colorRes, int dimenRes, DecorationManager.LayoutInfo layoutInfo) {
        divider = new ColorDrawable(ColorUtils.getColor(context, colorRes));
        // The colour constructor takes its gap from the dimen resource.
        size = context.getResources().getDimensionPixelSize(dimenRes);
        this.layoutInfo = layoutInfo;
    }

    /** A divider drawable between the rows; its height is the space. */
    public SpacingDecoration(Context context, int drawableRes) {
        divider = ContextCompat.getDrawable(context, drawableRes);
        // The gap is the drawable's own intrinsic height.
        size = divider.getIntrinsicHeight();
        layoutInfo = null;
    }

    private boolean isSpaced(int position) {
        // position > 0 skips the first row and also NO_POSITION (-1); section starts are skipped
        // because DecorationManager places a header there.
        return position > 0 && (layoutInfo == null || !layoutInfo.isSectionStart(position));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isSpaced(parent.getChildAdapterPosition(view))) {
            // The space is added above the row, matching the top-edge gap drawn below.
            outRect.top = size;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            if (isSpaced(parent.getChildAdapterPosition(row))) {
                // The drawable spans the row's width and fills the gap above its top.
                divider.setBounds(row.getLeft(), row.getTop() - size, row.getRight(), row.getTop());
                divider.draw(canvas);
            }
        }
    }
}
