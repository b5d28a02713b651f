/*
 * Shows the episodes of one anime, with an information card above them in portrait orientation.
 * onCreate reads the anime from the launching Intent and sets the title. When not in landscape it
 * fills the card through showAnimeInfo, and it places an EpisodesListFragment that gets the same
 * Intent extras. showAnimeInfo fills the card from the fields it already has. When some are null
 * it fetches the anime info and calls itself again with the result, and loadAttempts caps this at
 * two fetches. infoRequest is kept so that back navigation can cancel a pending fetch.
 */
package com.dorteza.animex.android.episodes.list;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import app.theme.AppUtils;
import app.theme.ToastHelper;

import app.episodes.EpisodesListFragment;

import org.json.JSONException;
import org.json.JSONObject;

import app.res.ApiConfig;

import app.anime.AnimeItem;

import base.BaseActivity;

import app.network.JsonRequest;

/**
 * Activity to show list of episodes available for
 * specific anime{@link AnimeItem}
 */
public class EpisodesListActivity extends BaseActivity {

	/**
	 * Counts calls to showAnimeInfo; the third call hides the card instead of fetching again.
	 */
	private int loadAttempts = 0;

	private AnimeItem animeInfo;

	private JsonRequest infoRequest;

	@Override
	public void onBackPressed() {
		// Cancels a pending info fetch before closing. Because finish() is called instead of the
		// default back handling, the fragment back-stack entry is not popped first.
		if (infoRequest != null) {
			infoRequest.cancel();
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_episodes_list);

		animeInfo = AnimeItem.fromIntent(getIntent());
		if (animeInfo == null) {
			ToastHelper.showToast(this, getString(R.string.error_happened)).show();
			return;
		}
		setTitle(animeInfo.getTitle());

		// Any orientation other than landscape, including an undefined one, shows the info card.
		boolean isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

		if (isPortrait) {
			showAnimeInfo();
		}

		Fragment episodesListFragment = new EpisodesListFragment();
		// The fragment receives the same extras this activity was started with.
		episodesListFragment.setArguments(getIntent().getExtras());

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.activity_episodes_list_episodesListFragmentContent, episodesListFragment)
				.addToBackStack(null)
				.commit();
	}

	private void showAnimeInfo() {
		// Trace: the first call makes this 1 and fetches if fields are missing; a successful reply
		// calls again with 2 and may fetch once more; a third call with 3 hides the card.
		loadAttempts++;

		CardView animeInfoCard = findViewById(R.id.activity_episodes_list_animeInfoCard);
		View spaceLine = findViewById(R.id.activity_episodes_list_spaceLine);

		if (loadAttempts > 2) {
			// stop attempting to load anime info after repeated attempts
			animeInfoCard.setVisibility(View.GONE);
			spaceLine.setVisibility(View.GONE);

			return;
		}

		// initialize views
		TextView animeTitleTextView = findViewById(R.id.activity_episodes_list_animeTitle);
		TextView animeRatingTextView = findViewById(R.id.activity_episodes_list_animeRating);
		TextView animeScoreTextView = findViewById(R.id.activity_episodes_list_animeScore);
		TextView animeStatusTextView = findViewById(R.id.activity_episodes_list_animeStatus);
		TextView animeDateTextView = findViewById(R.id.activity_episodes_list_animeDate);
		TextView animeTypeTextView = findViewById(R.id.activity_episodes_list_animeType);
		ImageView animePoster = findViewById(R.id.activity_episodes_list_animePoster);

		// Any one missing field triggers a fetch; score and release year are not part of this
		// check.
		boolean loadAnimeData = (animeInfo.getTitle() == null
				|| animeInfo.getAgeRating() == null
				|| animeInfo.getStatus() == null
				|| animeInfo.getType() == null
				|| animeInfo.getImageUrl() == null
		);

		if (loadAnimeData) {
			// anime basic data is missing let's load anime info

			infoRequest = JsonRequest.createSimple(
					this,
					ApiConfig.baseUrl + "/v3/anime/" + animeInfo.getMalId() + "/info",
					new JsonRequest.JsonCallback() {
				@Override
				public void onErrorMessage(String msg) {
					Log.e("EpisodesListActivity", "" + msg);
					ToastHelper.showError(getApplicationContext(), getString(R.string.failed_to_load_anime_data)).show();
					if (msg != null) {
						ToastHelper.showError(getApplicationContext(), msg).show();
					}
				}

				@Override
				public void onSuccess(JSONObject response) {
					try {
						JSONObject animeJson = response.getJSONObject("data");
						// An empty data object ends here with neither a retry nor a message.
						if (animeJson.length() < 1) {
							return;
						}

						// The fetched item replaces the one from the Intent, and the method
						// re-enters to fill the card or to fetch again.
						animeInfo = new AnimeItem(animeJson, false, null);
						showAnimeInfo();
					} catch (JSONException e) {
						e.printStackTrace();
						ToastHelper.showError(getApplicationContext(), getString(R.string.failed_to_load_anime_data)).show();
					}
				}
			}).setUseCache(true);

			infoRequest.send();
			return;
		}
		if (animeInfo.getTitle() != null) {
			animeTitleTextView.setText(animeInfo.getTitle());
		}
		if (animeInfo.getAgeRating() != null) {
			// Each label is set to a fixed localized prefix first, and the value is then appended
			// to it.
			animeRatingTextView.setText("التصنيف العمري: ");
			animeRatingTextView.append(animeInfo.getAgeRating());
		}
		// Scores below 1.0 print "N/A": 0.0 gives "N/A", while 8.25 gives "8.25".
		animeScoreTextView.setText(animeInfo.getScore() < 1.0f ? "N/A" : String.valueOf(animeInfo.getScore()));
		if (animeInfo.getStatus() != null) {
			animeStatusTextView.setText("الحالة: ");
			animeStatusTextView.append(animeInfo.getStatus());
		}
		animeDateTextView.setText("تاريخ الصدور: ");
		animeDateTextView.append(String.valueOf(animeInfo.getReleaseYear()));
		if (animeInfo.getType() != null) {
			animeTypeTextView.setText("النوع: ");
			animeTypeTextView.append(AppUtils.localizeType(getApplicationContext(), animeInfo.getType(), true));
		}
		if (animeInfo.getImageUrl() != null) {
			// fit() sizes the image to the measured ImageView, and the corners are rounded with
			// radius 65 and margin 0.
			Picasso.get().load(animeInfo.getImageUrl()).fit().centerCrop()
					.transform(new RoundedCornersTransformation(65, 0, RoundedCornersTransformation.CornerType.ALL))
					.into(animePoster);
		}

		// The card and divider are made visible only when all checked fields were present on
		// entry.
		animeInfoCard.setVisibility(View.VISIBLE);
		spaceLine.setVisibility(View.VISIBLE);
	}
}
