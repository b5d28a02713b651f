/*
 * Holds one comment for display: author identity and badges, body, date, spoiler flag, vote counts
 * with the current user's own vote, and replies count, plus a list position and highlight flag
 * that live only in memory. toIntent writes a comment as Intent extras, and the Bundle constructor
 * reads the same fifteen keys back, so extras from one can rebuild the other. Author data, id,
 * date and visibility are set only at construction; body, spoil, position, highlight, votes and
 * replies count also have setters.
 */
package app.comment;

import android.content.Intent;
import android.os.Bundle;

public class Comment {
    private String uid;
    private String username;
    private String profileIcon;
    private boolean verified;
    private boolean supporter;
    private boolean uploader;//is this comment from uploader
    private int commentId;
    private String body;
    private String date;
    private boolean spoil;
    private boolean visible;
    private boolean highlighted;//Whether to highlight the comment or not
    private int position;//its position in the list.
    private int likes;//likes count
    private int dislikes;//dislikes count
    private boolean userLiked;//indicates whether the current user has liked the comment.
    private boolean userDisliked;//indicates whether the current user has disliked the comment.
    private int repliesCount;//replies count


    public Comment() {
        super();
    }

    /**
     * Missing keys fall back to defaults: commentId -1, counts 0 and flags false, while strings
     * come back null. visible is always set true, and highlighted and position keep their defaults
     * because the bundle carries no keys for them.
     */
    public Comment(Bundle args) {
        this();
        uid = args.getString("UID");
        username = args.getString("USERNAME");
        profileIcon = args.getString("PROFILE_ICON");
        verified = args.getBoolean("IS_VERIFIED", false);
        supporter = args.getBoolean("IS_SUPPORTER", false);
        uploader = args.getBoolean("IS_UPLOADER", false);
        commentId = args.getInt("COMMENT_ID", -1);
        body = args.getString("BODY");
        date = args.getString("DATE");
        spoil = args.getBoolean("IS_SPOIL", false);
        visible = true;
        likes = args.getInt("LIKES", 0);
        dislikes = args.getInt("DISLIKES", 0);
        userLiked = args.getBoolean("IS_USER_LIKED", false);
        userDisliked = args.getBoolean("IS_USER_DISLIKED", false);
        repliesCount = args.getInt("REPLIES_COUNT", 0);
    }

    /**
     * Sets every field except position and highlighted, which stay 0 and false until setPosition
     * and setHighlighted are called.
     */
    public Comment(String uid, String username, String profileIcon, boolean verified, boolean supporter, boolean uploader,
                   int commentId, String body, String date, boolean spoil,
                   boolean visible, int likes, int dislikes, boolean userLiked, boolean userDisliked, int repliesCount) {
        this.uid = uid;
        this.username = username;
        this.profileIcon = profileIcon;
        this.verified = verified;
        this.supporter = supporter;
        this.commentId = commentId;
        this.body = body;
        this.date = date;
        this.spoil = spoil;
        this.visible = visible;
        this.likes = likes;
        this.dislikes = dislikes;
        this.userLiked = userLiked;
        this.userDisliked = userDisliked;
        this.repliesCount = repliesCount;
        this.uploader = uploader;
    }

    /**
     * Returns this so the call can be chained after construction; Reply overrides it to keep its
     * own type.
     */
    public Comment setPosition(int position) {
        this.position = position;
        return this;
    }

    /**
     * Profile icon goes through getProfileIcon, so a stored "default" is written as null and a
     * comment rebuilt from these extras gets a null icon. Position, highlighted and visible are
     * not written.
     */
    public Intent toIntent() {
        Intent intent = new Intent();
        intent.putExtra("COMMENT_ID", getCommentId());
        intent.putExtra("PROFILE_ICON", getProfileIcon());
        intent.putExtra("USERNAME", getUsername());
        intent.putExtra("BODY", getBody());
        intent.putExtra("DATE", getDate());
        intent.putExtra("REPLIES_COUNT", getRepliesCount());
        intent.putExtra("LIKES", getLikes());
        intent.putExtra("DISLIKES", getDislikes());
        intent.putExtra("IS_USER_LIKED", isUserLiked());
        intent.putExtra("IS_USER_DISLIKED", isUserDisliked());
        intent.putExtra("IS_SPOIL", isSpoil());
        intent.putExtra("IS_VERIFIED", isVerified());
        intent.putExtra("UID", getUid());
        intent.putExtra("IS_SUPPORTER", isSupporter());
        intent.putExtra("IS_UPLOADER", isUploader());
        return intent;
    }

    
    public String getBody() {
        return body;
    }

    public int getCommentId() {
        return commentId;
    }

    public String getDate() {
        return date;
    }


    public int getDislikes() {
        return dislikes;
    }

    public int getLikes() {
        return likes;
    }

    public int getRepliesCount() {
        return repliesCount;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Treats the literal strings "null" and "default" as no icon: "default" gives null, while any
     * other value, including null, is returned as is.
     */
    public String getProfileIcon() {
        return profileIcon != null && (profileIcon.equals("null") || profileIcon.equals("default")) ? null : profileIcon;
    }

    public String getUsername() {
        return username;
    }

    public int getPosition() {
        return position;
    }


    public boolean isVisible() {
        return visible;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isSpoil() {
        return spoil;
    }

    public boolean isSupporter() {
        return supporter;
    }

    public boolean isUploader() {
        return uploader;
    }

    public boolean isUserDisliked() {
        return userDisliked;
    }


    public boolean isUserLiked() {
        return userLiked;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Returns this so edits can be chained, like setSpoil; the vote and count setters below return
     * void.
     */
    public Comment setBody(String body) {
        this.body = body;
        return this;
    }


    /**
     * Only stores the count; it does not change likes or the userDisliked flag, so a vote change
     * has to set each of them.
     */
    public void setDislikes(int dislikes) {
        this.dislikes = dislikes;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setRepliesCount(int repliesCount) {
        this.repliesCount = repliesCount;
    }

    public Comment setSpoil(boolean spoil) {
        this.spoil = spoil;
        return this;
    }

    public void setUserDisliked(boolean userDisliked) {
        this.userDisliked = userDisliked;
    }

    public void setUserLiked(boolean userLiked) {
        this.userLiked = userLiked;
    }
}
