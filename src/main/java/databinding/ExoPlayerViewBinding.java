/*
 * Gives typed access to the exo_player_view layout. inflate builds the layout, optionally adds it
 * to a parent, and passes the root to bind. bind looks up the player_view child and wraps it with
 * the root. The child lookup happens only in bind, so a renamed or missing view shows up there.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.dorteza.animex.android.R;

/**
 * View binding for R.layout.exo_player_view: the player view, whose controller holds the controls.
 */
public final class ExoPlayerViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final StyledPlayerView playerView;

  private ExoPlayerViewBinding(@NonNull FrameLayout rootView, @NonNull StyledPlayerView playerView) {
    this.rootView = rootView;
    this.playerView = playerView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExoPlayerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExoPlayerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that the call returns the inflated root itself and not the
    // parent; the addView below does the attaching.
    View root = inflater.inflate(R.layout.exo_player_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExoPlayerViewBinding bind(@NonNull View rootView) {
    int id = R.id.player_view;
    StyledPlayerView playerView = ViewBindings.findChildViewById(rootView, id);
    // A layout without player_view fails at once here, with the resource name in the message.
    if (playerView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast requires the layout root to be a FrameLayout; any other root type throws
    // ClassCastException.
    return new ExoPlayerViewBinding((FrameLayout) rootView, playerView);
  }
}
