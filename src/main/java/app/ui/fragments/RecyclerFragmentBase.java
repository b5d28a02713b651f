/*
 * Provides a list screen with a progress bar and a swipe-refresh layout that subclasses fill
 * through the getters, plus an optional load-more trigger. onCreateView inflates the layout,
 * installs a flexbox or linear manager depending on the device layout type, and adds a scroll
 * listener that calls onLoadMore with the item count when the last item becomes visible. Paging is
 * driven by private flags that subclasses change only through setLoadMoreEnabled, setLoading and
 * setEndReached. Load-more is off by default and loading starts true, so nothing fires until a
 * subclass enables the first and clears the second. It sets no adapter, refresh listener or title
 * itself.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.dorteza.animex.android.R;

import app.anime.api.UserSession;
import app.theme.DeviceUtils;

public abstract class RecyclerFragmentBase extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayoutManager linearManager;
    private FlexboxLayoutManager flexManager;
    @SuppressWarnings("unused")
    private UserSession session;
    /**
     * With these defaults the scroll trigger stays inert until a subclass enables load-more and
     * clears loading.
     */
    private boolean endReached = false;
    private boolean loading = true;
    private boolean loadMoreEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireContext can be called here because the fragment is already attached when onCreate
        // runs.
        session = UserSession.getInstance(requireContext());
    }

    @SuppressLint("WrongConstant")
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recycler_view, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view_recycler_view);
        progressBar = rootView.findViewById(R.id.recycler_view_progress_bar);
        swipeRefresh = rootView.findViewById(R.id.recycler_view_swipe_refresh_layout);
        // Layout type 1 selects a flexbox row with items spaced evenly, and any other value a
        // vertical linear list. The scroll listener reads whichever manager field is set, checking
        // flexbox first.
        if (DeviceUtils.getLayoutType(getActivity()) == 1) {
            flexManager = new FlexboxLayoutManager(getActivity(), FlexDirection.ROW) {
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    // Layout exceptions of these two types are logged and dropped instead of
                    // escaping the layout pass.
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (IndexOutOfBoundsException | OutOfMemoryError e) {
                        Log.e("FlexboxLayoutManager", "meet a IOOBE in RecyclerView");
                    }
                }
            };
            flexManager.setJustifyContent(JustifyContent.SPACE_EVENLY);
            recyclerView.setLayoutManager(flexManager);
        } else {
            linearManager = new LinearLayoutManager(getActivity()) {
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (IndexOutOfBoundsException | OutOfMemoryError e) {
                        Log.e("LinearLayoutManager", "meet a IOOBE in RecyclerView");
                    }
                }
            };
            recyclerView.setLayoutManager(linearManager);
        }
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        // With load-more disabled, which is the default, scrolling never reaches
                        // onLoadMore.
                        if (!loadMoreEnabled) return;
                        // Counts come from the manager created here, not from the RecyclerView's
                        // current one. A subclass that installs its own manager still gets these
                        // counts.
                        int itemCount = flexManager != null ? flexManager.getItemCount() : linearManager.getItemCount();
                        int lastVisiblePosition;
                        if (flexManager != null) lastVisiblePosition = flexManager.findLastVisibleItemPosition();
                        else lastVisiblePosition = linearManager.findLastVisibleItemPosition();
                        if (loading) {
                            return;
                        }
                        if (!endReached) {
                            // Fires only when the last visible position is the last item; the item
                            // count is then passed as the start offset.
                            if (itemCount == lastVisiblePosition + 1) { // this mean end of list reached;
                                onLoadMore(itemCount);
                            }
                        }
                    }
                });
        return rootView;
    }

    /**
     * These getters return views assigned in onCreateView, so they are null before it runs.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefresh;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Empty by default. An override should call setLoading(true) before starting its request;
     * otherwise each scroll event at the end calls it again.
     */
    protected void onLoadMore(int startFrom) {
    }

    public void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setEndReached(boolean endReached) {
        this.endReached = endReached;
    }

    /**
     * A hidden bar is set to GONE rather than INVISIBLE, so it takes no space. This needs
     * onCreateView to have run first.
     */
    protected void setProgressVisible(boolean visible){
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
