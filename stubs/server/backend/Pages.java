// Stand-in for the app's backend: its web pages (/page/<name>), built from the store; links call the HostApp bridge.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/** One plain HTML page per uri_export_list entry; the page's params come in the query. */
class Pages {
    /** A JavaScript expression passed as it is. */
    static final class Raw {
        final String code;

        Raw(String code) {
            this.code = code;
        }
    }

    static final Raw RELOAD = new Raw("function(){location.reload()}");
    private final Store s;
    private final BackendServer srv;

    Pages(Store store, BackendServer srv) {
        this.s = store;
        this.srv = srv;
    }

    /** The page at path for query q, or null when there is no such page. */
    String page(String path, Map<String, String> q, String base) throws Exception {
        StringBuilder b = new StringBuilder();
        long id = Api.toLong(q.get("newsId"));
        int uid = Api.toInt(q.get("uid"));
        String title;
        if (path.startsWith("/video/") && path.endsWith(".html")) {
            JsonNode v = s.video(Api.toLong(path.substring(7, path.length() - 5)));
            if (v == null) return null;
            title = v.path("title").asText();
            for (JsonNode src : v.path("sources"))
                b.append("<video controls src=\"").append(esc(base + "/media/" + v.path("id").asLong() + "-" + src.path("no").asInt() + ".mp4")).append("\"></video>");
            return html(title, b);
        }
        String name = path.substring(6);
        switch (name) {
        case "forum": {
            JsonNode g = s.game(Api.toInt(q.get("forumId")));
            if (g == null) g = s.game(Api.toInt(q.get("gameId")));
            if (g == null) return null;
            title = g.path("appName").asText();
            int type = Api.toInt(q.get("type"));
            List<Object> types = new ArrayList<Object>();
            java.util.Iterator<String> it = g.path("typeMap").getFieldNames();
            while (it.hasNext()) {
                String t = it.next();
                types.add(Api.map("typeName", t, "typeId", g.path("typeMap").path(t).path(0).asInt(), "permit", g.path("typeMap").path(t).path(1).asInt() > 0));
            }
            onLoad(b, call("setPopupTypeList", types));
            b.append("<ul>");
            for (Store.Post p : latest(s.posts))
                if (p.primaryId == 0 && p.gameId == g.path("id").asInt() && (type == 0 || p.type == type))
                    b.append("<li>").append(postLink(p)).append(" <small>").append(esc(s.nick(p.uid))).append(", ")
                            .append(s.replies(p.id).size()).append(" replies</small></li>");
            b.append("</ul>");
            break;
        }
        case "poster-detail":
        case "debate-detail": {
            Store.Post p = s.post(Api.toLong(q.get("posterId")));
            if (p == null || p.primaryId != 0) return null;
            title = p.title;
            boolean debate = name.equals("debate-detail");
            List<Store.Post> floors = new ArrayList<Store.Post>();
            floors.add(p);
            floors.addAll(s.replies(p.id));
            if ("1".equals(q.get("floorDesc"))) Collections.reverse(floors);
            // showType 1: for, 0: against, anything else: all
            int showType = String.valueOf(q.get("showType")).matches("[01]") ? Api.toInt(q.get("showType")) : 2;
            if (debate) {
                b.append("<p>For: ").append(s.voteCount(5, p.id, 1)).append(" ").append(link("support", call("reportOpinion", 0, 1, RELOAD)))
                        .append(" | Against: ").append(s.voteCount(5, p.id, -1)).append(" ").append(link("oppose", call("reportOpinion", 0, -1, RELOAD))).append("</p>");
            }
            for (Store.Post f : floors) {
                if ("1".equals(q.get("onlyQuestioner")) && f.uid != p.uid) continue;
                if (debate && f != p && showType != 2 && f.opinion != showType) continue;
                b.append("<div><p><b>").append(esc(s.nick(f.uid))).append("</b>").append(debate && f != p ? (f.opinion == 1 ? " (for)" : " (against)") : "")
                        .append("</p><p>").append(esc(f.content)).append("</p>");
                for (int i = 0; i < f.images.size(); i++)
                    b.append("<img width=80 src=\"").append(esc(base + "/file/" + f.images.get(i).imgId)).append("\" onclick=\"")
                            .append(esc(call("viewTagImgDetail", f.id, i))).append("\">");
                int side = f == p ? 5 : 1;
                b.append("<p>").append(s.voteCount(side, f.id, 1)).append(" likes ")
                        .append(f == p || !debate ? "" : link("like", call("reportOpinion", f.id, 1, RELOAD)))
                        .append(" ").append(link("all comments", call("go2ReplyCommentPage", f.id, p.id))).append("</p>");
                comments(b, s.commentsOn(1, f.id), "replyReposterComment", p.id, f.id);
                b.append("</div>");
            }
            break;
        }
        case "reply-comment": {
            Store.Post f = s.post(Api.toLong(q.get("posterId")));
            if (f == null) return null;
            long primary = f.primaryId == 0 ? f.id : f.primaryId;
            title = "Comments";
            b.append("<p><b>").append(esc(s.nick(f.uid))).append("</b>: ").append(esc(f.content)).append("</p>");
            onLoad(b, call("setOnCommentSuccessListener", RELOAD));
            b.append("<p>").append(link("comment", call("commentReposter", primary, f.id, RELOAD))).append("</p>");
            comments(b, s.commentsOn(1, f.id), "replyReposterComment", primary, f.id);
            break;
        }
        case "guide-list":
        case "float-newsList": {
            int cate = Api.toInt(q.get("categoryId"));
            title = q.containsKey("gameName") ? q.get("gameName") : "Guides";
            b.append("<ul>");
            for (JsonNode a : articles())
                if (cate == 0 || a.path("categoryId").asInt() == cate || parent(a.path("categoryId").asInt()) == cate)
                    b.append("<li>").append(articleLink(a, name)).append("</li>");
            b.append("</ul>");
            break;
        }
        case "guide-detail":
        case "float-newsDetail": {
            JsonNode a = s.article(id);
            if (a == null) return null;
            title = a.path("title").asText();
            b.append("<h3>").append(esc(title)).append("</h3><p>").append(esc(a.path("content").asText())).append("</p>");
            if (name.startsWith("float")) break;
            // the logged-in user's own like and favourite
            Store.Collect kept = s.collect(uid, 0, id);
            String info = voteInfo(0, id, uid) + ";" + call("setFavoriteInfo", kept == null ? 0 : 1, kept == null ? 0 : kept.collectId);
            onLoad(b, withUid(q, info) + ";" + call("setOnCommentSuccessListener", RELOAD));
            b.append("<p>").append(link("all comments", call("go2NewsCommentPage", id))).append("</p>");
            comments(b, s.commentsOn(0, id), "replyNewsComment", id);
            break;
        }
        case "guide-comment":
        case "video-comment": {
            boolean video = name.startsWith("video");
            if (video) id = Api.toLong(q.get("videoId"));
            JsonNode item = video ? s.video(id) : s.article(id);
            if (item == null) return null;
            title = item.path("title").asText();
            String load = call("setOnCommentSuccessListener", RELOAD);
            // a video's page also gives the user's own like (the vote side's video type is 4)
            if (video) load = withUid(q, voteInfo(4, id, uid)) + ";" + load;
            onLoad(b, load);
            b.append("<p>").append(link("write a comment", call("commentNow"))).append("</p>");
            comments(b, s.commentsOn(video ? 6 : 0, id), video ? "replyVideoComment" : "replyNewsComment", id);
            break;
        }
        case "my-comment":
        case "others-comment":
        case "my-reply":
        case "others-reply":
        case "my-poster":
        case "mycollect":
        case "my-votes":
        case "my-notice":
            title = mine(b, name, uid, q.containsKey("uid"), base);
            break;
        case "latest-news-list":
            title = "News";
            b.append("<ul>");
            for (JsonNode a : articles()) b.append("<li>").append(articleLink(a, name)).append("</li>");
            b.append("</ul>");
            break;
        case "news-category":
        case "float-guide": {
            boolean flt = name.startsWith("float");
            JsonNode game = s.seed.path("games").path(0);
            title = "Guides";
            b.append("<ul>");
            for (JsonNode c : s.seed.path("categories")) {
                if (c.path("parent").asInt() != 0) continue;
                List<Integer> ids = new ArrayList<Integer>();
                List<String> names = new ArrayList<String>();
                for (JsonNode sub : s.seed.path("categories"))
                    if (sub.path("parent").asInt() == c.path("id").asInt()) {
                        ids.add(sub.path("id").asInt());
                        names.add(sub.path("name").asText());
                    }
                boolean hasSubs = !ids.isEmpty();
                if (!hasSubs) {
                    // a category without sub-categories is its own only one
                    ids.add(c.path("id").asInt());
                    names.add(c.path("name").asText());
                }
                Object cate = Api.map("cateId", c.path("id").asInt(), "cateName", c.path("name").asText(), "subCateIds", ids, "subCateNames", names);
                String code = hasSubs ? call("go2GuideSubCatePage", cate)
                        : call("go2GuideCatePage", game.path("id").asInt(), game.path("appName").asText(), c.path("id").asInt());
                // outside the float dialog (the settings' guide row) showFloatSubcate fails: the category opens as a page
                if (flt) code = "try{" + call("showFloatSubcate", cate) + "}catch(e){" + code + "}";
                b.append("<li>").append(link(c.path("name").asText(), code)).append("</li>");
            }
            b.append("</ul>");
            break;
        }
        case "video-list":
        case "float-videoList":
            title = "Videos";
            b.append("<ul>");
            for (JsonNode v : s.seed.path("videos")) {
                long vid = v.path("id").asLong();
                String src = base + v.path("url").asText(), vt = v.path("title").asText();
                // over the game a video plays in the floating window
                if (name.startsWith("float")) b.append("<li>").append(link(vt, call("openVideoWindow", vid, vt, src))).append("</li>");
                else b.append("<li>").append(link(vt, call("go2VideoDetailPage", vid, src, vt)))
                        .append(" ").append(link("comments", call("go2VideoCommentPage", vid))).append("</li>");
            }
            b.append("</ul>");
            break;
        case "tool-list":
            title = "Tools";
            b.append("<ul>");
            for (JsonNode t : s.seed.path("tools")) {
                String apk = "/apk/plug-" + t.path("packageName").asText() + "-" + t.path("versionCode").asInt() + ".apk";
                Object plug = Api.map("appName", t.path("appName").asText(), "packageName", t.path("packageName").asText(), "versionCode",
                        t.path("versionCode").asInt(), "size", srv.download(apk).length, "downloadUrl", base + apk, "description", t.path("description").asText());
                b.append("<li>").append(link(t.path("appName").asText(), call("launchPlugZone", plug, t.path("className").asText()))).append("</li>");
            }
            b.append("</ul>");
            break;
        case "recommend-forum":
        case "other-game-forum":
        case "other-apps": {
            title = name.equals("other-apps") ? "Other games" : "Forums";
            int host = s.seed.path("games").path(0).path("id").asInt();
            b.append("<ul>");
            for (JsonNode g : s.seed.path("games")) {
                int gid = g.path("id").asInt();
                if (name.equals("recommend-forum") != (gid == host)) continue;
                String code = !name.equals("other-apps") ? call("go2ForumDetailPage", gid, host)
                        : call("startDownLoad", Api.map("appId", gid, "appName", g.path("appName").asText(), "downUrl", base + "/apk/game-" + gid + ".apk",
                                "iconUrl", base + "/img/game-" + gid + ".png"));
                b.append("<li>").append(link(g.path("appName").asText(), code)).append("</li>");
            }
            b.append("</ul>");
            break;
        }
        case "float-searchList":
        case "search-list": {
            String key = q.containsKey("keyword") ? q.get("keyword").toLowerCase() : "";
            title = "Search: " + key;
            b.append("<ul>");
            if (name.startsWith("float") || Api.toInt(q.get("type")) != 2) {
                for (JsonNode a : articles())
                    if ((a.path("title").asText() + " " + a.path("content").asText()).toLowerCase().contains(key))
                        b.append("<li>").append(articleLink(a, name)).append("</li>");
            } else {
                for (Store.Post p : latest(s.posts))
                    if (p.primaryId == 0 && (p.title + " " + p.content).toLowerCase().contains(key)) b.append("<li>").append(postLink(p)).append("</li>");
            }
            b.append("</ul>");
            break;
        }
        case "about-us":
        case "service-clause":
            title = name.equals("about-us") ? "About" : "Terms";
            b.append("<p>").append(esc(s.seed.path(name.equals("about-us") ? "about" : "clause").asText())).append("</p>");
            break;
        default:
            return null;
        }
        return html(title, b);
    }

