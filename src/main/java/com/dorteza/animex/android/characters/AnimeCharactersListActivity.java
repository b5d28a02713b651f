/*
 * Shows the characters of one anime in a vertical RecyclerView, each paired with a single voice
 * actor. onCreate reads the anime from the launching Intent and leaves the screen if it is missing
 * or has a zero id. Otherwise it builds the adapter over the shared characters list and calls
 * loadCharacters. loadCharacters puts a null placeholder row into the list and sends a Volley GET.
 * The reply reaches onCharactersLoaded, which removes the placeholder and fills the list, or
 * onRequestError, which removes it and offers close or retry. The loading flag and the kept
 * request let onDestroy cancel a request still in flight.
 */
package com.dorteza.animex.android.characters;

import app.res.ApiConfig;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

import com.dorteza.animex.android.R;

import app.theme.ToastHelper;

import app.ui.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

import app.anime.AnimeItem;

import app.anime.api.ErrorMessages;

import adapter.CharacterRoleAdapter;

import app.network.RequestManager;

import app.anime.model.AnimeCharacterRole;
import app.anime.model.CharacterModel;
import app.anime.model.VoiceActorModel;

public class AnimeCharactersListActivity extends BaseActivity {

	/**
	 * Backing list shared with the adapter; while a request is pending it holds a single null
	 * entry as the loading row.
	 */
	private final List<AnimeCharacterRole> characters = new ArrayList<>();

	private RecyclerView recyclerView;
	private CharacterRoleAdapter adapter;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Set when a request is sent and cleared in either callback, so onDestroy cancels only a
	 * request that has not answered yet.
	 */
	private boolean loading = false;

