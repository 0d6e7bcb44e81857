/*
 * Reports row clicks of a RecyclerView to one listener. addTo makes the helper or finds the one
 * stored in the list's tag. Its attach listener gives each newly attached row the shared click
 * handler, which turns the clicked view into an adapter position at click time.
 */
package org.belrito.iris.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belrito.tconnect.R;

/**
 * Row clicks of a RecyclerView: each row view, as it is attached, gets a click listener that
 * reports the row's position.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener listener;

    private final View.OnClickListener rowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is looked up on each click, so a recycled row view reports the row it
            // shows now.
            int position = recyclerView.getChildAdapterPosition(v);
            // NO_POSITION, for a view no longer tied to an adapter row, is dropped, as are clicks
            // with no listener set.
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(recyclerView, position, v);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets addTo return this helper again, so a second call adds no second attach
        // listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(rowClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /** The row clicks of the list; the same object each time for one list. */
    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(recyclerView);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        // A null listener stops the reporting; returning this allows chaining after addTo.
        this.listener = listener;
        return this;
    }
}
