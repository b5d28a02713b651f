/*
 * Shows the weekly episode schedule as one list, in which each day's header row is followed by
 * that day's episodes, with per-show notification toggles. On activity creation it shows the
 * progress bar, disables swipe refresh and attaches an AnimeListAdapter over the episodes field.
 * Only when that list is still empty does it request the schedule from AnimeApiClient. The success
 * callback sorts the days, appends header and episode items to the same list the adapter reads and
 * notifies it, while the error callback shows a toast. Subscription state is kept both in the
 * topic manager and in NotificationSubscriptions, and toggleNotification changes them together.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import adapters.AnimeListAdapter;
import app.anime.api.AnimeApiClient;
import app.anime.api.FcmTopicManager;
import app.notifications.NotificationSubscriptions;
import app.theme.DeviceUtils;
import app.theme.ToastHelper;
import app.listeners.AnimeListListener;
import app.anime.AnimeItem;

public class EpisodesScheduleFragment extends RecyclerFragmentBase {

    /**
     * The adapter reads this list by reference. The schedule callback appends to it, and because
     * it outlives a single onActivityCreated, a later call finds it filled and skips the request.
     */
    private final ArrayList<AnimeItem> episodes = new ArrayList<>();
    /**
     * Holds the day names from resources, indexed by the day number in the response. It is loaded
     * before the request so the callback can use it.
     */
    private String[] weekDays;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.episodes_schedule));
        setProgressVisible(true);
        // Nothing in this class handles a refresh, so the gesture is turned off and the list loads
        // once.
        getSwipeRefreshLayout().setEnabled(false);
        // The value is read once and captured by bindHolder, so a change in compact mode shows
        // only when the fragment is created again.
        boolean compactMode = DeviceUtils.isCompactMode(getActivity());
        AnimeListAdapter adapter =
                new AnimeListAdapter(getActivity(), episodes, 2) {
                    @Override
                    protected void bindHolder(AnimeItem item, RecyclerView.ViewHolder holder) {
                        // Only episode rows are changed here; any other holder type is left as it
                        // is.
                        if (holder instanceof AnimeListAdapter.EpisodeViewHolder) {
                            AnimeListAdapter.EpisodeViewHolder episodeViewHolder = (AnimeListAdapter.EpisodeViewHolder) holder;
                            episodeViewHolder.statusIcon.setVisibility(View.INVISIBLE);
                            if (!compactMode) {
                                episodeViewHolder.subscribeIcon.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Returns the subscription state after the call. With commit false, it only
                    // reports the current local state and changes nothing.
                    @Override
                    protected boolean toggleNotification(
                            AnimeItem animeItem, RecyclerView.ViewHolder viewHolder, boolean value, boolean commit) {
                        String topic = FcmTopicManager.toTopicName(animeItem.getPrimaryKey());
                        boolean isSubscribed = NotificationSubscriptions.getInstance(
                                getActivity()).isSubscribed(topic);
                        if (commit) {
                            // Traced cases with commit set: value true and not subscribed
                            // subscribes; an existing subscription unsubscribes whatever value is;
                            // value false and not subscribed does nothing and returns false.
                            if (value && !isSubscribed) {
                                // The remote topic and the local record change together. The next
                                // call reads isSubscribed from the local record, so both must stay
                                // in step.
                                FcmTopicManager.getInstance(getActivity()).subscribeToTopic(topic);
                                NotificationSubscriptions.getInstance(
                                        getActivity()).subscribe(topic);
                                isSubscribed = true;
                            } else if (isSubscribed) {
                                FcmTopicManager.getInstance(getActivity())
                                        .unsubscribeFromTopic(topic);
                                NotificationSubscriptions.getInstance(
                                        getActivity()).unsubscribe(topic);
                                isSubscribed = false;
                            }
                        }
                        return isSubscribed;
                    }
                };
        // This replaces the manager chosen by the base class. The base scroll listener still reads
        // its own manager fields, but with load-more left disabled it returns at once.
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));
        getRecyclerView().setAdapter(adapter);
        weekDays = getResources().getStringArray(R.array.week_days);
        AnimeApiClient apiClient = new AnimeApiClient(getActivity());
        // Only an empty list is fetched; when items remain from an earlier call, the progress bar
        // is just hidden.
        if (episodes.size() < 1) {
            apiClient.fetchSchedule(
                    new AnimeListListener.ScheduleCallback() {
                        @Override
                        public void onError(String message) {
                            // A null message falls back to the generic loading error.
                            // requireActivity throws if the fragment has left its activity before
                            // the error arrives.
                            ToastHelper.makeToast(
                                            requireActivity(),
                                            message == null
                                                    ? getString(R.string.error_on_loading)
                                                    : message)
                                    .show();
                            setProgressVisible(false);
                        }

                        @SuppressLint("NotifyDataSetChanged")
                        @Override
                        public void onSuccess(HashMap<Integer, ArrayList<AnimeItem>> schedule) {
                            // The TreeMap orders the days by ascending key, so headers appear in
                            // day-number order whatever order the HashMap held.
                            Map<Integer, ArrayList<AnimeItem>> weekSchedule = new TreeMap<>(schedule);
                            for (int day : weekSchedule.keySet()) {
                                AnimeItem dayEntry = new AnimeItem();
                                // day header row
                                dayEntry.setViewType(101);
                                // A day number beyond the array is shown as the bare number; for
                                // example, day 7 with seven names gives the title "7".
                                dayEntry.setTitle(day < weekDays.length ? weekDays[day] : String.valueOf(day));
                                episodes.add(dayEntry);
                                // A day whose list is null still gets its header row but no
                                // episodes.
                                if (weekSchedule.get(day) != null) {
                                    episodes.addAll(weekSchedule.get(day));
                                }
                            }
                            setProgressVisible(false);
                            adapter.notifyDataSetChanged();
                        }
                    });
        } else {
            setProgressVisible(false);
        }
    }
}