    /** The user's own lists; without a uid the page asks the bridge for it and shows the latest items meanwhile. */
    private String mine(StringBuilder b, String name, int uid, boolean hasUid, String base) {
        if (!hasUid) onLoad(b, "var u=HostApp.getLoginUid();if(u>0)location.replace(location.pathname+'?uid='+u)");
        boolean others = name.startsWith("others");
        b.append("<ul>");
        if (name.endsWith("comment")) {
            for (Store.Comment c : latest(s.comments))
                if (uid == 0 || (others ? s.toUser(uid, c) : c.uid == uid))
                    b.append("<li><b>").append(esc(s.nick(c.uid))).append("</b>: ").append(esc(c.content)).append(" ")
                            .append(target(c.issueType, c.issueId)).append("</li>");
        } else if (name.endsWith("reply") || name.equals("my-poster")) {
            for (Store.Post p : latest(s.posts)) {
                boolean reply = p.primaryId != 0;
                if (reply == name.endsWith("reply") && (uid == 0 || (others ? s.toUser(uid, p) : p.uid == uid)))
                    b.append("<li>").append(esc(s.nick(p.uid))).append(": ").append(esc(reply ? p.content : "")).append(" ")
                            .append(reply ? target(1, p.primaryId) : postLink(p)).append("</li>");
            }
        } else if (name.equals("mycollect")) {
            for (Store.Collect c : latest(s.collects)) if (uid == 0 || c.uid == uid) b.append("<li>").append(target(c.issueType, c.issueId)).append("</li>");
        } else if (name.equals("my-votes")) {
            int[] side = { 0, 1, 4, -1, 6, 1 };
            for (Store.Vote v : latest(s.votes))
                if ((uid == 0 || v.uid == uid) && v.issueType >= 0 && v.issueType <= 5)
                    b.append("<li>").append(v.vote > 0 ? "+" : "").append(v.vote).append(" ").append(target(side[v.issueType], v.issueId)).append("</li>");
        } else {
            int replies = 0, comments = 0, likes = 0;
            for (Store.Post p : s.posts) replies += s.toUser(uid, p) ? 1 : 0;
            for (Store.Comment c : s.comments) comments += s.toUser(uid, c) ? 1 : 0;
            for (Store.Vote v : s.votes) likes += s.toUser(uid, v) ? 1 : 0;
            if (uid > 0) b.append("<li>").append(replies).append(" replies, ").append(comments).append(" comments, ").append(likes).append(" likes</li>");
            for (JsonNode n : s.seed.path("notices"))
                b.append("<li>").append(link(n.path("title").asText(), call("go2WebAppPage", base + n.path("openUrl").asText(), n.path("title").asText())))
                        .append(": ").append(esc(n.path("content").asText())).append("</li>");
        }
        b.append("</ul>");
        return name;
    }

