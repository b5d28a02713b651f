package app.anime.model;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Travels between screens as a Serializable inside a Bundle, so fields added here must stay
 * serializable.
 */
public class CharacterModel implements Serializable {
    private int rank;
    private int favorites;
    private String name;
    private String nameKanji;
    private String about;
    private boolean favorite;
    private String nickname;
    // Main or supporting, shown beside the name in an anime's character list.
    private String role;

    public CharacterModel() {};
    /**
     * Reads the key written by toBundle; returns null if the bundle holds no entry under that key,
     * and a different type under it fails the cast.
     */
    public static CharacterModel fromBundle(Bundle bundle) {
        return (CharacterModel) bundle.getSerializable("character_model");
    }
    public int getRank() {
        return rank;
    }
    public int getFavorites() {
        return favorites;
    }

    public String getNameKanji() {
        return nameKanji;
    }

    public String getNickname() {
        return nickname;
    }

    public String getName() {
        return name;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setFavorites(int favorites) {
        this.favorites = favorites;
    }

    public void setNameKanji(String nameKanji) {
        this.nameKanji = nameKanji;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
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

    /**
     * The key here must match the one read in fromBundle.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("character_model", this);
        return bundle;
    }
}
