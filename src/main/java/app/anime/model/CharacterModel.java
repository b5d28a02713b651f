/*
 * Holds a character's details, filled through setters, and moves between screens inside a Bundle.
 * toBundle stores the object under the key character_model and fromBundle reads it back from that
 * same key, so the two methods must keep the key in step.
 */
package app.anime.model;

import android.os.Bundle;

import java.io.Serializable;

public class CharacterModel implements Serializable {
    private int malId;
    /**
     * An int count, kept apart from the boolean favorite flag below.
     */
    private int favorites;
    private String name;
    private String imageUrl;
    private String about;
    private boolean favorite;
    private String url;
    // Main or supporting, shown beside the name in an anime's character list.
    private String role;

    public CharacterModel() {};
    /**
     * Casts whatever is stored under the key, so a Bundle not made by toBundle may give null or
     * throw ClassCastException.
     */
    public static CharacterModel fromBundle(Bundle bundle) {
        return (CharacterModel) bundle.getSerializable("character_model");
    }
    public int getMalId() {
        return malId;
    }
    public int getFavorites() {
        return favorites;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setMalId(int malId) {
        this.malId = malId;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setFavorites(int favorites) {
        this.favorites = favorites;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("character_model", this);
        return bundle;
    }
}