    /** Comments of one issue, each with a reply link: fn(issue ids..., commentId, parentUid, parentName, reload). */
    private void comments(StringBuilder b, List<Store.Comment> list, String fn, Object... ids) {
        b.append("<ul>");
        for (Store.Comment c : list) {
            Object[] args = new Object[ids.length + 4];
            System.arraycopy(ids, 0, args, 0, ids.length);
            args[ids.length] = c.commentId;
            args[ids.length + 1] = c.uid;
            args[ids.length + 2] = s.nick(c.uid);
            args[ids.length + 3] = RELOAD;
            b.append("<li><b>").append(esc(s.nick(c.uid))).append("</b>")
                    .append(c.parentUserId > 0 ? " to " + esc(s.nick(c.parentUserId)) : "").append(": ").append(esc(c.content))
                    .append(" ").append(link("reply", call(fn, args))).append("</li>");
        }
        b.append("</ul>");
    }

    /** A link to the item of a comment-side issue type: 0 article, 1 post or reply, 4 game, 6 video. */
    private String target(int type, long id) {
        if (type == 0 && s.article(id) != null) return articleLink(s.article(id), "");
        if (type == 1 && s.post(id) != null) {
            Store.Post p = s.post(id);
            return postLink(p.primaryId == 0 ? p : s.post(p.primaryId));
        }
        if (type == 4 && s.game((int) id) != null) return link(s.game((int) id).path("appName").asText(), call("go2ForumDetailPage", (int) id));
        if (type == 6 && s.video(id) != null) return link(s.video(id).path("title").asText(), call("go2VideoCommentPage", id));
        return "(removed)";
    }

