/*
 * Replacement server standing in for Instagram (the i.instagram.com app API, the www.instagram.com
 * GraphQL and access-tool pages) and for the Google reverse geocoder, for tests and the start
 * command. JDK only. Every answer is computed from the state in Store, loaded from seed.txt.
 */
package stub.instagram;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stub.instagram.Json.obj;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import stub.instagram.Store.Account;
import stub.instagram.Store.Post;

/**
 * A small HTTP/1.1 server that answers the app's Instagram calls from in-memory state. It runs on a
 * plain socket, not com.sun.net.httpserver, because that one sends "Set-cookie" and the JDK's
 * HttpURLConnection (used when the app runs on a JVM) looks up "Set-Cookie" case-sensitively.
 */
public final class InstagramServer {
    /** Size of every paged list of the app API. */
    static final int PAGE = 5;
    private static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";

    /** A stored direct message: sender and recipient usernames, the text and its links (link_urls). */
    public record DirectMessage(String from, String to, String text, List<?> links) { }

    /** The service's error answers, each defined once; failNext takes their names in lower case. */
    enum Failure {
        LOGIN_REQUIRED(403, "{\"status\":\"fail\",\"message\":\"login_required\",\"logout_reason\":2}"),
        FEEDBACK_REQUIRED(400, "{\"status\":\"fail\",\"spam\":true,\"feedback_required\":true,"
                + "\"feedback_title\":\"Action Blocked\",\"message\":\"feedback_required\"}"),
        TOO_MANY_REQUESTS(429, "{\"status\":\"fail\",\"message\":"
                + "\"Please wait a few minutes before you try again. too many requests\"}"),
        NOT_AUTHORIZED(400, "{\"status\":\"fail\",\"message\":\"Not authorized to view user\"}"),
        NOT_FOUND(404, "<!DOCTYPE html><html><head><title>Page Not Found</title></head><body>"
                + "<h2>Sorry, this page isn't available.</h2><p>The link you followed may be broken, "
                + "or the page may have been removed.</p></body></html>");

        final int code;
        final String body;

        Failure(int code, String body) {
            this.code = code;
            this.body = body;
        }

        Fail fail() {
            return new Fail(new Reply(code, body.startsWith("{") ? JSON : HTML, body, List.of()));
        }
    }

    /** An answer: HTTP status, content type, body and Set-Cookie values. */
    private record Reply(int code, String type, String body, List<String> cookies) { }

    /** Thrown to answer at once with the given reply. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Reply reply;

        Fail(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    /** One page of a list; next is the cursor (an offset) of the following page, or null. */
    private record Page<T>(List<T> items, String next) { }

    private final Store store;
    private final ServerSocket socket;
    private final ExecutorService pool;
    private final Thread acceptor;
    private final String base;
    private Failure failing;
    private int failCount;

