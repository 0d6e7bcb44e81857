/*
 * Lists text labels as one-line rows, reading them from the given list at bind time. Every row's
 * view carries the request id as its view id, so a click handler can tell from the view which
 * request the list serves.
 */
package org.belrito.iris.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of the "Call from" sheet, one label each. Every row view has the sheet's request id as
 * its id, so a row click tells which request opened the sheet.
 */
public class CallOptionAdapter extends RecyclerView.Adapter<CallOptionAdapter.Row> {

    private final List<String> labels;
    private final int requestId;

    public CallOptionAdapter(List<String> labels, int requestId) {
        this.labels = labels;
        this.requestId = requestId;
    }

    public String getItem(int position) {
        return labels.get(position);
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of the platform's one-line layout is a TextView, which lets binding cast
        // itemView directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        // All rows share this id, so it tells requests apart, not rows.
        view.setId(requestId);
        return new Row(view);
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        ((TextView) row.itemView).setText(labels.get(position));
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    static class Row extends RecyclerView.ViewHolder {
        Row(View view) {
            super(view);
        }
    }
}
