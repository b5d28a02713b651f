/*
 * Represents a reply to a comment: it reuses every Comment field and adds the reply's own id and
 * the username it mentions.
 */
package app.comment;

/**
 * A reply always has comment id -1 and a replies count of 0; it is identified by its reply id
 * instead.
 */
public class Reply extends Comment {
    private String mentionedUsername;
    /**
     * Not written by the inherited toIntent, which also writes COMMENT_ID as -1 for a reply built
     * by the full constructor.
     */
    private int replyId;

    public Reply() {
        super();
    }

    public Reply(String uid, String username, String profileIcon, boolean verified, boolean supporter, boolean uploader,
                 int replyId, String body, String date, String mentionedUsername,
                 boolean spoil, boolean visible, int likes, int dislikes, boolean userLiked, boolean userDisliked) {
        super(uid, username, profileIcon, verified, supporter, uploader, -1, body, date, spoil, visible, likes, dislikes, userLiked, userDisliked, 0);
        this.replyId = replyId;
        this.mentionedUsername = mentionedUsername;
    }

    /**
     * Only marks the inherited getter deprecated for replies; it returns whatever super holds.
     */
    @Deprecated
    @Override
    public int getCommentId() {
        return super.getCommentId();
    }


    /**
     * Maps only the literal string "null" to null; unlike getProfileIcon, "default" passes
     * through.
     */
    public String getMentionedUsername() {
        return mentionedUsername != null && mentionedUsername.equals("null") ? null : mentionedUsername;
    }

    public int getReplyId() {
        return replyId;
    }

    @Override
    public Reply setPosition(int position) {
        super.setPosition(position);
        return this;
    }
}
