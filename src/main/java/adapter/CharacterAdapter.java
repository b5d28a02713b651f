/*
 * Shows a list of characters as round cards that pair an image with a name, and adds the role on a
 * second line when one is set. A null entry in the list is drawn as a progress row. The list is
 * held by reference, so the owning screen changes it and then notifies the adapter. Taps go to
 * onItemClick, which does nothing unless a subclass overrides it.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import app.anime.model.CharacterModel;

/**
 * Character cards (image + name, and the role when there is one); a null item is the loading row.
 * Screens override {@link #onItemClick(CharacterModel)}.
 */
public class CharacterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0, TYPE_LOADING = 1;
    private final List<CharacterModel> items;

    public CharacterAdapter(List<CharacterModel> items) {
        this.items = items;
    }

    protected void onItemClick(CharacterModel item) {
    }

    @Override
    public int getItemViewType(int position) {
        // Any null entry, wherever it sits in the list, gets the loading view type.
        return items.get(position) == null ? TYPE_LOADING : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOADING)
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.progress_bar, parent, false)) {};
        return new Holder(inflater.inflate(R.layout.row_item_circle_view, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Loading rows use an anonymous holder with nothing to bind.
        if (!(holder instanceof Holder)) return;
        CharacterModel item = items.get(position);
        Holder h = (Holder) holder;
        Picasso.get().load(item.getImageUrl()).into(h.icon);
        // For example, name "Ann" with role "Main" shows "Ann\nMain" on two lines, while a null
        // role shows just "Ann".
        h.name.setText(item.getRole() != null ? item.getName() + "\n" + item.getRole() : item.getName());
        // The lambda captures the item bound here, so a recycled holder reports whichever item it
        // was last bound to.
        h.itemView.setOnClickListener(v -> onItemClick(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        Holder(View v) {
            super(v);
            icon = v.findViewById(R.id.icon);
            name = v.findViewById(R.id.name);
        }
    }
}