	private JsonObjectRequest request;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recycler_view);

		recyclerView = findViewById(R.id.recycler_view_recycler_view);

		swipeRefreshLayout = findViewById(R.id.recycler_view_swipe_refresh_layout);
		// Pull-to-refresh is disabled; the only way to reload is the retry button of the error
		// dialog.
		swipeRefreshLayout.setEnabled(false);

		AnimeItem animeInfo = AnimeItem.fromIntent(getIntent());
		if (animeInfo == null) {
		    //finish activity due to problem with data
			ToastHelper.showError(this, getString(R.string.error_happened)).show();
			finish();
			return;
		}
		if (animeInfo.getMalId() == 0) {
		    //finish activity due to problem with data
			ToastHelper.showError(this, getString(R.string.error_happened)).show();
			finish();
			return;
		}
		setTitle(animeInfo.getTitle());

		// Tapping a pair opens the same details screen as tapping its character, and the voice
		// actor opens a person screen; both pass the model's Bundle as Intent extras.
		adapter = new CharacterRoleAdapter(characters) {
			@Override
			protected void onAnimeClick(AnimeCharacterRole pair) {
				onCharacterClick(pair.getCharacter());
			}

			@Override
			public void onCharacterClick(CharacterModel character) {
				Intent i = new Intent(AnimeCharactersListActivity.this, CharacterDetailsActivity.class);
				i.putExtras(character.toBundle());
				startActivity(i);
			}

			@Override
			public void onVoiceActorClick(VoiceActorModel voiceActor) {
				Intent i = new Intent(AnimeCharactersListActivity.this, PersonDetailsActivity.class);
				i.putExtras(voiceActor.toBundle());
				startActivity(i);
			}
		};
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		loadCharacters(animeInfo.getMalId());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loading) {
			if (request != null) {
				request.cancel();
			}
		}
	}

	private void loadCharacters(final int id) {
		loading = true;

		// Clearing first means the placeholder always lands at index 0, the index both callbacks
		// read as size - 1 before removing it.
		characters.clear();

		characters.add(null);
		adapter.notifyItemInserted(characters.size() - 1);

		// For id 21 the URL is the configured base plus "/v3/anime/21/characters_staff"; the id is
		// captured so a retry can reuse it.
		request = new JsonObjectRequest(
				Request.Method.GET,
				ApiConfig.characterApiUrl + "/v3/anime/" + id + "/characters_staff",
				null,
				response -> onCharactersLoaded(response),
                error -> onRequestError(id, error)
		);
		RequestManager.getInstance(this).add(request);
	}

	private void onRequestError(final int id, VolleyError error) {
		error.printStackTrace();
		loading = false;
		// The index is read before removal, while the placeholder is still the last entry.
		int loadingIndex = characters.size() - 1;
		characters.remove(null);
		adapter.notifyItemRemoved(loadingIndex);

		// Falls back to a generic string when no message can be derived from the error.
		String msg = ErrorMessages.create(error).getMessage();
		if (msg == null) {
			msg = getString(R.string.error_on_loading);
		}
		// Retry dismisses the dialog and reloads the same id; close dismisses it and also finishes
		// the activity.
		LoadingDialog.showLoading(this, SweetAlertDialog.ERROR_TYPE)
				.setContentText(msg)
				.setCancelButton(getString(R.string.close), (dialog -> closeOnError(dialog)))
				.setConfirmButton(getString(R.string.retry), (dialog -> retryLoad(id, dialog)))
				.show();
	}

	private void retryLoad(final int id, SweetAlertDialog dialog) {
		dialog.dismiss();
		loadCharacters(id);
	}

	private void closeOnError(SweetAlertDialog dialog) {
		dialog.dismiss();
		finish();
	}

	private void onCharactersLoaded(JSONObject response) {
		loading = false;
		try {
			int loadingIndex = characters.size() - 1;
			characters.remove(null);

			// A body with an "error" key counts as failure; a missing status defaults to 0 and
			// shows "Status:0". This dialog has no retry and leaves the activity open.
			if (response.has("error")) {
				final int status = response.optInt("status", 0);
				LoadingDialog.showLoading(this, SweetAlertDialog.ERROR_TYPE)
						.setTitleText("Error!")
						.setContentText(String.format(Locale.ENGLISH, "Status:%d", status))
						.setConfirmButton(
								getString(R.string.close),
								(dialog -> dialog.dismiss())
						)
						.show();
				adapter.notifyItemRemoved(loadingIndex);
				return;
			}

			JSONArray charactersArr = response.getJSONArray("characters");
			if (charactersArr.length() < 1) {
				// no characters to show
				adapter.notifyItemRemoved(loadingIndex);
				return;
			}

			for (int i = 0; i < charactersArr.length(); ++i) {
				JSONObject character = charactersArr.getJSONObject(i);
				CharacterModel animeCharacter = new CharacterModel();
				// getInt and getString throw JSONException on a missing key, which skips the rest
				// of the array and goes to the catch block.
				animeCharacter.setMalId(character.getInt("mal_id"));
				animeCharacter.setName(character.getString("name"));
				animeCharacter.setImageUrl(character.getString("image_url"));
				animeCharacter.setUrl(character.getString("url"));

				String role = character.getString("role");
				// Substring replacement: "Main" and "Supporting" become localized labels, and any
				// other role text passes through unchanged.
				role = role.replace("Main", "شخصية رئيسية");
				role = role.replace("Supporting", "شخصية ثانوية");
				animeCharacter.setRole(role);

				JSONArray voiceActors = character.getJSONArray("voice_actors");

				VoiceActorModel jpVoiceActor = null;
				// The first voice actor whose language is exactly "Japanese" is taken, and later
				// ones are ignored.
				for (int voiceActorIndex = 0; voiceActorIndex < voiceActors.length(); ++voiceActorIndex) {
					JSONObject voiceActor = voiceActors.getJSONObject(voiceActorIndex);
					String language = voiceActor.getString("language");
					if (language.equals("Japanese")) {
						jpVoiceActor = new VoiceActorModel(
								voiceActor.getString("name"),
								voiceActor.getString("image_url"),
								voiceActor.getString("language"),
								voiceActor.getInt("mal_id")
						);
						break;
					}
				}
				if (jpVoiceActor == null && voiceActors.length() > 0) {
					// character does not have japanese voice actors choose another...
					JSONObject voiceActor = voiceActors.getJSONObject(0);
					jpVoiceActor = new VoiceActorModel(
							voiceActor.getString("name"),
							voiceActor.getString("image_url"),
							voiceActor.getString("language"),
							voiceActor.getInt("mal_id")
					);
				}
				// A character with an empty voice_actors array gets no pair and is left out of the
				// list.
				if (jpVoiceActor != null) {
					AnimeCharacterRole pair = new AnimeCharacterRole(animeCharacter, jpVoiceActor);
					characters.add(pair);
				}
			}

			// The placeholder removal was not notified on this path, so one full refresh covers
			// both it and the added rows.
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();

			// A parse failure here comes after the loading row was removed (and maybe some pairs
			// added), so the adapter is told the whole list changed.
			adapter.notifyDataSetChanged();
			LoadingDialog.showLoading(this, SweetAlertDialog.ERROR_TYPE)
					.setContentText(getString(R.string.failed_in_reading_data))
					.setCancelButton(
							getString(R.string.close),
							(dialog -> dialog.dismiss())
					)
					.show();
		}
	}
}
