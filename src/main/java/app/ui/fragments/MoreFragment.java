/*
 * Builds the More screen as a horizontal strip of icon items and routes each tap by the item's
 * numeric id. buildMenuItems decides which items exist; the downloads entry appears only in custom
 * download mode. onCreateView hands the items to a CircleAdapter whose onItemSelected maps ids 2
 * to 5 to fragments opened through FragmentsLoaderActivity and id 1 to the download manager
 * activity.
 */
package app.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.FragmentsLoaderActivity;
import com.dorteza.animex.android.downloadmanager.DownloadManagerActivity;

import java.util.ArrayList;
import java.util.List;

import adapters.CircleAdapter;
import app.characters.ui.CharactersListFragment;
import app.settings.DownloadSettings;
import models.CircleItem;

public class MoreFragment extends Fragment {

    private RecyclerView menuList;

    /**
     * Ids are fixed per entry rather than taken from list position, so the switch still matches
     * when the downloads item is absent and the others shift left.
     */
    private CircleItem[] buildMenuItems() {
        List<CircleItem> items = new ArrayList<>();
        if (DownloadSettings.isCustomMode(getActivity())) {
            items.add(new CircleItem(1, R.drawable.ic_file_download, getString(R.string.downloads)));
        }
        items.add(new CircleItem(2, R.drawable.ic_menu_date, getString(R.string.episodes_schedule)));
        items.add(new CircleItem(3, R.drawable.ic_characters_list, getString(R.string.characters_list)));
        items.add(new CircleItem(4, R.drawable.ic_menu_order_anime, getString(R.string.order_anime)));
        items.add(new CircleItem(5, R.drawable.ic_menu_news, getString(R.string.anime_news)));
        return items.toArray(new CircleItem[0]);
    }

    /**
     * The simple class name is passed under the "fragment" extra. That string is the only link to
     * the target, so renaming a fragment class changes the value sent.
     */
    private void openFragment(String fragmentName) {
        Intent intent = new Intent(requireActivity(), FragmentsLoaderActivity.class);
        intent.putExtra("fragment", fragmentName);
        startActivity(intent);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_more, container, false);
        requireActivity().setTitle(getString(R.string.more));
        menuList = root.findViewById(R.id.fragment_more_recyclerView);
        // Lays the items out in a single horizontal row that is not reversed.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        menuList.setLayoutManager(linearLayoutManager);
        CircleAdapter itemsAdapter = new CircleAdapter(buildMenuItems()) {
            @Override
            public void onItemSelected(CircleViewHolder viewHolder, int position, CircleItem item) {
                switch (item.getId()) {
                    case 1:
                        // Version 1 is checked before version 2. With neither enabled, the tap on
                        // downloads does nothing.
                        if (DownloadSettings.isV1Enabled(getActivity())) {
                            startActivity(
                                    new Intent(
                                            requireActivity(),
                                            DownloadManagerActivity.class));
                        } else if (DownloadSettings.isV2Enabled(getActivity())) {
                            startActivity(
                                    new Intent(
                                            requireActivity(),
                                            com.dorteza.animex.android.downloadmanager.DownloadManagerActivity.class));
                        }
                        break;
                    case 2:
                        // Each remaining case opens a fragment by its simple class name, and ids
                        // with no case are ignored.
                        openFragment(EpisodesScheduleFragment.class.getSimpleName());
                        break;
                    case 3:
                        openFragment(CharactersListFragment.class.getSimpleName());
                        break;
                    case 4:
                        openFragment(OrderAnimeFragment.class.getSimpleName());
                        break;
                    case 5:
                        openFragment(NewsListFragment.class.getSimpleName());
                        break;
                }
            }
        };
        menuList.setAdapter(itemsAdapter);
        return root;
    }
}
