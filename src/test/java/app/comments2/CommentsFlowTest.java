package app.comments2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.anime.AnimeItem;
import app.anime.ApiResult;
import app.auth.session.LoginMethod;
import app.auth.session.SessionManager;
import app.comment.Comment;
import app.comments.CommentViewHolder;
import app.comment.Reply;
import app.comments.listeners.CommentsListener;
import app.comments.listeners.RepliesListener;
import app.res.ApiConfig;
import comments.CommentAdapter;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.auth.ui.LoginActivity;
import com.dorteza.animex.android.comments.CommentsActivity;
import com.dorteza.animex.android.comments.RepliesActivity;
import menus.CommentMenu;
import stubserver.StubServer;

/** Comments and replies against the stand-in server, as the signed-in demo user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommentsFlowTest {

    private static final String KEY = "starlight-couriers", UID = "demo-user", DATE = "2026:01:02 10:00:00 GMT";
    private StubServer server;
    private Context context;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        ApiConfig.baseUrl = server.baseUrl();
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        SessionManager.initialize(context).saveSession(LoginMethod.FIREBASE, UID, "DemoUser", "demo@example.com", null, "t", "r", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static ApiResult await(AtomicReference<ApiResult> ref) {
        waitFor(() -> ref.get() != null);
        return ref.get();
    }

    private List<Comment> loadComments(CommentService service) {
        AtomicReference<List<Comment>> out = new AtomicReference<>();
        service.setOffset(0);
        service.setListener(new CommentsListener() {
            public void onCommentsLoaded(ArrayList<Comment> comments) { out.set(comments); }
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
        CommentService comments = new CommentService(context);
        comments.setPrimaryKey(KEY);
        comments.setUid(UID);
        comments.setSort("desc");

        AtomicReference<ApiResult> result = new AtomicReference<>();
        AtomicReference<Comment> posted = new AtomicReference<>();
        comments.postComment(UID, null, "First!", DATE, false, (r, c) -> { posted.set(c); result.set(r); });
        assertTrue(await(result).isSuccess());
        assertEquals("DemoUser", posted.get().getUsername());
        int id = posted.get().getCommentId();
        assertEquals(id, loadComments(comments).get(0).getCommentId());

        result.set(null);
        comments.updateComment(id, "Edited", DATE, true, (r, c) -> result.set(r));
        assertTrue(await(result).isSuccess());
        Comment top = loadComments(comments).get(0);
        assertEquals("Edited", top.getBody());
        assertTrue(top.isSpoil());

        result.set(null);
        comments.likeComment(id, UID, true, result::set);
        assertTrue(await(result).isSuccess());
        top = loadComments(comments).get(0);
        assertEquals(1, top.getLikes());
        assertTrue(top.isUserLiked());

        ReplyService replies = new ReplyService(context, id, UID);
        AtomicReference<Integer> replyId = new AtomicReference<>();
        result.set(null);
        replies.postReply("A reply", UID, DATE, false, (r, rid, v, s, u) -> { replyId.set(rid); result.set(r); });
        assertTrue(await(result).isSuccess());
        assertEquals((int) replyId.get(), loadReplies(replies).get(0).getParentId());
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

        // Delete both through the author's row menu, which also drops the row from the list.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        ArrayList<Reply> replyRows = new ArrayList<>(loadReplies(replies));
        new CommentMenu(activity, anchor, replyRows.get(0), 0,
                new CommentAdapter<>(activity, new RecyclerView(activity), replyRows)).getMenu().performIdentifierAction(2, 0);
        waitFor(replyRows::isEmpty);
        assertTrue(loadReplies(replies).isEmpty());

        ArrayList<Comment> rows = new ArrayList<>(loadComments(comments));
        Comment mine = rows.get(0);
        new CommentMenu(activity, anchor, mine, 0,
                new CommentAdapter<>(activity, new RecyclerView(activity), rows)).getMenu().performIdentifierAction(2, 0);
        waitFor(() -> !rows.contains(mine));
        for (Comment c : loadComments(comments)) assertFalse(c.getCommentId() == id);
    }

    @Test
    public void guestGetsTheSignInPromptAndSendsNothing() {
        SessionManager.getInstance().clearSession();
        Intent intent = new Intent(context, CommentsActivity.class).putExtras(AnimeItem.toBundle(new AnimeItem().setPrimaryKey(KEY)));
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.comments_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        ((EditText) activity.findViewById(R.id.comments_activity_edit_text_comment)).setText("Hello");
        activity.btnSend(null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        ((CommentViewHolder) list.findViewHolderForAdapterPosition(0)).likeButton.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        CommentService comments = new CommentService(context);
        comments.setPrimaryKey(KEY);
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        List<Comment> loaded = loadComments(comments);
        assertEquals(1, loaded.size());
        assertEquals(0, loaded.get(0).getLikes());
    }

    @Test
    public void aPolledReplyNotificationWithIntIdsOpensTheThreadWithThatReplyFirst() {
        ReplyService replies = new ReplyService(context, 1, UID);
        AtomicReference<ApiResult> result = new AtomicReference<>();
        AtomicReference<Integer> replyId = new AtomicReference<>();
        for (String body : new String[]{"older", "newer"})
            replies.postReply(body, UID, DATE, false, (r, rid, v, s, u) -> { if (body.equals("older")) replyId.set(rid); result.set(r); });
        waitFor(() -> replyId.get() != null);

        // NotificationHelper copies JSON ints into the extras with putInt.
        Intent intent = new Intent(context, RepliesActivity.class).putExtra("reply_notification", "true")
                .putExtra("comment_id", 1).putExtra("reply_id", (int) replyId.get())
                .putExtra("main_comment_object", "{\"comment_id\":1,\"body\":\"Best space comedy this season.\",\"date\":\"" + DATE
                        + "\",\"spoil\":false,\"active\":true,\"likes\":0,\"dislikes\":0,\"user_liked\":false,\"user_disliked\":false,"
                        + "\"replies_count\":2,\"user\":{\"uid\":\"demo-user\",\"username\":\"DemoUser\",\"profile_icon\":\"null\",\"verified\":true}}");
        RepliesActivity activity = Robolectric.buildActivity(RepliesActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.activity_replies_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertFalse(activity.isFinishing());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertTrue(((CommentViewHolder) list.findViewHolderForAdapterPosition(0)).commentText.getText().toString().endsWith("older"));
    }

    @Test
    public void signedInUserCommentsEditsAndRepliesThroughTheScreens() {
        Intent intent = new Intent(context, CommentsActivity.class).putExtras(AnimeItem.toBundle(new AnimeItem().setPrimaryKey(KEY)));
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        RecyclerView list = comments.findViewById(R.id.comments_recycler_view);
        EditText input = comments.findViewById(R.id.comments_activity_edit_text_comment);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        input.setText("From the screen");
        comments.btnSend(null);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        CommentService service = new CommentService(context);
        service.setPrimaryKey(KEY);
        service.setSort("desc");
        Comment mine = loadComments(service).get(0);
        assertEquals("From the screen", mine.getBody());

        ((CommentAdapter<Comment>) list.getAdapter()).onItemChanged(mine, 0);
        input.setText("Edited on the screen");
        comments.btnSend(null);
        waitFor(() -> input.getText().length() == 0);
        assertEquals("Edited on the screen", loadComments(service).get(0).getBody());

        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        ((CommentViewHolder) list.findViewHolderForAdapterPosition(0)).replyButton.performClick();
        Intent open = shadowOf(comments).getNextStartedActivity();
        RepliesActivity replies = Robolectric.buildActivity(RepliesActivity.class, open).setup().get();
        RecyclerView replyList = replies.findViewById(R.id.activity_replies_recycler_view);
        ((EditText) replies.findViewById(R.id.activity_replies_replyCommentBox_editText)).setText("A reply from the screen");
        replies.btnSend(null);
        waitFor(() -> replyList.getAdapter().getItemCount() == 1);
        assertEquals("A reply from the screen", loadReplies(new ReplyService(context, mine.getCommentId(), UID)).get(0).getBody());
        assertEquals(1, loadComments(service).get(0).getRepliesCount());
    }
}
