/*
 * Stand-in for the app's findway server, which can't be had here (its hosts never resolve).
 * A small HTTP server on this machine that serves every /findway/*.php request of
 * ../shared/findway-protocol.md from memory, whatever the host: the app reaches it through
 * the JVM's http.proxyHost/http.proxyPort. It stores, pages and hands on what the app sends,
 * keeps who has already had which message, and answers an empty body to a badly signed send.
 */
package findway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class FindwayServer implements HttpHandler {
    static final String[] RESTRICTED = {"赌博", "毒品", "枪支"};
    static final String FORUM = "1-1749";

    static class Post {
        int id;
        String finder, mac, sought, info, date;
        boolean open = true;
    }

    static class Msg {
        int order;
        String conv, sender, name, mac, text, date;

        Msg(int order, String conv, String sender, String name, String mac, String text, String date) {
            this.order = order; this.conv = conv; this.sender = sender; this.name = name;
            this.mac = mac; this.text = text; this.date = date;
        }
    }

    private final HttpServer server;
    private int counter = 2;
    private int order = 0;
    private final Map<String, Integer> users = new LinkedHashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final Map<String, Integer> had = new HashMap<>();

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public FindwayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/findway/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String path = ex.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
        byte[] body = answer(page, new Params(q)).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static class Params {
        final Map<String, String> q;

        Params(Map<String, String> q) { this.q = q; }

        String get(String k) { return q.getOrDefault(k, ""); }

        int num(String k) {
            try { return Integer.parseInt(get(k)); } catch (NumberFormatException e) { return 0; }
        }
    }

    String answer(String page, Params p) {
        String m = p.get("user_m_id"), t = p.get("user_t_id"), mac = p.get("my_mac");
        switch (page) {
            case "whofindme": case "whofindme_talk":
                return history(conv(m, t), m, false, p.num("select_limit"));
            case "whofindme_public":
                return history(conv(m, t), mac, true, p.num("select_limit"));
            case "whofindme_new":
                return fresh(conv(m, t), m, false);
            case "whofindme_new_talk":
                return fresh(conv(m, t), t, false);
            case "whofindme_new_public":
                return fresh(conv(m, t), mac, true);
            case "whofindme_send":
                return send(p, "YOUR_SIGN_KEY", p.get("user_m_name"), "");
            case "whofindme_send_talk":
                return send(p, "YOUR_SIGN_SALT", p.get("user_m_name"), "");
            case "whofindme_send_public":
                return send(p, "SIGNING_SALT_PLACEHOLDER", p.get("my_name"), mac);
            case "whofindme_findwho_1":
                return findwho(p);
            case "whofindme_init_who":
                return initWho(p.get("user_name"));
            case "whofindme_right":
                return right(p.get("user_m_name"), p.num("select_limit"));
            case "whofindme_right_group":
                return rightGroup(post(p.get("find_id")), p.num("select_limit"));
            case "whofindme_left":
                return left(p.get("user_m_name"), p.num("select_limit"));
            case "whofindme_over_find":
                Post over = post(p.get("t_id"));
                if (over == null) return "";
                over.open = !over.open;
                return "ok";
            case "whofindme_del_all":
                Post del = post(p.get("t_id"));
                if (del == null) return "";
                posts.remove(del);
                msgs.removeIf(x -> in(x.conv, del.id));
                return "ok";
            default:
                return "";
        }
    }

    // ---------------------------------------------------------------- chats

    private String history(String conv, String reader, boolean forum, int skip) {
        List<Msg> all = messages(conv);
        markHad(reader, conv, all);
        Collections.reverse(all);
        return join(page(all, skip), x -> chatRecord(x, reader, forum));
    }

    private String fresh(String conv, String reader, boolean forum) {
        int seen = had.getOrDefault(reader + "|" + conv, 0);
        List<Msg> all = messages(conv), news = new ArrayList<>();
        for (Msg x : all) {
            if (x.order > seen && !mine(x, reader, forum)) news.add(x);
        }
        markHad(reader, conv, all);
        return join(news, x -> chatRecord(x, reader, forum));
    }

    private String send(Params p, String salt, String name, String mac) {
        String m = p.get("user_m_id"), info = p.get("info");
        String signed = salt + m + p.get("user_m_name") + p.get("user_t_id") + p.get("user_t_name") + info;
        if (!md5(signed).equals(p.get("src"))) return "";
        msgs.add(new Msg(++order, conv(m, p.get("user_t_id")), m, name, mac, info, now()));
        return Integer.toString(order);
    }

    private String chatRecord(Msg x, String reader, boolean forum) {
        return enc(x.name) + "<fg>" + enc(x.text) + "<fg>" + (mine(x, reader, forum) ? "to" : "from")
                + "<fg>" + x.date + "<fg>" + x.order;
    }

    private static boolean mine(Msg x, String reader, boolean forum) {
        return reader.equals(forum ? x.mac : x.sender);
    }

    /** The conversation's messages, oldest first; a post's conversation opens with the post itself. */
    private List<Msg> messages(String conv) {
        List<Msg> list = new ArrayList<>();
        for (Post p : posts) {
            if (in(conv, p.id)) list.add(new Msg(0, conv, Integer.toString(p.id), p.finder, p.mac, p.info, p.date));
        }
        for (Msg x : msgs) {
            if (x.conv.equals(conv)) list.add(x);
        }
        return list;
    }

    private void markHad(String reader, String conv, List<Msg> all) {
        for (Msg x : all) had.merge(reader + "|" + conv, x.order, Math::max);
    }

    // ---------------------------------------------------------------- finds

    private String findwho(Params p) {
        String name = p.get("user_m_name"), mac = p.get("user_m_mac");
        String sought = p.get("find_name"), info = p.get("find_info");
        if (!md5("SIGN_SALT_PLACEHOLDER" + name + mac + sought + info).equals(p.get("src"))) return "";
        if (sought.equals(name)) return "own_error<fg>" + sought;
        for (Post x : posts) {
            if (x.finder.equals(name) && x.sought.equals(sought) && x.info.equals(info)) return "already<fg>" + sought;
        }
        for (String word : RESTRICTED) {
            if (sought.contains(word) || info.contains(word)) return "caution<fg>" + word;
        }
        Post post = new Post();
        post.id = nextId();
        post.finder = name; post.mac = mac; post.sought = sought; post.info = info; post.date = now();
        posts.add(post);
        return "sucess<fg>" + post.id;
    }

    private String initWho(String name) {
        int replies = 0, seeking = 0;
        for (Post x : posts) {
            if (x.finder.equals(name)) replies += unreadByPost(x, null);
            if (x.open && x.sought.equals(name)) seeking++;
        }
        return "ok<fg>" + replies + "<fg>" + seeking;
    }

    private String right(String name, int skip) {
        List<Post> mine = new ArrayList<>();
        for (Post x : posts) {
            if (x.finder.equals(name)) mine.add(0, x);
        }
        return join(page(mine, skip), x -> {
            String first = "0";
            for (Msg msg : msgs) {
                if (in(msg.conv, x.id) && !msg.sender.equals(Integer.toString(x.id))) { first = msg.sender; break; }
            }
            return enc(x.finder) + "<fg>" + enc(x.info) + "<fg>to<fg>" + x.date + (x.open ? "" : " 停止公开")
                    + "<fg>" + x.id + "<fg>" + first + "<fg>" + enc(x.sought) + "<fg>" + unreadByPost(x, null);
        });
    }

    private String rightGroup(Post post, int skip) {
        if (post == null) return "";
        String pid = Integer.toString(post.id);
        Map<String, Msg> last = new LinkedHashMap<>();
        for (Msg x : msgs) {
            if (!in(x.conv, post.id)) continue;
            String user = other(x.conv, post.id);
            if (last.containsKey(user) || x.sender.equals(user)) last.put(user, x);
        }
        List<Map.Entry<String, Msg>> rows = new ArrayList<>(last.entrySet());
        rows.sort(Comparator.comparingInt((Map.Entry<String, Msg> e) -> e.getValue().order).reversed());
        return join(page(rows, skip), e -> {
            Msg x = e.getValue();
            return enc(post.finder) + "<fg>" + enc(x.text) + "<fg>" + (x.sender.equals(pid) ? "to" : "from")
                    + "<fg>" + x.date + "<fg>" + pid + "<fg>" + e.getKey() + "<fg>" + enc(userName(e.getKey()))
                    + "<fg>" + unreadByPost(post, x.conv);
        });
    }

    private String left(String name, int skip) {
        String uid = Integer.toString(userId(name));
        List<Post> seeking = new ArrayList<>();
        for (Post x : posts) {
            if (x.open && x.sought.equals(name)) seeking.add(0, x);
        }
        return join(page(seeking, skip), x -> {
            String conv = conv(Integer.toString(x.id), uid);
            int seen = had.getOrDefault(uid + "|" + conv, 0), unread = 0;
            for (Msg msg : msgs) {
                if (msg.conv.equals(conv) && !msg.sender.equals(uid) && msg.order > seen) unread++;
            }
            return enc(x.finder) + "<fg>" + enc(x.info) + "<fg>from<fg>" + x.date + "<fg>" + x.id
                    + "<fg>" + uid + "<fg>" + enc(name) + "<fg>" + unread;
        });
    }

    /** Messages in the post's conversations (or in one of them) that the post has not had. */
    private int unreadByPost(Post post, String onlyConv) {
        String pid = Integer.toString(post.id);
        int n = 0;
        for (Msg x : msgs) {
            if (in(x.conv, post.id) && (onlyConv == null || onlyConv.equals(x.conv)) && !x.sender.equals(pid)
                    && x.order > had.getOrDefault(pid + "|" + x.conv, 0)) n++;
        }
        return n;
    }

    // ---------------------------------------------------------------- helpers

    private int nextId() {
        while (counter == 1 || counter == 1749) counter++;
        return counter++;
    }

    private int userId(String name) {
        return users.computeIfAbsent(name, k -> nextId());
    }

    private String userName(String id) {
        for (Map.Entry<String, Integer> e : users.entrySet()) {
            if (Integer.toString(e.getValue()).equals(id)) return e.getKey();
        }
        return "";
    }

    private Post post(String id) {
        for (Post x : posts) {
            if (Integer.toString(x.id).equals(id)) return x;
        }
        return null;
    }

    private static String conv(String a, String b) {
        int x = Integer.parseInt(a.isEmpty() ? "0" : a), y = Integer.parseInt(b.isEmpty() ? "0" : b);
        return Math.min(x, y) + "-" + Math.max(x, y);
    }

    private static boolean in(String conv, int id) {
        String[] ab = conv.split("-");
        return ab[0].equals(Integer.toString(id)) || ab[1].equals(Integer.toString(id));
    }

    private static String other(String conv, int id) {
        String[] ab = conv.split("-");
        return ab[0].equals(Integer.toString(id)) ? ab[1] : ab[0];
    }

    private static <T> List<T> page(List<T> list, int skip) {
        return list.subList(Math.min(skip, list.size()), Math.min(skip + 10, list.size()));
    }

    private static <T> String join(List<T> list, Function<T, String> record) {
        StringBuilder sb = new StringBuilder();
        for (T x : list) sb.append(sb.length() > 0 ? "<jg>" : "").append(record.apply(x));
        return sb.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
