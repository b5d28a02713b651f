/*
 * Shows one character, passed in the launching intent's extras, with the anime it appears in and a
 * favorite toggle in the toolbar. onCreate restores the CharacterModel, fills the header and
 * builds the role list adapter. It then calls loadCharacter, whose response fills the list and the
 * favorite state. The toggle and its count exist only once the options menu is created, so both
 * loadCharacter's callback and onCreateOptionsMenu write the current state into whichever views
 * exist. Toggling sends a POST or DELETE, flips the model at once and reports removals to the
 * caller through the activity result. Tapping a role looks the anime up by URL; tapping a voice
 * actor opens PersonDetailsActivity.
 */
package com.dorteza.animex.android.characters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.auth.ui.LoginActivity;
import com.dorteza.animex.android.episodes.list.neweplist.EpisodesActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.CharacterRoleAdapter;
import app.anime.api.UserSession;
import base.BaseActivity;
import app.res.ApiConfig;
import cn.pedant.SweetAlert.SweetAlertDialog;
import app.anime.AnimeItem;
import app.anime.model.AnimeCharacterRole;
import app.anime.model.CharacterModel;
import app.anime.model.VoiceActorModel;
import app.network.JsonRequest;
import app.theme.CrashHandler;
import app.theme.ToastHelper;
import app.ui.dialog.LoadingDialog;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class CharacterDetailsActivity extends BaseActivity {
    
    /**
     * Rows for the role list. A null entry marks a pending load; since loadCharacter clears the
     * list before adding it, it sits alone at index 0.
     */
    private final List<AnimeCharacterRole> items = new ArrayList<>();
    /**
     * Built from the intent extras in onCreate. Its favorite flag and count are then overwritten
     * by the load response and by each toggle.
     */
    private CharacterModel character;
    private CharacterRoleAdapter adapter;
    private SweetAlertDialog loadingDialog;
    /**
     * Only the character load request is kept here, so onDestroy can cancel it. Anime lookups hold
     * their own local request.
     */
    private JsonRequest request;
    private ImageView imageView;
    private TextView nameView;
    private RecyclerView recyclerView;
    private ToggleButton favoriteToggle;
    private TextView favoriteCountView;

    /**
     * Click handler of the toolbar ToggleButton, bound in onCreateOptionsMenu. The button has
     * already changed its own checked state when this runs, so the code branches on the model's
     * flag rather than on the button.
     */
    private void toggleFavorite(View view) {
        UserSession userSession = UserSession.getInstance(getApplicationContext());
        
        // A signed-out user gets the button forced back to unchecked, an error toast and the login
        // screen, and nothing is sent.
        if (!userSession.isLoggedIn()) {
            favoriteToggle.setChecked(false);
            ToastHelper.makeError(this, getString(R.string.you_have_to_login_first)).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        
        if (character == null) return;

        int method;
        String url;
        
        // A current favorite is removed with a DELETE carrying the user id and the MAL id in the
        // path. Otherwise a POST to the user's collection adds it.
        if (character.isFavorite()) {
            method = Request.Method.DELETE;
            url = ApiConfig.baseUrl + "/v4/characters/favorite/" + userSession.getUid() + "/" + character.getMalId();
            
            JsonRequest.JsonCallback callback = new JsonRequest.JsonCallback() {
                @Override
                public void onErrorMessage(String message) {
                    Log.i("CharacterDetails", "onFailed: " + message);
                    // The delete failed, so the model and the button go back to favorite, undoing
                    // the flip made at the end of toggleFavorite.
                    character.setFavorite(true);
                    favoriteToggle.setChecked(true);
                }

                @Override
                public void onSuccess(JSONObject result) {
                    Log.i("CharacterDetails", "Delete character from favorite. result message:" + result.optString("message"));
                    // The count is adjusted locally rather than read back: 12 favorites become 11,
                    // and the toolbar shows 11.
                    character.setFavorites(character.getFavorites() - 1);
                    favoriteCountView.setText(String.valueOf(character.getFavorites()));
                    
                    // The caller gets RESULT_OK with action "remove" and the character's bundle,
                    // so a list that launched this screen can drop the entry.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtras(character.toBundle());
                    resultIntent.setAction("remove");
                    setResult(RESULT_OK, resultIntent);
                }
            };

            // The same four body fields are sent on both paths: the MAL id as mal_id, the url
            // as mal_url, and the image URL as image_url.
            JsonRequest.createWithMethod(this, method, url, callback)
                    .addBodyParam("mal_id", character.getMalId())
                    .addBodyParam("mal_url", character.getUrl())
                    .addBodyParam("name", character.getName())
                    .addBodyParam("image_url", character.getImageUrl())
                    .send();

        } else {
            method = Request.Method.POST;
            url = ApiConfig.baseUrl + "/v4/characters/favorite/" + userSession.getUid();
            
            JsonRequest.JsonCallback callback = new JsonRequest.JsonCallback() {
                @Override
                public void onErrorMessage(String message) {
                    Log.i("CharacterDetails", "onFailed: " + message);
                    // The add failed, so the model and the button go back to not favorite.
                    character.setFavorite(false);
                    favoriteToggle.setChecked(false);
                }

                @Override
                public void onSuccess(JSONObject result) {
                    Log.i("CharacterDetails", "Add character to favorite. result message:" + result.optString("message"));
                    character.setFavorites(character.getFavorites() + 1);
                    favoriteCountView.setText(String.valueOf(character.getFavorites()));
                    
                    // Replaces any earlier removal result. Removing and then re-adding in one
                    // visit leaves the caller with RESULT_CANCELED and no extras.
                    setResult(RESULT_CANCELED, null);
                }
            };

            JsonRequest.createWithMethod(this, method, url, callback)
                    .addBodyParam("mal_id", character.getMalId())
                    .addBodyParam("mal_url", character.getUrl())
                    .addBodyParam("name", character.getName())
                    .addBodyParam("image_url", character.getImageUrl())
                    .send();
        }

        // Flip the local state right away; the failure callbacks restore it.
        character.setFavorite(!character.isFavorite());
    }

    /**
     * Clears the list, shows the progress dialog and a placeholder row, then fetches the character
     * by MAL id. The response supplies the favorite state and count under animex, and the roles
     * and voices under data. The retry button runs this again, and each run replaces request.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void loadCharacter() {
        // A retry can call this while the dialog is already up, so it is only shown when hidden.
        if (!loadingDialog.isShowing())
            loadingDialog.show();
        
        items.clear();
        items.add(null);
        adapter.notifyItemInserted(items.size() - 1);

        String url = ApiConfig.baseUrl + "/v4/characters/" + character.getMalId();
        request = JsonRequest.createSimple(this, url, new JsonRequest.JsonCallback() {
            @Override
            public void onErrorMessage(String message) {
                loadingDialog.dismiss();

                // pos is taken before the removal. With only the placeholder in the list, size 1
                // gives a removal at index 0.
                int pos = items.size();
                items.remove(null);
                adapter.notifyItemRemoved(pos - 1);
                
                // A null message from the request layer falls back to the generic loading error.
                if (message == null) {
                    message = getString(R.string.error_on_loading);
                }

                // Close finishes the activity. Retry dismisses the dialog and runs loadCharacter
                // again, with a fresh placeholder.
                LoadingDialog.showLoading(CharacterDetailsActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setContentText(message)
                        .setConfirmButton(getString(R.string.close), dialog -> closeDialogAndFinish(dialog))
                        .setCancelButton(getString(R.string.retry), dialog -> retryLoading(dialog))
                        .show();
            }

            private void closeDialogAndFinish(SweetAlertDialog dialog) {
                dialog.dismiss();
                finish();
            }

            private void retryLoading(SweetAlertDialog dialog) {
                dialog.dismiss();
                loadCharacter();
            }

            @Override
            public void onSuccess(JSONObject result) {
                loadingDialog.dismiss();
                // pos is the placeholder's index, 0 after the clear in loadCharacter. It is kept
                // for the parse-error path below.
                int pos = items.size() - 1;
                items.remove(null);
                VoiceActorModel voiceActor = null;
                try {
                    JSONObject jAnimex = result.getJSONObject("animex");
                    // Missing keys inside animex default to 0 favorites and not favorite. A
                    // missing animex object itself jumps to the catch.
                    character.setFavorites(jAnimex.optInt("favorites_count", 0));
                    character.setFavorite(jAnimex.optBoolean("favorite", false));
                    
                    // The menu may not exist yet; onCreateOptionsMenu copies the same values from
                    // the model when it is created.
                    if (favoriteToggle != null) {
                        favoriteToggle.setChecked(character.isFavorite());
                    }
                    if (favoriteCountView != null) {
                        favoriteCountView.setText(String.valueOf(character.getFavorites()));
                    }
                    
                    JSONObject jCharacter = result.getJSONObject("data");
                    JSONArray jVoices = jCharacter.getJSONArray("voices");
                    // One voice actor is chosen for all roles: the first Japanese entry, else the
                    // first entry in any language, else null when voices is empty. Voices in the
                    // order English, Japanese, German pick the Japanese one.
                    for (int i = 0; i < jVoices.length(); i++) {
                        JSONObject voice = jVoices.getJSONObject(i);
                        if (voice.getString("language").equals("Japanese")) {
                            voiceActor = new VoiceActorModel(voice);
                            break;
                        }
                    }
                    if (voiceActor == null && jVoices.length() > 0) {
                        voiceActor = new VoiceActorModel(jVoices.getJSONObject(0));
                    }

                    JSONArray jAnime = jCharacter.getJSONArray("anime");
                    for (int i = 0; i < jAnime.length(); i++) {
                        JSONObject jRole = jAnime.getJSONObject(i);
                        AnimeCharacterRole role = new AnimeCharacterRole(jRole);
                        // Every role row shares the same chosen voice actor, null included.
                        role.setVoiceActor(voiceActor);
                        items.add(role);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response shows an error whose only button closes the activity.
                    // No retry is offered on this path.
                    LoadingDialog.showLoading(CharacterDetailsActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Error!")
                            .setContentText(getString(R.string.failed_in_reading_data))
                            .setCancelButton(getString(R.string.close), dialog -> closeDialogAndFinishOnError(dialog))
                            .show();
                    adapter.notifyItemRemoved(pos);
                }
            }

            private void closeDialogAndFinishOnError(SweetAlertDialog dialog) {
                dialog.dismiss();
                finish();
            }
        });
        request.send();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setContentView(R.layout.activity_character_details);

        imageView = findViewById(R.id.activity_character_details_imageView);
        nameView = findViewById(R.id.activity_character_details_name);
        recyclerView = findViewById(R.id.activity_character_details_recyclerView);

        Bundle bundle = getIntent().getExtras();
        character = CharacterModel.fromBundle(bundle);

        loadingDialog = LoadingDialog.showLoading(this, SweetAlertDialog.PROGRESS_TYPE)
                .setTitleText(getString(R.string.loading));
        loadingDialog.setCancelable(false);

        // The image is skipped when its URL is null.
        if (character.getImageUrl() != null) {
            Picasso.get().load(character.getImageUrl())
                    .fit()
                    .centerCrop()
                    .transform(new RoundedCornersTransformation((int) getResources().getDimension(R.dimen.imageCorners_characters_list), 0, RoundedCornersTransformation.CornerType.ALL))
                    .into(imageView);
        }
        nameView.setText(character.getName());
        setTitle(character.getName());

        // Wires row clicks. Role rows start an anime lookup; voice actor rows open that person's
        // page.
        adapter = new CharacterRoleAdapter(items) {
            @Override
            protected void onAnimeClick(AnimeCharacterRole animeRole) {
                // One dialog serves the whole lookup. It starts as progress, and an error or a
                // missing anime changes its type and text in place instead of opening a new
                // dialog.
                LoadingDialog progressDialog = LoadingDialog.showLoading(CharacterDetailsActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                // The anime is looked up on the app's API by its MAL URL, sent as the mal_url
                // query parameter.
                JsonRequest request = JsonRequest.createWithMethod(getApplicationContext(), Request.Method.GET, ApiConfig.baseUrl + "/v4/anime/mal/info", new JsonRequest.JsonCallback() {
                    @Override
                    public void onErrorMessage(String message) {
                        progressDialog.setContentText(message)
                                .setConfirmButton(getString(R.string.close), SweetAlertDialog::dismiss).changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            // A data value that is null or absent means the anime is not in the
                            // app. That case is shown as a warning rather than an error.
                            if (result.isNull("data")) {
                                progressDialog.setContentText(
                                                getString(R.string.the_anime_is_not_available_in_the_app))
                                        .setNeutralButton(getString(R.string.ok), SweetAlertDialog::dismiss).changeAlertType(SweetAlertDialog.WARNING_TYPE);
                            } else {
                                JSONObject jData = result.getJSONObject("data");
                                progressDialog.dismiss();
                                // The user's login state is read at tap time and passed to
                                // AnimeItem.
                                AnimeItem animeItem = new AnimeItem(
                                        jData,
                                        UserSession.getInstance(getApplicationContext()).isLoggedIn(),
                                        null);
                                Intent intent = new Intent(CharacterDetailsActivity.this, EpisodesActivity.class);
                                intent.putExtras(AnimeItem.toBundle(animeItem));
                                startActivity(intent);
                            }
                        } catch (
                                JSONException e) {
                            e.printStackTrace();
                            progressDialog.setContentText(
                                    getString(R.string.failed_in_reading_data))
                                    .setConfirmButton(getString(R.string.close), SweetAlertDialog::dismiss)
                                    .changeAlertType(SweetAlertDialog.WARNING_TYPE);
                        }
                    }
                })
                        .addQueryParam("mal_url", animeRole.getUrl());
                progressDialog.setContentText(getString(R.string.please_wait))
                        .setCancelButton(getString(R.string.cancel),  SweetAlertDialog::dismiss);
                // Any dismissal, including the Cancel button, cancels the lookup if it is still
                // running.
                progressDialog.setOnDismissListener((dialog) -> {
                    if (request.isRunning())
                        request.cancel();
                });
                progressDialog.show();
                request.send();
            }

            @Override
            protected void onVoiceActorClick(VoiceActorModel voiceActor) {
                Intent intent = new Intent(CharacterDetailsActivity.this, PersonDetailsActivity.class);
                intent.putExtras(voiceActor.toBundle());
                openActivity(intent);
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        loadCharacter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The favorite toggle and count live in the action views of two menu items. Their fields
        // stay null until this runs, which is why loadCharacter's callback checks them.
        getMenuInflater().inflate(R.menu.menu_character_details_activity, menu);
        MenuItem actionFavorite = menu.findItem(R.id.menu_character_details_activity_actionFavorite);
        MenuItem actionFavoriteCount = menu.findItem(R.id.menu_character_details_activity_actionFavoriteCount);

        View favoriteActionView = actionFavorite.getActionView();
        View favoriteCountActionView = actionFavoriteCount.getActionView();
        favoriteToggle = favoriteActionView.findViewById(R.id.menu_favorite_toggle_button_tb);
        this.favoriteCountView = favoriteCountActionView.findViewById(R.id.row_item_textView);
        this.favoriteCountView.setTextColor(getResources().getColor(R.color.white));
        favoriteToggle.setOnClickListener(this::toggleFavorite);

        // Copies the model's current state: the bundle's values until loadCharacter succeeds, the
        // response's values after. A null model shows 0.
        if (character != null) {
            this.favoriteCountView.setText(String.valueOf(character.getFavorites()));
            favoriteToggle.setChecked(character.isFavorite());
        } else {
            this.favoriteCountView.setText("0");
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the last character load. Anime lookups are cancelled only through their dialog's
        // dismiss listener.
        if (request != null) {
            request.cancel();
        }
    }
}