    private String postLink(Store.Post p) {
        boolean debate = p.type == s.game(p.gameId).path("debateType").asInt(-1);
        return link(p.title, call(debate ? "go2DebatePage" : "go2PosterDetailPage", p.id, p.title, p.type, p.gameId));
    }

    /** On the float dialog's pages (float-*) the dialog shows the article, and back returns to the search list it came from, if any. */
    private static String articleLink(JsonNode a, String page) {
        long id = a.path("id").asLong();
        return link(a.path("title").asText(), page.startsWith("float") ? call("showFloatGuideDetail", id, page.equals("float-searchList"))
                : call("go2GuideDetailPage", id, a.path("title").asText(), id));
    }

    private List<JsonNode> articles() {
        List<JsonNode> l = new ArrayList<JsonNode>();
        for (JsonNode a : s.seed.path("articles")) l.add(a);
        Collections.sort(l, (x, y) -> Long.compare(y.path("time").asLong(), x.path("time").asLong()));
        return l;
    }

    private int parent(int cate) {
        for (JsonNode c : s.seed.path("categories")) if (c.path("id").asInt() == cate) return c.path("parent").asInt();
        return 0;
    }

    private static <T> List<T> latest(List<T> l) {
        List<T> r = new ArrayList<T>(l);
        Collections.reverse(r);
        return r;
    }

