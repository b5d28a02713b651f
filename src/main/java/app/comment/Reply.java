package app.comment;

/**
 * A reply always has comment id -1 and a replies count of 0; it is identified by its parent
 * instead.
 */
public class Reply extends Comment {
    private String parentUid;
    private int parentId;

    public Reply() {
        super();
    }

    public Reply(String uid, String username, String profileIcon, boolean verified, boolean supporter, boolean uploader,
                 int parentId, String body, String date, String parentUid,
                 boolean spoil, boolean visible, int likes, int dislikes, boolean userLiked, boolean userDisliked) {
        super(uid, username, profileIcon, verified, supporter, uploader, -1, body, date, spoil, visible, likes, dislikes, userLiked, userDisliked, 0);
        this.parentId = parentId;
        this.parentUid = parentUid;
    }

    @Deprecated
    @Override
    public int getCommentId() {
        return super.getCommentId();
    }


    public String getParentUid() {
        // The literal string "null" is mapped to a real null, as with the profile icon.
        return parentUid != null && parentUid.equals("null") ? null : parentUid;
    }

    public int getParentId() {
        return parentId;
    }

    @Override
    public Reply setPosition(int position) {
        super.setPosition(position);
        return this;
    }
}
