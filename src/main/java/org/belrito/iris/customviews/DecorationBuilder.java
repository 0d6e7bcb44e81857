/*
 * Collects the adapter, the section headers and the list through chained setters, then builds a
 * DecorationManager with the header height taken from the list's resources.
 */
package org.belrito.iris.customviews;

import android.support.v7.widget.RecyclerView;

import com.belrito.tconnect.R;

import org.belrito.iris.adapters.MessageAdapter;
import org.belrito.iris.adapters.SecondaryAdapter;

/**
 * Builds the section-header decoration of the conversation list from its adapter, its section
 * headers and the list (whose resources give the headers' height).
 */
public class DecorationBuilder {

    private MessageAdapter adapter;
    private RecyclerView recyclerView;
    private SecondaryAdapter secondaryAdapter;

    /**
     * Each setter returns the builder, so the calls can be chained in any order before build().
     */
    public DecorationBuilder setAdapter(MessageAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public DecorationBuilder setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        return this;
    }

    public DecorationBuilder setSecondaryAdapter(SecondaryAdapter secondaryAdapter) {
        this.secondaryAdapter = secondaryAdapter;
        return this;
    }

    public DecorationManager build() {
        // The RecyclerView must be set before build(), since its resources supply
        // message_header_height; the adapters are passed on as they are.
        return new DecorationManager(adapter, secondaryAdapter,
                recyclerView.getResources().getDimensionPixelSize(R.dimen.message_header_height));
    }
}
