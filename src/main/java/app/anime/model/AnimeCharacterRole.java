/*
 * Carries one row of a role list: either an anime a character appeared in, parsed from JSON, or a
 * cast member with its voice actor. Both constructors fill title, image link and role, so either
 * kind of row can be shown the same way.
 */
package app.anime.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnimeCharacterRole implements Serializable {
	private VoiceActorModel voiceActor;
	private CharacterModel character;
	private String role;
	private int malId;
	private String url;
	private String title;
	private String imageUrl;

	public AnimeCharacterRole(){};
	// A character of an anime's cast with its voice actor: the row shows the character where the
	// anime would be.
	public AnimeCharacterRole(CharacterModel character, VoiceActorModel voiceActor) {
		this.character = character;
		this.voiceActor = voiceActor;
		// Only title, image and role are copied from the character, so malId and url keep their
		// defaults of 0 and null on this path.
		this.title = character.getName();
		this.imageUrl = character.getImageUrl();
		this.role = character.getRole();
	}
    public AnimeCharacterRole(JSONObject jsonObject) throws JSONException {
		// The replacement works on substrings, so a role other than Main or Supporting passes
		// through unchanged.
		this.role = jsonObject.getString("role").replace("Main", "شخصية رئيسية").replace("Supporting", "شخصية ثانوية");
		JSONObject anime = jsonObject.getJSONObject("anime");
		this.malId = anime.getInt("mal_id");
		this.url = anime.getString("url");
		this.title = anime.getString("title");
		JSONObject imagesObject = anime.getJSONObject("images");

		// The webp link is preferred; jpg is read only when the webp key is absent, and a missing
		// jpg object then throws JSONException.
		if(!imagesObject.has("webp")) {
			this.imageUrl = imagesObject.getJSONObject("jpg")
					.getString("image_url");
		} else {
			this.imageUrl = imagesObject.getJSONObject("webp")
					.getString("image_url");
		}
	}

	public CharacterModel getCharacter() {
		return character;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getRole() {
		return role;
	}

	public VoiceActorModel getVoiceActor() {
		return voiceActor;
	}

	public void setCharacter(CharacterModel characterModel) {
		this.character = characterModel;
	}

	public void setVoiceActor(VoiceActorModel voiceActorModel) {
		this.voiceActor = voiceActorModel;
	}
}
