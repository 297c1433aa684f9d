// Stand-in for the app's backend: its in-memory data store, seeded from /backend/seed.json.
package backend;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.JsonNode;

/** All the backend's data. Lists are safe to read from any thread; writes happen under the store's lock. */
public class Store {
    public static class User {
        public int uid, gender, isBindQQ, isBindSina;
        public String accountName, pwd, nickName, bindPhone = "", mood = "", headIcon, platformUid;
        public boolean permit;
    }

    /** A post (primaryId 0) or a reply to post primaryId. */
    public static class Post {
        public long id, primaryId, time;
        public int uid, gameId, type, opinion;
        public String title, content;
        public List<Image> images = new ArrayList<Image>();
    }

    public static class Image {
        public int imgId;
        public String despWord;
        public List<Object> floatTagList;
    }

    /** issueType is the comment side's: 0 guide or news, 1 post or reply, 4 game, 6 video (also for Collect). */
    public static class Comment {
        public long commentId, issueId, questionId, parentCommentId, time;
        public int uid, issueType, gameId, parentUserId;
        public String content;
    }

    /** issueType is the vote side's: 0 guide, 1 reply, 2 new game, 3 joke, 4 video, 5 post. */
    public static class Vote {
        public long issueId, questionId, time;
        public int uid, issueType, gameId, vote;
    }

    public static class Collect {
        public long collectId, issueId, questionId, time;
        public int uid, issueType, gameId;
    }

    public static class Upload {
        public int id, uid, width, height;
        public String name, contentType;
        public byte[] bytes;
        public long time;
    }

    public static class Suggestion {
        public int uid;
        public String suggestion, email, imei, model, phoneNumber;
        public long time;
    }

    public final List<User> users = new CopyOnWriteArrayList<User>();
    public final List<Post> posts = new CopyOnWriteArrayList<Post>();
    public final List<Comment> comments = new CopyOnWriteArrayList<Comment>();
    public final List<Vote> votes = new CopyOnWriteArrayList<Vote>();
    public final List<Collect> collects = new CopyOnWriteArrayList<Collect>();
    public final List<Upload> uploads = new CopyOnWriteArrayList<Upload>();
    public final List<Suggestion> suggestions = new CopyOnWriteArrayList<Suggestion>();
    /** sid -> uid of the open sessions. */
    public final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
    /** Device/user key -> time of its last notice pull; key + "#" + notice -> time that pop-up notice went out. */
    public final Map<String, Long> noticeMarks = new ConcurrentHashMap<String, Long>();
    /** The seed's catalogue: games, categories, articles, videos, tools, notices, version, splash. */
    public final JsonNode seed;

    private long lastTime, nextId = 10000;

    public Store() {
        try {
            InputStream in = Store.class.getResourceAsStream("/backend/seed.json");
            seed = BackendServer.JSON.readTree(in);
            in.close();
        } catch (Exception e) {
            throw new IllegalStateException("seed /backend/seed.json not readable", e);
        }
        for (JsonNode n : seed.path("users")) users.add(BackendServer.JSON.convertValue(n, User.class));
        for (JsonNode n : seed.path("posts")) {
            Post p = BackendServer.JSON.convertValue(n, Post.class);
            p.time = now();
            posts.add(p);
        }
    }

    /** Strictly increasing milliseconds, so "after" comparisons never tie. */
    public synchronized long now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    /** Next id for users, posts, comments, collects and uploads (above every seed id). */
    public synchronized long nextId() {
        for (User u : users) nextId = Math.max(nextId, u.uid);
        return ++nextId;
    }

    public User user(int uid) {
        for (User u : users) if (u.uid == uid) return u;
        return null;
    }

    public User userByName(String accountName) {
        for (User u : users) if (u.accountName != null && u.accountName.equalsIgnoreCase(accountName)) return u;
        return null;
    }

    public Post post(long id) {
        for (Post p : posts) if (p.id == id) return p;
        return null;
    }

    public Comment comment(long id) {
        for (Comment c : comments) if (c.commentId == id) return c;
        return null;
    }

    /** Whether a reply, comment or vote is another user's answer to one of uid's posts or comments. */
    public boolean toUser(int uid, Object x) {
        if (x instanceof Post) {
            Post main = post(((Post) x).primaryId);
            return ((Post) x).uid != uid && main != null && main.uid == uid;
        }
        if (x instanceof Comment) {
            Comment c = (Comment) x, parent = comment(c.parentCommentId);
            Post on = c.issueType == 1 ? post(c.issueId) : null;
            return c.uid != uid && (on != null && on.uid == uid || c.parentUserId == uid || parent != null && parent.uid == uid);
        }
        Vote v = (Vote) x;
        Post on = v.issueType == 1 || v.issueType == 5 ? post(v.issueId) : null;
        return v.uid != uid && on != null && on.uid == uid;
    }

    public Upload upload(int id) {
        for (Upload u : uploads) if (u.id == id) return u;
        return null;
    }

    public JsonNode game(int id) {
        for (JsonNode g : seed.path("games")) if (g.path("id").getIntValue() == id || g.path("forumId").getIntValue() == id) return g;
        return null;
    }

    public JsonNode article(long id) {
        for (JsonNode a : seed.path("articles")) if (a.path("id").getLongValue() == id) return a;
        return null;
    }

    public JsonNode video(long id) {
        for (JsonNode v : seed.path("videos")) if (v.path("id").getLongValue() == id) return v;
        return null;
    }

    public List<Post> replies(long primaryId) {
        List<Post> l = new ArrayList<Post>();
        for (Post p : posts) if (p.primaryId == primaryId && primaryId != 0) l.add(p);
        return l;
    }

    /** Comments on an issue, in the comment side's types: 0 guide/news, 1 post or reply, 6 video. */
    public List<Comment> commentsOn(int issueType, long issueId) {
        List<Comment> l = new ArrayList<Comment>();
        for (Comment c : comments) if (c.issueType == issueType && c.issueId == issueId) l.add(c);
        return l;
    }

    /** uid's vote on an issue (the vote side's types), or null. */
    public Vote vote(int uid, int issueType, long issueId) {
        for (Vote v : votes) if (v.uid == uid && v.issueType == issueType && v.issueId == issueId) return v;
        return null;
    }

    /** uid's favourite of an issue, or null. */
    public Collect collect(int uid, int issueType, long issueId) {
        for (Collect c : collects) if (c.uid == uid && c.issueType == issueType && c.issueId == issueId) return c;
        return null;
    }

    public int voteCount(int issueType, long issueId, int vote) {
        int n = 0;
        for (Vote v : votes) if (v.issueType == issueType && v.issueId == issueId && v.vote == vote) n++;
        return n;
    }

    public String nick(int uid) {
        User u = user(uid);
        return u == null ? "?" : u.nickName;
    }
}
