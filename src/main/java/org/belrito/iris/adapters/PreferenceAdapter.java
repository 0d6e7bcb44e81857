/*
 * Shows settings rows whose look depends on the item's type: the title's visibility and colour, a
 * summary only for type 2, a switch only for type 8, and a dimmed look for disabled items. Switch
 * changes go to the one listener set on the adapter, which can find the row from the position
 * tagged on the switch.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PreferenceBean;
import com.belrito.tconnect.R;

import java.util.List;

/**
 * The rows of the settings list (see {@link PreferenceBean} for the types). A switch row's switch
 * carries its position under {@code R.id.preference_slideswitch}, and its changes go to the
 * preference listener.
 */
public class PreferenceAdapter extends RecyclerView.Adapter<PreferenceAdapter.Row> {

    private final Context context;
    private final List<PreferenceBean> items;
    private CompoundButton.OnCheckedChangeListener preferenceListener;

    public PreferenceAdapter(Context context, List<PreferenceBean> items) {
        this.context = context;
        this.items = items;
    }

    public void setPreferenceListener(CompoundButton.OnCheckedChangeListener listener) {
        preferenceListener = listener;
    }

    /** The row at the position, or null. */
    public PreferenceBean getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** The first row with the title, or null. */
    public PreferenceBean findItemByTitle(String title) {
        for (PreferenceBean item : items) {
            // A null title never matches, so it gives null.
            if (title != null && title.equals(item.getTitle())) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        PreferenceBean item = items.get(position);
        int type = item.getType();
        // Type 128 hides the title, though its text is still set.
        row.title.setVisibility(type == 128 ? View.GONE : View.VISIBLE);
        row.title.setText(item.getTitle());
        // Title colour: accent for type 1, dimmed for type 2048, and the primary text colour for
        // any other type.
        int color = type == 1 ? R.color.AccentText : type == 2048 ? R.color.DimmedText : R.color.PrimaryContentText;
        row.title.setTextColor(ContextCompat.getColor(context, color));
        // Type 2 shows the summary only when it has text; no other type shows it.
        boolean hasSummary = type == 2 && !TextUtils.isEmpty(item.getSummary());
        row.summary.setVisibility(hasSummary ? View.VISIBLE : View.GONE);
        row.summary.setText(item.getSummary());
        row.toggle.setVisibility(type == 8 ? View.VISIBLE : View.GONE);
        // Detached before setChecked, so restoring a recycled switch to this item's value does not
        // reach the listener as a change.
        row.toggle.setOnCheckedChangeListener(null);
        row.toggle.setChecked(item.isChecked());
        // Set on every bind, so the tag always names the row the switch now shows.
        row.toggle.setTag(R.id.preference_slideswitch, position);
        row.toggle.setOnCheckedChangeListener(preferenceListener);
        row.itemView.setEnabled(item.isEnabled());
        // Disabled rows report disabled and are drawn at 40% opacity.
        row.itemView.setAlpha(item.isEnabled() ? 1f : 0.4f);
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView summary;
        final CompoundButton toggle;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.preference_title);
            summary = view.findViewById(R.id.preference_summary);
            toggle = view.findViewById(R.id.preference_switch);
        }
    }
}
