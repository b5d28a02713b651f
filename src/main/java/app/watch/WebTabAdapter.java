/*
 * Shows a row of browser-style tabs from a list held by reference, each with an icon, a selection
 * circle and a close button. Closing a tab removes it from that same list and animates its row
 * out; tapping a tab marks it selected and redraws its row. After each change the empty protected
 * hooks removeTab and selectTab run, for subclasses to react.
 */
package app.watch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;

import de.hdodenhof.circleimageview.CircleImageView;
import models.Tab;

import java.util.List;

public class WebTabAdapter extends RecyclerView.Adapter<WebTabAdapter.WebTabViewHolder> {

    private final List<Tab> tabs;

    public WebTabAdapter(List<Tab> tabs) {
        this.tabs = tabs;
    }

    /**
     * Runs after the tab has left the list and its removal was notified; does nothing here.
     */
    protected void removeTab(Tab tab) { }

    protected void selectTab(Tab tab) { }

    private void onCloseTab(WebTabViewHolder holder, Tab tab, View v) {
        tabs.remove(holder.getAdapterPosition());
        notifyItemRemoved(holder.getAdapterPosition());
        removeTab(tab);
    }

    /**
     * Marks only this tab and redraws only its row.
     */
    private void onTabClick(Tab tab, WebTabViewHolder holder, View v) {
        tab.setSelected(true);
        notifyItemChanged(holder.getAdapterPosition());
        selectTab(tab);
    }

    @Override
    public int getItemCount() {
        return tabs == null ? 0 : tabs.size();
    }

    @Override
    public WebTabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WebTabViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_web_view_tab, parent, false));
    }

    @Override
    public void onBindViewHolder(WebTabViewHolder holder, int position) {
        Tab tab = tabs.get(holder.getAdapterPosition());
        holder.closeButton.setOnClickListener(v -> onCloseTab(holder, tab, v));
        // INVISIBLE keeps the space of the circle and close button, so selected and unselected
        // rows keep the same size.
        holder.selectedCircle.setVisibility(tab.isSelected() ? View.VISIBLE : View.INVISIBLE);
        holder.closeButton.setVisibility(tab.isSelected() ? View.VISIBLE : View.INVISIBLE);
        // Icon order: a loaded bitmap, then the icon URL fetched by Picasso, else resource 0,
        // which clears an image left from a recycled row.
        if (tab.getIcon() != null) {
            holder.tabIcon.setImageBitmap(tab.getIcon());
        }
        else if (tab.getIconUrl() != null) {
            Picasso.get().load(tab.getIconUrl()).into(holder.tabIcon);
        }
        else {
            holder.tabIcon.setImageResource(0);
        }
        holder.itemView.setOnClickListener(v -> onTabClick(tab, holder, v));
    }

    public static class WebTabViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView closeButton;
        CircleImageView tabIcon;
        AppCompatImageView selectedCircle;

        public WebTabViewHolder(View view) {
            super(view);
            closeButton = view.findViewById(R.id.row_item_web_view_tab_btnCloseTab);
            tabIcon = view.findViewById(R.id.row_item_web_view_tab_tabIcon);
            selectedCircle = view.findViewById(R.id.row_item_web_view_tab_selectedCircle);
        }
    }
}