    /** "HostApp.fn(arg, ...)" with strings quoted, maps, lists and JSON as literals and Raw as it is. */
    static String call(String fn, Object... args) {
        StringBuilder b = new StringBuilder("HostApp.").append(fn).append('(');
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (i > 0) b.append(',');
            try {
                b.append(a instanceof Raw ? ((Raw) a).code : BackendServer.JSON.writeValueAsString(a).replace("</", "<\\/"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return b.append(')').toString();
    }

    /** The setIssueVoteInfo call for an issue of the vote side's type: its likes, and whether uid likes it. */
    private String voteInfo(int type, long id, int uid) {
        Store.Vote own = s.vote(uid, type, id);
        return call("setIssueVoteInfo", s.voteCount(type, id, 1), 0, own != null && own.vote > 0 ? 1 : 0);
    }

    /** info as it is once the query has the logged-in user's uid; without one the page asks the bridge for it and reloads. */
    private static String withUid(Map<String, String> q, String info) {
        return q.containsKey("uid") ? info : "var u=HostApp.getLoginUid();if(u>0)location.replace(location.href+'&uid='+u);else{" + info + "}";
    }

    private static void onLoad(StringBuilder b, String code) {
        b.append("<script>window.addEventListener('load',function(){if(window.HostApp){").append(code.replace("</", "<\\/")).append("}});</script>");
    }

    static String link(String label, String code) {
        return "<a href=\"#\" onclick=\"" + esc(code + ";return false") + "\">" + esc(label) + "</a>";
    }

    static String esc(String t) {
        return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String html(String title, StringBuilder body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>";
    }
}
