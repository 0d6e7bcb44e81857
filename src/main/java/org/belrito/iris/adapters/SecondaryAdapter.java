/*
 * Decides where the conversation list shows section headers and builds the header drawn for a row.
 * Each row belongs to section 2 (the joined rooms) or section 1 (the rest), judged from the
 * nearest earlier row whose message id is not "1000". A header starts wherever the section
 * changes. One TextView is reused for every header, so each call's result must be drawn before the
 * next call. The selection state supplied by the owner decides which header is highlighted.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.tconnect.R;

import java.util.List;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.ColorUtils;

/**
 * The section headers of the conversation list: the joined rooms (rows of view type 2), then the
 * other conversations. The header of the section that holds the selected row is highlighted.
 */
public class SecondaryAdapter {

    /**
     * Used to build the header view and to read its resources.
     */
    private final Context context;
    /**
     * The list the section lookups walk; the owner swaps it through setRows when the data changes.
     */
    private List<MessageBean> rows;
    /**
     * May stay null, which means no row is selected and no header is highlighted.
     */
    private MessageAdapter.SelectionState selectionState;
    /**
     * Created on the first getHeaderView call and reused after that, so only one header view ever
     * exists.
     */
    private TextView header;

    public SecondaryAdapter(Context context, List<MessageBean> rows) {
        this.context = context;
        this.rows = rows;
    }

    public void setSelectionState(MessageAdapter.SelectionState selectionState) {
        this.selectionState = selectionState;
    }

    void setRows(List<MessageBean> rows) {
        this.rows = rows;
    }

    /** The section of a row: 2 the joined rooms, 1 the others; a filler row is in the section before it. */
    private int getSection(int position) {
        // Starts at the row, clamped to the last index, and walks back past rows whose id is
        // "1000". For an empty list the loop does not run.
        for (int i = Math.min(position, rows.size() - 1); i >= 0; i--) {
            MessageBean message = rows.get(i);
            // Reading the constant first also keeps a null message id from throwing; such a row
            // counts as a real one.
            if (!"1000".equals(message.getMsgId())) {
                // Any view type other than 2 falls into section 1.
                return message.getMessageViewType() == 2 ? 2 : 1;
            }
        }
        // Reached for an empty list, or when every row up to the position has id "1000".
        return 1;
    }

    /** Whether a header stands above the row: at the first row of each section. */
    public boolean isSectionStart(int position) {
        // Example: rows [room, room, chat] give sections [2, 2, 1], so row 2 starts a section and
        // row 1 does not. Row 0 always counts, even for an empty list, while positions at or past
        // the end never do.
        return position == 0 || position > 0 && position < rows.size() && getSection(position) != getSection(position - 1);
    }

    /** The header of the section that starts at the row, laid out to the size. */
    public View getHeaderView(int position, int width, int height) {
        // The one-time setup runs only on the first call; later calls change only the text and the
        // colour.
        if (header == null) {
            header = new TextView(context);
            header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            int padding = context.getResources().getDimensionPixelSize(R.dimen.left_right_margin);
            header.setPadding(padding, 0, padding, 0);
            header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        }
        header.setText(getSection(position) == 2 ? R.string.joined_rooms : R.string.messages);
        // -1 stands for no selection, and the check below turns it into no highlight.
        int selected = selectionState == null ? -1 : selectionState.getSelectedPosition();
        // The selected row may be anywhere in the list; its header is lit when the row falls in
        // the same section as this one.
        boolean highlighted = selected >= 0 && getSection(selected) == getSection(position);
        header.setBackgroundColor(ColorUtils.getColor(context, highlighted ? R.color.SelectedRow : R.color.SectionHeader));
        // Measured and laid out at exactly the requested size, because the view is never attached
        // to a parent that would do this.
        header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        header.layout(0, 0, width, height);
        return header;
    }
}
