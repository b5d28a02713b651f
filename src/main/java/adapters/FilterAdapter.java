/*
 * Builds a list of filter names with check boxes from a list of FilterItem, and reports every
 * check change to a FilterCallback. Tapping a row toggles its box and marks it as the one
 * highlighted row, tracked in selectedPosition and shown by redrawing all rows. Theme colors are
 * read once at construction.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.graphics.ColorUtils;

import com.dorteza.animex.android.R;

import java.util.ArrayList;

import app.theme.ThemeManager;
import app.anime.FilterItem;

public class FilterAdapter extends BaseAdapter {
    private final ArrayList<FilterItem> items;
    private final FilterCallback listener;
    private final int cardColor;
    private final int textColor;
    private final int accentColor;
    private final int highlightColor;
    /**
     * A value of -1 means no row is highlighted until the first tap.
     */
    private int selectedPosition = -1;

    public FilterAdapter(Context context, ArrayList<FilterItem> items, FilterCallback listener) {
        this.items = items;
        this.listener = listener;
        cardColor = ThemeManager.getThemeAttributeValue(context, R.attr.card_background_color);
        textColor = ThemeManager.getThemeAttributeValue(context, R.attr.secondary_text_color);
        accentColor = ThemeManager.getThemeAttributeValue(context, R.attr.colorAccent);
        // The accent color with alpha 25 out of 255, about ten percent opaque, serves as the
        // selected row's background.
        highlightColor = ColorUtils.setAlphaComponent(
                ThemeManager.getThemeAttributeValue(context, R.attr.colorAccent), 25);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A new row is inflated on every call and convertView is not reused, so each redraw
        // rebuilds all visible rows.
        View rowView = inflater.inflate(R.layout.row_item_filter, parent, false);

        CheckBox checkBox = rowView.findViewById(R.id.row_item_checkbox);
        TextView itemName = rowView.findViewById(R.id.row_item_text);
        LinearLayoutCompat container = rowView.findViewById(R.id.container);

        FilterItem filterItem = items.get(position);

        // A null item returns the recycled view unchanged, which may itself be null.
        if (filterItem == null) return convertView;

        itemName.setText(filterItem.getName());

        // The state is set before the listener is attached, so restoring it here does not report a
        // change to the callback.
        checkBox.setChecked(filterItem.isChecked());
        checkBox.setVisibility(filterItem.isChecked() ? View.VISIBLE : View.INVISIBLE);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The callback runs before the item is updated, so inside it the item still holds the
            // old state.
            listener.onFilterChanged(filterItem.getName(), isChecked);
            filterItem.setChecked(isChecked);
            checkBox.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        });

        if (selectedPosition != position) {
            container.setBackgroundColor(cardColor);
            itemName.setTextColor(textColor);
        } else {
            container.setBackgroundColor(highlightColor);
            itemName.setTextColor(accentColor);
        }

        container.setOnClickListener(v -> {
            // Toggling the box fires the listener above, which reports the change and updates the
            // item.
            checkBox.setChecked(!checkBox.isChecked());

            selectedPosition = position;
            // The redraw repaints every row, clearing the previous highlight and showing the new
            // one.
            notifyDataSetChanged();
        });

        return rowView;
    }

    public interface FilterCallback {
        void onFilterChanged(String name, boolean isChecked);
    }
}
