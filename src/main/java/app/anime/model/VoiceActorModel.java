/*
 * Holds a voice actor's language, id, name and image link, built either from plain values or from
 * a JSON object. It moves between screens in a Bundle under the key voice_actor_model, which
 * toBundle and fromBundle must share.
 */
package app.anime.model;

import android.os.Bundle;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceActorModel implements Serializable {
    private String language;
    private int malId;

    private String name;
    private String imageUrl;
    public VoiceActorModel(String name, String imageUrl, String language, int malId) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.language = language;
        this.malId = malId;
    }
    /**
     * Language is read from the outer object, while id, name and images come from its nested
     * person object; any missing key throws JSONException.
     */
    public VoiceActorModel(JSONObject jsonObject) throws JSONException{
        this.language = jsonObject.getString("language");
        JSONObject person = jsonObject.getJSONObject("person");
        this.malId = person.getInt("mal_id");
        this.name = person.getString("name");

        JSONObject imagesObject = person.getJSONObject("images");

        // As in the role row, the webp link wins when present and jpg is the fallback.
        if(!imagesObject.has("webp")) {
            this.imageUrl = imagesObject.getJSONObject("jpg")
                    .getString("image_url");
        } else {
            this.imageUrl = imagesObject.getJSONObject("webp")
                    .getString("image_url");
        }
    }


    public static VoiceActorModel fromBundle(Bundle bundle) {
        return (VoiceActorModel) bundle.getSerializable("voice_actor_model");
    }
    public int getMalId() {
        return malId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public void setImageUrl(String url) {
        this.imageUrl = url;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("voice_actor_model", this);
        return bundle;
    }
}
