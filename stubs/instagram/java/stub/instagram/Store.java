/*
 * Part of the replacement server that stands in for Instagram, for tests and the start command.
 * The state it answers from: accounts, relations, posts, locations, sessions and messages.
 */
package stub.instagram;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** In-memory state, loaded from the seed file. Callers synchronize on the instance. */
final class Store {

    /** An account. */
    static final class Account {
        final long pk;
        final String username, password, twoFactorCode, fullName;
        final boolean isPrivate;

        Account(long pk, String username, String password, String twoFactorCode, boolean isPrivate, String fullName) {
            this.pk = pk;
            this.username = username;
            this.password = password;
            this.twoFactorCode = twoFactorCode;
            this.isPrivate = isPrivate;
            this.fullName = fullName;
        }
    }

    /** A post with its likers (in order of liking) and comments. */
    static final class Post {
        final long pk, owner, takenAt;
        final String code;
        final Long location;
        final List<String> tags;
        final List<Long> likers = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();

        Post(long pk, String code, long owner, long takenAt, Long location, List<String> tags) {
            this.pk = pk;
            this.code = code;
            this.owner = owner;
            this.takenAt = takenAt;
            this.location = location;
            this.tags = tags;
        }
    }

    record Comment(long pk, long user, String text, long at) { }

    record Location(long pk, double lat, double lng, String country, String name) { }

    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<Long, Post> posts = new LinkedHashMap<>();
    final Map<Long, Location> locations = new LinkedHashMap<>();
    /** Relations as {from, to} pairs in the order made; blocks are {blocker, blocked, block_at}. */
    final List<long[]> follows = new ArrayList<>(), requests = new ArrayList<>(), blocks = new ArrayList<>();
    /** sessionid to account pk, and two-factor identifier to account pk. */
    final Map<String, Long> sessions = new HashMap<>(), twoFactor = new HashMap<>();
    final List<InstagramServer.DirectMessage> messages = new ArrayList<>();
    private long nextPk = 9_000_000;

    /** Reads the seed; see the comment at the top of seed.txt for the line format. */
    Store(Path seed) throws IOException {
        for (String line : Files.readAllLines(seed)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            switch (f[0]) {
                case "account" -> accounts.put(num(f[1]), new Account(num(f[1]), f[2], f[3],
                        f[4].equals("-") ? null : f[4], f[5].equals("1"), rest(f, 6)));
                case "follow" -> Arrays.stream(f, 2, f.length).forEach(b -> follow(pk(f[1]), pk(b), true));
                case "request" -> Arrays.stream(f, 2, f.length).forEach(b -> requests.add(new long[]{pk(f[1]), pk(b)}));
                case "block" -> blocks.add(new long[]{pk(f[1]), pk(f[2]), time(f[3])});
                case "location" -> locations.put(num(f[1]), new Location(num(f[1]), Double.parseDouble(f[2]),
                        Double.parseDouble(f[3]), f[4], rest(f, 5)));
                case "post" -> addPost(num(f[1]), f[2], pk(f[3]), time(f[4]), f[5].equals("-") ? null : num(f[5]),
                        f[6].equals("-") ? List.of() : List.of(f[6].split(",")));
                case "like" -> Arrays.stream(f, 2, f.length).forEach(u -> posts.get(num(f[1])).likers.add(pk(u)));
                case "comment" -> comment(posts.get(num(f[1])), pk(f[2]), rest(f, 3));
                default -> throw new IllegalArgumentException("seed: unknown line: " + line);
            }
        }
    }

    private static long num(String s) {
        return Long.parseLong(s);
    }

    private static String rest(String[] f, int from) {
        return String.join(" ", Arrays.copyOfRange(f, from, f.length));
    }

    /** Seed times: epoch seconds, or a negative number of seconds before now. */
    private static long time(String s) {
        long t = num(s);
        return t < 0 ? now() + t : t;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The account with this username, or null. */
    Account byName(String username) {
        return accounts.values().stream().filter(a -> a.username.equalsIgnoreCase(username)).findFirst().orElse(null);
    }

    /** The pk of a username; unknown names are an error. */
    long pk(String username) {
        Account a = byName(username);
        if (a == null) {
            throw new IllegalArgumentException("no account " + username);
        }
        return a.pk;
    }

    static boolean has(List<long[]> l, long a, long b) {
        return l.stream().anyMatch(e -> e[0] == a && e[1] == b);
    }

    private static void remove(List<long[]> l, long a, long b) {
        l.removeIf(e -> e[0] == a && e[1] == b);
    }

    /** The other side of every pair whose side `key` (0 or 1) is v, newest first. */
    static List<Long> side(List<long[]> l, int key, long v) {
        List<Long> r = new ArrayList<>();
        l.stream().filter(e -> e[key] == v).forEach(e -> r.add(0, e[1 - key]));
        return r;
    }

    /** a follows b; unless direct, a private b gets a pending request instead. */
    void follow(long a, long b, boolean direct) {
        if (has(follows, a, b)) {
            return;
        }
        if (!direct && accounts.get(b).isPrivate) {
            if (!has(requests, a, b)) {
                requests.add(new long[]{a, b});
            }
            return;
        }
        remove(requests, a, b);
        follows.add(new long[]{a, b});
    }

    /** Ends a follow or a pending request. */
    void unfollow(long a, long b) {
        remove(follows, a, b);
        remove(requests, a, b);
    }

    /** a blocks b: follows and requests both ways end. */
    void block(long a, long b) {
        unfollow(a, b);
        unfollow(b, a);
        if (!has(blocks, a, b)) {
            blocks.add(new long[]{a, b, now()});
        }
    }

    void unblock(long a, long b) {
        remove(blocks, a, b);
    }

    /** Adds a post; its pk is generated when 0. */
    Post addPost(long pk, String code, long owner, long takenAt, Long location, List<String> tags) {
        long id = pk == 0 ? ++nextPk : pk;
        Post p = new Post(id, code == null ? "C" + Long.toString(id, 36) + "x" : code, owner, takenAt, location, tags);
        posts.put(id, p);
        return p;
    }

    Comment comment(Post p, long user, String text) {
        Comment c = new Comment(++nextPk, user, text, now());
        p.comments.add(c);
        return c;
    }

    /** Posts matching the test, newest first. */
    List<Post> posts(Predicate<Post> test) {
        return posts.values().stream().filter(test)
                .sorted(Comparator.comparingLong((Post p) -> p.takenAt).thenComparingLong(p -> p.pk).reversed()).toList();
    }

    /** Posts shown on a's home feed: a's own and those of accounts a follows. */
    List<Post> timeline(long a) {
        return posts(p -> p.owner == a || has(follows, a, p.owner));
    }

    /** The post with this media id ("pk" or "pk_ownerpk"), or null. */
    Post post(String id) {
        try {
            return posts.get(num(id.split("_")[0]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
