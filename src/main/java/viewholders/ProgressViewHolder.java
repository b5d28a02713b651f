package viewholders;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;

/**
 * The loading row at the end of a paged list.
 */
public class ProgressViewHolder extends RecyclerView.ViewHolder {
    public final ProgressBar progressBar;

    public ProgressViewHolder(View view) {
        super(view);
        // The bar is looked up once here, so binding code can reach it without another
        // findViewById.
        progressBar = view.findViewById(R.id.progress_bar_progressBar);
    }
}
