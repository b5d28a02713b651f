/*
 * Shows NewsItem entries as title-and-image rows in a RecyclerView, each fading in when bound. A
 * tap on a row goes through onNewsClicked to openNews, which a subclass provides to act on the
 * item.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;

import java.util.ArrayList;

import app.anime.NewsItem;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    private final ArrayList<NewsItem> items;
    /**
     * One instance is shared by every row; setting it on each bound root starts a one-second
     * decelerating fade from transparent to opaque.
     */
    private final Animation fadeIn;

    public NewsAdapter(ArrayList<NewsItem> items) {
        this.items = items;
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        // Reads the item through the holder's adapter position rather than the position argument.
        NewsItem item = items.get(holder.getAdapterPosition());
        // A null title or image URL leaves that view as it was, keeping whatever the layout or an
        // earlier bind put there.
        if (item.getTitle() != null)
            holder.title.setText(item.getTitle());
        if (item.getImageUrl() != null)
            Picasso.get().load(item.getImageUrl()).into(holder.image);

        holder.root.setOnClickListener((v) -> {
            onNewsClicked(item, v);
        });

        holder.root.setAnimation(fadeIn);
    }

    private void onNewsClicked(NewsItem news, View v) {
        openNews(news);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only reused for the same position.
        return position;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_iteml_anime_news, parent, false);
        return new NewsViewHolder(view);
    }

    // Meant to be overridden by subclasses.
    protected void openNews(NewsItem news) {
        throw null;
    }

    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView image;
        private final View root;

        public NewsViewHolder(View root) {
            super(root);
            this.root = root;
            title = root.findViewById(R.id.row_anime_news_title);
            image = root.findViewById(R.id.row_anime_news_image);
        }
    }
}
