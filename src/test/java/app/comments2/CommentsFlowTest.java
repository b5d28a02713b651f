/*
 * Exercises comments and replies end to end under Robolectric against a local stub server. It
 * works first through CommentService and ReplyService directly, then through the comments and
 * replies screens. setUp starts a server and saves a session for UID, so every test begins signed
 * in unless it clears the session. loadComments and loadReplies rewind to the first page, attach a
 * listener that stores the outcome and poll until it arrives. state() reads the server's internal
 * record, which the report checks search. row() lays a list out so a view holder exists for the
 * asked position.
 */
package app.comments2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorteza.animex.android.activities.StartFlowTest.splashUntilNext;
import static com.dorteza.animex.android.activities.StartFlowTest.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.anime.AnimeItem;
import app.anime.ApiResult;
import app.auth.session.LoginMethod;
import app.auth.session.SessionManager;
import app.comment.Comment;
import app.comments.CommentViewHolder;
import app.comment.Reply;
import app.comments.listeners.CommentsListener;
import app.comments.listeners.RepliesListener;
import comments.CommentAdapter;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.StartFlowTest;
import com.dorteza.animex.android.auth.ui.LoginActivity;
import com.dorteza.animex.android.comments.CommentsActivity;
import com.dorteza.animex.android.comments.RepliesActivity;
import com.dorteza.animex.android.profile.ProfileActivity;
import menus.CommentMenu;
import menus.ReportMenu;
import stubserver.StubServer;

