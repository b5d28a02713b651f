/*
 * Shows one voice actor, passed as a VoiceActorModel in the intent extras, with the characters
 * they voiced in a list. onCreate fills the header from the bundle, builds the adapter and calls
 * loadPerson, which queues a Volley GET for the person's full record. onPersonLoaded replaces the
 * placeholder row with one role per voice entry and refreshes the image. onLoadError offers retry
 * or close. Tapping a role looks its anime up and opens its episodes; tapping a character opens
 * CharacterDetailsActivity.
 */
package com.dorteza.animex.android.characters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.episodes.list.neweplist.EpisodesActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.CharacterRoleAdapter;
import app.anime.api.ErrorMessages;
import base.BaseActivity;
import app.res.ApiConfig;
import cn.pedant.SweetAlert.SweetAlertDialog;
import app.anime.AnimeItem;
import app.anime.model.AnimeCharacterRole;
import app.anime.model.CharacterModel;
import app.anime.model.VoiceActorModel;
import app.network.JsonRequest;
import app.network.RequestManager;
import app.theme.CrashHandler;
import app.ui.dialog.LoadingDialog;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class PersonDetailsActivity extends BaseActivity {
    /**
     * Role rows for the list. A null entry is the loading placeholder added by loadPerson.
     */
    private final List<AnimeCharacterRole> items = new ArrayList<>();
    private CharacterRoleAdapter adapter;
    /**
     * Held so onDestroy can cancel it. Volley does not deliver a response for a cancelled request.
     */
    private JsonObjectRequest request;
    private VoiceActorModel person;
    private ImageView imageView;

    /**
     * Clears the list, adds the placeholder at index 0 and queues the request, with onPersonLoaded
     * and onLoadError as its listeners. The URL is built from ApiConfig.characterApiUrl, not the
     * baseUrl used for anime lookups, plus the person's MAL id and /full.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void loadPerson() {
        items.clear();
        items.add(null);
        adapter.notifyItemInserted(items.size() - 1);

        String url = ApiConfig.characterApiUrl + "/v4/people/" + person.getMalId() + "/full";
        request = new JsonObjectRequest(Request.Method.GET, url, null, this::onPersonLoaded, this::onLoadError);
        RequestManager.getInstance(this).enqueue(request);
    }

    /**
     * Returns jpg.image_url from an images object, or null when there is no jpg key. A jpg object
     * without image_url throws.
     */
    private String getImageUrl(JSONObject jImages) throws JSONException {
        if (jImages.has("jpg")) {
            JSONObject jJpg = jImages.getJSONObject("jpg");
            return jJpg.getString("image_url");
        }
        return null;
    }

    private void onPersonLoaded(JSONObject result) {
        int pos;
        try {
            // pos is the placeholder's index, 0 after loadPerson's clear, and is taken before the
            // removal.
            pos = items.size() - 1;
            items.remove(null);
            // A body with an error key counts as a failed load even though it arrived as a
            // success. The status value is shown, 0 if absent, and closing the dialog finishes the
            // activity.
            if (result.has("error")) {
                int statusCode = result.optInt("status", 0);
                LoadingDialog.showLoading(PersonDetailsActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Error!")
                        .setContentText(String.format(Locale.ENGLISH, "Status:%d", statusCode))
                        .setCancelButton(getString(R.string.close), this::closeDialogAndFinish)
                        .show();
                adapter.notifyItemRemoved(pos);
                return;
            }
            JSONObject jData = result.getJSONObject("data");

            // The broad catch below means an error while reading or loading the image does not
            // stop the voices from being read.
            if (jData.has("images")) {
                try {
                    JSONObject jImages = jData.getJSONObject("images");
                    String url = getImageUrl(jImages);
                    person.setImageUrl(url);

                    Picasso.get().load(person.getImageUrl())
                            .fit()
                            .centerCrop()
                            .transform(new RoundedCornersTransformation((int) getResources().getDimension(R.dimen.imageCorners_characters_list), 0, RoundedCornersTransformation.CornerType.ALL))
                            .into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The voices array is required; without it the whole response counts as a parse error.
            JSONArray jVoices = jData.getJSONArray("voices");
            for (int i = 0; i < jVoices.length(); i++) {
                JSONObject jVoice = jVoices.getJSONObject(i);
                // Each voice entry becomes one row.
                AnimeCharacterRole animeCharacterRole = new AnimeCharacterRole(jVoice);
                JSONObject jCharacter = jVoice.getJSONObject("character");
                // Each character is built from the role's nested object: mal_id, the image URL
                // and the url.
                // CharacterDetailsActivity reads these same fields back.
                CharacterModel character = new CharacterModel();
                character.setMalId(jCharacter.getInt("mal_id"));
                // Unlike the person's image above, a character without an images object throws and
                // sends the whole response to the catch.
                String imageUrl = getImageUrl(jCharacter.getJSONObject("images"));
                character.setImageUrl(imageUrl);
                character.setName(jCharacter.getString("name"));
                character.setUrl(jCharacter.getString("url"));
                animeCharacterRole.setCharacter(character);
                Log.e("PersonDetails", character.getName() + ", " + character.getImageUrl());
                items.add(animeCharacterRole);
            }
            adapter.notifyDataSetChanged();
        } catch (
                JSONException e) {
            e.printStackTrace();
            // A parse error comes after the placeholder was removed (and maybe some roles added),
            // so the whole list is refreshed. Closing the dialog finishes the activity.
            adapter.notifyDataSetChanged();
            LoadingDialog.showLoading(PersonDetailsActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(getString(R.string.failed_in_reading_data))
                    .setConfirmButton(getString(R.string.close), this::closeDialogAndFinishOnError)
                    .show();

        }
    }

    private void closeDialogAndFinish(SweetAlertDialog dialog) {
        dialog.dismiss();
        finish();
    }

    private void closeDialogAndFinishOnError(SweetAlertDialog dialog) {
        dialog.dismiss();
        finish();
    }

    /**
     * Runs on a network or HTTP failure. pos is the size before the placeholder is removed, so a
     * list holding only the placeholder reports a removal at index 0. ErrorMessages turns the
     * Volley error into text, and the generic loading message is used when it yields none.
     */
    private void onLoadError(VolleyError error) {
        error.printStackTrace();
        int pos = items.size();
        items.remove(null);
        adapter.notifyItemRemoved(pos - 1);
        String message = ErrorMessages.create(error).getMessage();
        if (message == null) {
            message = getString(R.string.error_on_loading);
        }
        // Close finishes the activity. Retry dismisses the dialog and calls loadPerson, which
        // clears the list and adds the placeholder again.
        LoadingDialog.showLoading(PersonDetailsActivity.this, SweetAlertDialog.ERROR_TYPE)
                .setContentText(message)
                .setConfirmButton(getString(R.string.close), this::closeDialogAndFinishOnRetry)
                .setCancelButton(getString(R.string.retry), this::retryLoadPerson)
                .show();
    }

    private void closeDialogAndFinishOnRetry(SweetAlertDialog dialog) {
        dialog.dismiss();
        finish();
    }

    private void retryLoadPerson(SweetAlertDialog dialog) {
        dialog.dismiss();
        loadPerson();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // Reuses the character details layout and its view ids.
        setContentView(R.layout.activity_character_details);

        imageView = findViewById(R.id.activity_character_details_imageView);
        TextView nameView = findViewById(R.id.activity_character_details_name);
        RecyclerView recyclerView = findViewById(R.id.activity_character_details_recyclerView);

        Bundle bundle = getIntent().getExtras();
        person = VoiceActorModel.fromBundle(bundle);

        // The header image comes from the bundle at once. onPersonLoaded replaces it when the
        // record has images.
        Picasso.get().load(person.getImageUrl())
                .fit()
                .centerCrop()
                .transform(new RoundedCornersTransformation((int) getResources().getDimension(R.dimen.imageCorners_characters_list), 0, RoundedCornersTransformation.CornerType.ALL))
                .into(imageView);
        nameView.setText(person.getName());
        setTitle(person.getName());

        adapter = new CharacterRoleAdapter(items) {
            @Override
            protected void onAnimeClick(AnimeCharacterRole animeRole) {
                // The same lookup as in CharacterDetailsActivity. One dialog is reused for
                // progress, warning and error, and dismissing it cancels a running request.
                LoadingDialog progressDialog = LoadingDialog.showLoading(PersonDetailsActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                JsonRequest request = JsonRequest.createWithMethod(getApplicationContext(), Request.Method.GET, ApiConfig.baseUrl + "/v4/anime/mal/info", new JsonRequest.JsonCallback() {
                    @Override
                    public void onErrorMessage(String message) {
                        progressDialog.setContentText(message)
                                .setConfirmButton(getString(R.string.close), SweetAlertDialog::dismiss).changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            // An anime missing from the app only changes the dialog's text and
                            // type; no new button is set here.
                            if (result.isNull("data")) {
                                progressDialog.setContentText(
                                                getString(R.string.the_anime_is_not_available_in_the_app)).changeAlertType(SweetAlertDialog.WARNING_TYPE);
                            } else {
                                JSONObject jData = result.getJSONObject("data");
                                progressDialog.dismiss();
                                // The second argument is false here, where
                                // CharacterDetailsActivity passes the user's login state.
                                AnimeItem animeItem = new AnimeItem(
                                        jData,
                                        false,
                                        null);
                                Intent intent = new Intent(PersonDetailsActivity.this, EpisodesActivity.class);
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
                progressDialog.setOnDismissListener((dialog) -> {
                    if (request.isRunning())
                        request.cancel();
                });
                progressDialog.show();
                request.send();
            }

            @Override
            protected void onCharacterClick(CharacterModel character) {
                super.onCharacterClick(character);
                // Started with startActivity, so the result CharacterDetailsActivity sets after a
                // favorite change is not read here.
                Intent intent = new Intent(PersonDetailsActivity.this, CharacterDetailsActivity.class);
                intent.putExtras(character.toBundle());
                startActivity(intent);
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        loadPerson();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the person request so its listeners do not run after the activity is gone.
        if (request != null) {
            request.cancel();
        }
    }
}
