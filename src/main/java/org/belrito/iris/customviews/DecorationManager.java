/*
 * Reserves a gap above each row that starts a section and paints that section's header view into
 * it. Where sections start comes from LayoutInfo, which other decorations share so that they can
 * leave the header rows alone.
 */
package org.belrito.iris.customviews;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.belrito.iris.adapters.MessageAdapter;
import org.belrito.iris.adapters.SecondaryAdapter;

/**
 * Draws the section headers of the conversation list (SecondaryAdapter) above the first row of each
 * section, leaving the room for them.
 */
public class DecorationManager extends RecyclerView.ItemDecoration {

    /** Where the sections of the list start, for the decorations that leave the headers alone. */
    public static class LayoutInfo {

        private final MessageAdapter adapter;
        private final SecondaryAdapter sections;

        LayoutInfo(MessageAdapter adapter, SecondaryAdapter sections) {
            this.adapter = adapter;
            this.sections = sections;
        }

        /** Whether a section header stands above the row. */
        public boolean isSectionStart(int position) {
            // The range check runs before SecondaryAdapter is asked, so NO_POSITION (-1) and
            // positions past the adapter's end give false.
            return position >= 0 && position < adapter.getItemCount() && sections.isSectionStart(position);
        }
    }

    private final SecondaryAdapter sections;
    private final LayoutInfo layoutInfo;
    private final int headerHeight;

    DecorationManager(MessageAdapter adapter, SecondaryAdapter sections, int headerHeight) {
        this.sections = sections;
        this.headerHeight = headerHeight;
        layoutInfo = new LayoutInfo(adapter, sections);
    }

    public LayoutInfo getLayoutInfo() {
        return layoutInfo;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (layoutInfo.isSectionStart(parent.getChildAdapterPosition(view))) {
            // Only the top offset is set, by exactly the header's height; other rows keep the
            // offsets already in outRect.
            outRect.top = headerHeight;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Only the attached children are visited, so headers are drawn only for the section starts
        // on screen.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(row);
            if (layoutInfo.isSectionStart(position)) {
                // The header view comes from SecondaryAdapter at the list's width and the header
                // height, on every draw.
                View header = sections.getHeaderView(position, parent.getWidth(), headerHeight);
                canvas.save();
                // Moving the canvas to the row's top minus the header height places the header
                // exactly in the gap that getItemOffsets reserved.
                canvas.translate(0, row.getTop() - headerHeight);
                header.draw(canvas);
                // restore undoes the translation so the next header starts from the original
                // canvas.
                canvas.restore();
            }
        }
    }
}
