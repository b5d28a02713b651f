/*
 * Displays a fixed array of CircleItem entries as rows of icon plus name in a RecyclerView, each
 * row inflated from row_item_circle_view. Binding wires a click listener that goes through
 * onItemClicked to onItemSelected, which a subclass supplies to react to the chosen item.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;

import models.CircleItem;

public class CircleAdapter extends RecyclerView.Adapter<CircleAdapter.CircleViewHolder> {
    private final CircleItem[] items;

    public CircleAdapter(CircleItem[] items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null array counts as empty, so the list shows no rows instead of failing.
        return items != null ? items.length : 0;
    }

    @Override
    public CircleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_circle_view, parent, false);
        return new CircleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CircleViewHolder holder, int position) {
        holder.name.setText(items[position].getName());
        holder.icon.setImageResource(items[position].getIconRes());
        // The position captured at bind time is used on click to index the same array.
        holder.itemView.setOnClickListener(view -> {
            onItemClicked(holder, position, view);
        });
    }

    // Meant to be overridden by subclasses.
    public void onItemSelected(CircleViewHolder holder, int position, CircleItem item) {
        throw null;
    }

    public static class CircleViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;


        public CircleViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
        }
    }

    /**
     * Looks the item up by position at click time and hands holder, index and item to
     * onItemSelected.
     */
    private void onItemClicked(CircleViewHolder holder, int position, View v) {
        onItemSelected(holder, position, items[position]);
    }
}
