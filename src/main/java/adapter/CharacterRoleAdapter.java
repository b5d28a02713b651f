/*
 * Shows each anime role as one row split into two equal halves: the anime card on the left and, on
 * the right, its voice actor or else its character. A null entry in the list is drawn as a
 * progress row. The rows are built in code from two copies of the round card layout. Each half
 * sends its clicks to its own hook, and only the anime hook must be implemented.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import app.anime.model.AnimeCharacterRole;
import app.anime.model.CharacterModel;
import app.anime.model.VoiceActorModel;

/**
 * Role rows: the anime (image, title, role) and either its voice actor or its character; a null
 * item is the loading row.
 */
public abstract class CharacterRoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<AnimeCharacterRole> items;

    public CharacterRoleAdapter(List<AnimeCharacterRole> items) {
        this.items = items;
    }

    protected abstract void onAnimeClick(AnimeCharacterRole animeRole);

    protected void onVoiceActorClick(VoiceActorModel voiceActor) {
    }

    protected void onCharacterClick(CharacterModel character) {
    }

    @Override
    public int getItemViewType(int position) {
        // 1 is the loading row and 0 is a two-half role row.
        return items.get(position) == null ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1)
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.progress_bar, parent, false)) {};
        // The row is built in code rather than inflated, so onBindViewHolder can find its two
        // cards by child index.
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A width of 0 with weight 1 gives each child half of the row's width.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        row.addView(inflater.inflate(R.layout.row_item_circle_view, row, false), half);
        // The second child gets its own copy of the same half-width params.
        row.addView(inflater.inflate(R.layout.row_item_circle_view, row, false), new LinearLayout.LayoutParams(half));
        return new RecyclerView.ViewHolder(row) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AnimeCharacterRole role = items.get(position);
        // Loading rows have no cards to fill.
        if (role == null) return;
        LinearLayout row = (LinearLayout) holder.itemView;
        // Child 0 is always the anime card and child 1 is the voice actor or character card.
        View anime = row.getChildAt(0), other = row.getChildAt(1);
        // The anime card text is the title with the role on a second line, for example
        // "Title\nMain".
        bind(anime, role.getImageUrl(), role.getTitle() + "\n" + role.getRole());
        anime.setOnClickListener(v -> onAnimeClick(role));
        VoiceActorModel actor = role.getVoiceActor();
        CharacterModel character = role.getCharacter();
        // A voice actor takes precedence, so the character is shown only when the role has no
        // actor.
        if (actor != null) {
            bind(other, actor.getImageUrl(), actor.getName());
            other.setOnClickListener(v -> onVoiceActorClick(actor));
        } else if (character != null) {
            bind(other, character.getImageUrl(), character.getName());
            other.setOnClickListener(v -> onCharacterClick(character));
        }
        // INVISIBLE rather than GONE keeps the empty half's space, so the anime card stays half
        // width. When there is neither actor nor character, the second card is not rebound here,
        // only hidden.
        other.setVisibility(actor != null || character != null ? View.VISIBLE : View.INVISIBLE);
    }

    private static void bind(View v, String image, String text) {
        Picasso.get().load(image).into((ImageView) v.findViewById(R.id.icon));
        ((TextView) v.findViewById(R.id.name)).setText(text);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