/** Comments and replies against the stand-in server, as the signed-in demo user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommentsFlowTest {

    /**
     * The anime key the comments belong to, the uid the session and posts use, and the date string
     * each post sends.
     */
    private static final String KEY = "starlight-couriers", UID = "demo-user", DATE = "2026:01:02 10:00:00 GMT";
    private StubServer server;
    private Context context;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        StartFlowTest.prepare(server);
        context = RuntimeEnvironment.getApplication();
        // Every test starts with a saved session for UID. Tests that need a guest clear it
        // themselves.
        SessionManager.initialize(context).saveSession(LoginMethod.FIREBASE, UID, "DemoUser", "demo@example.com", null, "t", "r", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String state() {
        // Reads the whole body of the server's /_stub/state endpoint. The \A delimiter makes
        // next() return everything up to the end of input.
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(server.baseUrl() + "/_stub/state").openStream()).useDelimiter("\\A")) {
            return in.next();
        } catch (java.io.IOException e) {
            // A read failure fails the test, so callers need not declare IOException.
            throw new AssertionError(e);
        }
    }

    /**
     * Polls until a callback has stored a result, then returns it. Package access lets code
     * outside this class call it.
     */
    static ApiResult await(AtomicReference<ApiResult> ref) {
        waitFor(() -> ref.get() != null);
        return ref.get();
    }

    private List<Comment> loadComments(CommentService service) {
        AtomicReference<List<Comment>> out = new AtomicReference<>();
        // Rewinding to offset 0 makes each call return the first page, whatever page the service
        // had reached before.
        service.setOffset(0);
        service.setListener(new CommentsListener() {
            public void onCommentsLoaded(ArrayList<Comment> comments) { out.set(comments); }
            // Empty and end-of-list both store an empty list, so the wait below has a value to
            // stop on. An error fails the test from inside the callback.
            public void onEmpty() { out.set(new ArrayList<>()); }
            public void onEndReached() { out.set(new ArrayList<>()); }
            public void onError(String message) { throw new AssertionError(message); }
        });
        service.load();
        waitFor(() -> out.get() != null);
        return out.get();
    }

    private List<Reply> loadReplies(ReplyService service) {
        AtomicReference<List<Reply>> out = new AtomicReference<>();
        // setStartFrom(0) does for replies what setOffset(0) does for comments.
        service.setStartFrom(0);
        service.setListener(new RepliesListener() {
            public void onRepliesLoaded(ArrayList<Reply> replies) { out.set(replies); }
            public void onEmpty() { out.set(new ArrayList<>()); }
            public void onEndReached() { out.set(new ArrayList<>()); }
            public void onError(String message) { throw new AssertionError(message); }
        });
        service.loadReplies();
        waitFor(() -> out.get() != null);
        return out.get();
    }

    @Test
    public void postEditLikeAndDeleteACommentAndAReply() {
        // A service for KEY acting as UID with "desc" order, under which a comment just posted is
        // expected first.
        CommentService comments = new CommentService(context);
        comments.setPrimaryKey(KEY);
        comments.setUid(UID);
        comments.setSort("desc");

        AtomicReference<ApiResult> result = new AtomicReference<>();
        AtomicReference<Comment> posted = new AtomicReference<>();
        // The callback receives the result and the stored comment. The comment's id is what every
        // later call on it uses.
        comments.postComment(UID, null, "First!", DATE, false, (r, c) -> { posted.set(c); result.set(r); });
        assertTrue(await(result).isSuccess());
        assertEquals("DemoUser", posted.get().getUsername());
        int id = posted.get().getCommentId();
        assertEquals(id, loadComments(comments).get(0).getCommentId());

        // result is cleared before each call, so await waits for the new callback instead of
        // returning the previous result.
        result.set(null);
        // Changes the body and sets the spoiler flag to true. The reloaded first comment must show
        // both.
        comments.updateComment(id, "Edited", DATE, true, (r, c) -> result.set(r));
        assertTrue(await(result).isSuccess());
        Comment top = loadComments(comments).get(0);
        assertEquals("Edited", top.getBody());
        assertTrue(top.isSpoil());

        result.set(null);
        // A like from UID makes the count 1 and sets isUserLiked for that user.
        comments.likeComment(id, UID, true, result::set);
        assertTrue(await(result).isSuccess());
        top = loadComments(comments).get(0);
        assertEquals(1, top.getLikes());
        assertTrue(top.isUserLiked());

        // A reply service for the comment just posted, acting as UID.
        ReplyService replies = new ReplyService(context, id, UID);
        AtomicReference<Integer> replyId = new AtomicReference<>();
        result.set(null);
        // The reply callback passes five values, and only the result and the new reply's id are
        // kept.
        replies.postReply("A reply", UID, DATE, false, (r, rid, v, s, u) -> { replyId.set(rid); result.set(r); });
        assertTrue(await(result).isSuccess());
        assertEquals((int) replyId.get(), loadReplies(replies).get(0).getReplyId());
        // Posting a reply raises the parent comment's replies count to 1.
        assertEquals(1, loadComments(comments).get(0).getRepliesCount());

        result.set(null);
        replies.updateReply(replyId.get(), "Reply edited", DATE, false, (r, rid, v, s, u) -> result.set(r));
        assertTrue(await(result).isSuccess());
        assertEquals("Reply edited", loadReplies(replies).get(0).getBody());

        result.set(null);
        replies.likeReply(replyId.get(), UID, true, result::set);
        assertTrue(await(result).isSuccess());
        Reply reply = loadReplies(replies).get(0);
        assertEquals(1, reply.getLikes());
        assertTrue(reply.isUserLiked());

        // A plain activity and an unattached view serve only as the context and anchor the menus
        // need.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        // Item 0 of each report menu reports its item. The server record must then hold one report
        // per kind, naming UID as the reporter.
        new ReportMenu(activity, anchor, reply).getMenu().performIdentifierAction(0, 0);
        new ReportMenu(activity, anchor, top).getMenu().performIdentifierAction(0, 0);
        waitFor(() -> state().contains("\"kind\":\"comment\",\"id\":" + id + ",\"reported_by\":\"demo-user\""));
        assertTrue(state().contains("\"kind\":\"reply\",\"id\":" + replyId.get() + ",\"reported_by\":\"demo-user\""));

        // Delete both through the author's row menu, which also drops the row from the list.
        ArrayList<Reply> replyRows = new ArrayList<>(loadReplies(replies));
        // Item 2 of the author's row menu deletes. The adapter is built over replyRows, so
        // removing the row shows up as that list emptying.
        new CommentMenu(activity, anchor, replyRows.get(0), 0,
                new CommentAdapter<>(activity, new RecyclerView(activity), replyRows)).getMenu().performIdentifierAction(2, 0);
        waitFor(replyRows::isEmpty);
        // The server no longer returns the deleted reply.
        assertTrue(loadReplies(replies).isEmpty());

        ArrayList<Comment> rows = new ArrayList<>(loadComments(comments));
        Comment mine = rows.get(0);
        new CommentMenu(activity, anchor, mine, 0,
                new CommentAdapter<>(activity, new RecyclerView(activity), rows)).getMenu().performIdentifierAction(2, 0);
        // The comment leaves rows, and no comment loaded from the server has its id.
        waitFor(() -> !rows.contains(mine));
        for (Comment c : loadComments(comments)) assertFalse(c.getCommentId() == id);
    }

    @Test
    public void guestGetsTheSignInPromptAndSendsNothing() {
        // As a guest, the screen still loads the one existing comment.
        SessionManager.getInstance().clearSession();
        Intent intent = new Intent(context, CommentsActivity.class).putExtras(AnimeItem.toBundle(new AnimeItem().setPrimaryKey(KEY)));
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.comments_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        ((EditText) activity.findViewById(R.id.comments_activity_edit_text_comment)).setText("Hello");
        // Sending typed text as a guest must open LoginActivity instead of posting.
        activity.btnSend(null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Measuring and laying out at 1080 × 1920 makes RecyclerView create view holders, so the
        // first row's like button can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        ((CommentViewHolder) list.findViewHolderForAdapterPosition(0)).likeButton.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        CommentService comments = new CommentService(context);
        comments.setPrimaryKey(KEY);
        // Waits half a second, so any request the taps had sent would have landed before the
        // server is read.
        long until = System.nanoTime() + 500_000_000L;
        waitFor(() -> System.nanoTime() > until);
        List<Comment> loaded = loadComments(comments);
        // Still one comment with no likes, so neither tap reached the server.
        assertEquals(1, loaded.size());
        assertEquals(0, loaded.get(0).getLikes());
    }

    @Test
    public void aPolledReplyNotificationWithIntIdsOpensTheThreadWithThatReplyFirst() {
        // Replies to comment 1, acting as UID.
        ReplyService replies = new ReplyService(context, 1, UID);
        AtomicReference<ApiResult> result = new AtomicReference<>();
        AtomicReference<Integer> replyId = new AtomicReference<>();
        // Posts "older" and then "newer", keeping the id of "older" for the notification's
        // reply_id.
        for (String body : new String[]{"older", "newer"})
            replies.postReply(body, UID, DATE, false, (r, rid, v, s, u) -> { if (body.equals("older")) replyId.set(rid); result.set(r); });
        waitFor(() -> replyId.get() != null);

        // The notification opens SplashScreen, whose action_click names the screen; NotificationHelper copies JSON ints with putInt.
        Intent intent = splashUntilNext(new Intent().putExtra("action_click", RepliesActivity.class.getName()).putExtra("reply_notification", "true")
                .putExtra("comment_id", 1).putExtra("reply_id", (int) replyId.get())
                .putExtra("main_comment_object", "{\"comment_id\":1,\"body\":\"Best space comedy this season.\",\"date\":\"" + DATE
                        + "\",\"spoil\":false,\"active\":true,\"likes\":0,\"dislikes\":0,\"user_liked\":false,\"user_disliked\":false,"
                        + "\"replies_count\":2,\"user\":{\"uid\":\"demo-user\",\"username\":\"DemoUser\",\"profile_icon\":\"null\",\"verified\":true}}"));
        // The intent that splashUntilNext returns must target RepliesActivity.
        assertEquals(RepliesActivity.class.getName(), intent.getComponent().getClassName());
        RepliesActivity activity = Robolectric.buildActivity(RepliesActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.activity_replies_recycler_view);
        // Both replies are listed, and the screen has not closed.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertFalse(activity.isFinishing());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The reply named by reply_id is shown first. endsWith allows text in front of the body.
        assertTrue(((CommentViewHolder) list.findViewHolderForAdapterPosition(0)).commentText.getText().toString().endsWith("older"));
    }

    @Test
    public void signedInUserCommentsEditsAndRepliesThroughTheScreens() {
        Intent intent = new Intent(context, CommentsActivity.class).putExtras(AnimeItem.toBundle(new AnimeItem().setPrimaryKey(KEY)));
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        RecyclerView list = comments.findViewById(R.id.comments_recycler_view);
        EditText input = comments.findViewById(R.id.comments_activity_edit_text_comment);
        // The screen starts with the one existing comment, and sending adds a second row.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        input.setText("From the screen");
        comments.btnSend(null);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        CommentService service = new CommentService(context);
        service.setPrimaryKey(KEY);
        service.setSort("desc");
        // Read back through a "desc" service, the comment sent from the screen comes first.
        Comment mine = loadComments(service).get(0);
        assertEquals("From the screen", mine.getBody());

        ((CommentAdapter<Comment>) list.getAdapter()).onItemChanged(mine, 0);
        // re-sorted while editing: the edit still lands on its own row, now the second
        shadowOf(comments).clickMenuItem(R.id.menu_comments_action_sort_oldest);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Editing was started through onItemChanged, so this send must update that comment instead
        // of posting a new one, and then clear the input.
        input.setText("Edited on the screen");
        comments.btnSend(null);
        waitFor(() -> input.getText().length() == 0);
        assertEquals("Edited on the screen", loadComments(service).get(0).getBody());
        // Under oldest-first order, the earlier comment is row 0 and the edited one is row 1.
        assertEquals("Best space comedy this season.", row(list, 0).commentText.getText().toString());
        assertEquals("Edited on the screen", row(list, 1).commentText.getText().toString());

        // The edited row's reply button opens the replies screen, and the launched intent is
        // reused below.
        row(list, 1).replyButton.performClick();
        Intent open = shadowOf(comments).getNextStartedActivity();
        // sent while the first page is still loading: that page must not send it a second time
        ActivityController<RepliesActivity> opened = Robolectric.buildActivity(RepliesActivity.class, open).create();
        RepliesActivity replies = opened.get();
        RecyclerView replyList = replies.findViewById(R.id.activity_replies_recycler_view);
        ((EditText) replies.findViewById(R.id.activity_replies_replyCommentBox_editText)).setText("A reply from the screen");
        // Sent after only create() has run.
        replies.btnSend(null);
        // Finishing the lifecycle lets the first page load. The screen and the server must then
        // each hold exactly one reply.
        opened.start().resume().visible();
        waitFor(() -> replyList.getAdapter().getItemCount() == 1);
        List<Reply> posted = loadReplies(new ReplyService(context, mine.getCommentId(), UID));
        assertEquals(1, posted.size());
        assertEquals("A reply from the screen", posted.get(0).getBody());
        // The parent comment's replies count rises to 1.
        assertEquals(1, loadComments(service).get(0).getRepliesCount());
    }

    /** Lays the list out with the row at position on screen and returns that row. */
    private static CommentViewHolder row(RecyclerView list, int position) {
        // Scrolling first brings the position into the laid-out range. Measure and layout then
        // bind holders for the rows in view.
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return (CommentViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Posts as UID and waits only for the stored comment. The result itself is not checked.
     */
    private Comment post(CommentService service, String body, boolean spoil) {
        AtomicReference<Comment> posted = new AtomicReference<>();
        service.postComment(UID, null, body, DATE, spoil, (r, c) -> posted.set(c));
        waitFor(() -> posted.get() != null);
        return posted.get();
    }

    @Test
    public void theCommentsScreenSortsPagesRevealsASpoilerAndOpensTheCommentersProfile() throws InterruptedException {
        String key = "moonlit-bakery";
        CommentService service = new CommentService(context);
        service.setPrimaryKey(key);
        // Holds the id of c5, the only comment that gets a like.
        int fifth = 0;
        // Posts thirteen comments, c1 to c13, with only c13 marked as a spoiler. A page holds 12,
        // so a second page of one is needed.
        for (int i = 1; i <= 13; i++) {
            Comment c = post(service, "c" + i, i == 13);
            if (i == 5) fifth = c.getCommentId();
        }
        AtomicReference<ApiResult> liked = new AtomicReference<>();
        service.likeComment(fifth, UID, true, liked::set);
        assertTrue(await(liked).isSuccess());

        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class,
                new Intent(context, CommentsActivity.class).putExtras(AnimeItem.toBundle(new AnimeItem().setPrimaryKey(key)))).setup().get();
        RecyclerView list = activity.findViewById(R.id.comments_recycler_view);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        waitFor(() -> adapter.getItemCount() == 12); // one page; "top" puts the liked comment first
        assertEquals("c5", row(list, 0).commentText.getText().toString());

        row(list, 11); // the last row in sight loads the next page from offset 12
        // The 13th item must be a real row (type 0), and it must be c1.
        waitFor(() -> adapter.getItemCount() == 13 && adapter.getItemViewType(12) == 0 && row(list, 12) != null);
        assertEquals("c1", row(list, 12).commentText.getText().toString());

        // Newest-first order puts the spoiler c13 on top. It shows the spoiler notice until its
        // text is tapped.
        shadowOf(activity).clickMenuItem(R.id.menu_comments_action_sort_newest);
        waitFor(() -> adapter.getItemCount() == 12);
        CommentViewHolder newest = row(list, 0);
        assertEquals(activity.getString(R.string.the_comment_contains_spoil_message), newest.commentText.getText().toString());
        newest.commentText.performClick();
        assertEquals("c13", row(list, 0).commentText.getText().toString());

        // a second sort while the first one's page is loading shows the second order's page alone
        shadowOf(activity).clickMenuItem(R.id.menu_comments_action_sort_top);
        shadowOf(activity).clickMenuItem(R.id.menu_comments_action_sort_oldest);
        // Oldest-first order starts with c1.
        waitFor(() -> adapter.getItemCount() == 12 && "c1".equals(row(list, 0).commentText.getText().toString()));
        // Sleeping 300 ms and draining the looper gives a late top-order page the chance to
        // arrive. The count must stay at 12, so that page is not added.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, adapter.getItemCount());
        // Tapping the author name opens ProfileActivity with UID as the "uid" extra.
        row(list, 0).username.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(UID, profile.getStringExtra("uid"));
    }

    @Test
    public void onTheRepliesScreenAGuestCannotVoteAndAfterSignInRepliesLikesEditsAndDeletes() {
        // Posts one reply to comment 1 while still signed in.
        ReplyService service = new ReplyService(context, 1, UID);
        AtomicReference<ApiResult> result = new AtomicReference<>();
        service.postReply("earlier", UID, DATE, false, (r, rid, v, s, u) -> result.set(r));
        assertTrue(await(result).isSuccess());
        CommentService comments = new CommentService(context);
        comments.setPrimaryKey(KEY);
        // The first comment for KEY is the parent, and its intent extras open the replies screen.
        Comment parent = loadComments(comments).get(0);

        // Signs out before the screen opens.
        SessionManager.getInstance().clearSession();
        RepliesActivity activity = Robolectric.buildActivity(RepliesActivity.class,
                new Intent(context, RepliesActivity.class).putExtras(parent.toIntent())).setup().get();
        RecyclerView list = activity.findViewById(R.id.activity_replies_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("earlier", row(list, 0).commentText.getText().toString()); // no mention, no "@ "
        // A guest's like must open LoginActivity.
        row(list, 0).likeButton.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Signs in while the screen stays open. The next send posts as UID without reopening it.
        SessionManager.getInstance().saveSession(LoginMethod.FIREBASE, UID, "DemoUser", "demo@example.com", null, "t", "r", 0);
        EditText input = activity.findViewById(R.id.activity_replies_replyCommentBox_editText);
        input.setText("after sign-in");
        activity.btnSend(null);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        Reply mine = loadReplies(service).get(0);
        assertEquals("after sign-in", mine.getBody());
        assertEquals(UID, mine.getUid());
        // The reply that was there before still has no likes.
        assertEquals(0, loadReplies(service).get(1).getLikes()); // the guest's tap sent nothing

        // A like from the signed-in user reaches the server.
        row(list, 0).likeButton.performClick();
        waitFor(() -> loadReplies(service).get(0).getLikes() == 1);

        // The row menu opens a popup, and Robolectric's latest popup is used to pick the item.
        row(list, 0).menuButton.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0); // edit
        input.setText("edited reply");
        activity.btnSend(null);
        waitFor(() -> input.getText().length() == 0);
        assertEquals("edited reply", loadReplies(service).get(0).getBody());

        row(list, 0).menuButton.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0); // delete
        // After the delete only "earlier" remains, and the replies count shown on the screen reads
        // 1.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("earlier", loadReplies(service).get(0).getBody());
        assertEquals(1, loadReplies(service).size());
        assertEquals("1", ((android.widget.TextView) activity.findViewById(R.id.row_comment_replies_count)).getText().toString());
    }
}
