/*
 * Supplies a swipe-to-refresh list screen that a subclass fills by returning a title, an adapter
 * and, optionally, a column count. onCreateView inflates the shared layout and picks one of three
 * layout managers: a grid when getColumnCount is positive, otherwise a flexbox or a linear list
 * depending on the device layout type. It then attaches the subclass adapter and installs a scroll
 * listener. The listener reads the protected loading, endReached and loadMoreEnabled flags, which
 * subclasses set around their requests, and calls loadMore with the current item count once the
 * last item is visible. onActivityCreated later copies getTitle into the host activity's title.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.dorteza.animex.android.R;

import app.theme.DeviceUtils;

@SuppressWarnings({"RedundantSuppression", "UnusedReturnValue", "BooleanMethodIsAlwaysInverted", "unused"})
public abstract class BaseRecyclerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    // These three views are assigned in onCreateView, so a subclass may use them only after the
    // super call has returned.
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefresh;
    protected View rootView;
    // Each onCreateView assigns only one of the three managers. The scroll listener tests them in
    // flexbox, linear, grid order to find the one in use.
    private LinearLayoutManager linearManager;
    private GridLayoutManager gridManager;
    private FlexboxLayoutManager flexManager;
    // Starts true, so the scroll listener triggers nothing until a subclass sets it false after
    // its first request completes.
    protected boolean loading = true;
    // Once set, it blocks every further loadMore call until a subclass resets it.
    protected boolean endReached = false;
    // The scroll listener checks this first; when it is false, no counts are read at all.
    protected boolean loadMoreEnabled = true;

    // A null title leaves the activity title unchanged, and the activity check skips the call when
    // the fragment has no host.
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String title = getTitle();
        if (title != null && getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    @SuppressLint("WrongConstant")
    @NonNull
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.base_recycler_view_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.base_recycler_view_fragment_recyclerView);
        swipeRefresh = rootView.findViewById(R.id.base_recycler_view_fragment_swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);
        // A positive count selects a grid with that many columns; the default of 0 falls through
        // to the layout-type choice.
        if (getColumnCount() > 0) {
            gridManager = new GridLayoutManager(getActivity(), getColumnCount());
            recyclerView.setLayoutManager(gridManager);
        } else {
            // Layout type 1 gets a row-direction flexbox with items spaced evenly; any other value
            // gets a vertical linear list.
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
        }
        // createAdapter is called twice here, once for the null test and once for the value. An
        // implementation that builds a new adapter on each call therefore has its second instance
        // attached.
        if (createAdapter() != null) {
            recyclerView.setAdapter(createAdapter());
        }
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        if (!loadMoreEnabled) return;
                        int itemCount = 0;
                        int lastVisiblePosition = 0;
                        // If no manager field is set, both counts stay 0. After the increment
                        // below, 0 never equals 1, so nothing loads.
                        if (flexManager != null) {
                            itemCount = flexManager.getItemCount();
                            lastVisiblePosition = flexManager.findLastVisibleItemPosition();
                        } else if (linearManager != null) {
                            itemCount = linearManager.getItemCount();
                            lastVisiblePosition = linearManager.findLastVisibleItemPosition();
                        } else if (gridManager != null) {
                            itemCount = gridManager.getItemCount();
                            lastVisiblePosition = gridManager.findLastVisibleItemPosition();
                        }
                        if (loading) {
                            return;
                        }
                        // Incremented here instead of in the comparison, so the check below has
                        // the same meaning as RecyclerFragmentBase's test against lastVisiblePosition
                        // + 1.
                        lastVisiblePosition++;
                        if (!endReached) {
                            // Example: 20 items with last visible position 19 gives 20 == 20, so
                            // loadMore(20) asks for items starting at offset 20.
                            if (itemCount == lastVisiblePosition) { // this mean end of list reached;
                                loadMore(itemCount);
                            }
                        }
                    }
                });
        return rootView;
    }

    protected abstract String getTitle();

    protected abstract RecyclerView.Adapter<?> createAdapter();

    protected int getColumnCount() {
        return 0;
    }

    // Empty by default. An override should set loading to true before requesting; otherwise every
    // scroll event at the end of the list calls it again.
    public void loadMore(int start) {
    }

    // The transition override must follow startActivity to apply to that launch; the fade pair is
    // the platform's built-in animations.
    public void openWithFade(Intent intent) {
        startActivity(intent);
        if (getActivity() != null)
            getActivity()
                    .overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