    private InstagramServer(int port, Path seed) throws IOException {
        store = new Store(seed);
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        base = "http://127.0.0.1:" + socket.getLocalPort();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "instagram-stub");
            t.setDaemon(true);
            return t;
        });
        acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket c = socket.accept();
                    pool.execute(() -> exchange(c));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "instagram-stub-accept");
        acceptor.setDaemon(true);
    }

    /** Loads the seed and starts serving on the port (0 picks a free one). */
    public static InstagramServer start(int port, Path seed) {
        try {
            InstagramServer s = new InstagramServer(port, seed);
            s.acceptor.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Args: [port, default 8080] [seed path, default stubs/instagram/seed.txt]. Serves until killed. */
    public static void main(String[] args) throws InterruptedException {
        InstagramServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Path.of(args.length > 1 ? args[1] : "stubs/instagram/seed.txt"));
        System.out.println(s.getBaseUrl());
        s.acceptor.join();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** "http://127.0.0.1:port", the one root of every host the app calls. */
    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        pool.shutdownNow();
    }

    // ---- Java API for tests -------------------------------------------------------------------

    /** The pk of an account. */
    public long pk(String username) {
        synchronized (store) {
            return store.pk(username);
        }
    }

    /** Makes a follow b at once, private or not (this also accepts a pending request). */
    public void follow(String a, String b) {
        synchronized (store) {
            store.follow(store.pk(a), store.pk(b), true);
        }
    }

    /** Ends a's follow of b, or rejects a's pending request to b. */
    public void unfollow(String a, String b) {
        synchronized (store) {
            store.unfollow(store.pk(a), store.pk(b));
        }
    }

    public boolean follows(String a, String b) {
        synchronized (store) {
            return Store.has(store.follows, store.pk(a), store.pk(b));
        }
    }

    /** Whether a has a pending follow request to b. */
    public boolean requested(String a, String b) {
        synchronized (store) {
            return Store.has(store.requests, store.pk(a), store.pk(b));
        }
    }

    public boolean blocks(String a, String b) {
        synchronized (store) {
            return Store.has(store.blocks, store.pk(a), store.pk(b));
        }
    }

    /** Adds a post by owner, taken now; tags comma-separated or null, location pk or null. Returns its pk. */
    public long addPost(String owner, String tags, Long locationPk) {
        synchronized (store) {
            return store.addPost(0, null, store.pk(owner), Store.now(), locationPk,
                    tags == null ? List.of() : List.of(tags.split(","))).pk;
        }
    }

    /** Whether the media ("pk" or "pk_ownerpk") is liked by the user. */
    public boolean liked(String mediaId, String username) {
        synchronized (store) {
            return media(mediaId).likers.contains(store.pk(username));
        }
    }

    /** Whether the media has a comment with exactly this text from the user. */
    public boolean commented(String mediaId, String username, String text) {
        synchronized (store) {
            long pk = store.pk(username);
            return media(mediaId).comments.stream().anyMatch(c -> c.user() == pk && c.text().equals(text));
        }
    }

    private Post media(String mediaId) {
        Post p = store.post(mediaId);
        if (p == null) {
            throw new IllegalArgumentException("no media " + mediaId);
        }
        return p;
    }

    /** Every direct message sent so far, oldest first. */
    public List<DirectMessage> directMessages() {
        synchronized (store) {
            return List.copyOf(store.messages);
        }
    }

    /**
     * The next call answers with the named error: login_required, feedback_required,
     * too_many_requests, not_authorized or not_found.
     */
    public void failNext(String errorName) {
        failNext(errorName, 1);
    }

    /** The next `times` calls (geocoder excluded) answer with the named error. */
    public void failNext(String errorName, int times) {
        synchronized (store) {
            failing = Failure.valueOf(errorName.toUpperCase(Locale.ROOT));
            failCount = times;
        }
    }

    // ---- HTTP -----------------------------------------------------------------------------------

    /** One request: path, segments, query, form body and the session's account. */
    private final class Req {
        final String path, sid;
        final String[] seg;
        final Map<String, String> query, form;
        final Account viewer;

        Req(String target, String cookie, String body) {
            int k = target.indexOf('?');
            path = dec(k < 0 ? target : target.substring(0, k));
            seg = path.replaceAll("^/+|/+$", "").split("/+");
            query = form(k < 0 ? null : target.substring(k + 1));
            form = form(body);
            String s = null;
            for (String c : Objects.toString(cookie, "").split(";")) {
                String[] kv = c.trim().split("=", 2);
                s = kv[0].equals("sessionid") && kv.length == 2 ? kv[1] : s;
            }
            sid = s;
            Long pk = s == null ? null : store.sessions.get(s);
            viewer = pk == null ? null : store.accounts.get(pk);
        }

        String q(String k) {
            return query.get(k);
        }

        /** The JSON object of a signed_body field ("SIGNATURE.json"), or an empty one. */
        @SuppressWarnings("unchecked")
        Map<String, Object> signed() {
            String b = form.get("signed_body");
            return b == null ? Map.of() : (Map<String, Object>) Json.parse(b.substring(b.indexOf('.') + 1));
        }

        /** The paging cursor: max_id, the nameless "?=c" form, or cursor. */
        String cursor() {
            return query.getOrDefault("max_id", query.getOrDefault("", q("cursor")));
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String p : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int e = p.indexOf('=');
            m.put(dec(e < 0 ? p : p.substring(0, e)), e < 0 ? "" : dec(p.substring(e + 1)));
        }
        return m;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Serves one request on a connection, then closes it. */
    private void exchange(Socket c) {
        try (c; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = c.getOutputStream()) {
            c.setSoTimeout(30_000);
            String[] start = line(in).split(" ");
            Map<String, String> h = new HashMap<>();
            for (String l; !(l = line(in)).isEmpty(); ) {
                int k = l.indexOf(':');
                h.merge(l.substring(0, k).trim().toLowerCase(Locale.ROOT), l.substring(k + 1).trim(), (x, y) -> x + "; " + y);
            }
            if ("100-continue".equalsIgnoreCase(h.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
                for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                    body.write(in.readNBytes(n));
                }
                line(in);
            } else {
                body.write(in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0").trim())));
            }
            Reply r = respond(start[1], h.get("cookie"), body.toString(UTF_8));
            byte[] b = r.body.getBytes(UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + r.code + switch (r.code) {
                case 200 -> " OK";
                case 403 -> " Forbidden";
                case 404 -> " Not Found";
                case 429 -> " Too Many Requests";
                default -> " Bad Request";
            } + "\r\nContent-Type: " + r.type + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n");
            r.cookies.forEach(v -> head.append("Set-Cookie: ").append(v).append("\r\n"));
            out.write(head.append("\r\n").toString().getBytes(UTF_8));
            out.write(b);
        } catch (IOException | RuntimeException e) {
            // a broken or malformed connection gets no answer
        }
    }

    /** One header line (ISO-8859-1, without CR LF). */
    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int ch; (ch = in.read()) != '\n'; ) {
            if (ch < 0) {
                throw new IOException("connection closed");
            } else if (ch != '\r') {
                b.append((char) ch);
            }
        }
        return b.toString();
    }

    private Reply respond(String target, String cookie, String body) {
        try {
            synchronized (store) {
                return route(new Req(target, cookie, body));
            }
        } catch (Fail f) {
            return f.reply;
        } catch (RuntimeException e) {
            return json(400, obj("status", "fail", "message", "bad request: " + e));
        }
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, JSON, Json.write(body), List.of());
    }

    private static Reply fail(String message, String errorType) {
        return json(400, obj("status", "fail", "message", message, "error_type", errorType));
    }

    private static Fail failWith(String message) {
        return new Fail(fail(message, "invalid_request"));
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    /** Whether the segments match the pattern, "*" matching any one segment. */
    private static boolean is(String[] a, String... pattern) {
        if (a.length != pattern.length) {
            return false;
        }
        for (int k = 0; k < a.length; k++) {
            if (!pattern[k].equals("*") && !pattern[k].equals(a[k])) {
                return false;
            }
        }
        return true;
    }

    private Reply route(Req q) {
        if (q.path.startsWith("/maps/api/geocode/json")) {
            return geocode(q);
        }
        if (failCount > 0) {
            failCount--;
            return failing.fail().reply;
        }
        String[] a = q.seg.length > 2 ? Arrays.copyOfRange(q.seg, 2, q.seg.length) : new String[]{""};
        if (q.path.startsWith("/api/v1/")) {
            if (is(a, "si", "fetch_headers")) {
                return new Reply(200, JSON, "{\"status\":\"ok\"}", List.of("csrftoken=" + token() + "; Path=/"));
            } else if (is(a, "accounts", "login")) {
                return login(q);
            } else if (is(a, "accounts", "two_factor_login")) {
                return twoFactorLogin(q);
            } else if (is(a, "fb", "facebook_signup")) {
                String t = str(q.signed().get("fb_access_token"));
                Account u = t != null && t.startsWith("fb:") ? store.byName(t.substring(3)) : null;
                return u == null ? fail("Facebook login failed: the access token is not valid.", "invalid_fb_token") : session(u);
            }
        }
        if (q.viewer == null) {
            throw Failure.LOGIN_REQUIRED.fail();
        } else if (q.path.startsWith("/api/v1/")) {
            return json(200, api(q, a, q.viewer));
        } else if (q.path.equals("/graphql/query")) {
            return json(200, graphql(q, q.viewer));
        } else if (q.path.startsWith("/accounts/access_tool/current_follow_requests")) {
            return followRequests(q, q.viewer);
        }
        throw Failure.NOT_FOUND.fail();
    }

    // ---- Session --------------------------------------------------------------------------------

    private Reply login(Req q) {
        Map<String, Object> b = q.signed();
        Account a = store.byName(str(b.get("username")));
        if (a == null) {
            return fail("The username you entered doesn't appear to belong to an account. "
                    + "Please check your username and try again.", "invalid_user");
        } else if (!a.password.equals(b.get("password"))) {
            return fail("The password you entered is incorrect. Please try again.", "bad_password");
        } else if (a.twoFactorCode == null) {
            return session(a);
        }
        String id = token();
        store.twoFactor.put(id, a.pk);
        return json(400, obj("status", "fail", "message", "Two-factor authentication required.",
                "two_factor_required", true, "two_factor_info", obj("two_factor_identifier", id, "username", a.username),
                "error_type", "two_factor_required"));
    }

    private Reply twoFactorLogin(Req q) {
        Map<String, Object> b = q.signed();
        String id = str(b.get("two_factor_identifier"));
        Account a = id == null || !store.twoFactor.containsKey(id) ? null : store.accounts.get(store.twoFactor.get(id));
        if (a == null) {
            return fail("Your login request has expired. Please log in again.", "invalid_identifier");
        } else if (!a.twoFactorCode.equals(str(b.get("verification_code")))) {
            return fail("This code isn't valid. Please check the code and try again.", "sms_code_validation_code_invalid");
        }
        store.twoFactor.remove(id);
        return session(a);
    }

    /** A new session for a, answered like a successful login with its cookies. */
    private Reply session(Account a) {
        String sid = token();
        store.sessions.put(sid, a.pk);
        return new Reply(200, JSON, Json.write(obj("status", "ok", "logged_in_user", user(a, a))), List.of(
                "csrftoken=" + token() + "; Path=/", "sessionid=" + sid + "; Path=/; HttpOnly", "mid=" + token() + "; Path=/"));
    }

    // ---- App API (/api/v1) ----------------------------------------------------------------------

    private Map<String, Object> api(Req q, String[] a, Account v) {
        if (is(a, "accounts", "logout")) {
            store.sessions.remove(q.sid);
            return obj("status", "ok");
        } else if (is(a, "users", "blocked_list")) {
            List<long[]> mine = new ArrayList<>(store.blocks.stream().filter(e -> e[0] == v.pk).toList());
            Collections.reverse(mine);
            Page<long[]> pg = page(mine, q.cursor(), PAGE);
            return obj("blocked_list", pg.items.stream().map(e -> {
                Account u = store.accounts.get(e[1]);
                return obj("user_id", u.pk, "username", u.username, "full_name", u.fullName,
                        "profile_pic_url", pic(u), "block_at", e[2]);
            }).toList(), "next_max_id", pg.next, "page_size", PAGE, "status", "ok");
        } else if (is(a, "users", "search")) {
            return search(q, v);
        } else if (is(a, "users", "*", "info")) {
            return obj("user", user(acc(a[1]), v), "status", "ok");
        } else if (is(a, "friendships", "show", "*")) {
            Map<String, Object> m = friendship(v, acc(a[2]));
            m.put("status", "ok");
            return m;
        } else if (is(a, "friendships", "*", "*") && a[1].matches("\\d+")) {
            Account t = visible(v, acc(a[1]));
            if (!a[2].equals("followers") && !a[2].equals("following")) {
                throw Failure.NOT_FOUND.fail();
            }
            Page<Long> pg = page(Store.side(store.follows, a[2].equals("followers") ? 1 : 0, t.pk), q.cursor(), PAGE);
            return obj("users", users(pg.items, v), "big_list", pg.next != null, "page_size", PAGE,
                    "next_max_id", pg.next, "status", "ok");
        } else if (is(a, "friendships", "*", "*")) {
            return changeFriendship(v, acc(a[2]), a[1]);
        } else if (is(a, "feed", "timeline")) {
            return feed(q, v, store.timeline(v.pk), "items");
        } else if (is(a, "feed", "user", "*")) {
            long o = visible(v, acc(a[2])).pk;
            return feed(q, v, store.posts(p -> p.owner == o), "items");
        } else if (is(a, "feed", "location", "*")) {
            return feed(q, v, store.posts(p -> String.valueOf(p.location).equals(a[2])), q.cursor() == null ? "ranked_items" : "items");
        } else if (is(a, "feed", "tag", "*")) {
            String tag = tag(a[2]);
            return feed(q, v, store.posts(p -> p.tags.contains(tag)), q.cursor() == null ? "ranked_items" : "items");
        } else if (is(a, "media", "*", "*")) {
            return media(q, v, a[1], a[2]);
        } else if (is(a, "tags", "search")) {
            String term = tag(Objects.toString(q.q("q"), ""));
            Map<String, Integer> counts = new TreeMap<>();
            store.posts.values().forEach(p -> p.tags.forEach(t -> counts.merge(t, 1, Integer::sum)));
            return obj("results", counts.entrySet().stream().filter(e -> e.getKey().contains(term))
                    .map(e -> obj("name", e.getKey(), "media_count", e.getValue())).toList(), "has_more", false, "status", "ok");
        } else if (is(a, "fbsearch", "places")) {
            String term = Objects.toString(q.q("query"), "").replaceAll("/+$", "").toLowerCase(Locale.ROOT);
            return obj("items", store.locations.values().stream().filter(l -> l.name().toLowerCase(Locale.ROOT).contains(term))
                    .map(l -> obj("location", location(l), "title", l.name(), "subtitle", l.country())).toList(),
                    "has_more", false, "status", "ok");
        } else if (is(a, "direct_v2", "threads", "broadcast", "*")) {
            String text = q.form.getOrDefault("text", q.form.get("link_text"));
            List<Account> to = Arrays.stream(Objects.toString(q.form.get("recipient_users"), "").split("\\D+"))
                    .filter(s -> !s.isEmpty()).map(this::acc).toList();
            if (text == null || to.isEmpty()) {
                throw failWith("Recipients and text are required.");
            }
            List<?> links = a[3].equals("link") ? (List<?>) Json.parse(q.form.get("link_urls")) : List.of();
            to.forEach(u -> store.messages.add(new DirectMessage(v.username, u.username, text, links)));
            return obj("action", "item_ack", "status_code", "200", "payload", obj("client_context",
                    q.form.get("client_context"), "item_id", token(), "timestamp", Store.now() * 1_000_000), "status", "ok");
        }
        throw Failure.NOT_FOUND.fail();
    }

    /** users/search: q= with count and exclude_list, or query=; matches username or full name. */
    private Map<String, Object> search(Req q, Account v) {
        String term = Objects.toString(q.query.getOrDefault("q", q.q("query")), "").toLowerCase(Locale.ROOT);
        Set<Long> skip = new HashSet<>();
        if (q.q("exclude_list") != null) {
            ((List<?>) ((Map<?, ?>) Json.parse(q.q("exclude_list"))).get("users")).forEach(o -> skip.add(Long.parseLong(str(o))));
        }
        List<Long> found = store.accounts.values().stream().filter(u -> !skip.contains(u.pk)
                        && (u.username.toLowerCase(Locale.ROOT).contains(term) || u.fullName.toLowerCase(Locale.ROOT).contains(term)))
                .sorted(Comparator.comparing(u -> !u.username.equalsIgnoreCase(term))).map(u -> u.pk).toList();
        int n = q.q("count") == null ? found.size() : Integer.parseInt(q.q("count"));
        return obj("users", users(found.subList(0, Math.min(n, found.size())), v), "num_results", Math.min(n, found.size()),
                "has_more", found.size() > n, "status", "ok");
    }

    private Map<String, Object> changeFriendship(Account v, Account t, String action) {
        switch (action) {
            case "create" -> store.follow(v.pk, t.pk, false);
            case "destroy" -> store.unfollow(v.pk, t.pk);
            case "block" -> store.block(v.pk, t.pk);
            case "unblock" -> store.unblock(v.pk, t.pk);
            default -> throw Failure.NOT_FOUND.fail();
        }
        return obj("status", "ok", "friendship_status", friendship(v, t));
    }

    private Map<String, Object> feed(Req q, Account v, List<Post> posts, String key) {
        Page<Post> pg = page(posts, q.cursor(), PAGE);
        return obj(key, pg.items.stream().map(p -> item(p, v)).toList(), "num_results", pg.items.size(),
                "more_available", pg.next != null, "next_max_id", pg.next, "status", "ok");
    }

    private Map<String, Object> media(Req q, Account v, String id, String action) {
        Post p = store.post(id);
        if (p == null) {
            throw new Fail(fail("Media not found or unavailable", "media_not_found"));
        }
        switch (action) {
            case "info":
                return obj("items", List.of(item(p, v)), "num_results", 1, "status", "ok");
            case "likers":
                return obj("users", users(p.likers, v), "user_count", p.likers.size(), "status", "ok");
            case "comments":
                Page<Store.Comment> pg = page(p.comments, q.cursor(), PAGE);
                return obj("comments", pg.items.stream().map(c -> comment(c, v)).toList(), "comment_count", p.comments.size(),
                        "has_more_comments", pg.next != null, "next_max_id", pg.next, "status", "ok");
            case "like":
                if (!p.likers.contains(v.pk)) {
                    p.likers.add(v.pk);
                }
                return obj("status", "ok");
            case "comment":
                String text = str(q.signed().get("comment_text"));
                if (text == null || text.isBlank()) {
                    throw failWith("A comment needs text.");
                }
                return obj("comment", comment(store.comment(p, v.pk, text), v), "status", "ok");
            default:
                throw Failure.NOT_FOUND.fail();
        }
    }

    // ---- Web: GraphQL and the access tool -----------------------------------------------------

    /** /graphql/query: variables JSON (or plain id/first/after params) by query_id. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> graphql(Req q, Account v) {
        Map<String, Object> vars = new HashMap<>(q.query);
        if (q.q("variables") != null) {
            vars.putAll((Map<String, Object>) Json.parse(q.q("variables")));
        }
        String id = str(vars.get("id")), after = str(vars.getOrDefault("after", vars.get("fetch_media_item_cursor")));
        Object first = vars.getOrDefault("first", vars.getOrDefault("fetch_media_item_count", "12"));
        int n = Math.max(1, Math.min(50, Integer.parseInt(str(first))));
        Function<Post, Object> media = p -> node(p, v);
        Function<Long, Object> person = pk -> user(store.accounts.get(pk), v);
        Object data = switch (Objects.toString(q.q("query_id"), "")) {
            case "17875800862117404" -> {
                String tag = tag(Objects.toString(vars.get("tag_name"), ""));
                yield obj("hashtag", obj("name", tag, "edge_hashtag_to_media",
                        edge(store.posts(p -> p.tags.contains(tag)), after, n, media)));
            }
            case "17865274345132052" -> obj("location", obj("id", id, "edge_location_to_media",
                    edge(store.posts(p -> String.valueOf(p.location).equals(id)), after, n, media)));
            case "17880160963012870" -> {
                long o = visible(v, acc(id)).pk;
                yield obj("user", obj("id", id, "edge_owner_to_timeline_media", edge(store.posts(p -> p.owner == o), after, n, media)));
            }
            case "17863003771166879" -> obj("user", obj("id", String.valueOf(v.pk), "edge_web_feed_timeline",
                    edge(store.timeline(v.pk), after, n, media)));
            case "17864450716183058" -> {
                Post p = store.posts.values().stream().filter(x -> x.code.equals(vars.get("shortcode"))).findFirst().orElse(null);
                yield obj("shortcode_media", p == null ? null : obj("id", String.valueOf(p.pk), "shortcode", p.code,
                        "edge_liked_by", edge(p.likers, after, n, person)));
            }
            case "17874545323001329", "17851374694183129" -> {
                boolean following = q.q("query_id").equals("17874545323001329");
                long t = visible(v, acc(id)).pk;
                yield obj("user", obj("id", id, following ? "edge_follow" : "edge_followed_by",
                        edge(Store.side(store.follows, following ? 0 : 1, t), after, n, person)));
            }
            default -> throw failWith("Unknown query_id.");
        };
        return obj("data", data, "status", "ok");
    }

    /** Pending requests the viewer has sent: an HTML page first, then ?__a=1&cursor= JSON pages. */
    private Reply followRequests(Req q, Account v) {
        Page<Long> pg = page(Store.side(store.requests, 0, v.pk), q.q("cursor"), PAGE);
        Map<String, Object> page = obj("page_name", "current_follow_requests", "data", obj("data",
                pg.items.stream().map(pk -> obj("text", store.accounts.get(pk).username)).toList(), "cursor", pg.next));
        if (q.q("__a") != null) {
            return json(200, page);
        }
        String shared = Json.write(obj("config", obj("viewer", obj("username", v.username)),
                "entry_data", obj("SettingsPages", List.of(page))));
        return new Reply(200, HTML, "<!DOCTYPE html>\n<html><head><title>Access Tool - Instagram</title></head><body>\n"
                + "<script type=\"text/javascript\">window._sharedData = " + shared + ";</script>\n</body></html>\n", List.of());
    }

    /** Reverse geocoding: the country of the nearest seeded location within one degree, or no results. */
    private Reply geocode(Req q) {
        // Google's reverse geocoder answers most coordinates with several addresses, from street
        // level up to country, and refuses a request without an API key with REQUEST_DENIED; this
        // stub reads no key and gives at most one result, the nearest seeded location less than
        // one degree away, else ZERO_RESULTS.
        String[] ll = Objects.toString(q.q("latlng"), "").split(",");
        List<Object> results = new ArrayList<>();
        if (ll.length == 2) {
            double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
            Function<Store.Location, Double> dist = l -> Math.hypot(l.lat() - lat, l.lng() - lng);
            store.locations.values().stream().filter(l -> dist.apply(l) < 1).min(Comparator.comparing(dist)).ifPresent(l ->
                    results.add(obj("formatted_address", l.name() + ", " + l.country(), "address_components", List.of(
                            obj("long_name", l.name(), "short_name", l.name(), "types", List.of("point_of_interest", "establishment")),
                            obj("long_name", l.country(), "short_name", l.country(), "types", List.of("country", "political"))))));
        }
        return json(200, obj("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    // ---- Shapes ---------------------------------------------------------------------------------

    /** The account with this pk; a missing one answers the "broken link" page. */
    private Account acc(String pk) {
        Account a = pk != null && pk.matches("\\d+") ? store.accounts.get(Long.parseLong(pk)) : null;
        if (a == null) {
            throw Failure.NOT_FOUND.fail();
        }
        return a;
    }

    /** t, if v may see t's posts and lists (t public, followed by v, or v itself). */
    private Account visible(Account v, Account t) {
        if (t.isPrivate && t.pk != v.pk && !Store.has(store.follows, v.pk, t.pk)) {
            throw Failure.NOT_AUTHORIZED.fail();
        }
        return t;
    }

    private static String tag(String s) {
        return s.replaceFirst("^#", "").toLowerCase(Locale.ROOT);
    }

    private String pic(Account a) {
        return base + "/img/u" + a.pk + ".jpg";
    }

    private static <T> Page<T> page(List<T> all, String cursor, int n) {
        int from;
        try {
            from = Math.max(0, Integer.parseInt(cursor));
        } catch (NumberFormatException e) {
            from = 0;
        }
        int to = Math.min(all.size(), from + n);
        return new Page<>(all.subList(Math.min(from, to), to), to < all.size() ? String.valueOf(to) : null);
    }

    /** A GraphQL connection: count, page_info and edges[].node. */
    private static <T> Map<String, Object> edge(List<T> all, String after, int n, Function<T, Object> node) {
        Page<T> pg = page(all, after, n);
        return obj("count", all.size(), "page_info", obj("has_next_page", pg.next != null, "end_cursor", pg.next),
                "edges", pg.items.stream().map(x -> obj("node", node.apply(x))).toList());
    }

    private Map<String, Object> friendship(Account v, Account t) {
        return obj("following", Store.has(store.follows, v.pk, t.pk), "followed_by", Store.has(store.follows, t.pk, v.pk),
                "blocking", Store.has(store.blocks, v.pk, t.pk), "outgoing_request", Store.has(store.requests, v.pk, t.pk),
                "incoming_request", Store.has(store.requests, t.pk, v.pk), "is_private", t.isPrivate);
    }

    /** A user as seen by v; carries both pk (app API) and id (web API). */
    private Map<String, Object> user(Account a, Account v) {
        return obj("pk", a.pk, "id", String.valueOf(a.pk), "username", a.username, "full_name", a.fullName,
                "profile_pic_url", pic(a), "is_private", a.isPrivate, "media_count", store.posts(p -> p.owner == a.pk).size(),
                "follower_count", Store.side(store.follows, 1, a.pk).size(),
                "following_count", Store.side(store.follows, 0, a.pk).size(),
                "mutual_followers_count",
                Store.side(store.follows, 0, v.pk).stream().filter(x -> Store.has(store.follows, x, a.pk)).count(),
                "friendship_status", friendship(v, a));
    }

    private List<Object> users(List<Long> pks, Account v) {
        return pks.stream().map(pk -> (Object) user(store.accounts.get(pk), v)).toList();
    }

    private Map<String, Object> image(Post p, int size) {
        return obj("url", base + "/img/" + p.code + "_" + size + ".jpg", "width", size, "height", size);
    }

    private Map<String, Object> location(Store.Location l) {
        return obj("pk", l.pk(), "name", l.name(), "lat", l.lat(), "lng", l.lng());
    }

    /** A feed item of the app API. */
    private Map<String, Object> item(Post p, Account v) {
        return obj("pk", p.pk, "id", p.pk + "_" + p.owner, "code", p.code, "taken_at", p.takenAt, "media_type", 1,
                "has_liked", p.likers.contains(v.pk), "like_count", p.likers.size(), "comment_count", p.comments.size(),
                "user", user(store.accounts.get(p.owner), v), "image_versions2", obj("candidates", List.of(image(p, 1080), image(p, 320))),
                "location", p.location == null ? null : location(store.locations.get(p.location)));
    }

    /** A media node of the web API. */
    private Map<String, Object> node(Post p, Account v) {
        return obj("id", String.valueOf(p.pk), "shortcode", p.code, "owner", obj("id", String.valueOf(p.owner)),
                "taken_at_timestamp", p.takenAt, "display_url", image(p, 1080).get("url"), "thumbnail_src", image(p, 320).get("url"),
                "viewer_has_liked", p.likers.contains(v.pk), "edge_liked_by", obj("count", p.likers.size()),
                "edge_media_to_comment", obj("count", p.comments.size()));
    }

    private Map<String, Object> comment(Store.Comment c, Account v) {
        return obj("pk", c.pk(), "text", c.text(), "created_at", c.at(), "user_id", c.user(),
                "user", user(store.accounts.get(c.user()), v));
    }
}
