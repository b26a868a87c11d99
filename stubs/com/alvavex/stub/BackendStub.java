/*
 * Stand-in for the app's HTTP backend, which can't be had here. It serves exactly the endpoints
 * the app's screens post to (EZConstants.URL + "/<endpoint>") and computes every answer from the
 * data it holds in memory and the form it is sent. Two outside parts are stood in for as well:
 * the mail host that receives the stores' promotion emails (read from a mail folder, one
 * sub-folder per user name, one HTML file per email) and the outside deals site (the deals listed
 * in stubs/deals.tsv).
 *
 * Run from the project folder: java stubs/com/alvavex/stub/BackendStub.java [port] [mailDir]
 * Tests: BackendStub.start(0, mailDir).url() ... stop().
 */
package com.alvavex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class BackendStub {

    /** The outside deals site's deals: store TAB code TAB expiry date TAB comments, per line. */
    public static final String DEALS_FILE = "stubs/deals.tsv";

    /** Date format of the app's date fields (its pickers and parsers use MM/dd/yyyy). */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    static final int COUPON = 0, PROMO = 1, DEAL = 2;

    static class User {
        long id;
        String name, password, email, zipcode;
    }

    static class Coupon {
        long id, owner = -99;
        int kind = COUPON;
        String storeName = "", expiryDate = "", comments = "", couponCode = "", catageory = "";
        String entryDate = "", email;
        boolean isPublic, spam, used;
        int likes, notLikes;
        byte[] image;
    }

    static class ShoutOut {
        long id, owner;
        String storeName, comments, catageory;
        Set<Long> couponIds = new LinkedHashSet<>();
    }

    static class Receipt {
        long id, owner;
        String storeName, receiptDate;
        byte[] image;
    }

    static class FriendRequest {
        long from, to;
        String status = "pending";
    }

    private final HttpServer server;
    private final File mailDir;
    private long nextId = 1;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Coupon> coupons = new LinkedHashMap<>();
    private final Map<Long, ShoutOut> shoutOuts = new LinkedHashMap<>();
    private final Map<Long, Receipt> receipts = new LinkedHashMap<>();
    private final List<FriendRequest> friendRequests = new ArrayList<>();
    private final Map<Long, Set<String>> invitations = new HashMap<>();
    private final Set<String> mailTaken = new HashSet<>();

    private BackendStub(HttpServer server, File mailDir) {
        this.server = server;
        this.mailDir = mailDir;
    }

    public static BackendStub start(int port, File mailDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendStub stub = new BackendStub(server, mailDir);
        stub.loadDeals(new File(DEALS_FILE));
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File mail = new File(args.length > 1 ? args[1] : "stubs/mail");
        System.out.println("Serving on " + start(port, mail).url());
    }

    // ---------------------------------------------------------------- HTTP

    /** An answer: content type and bytes. */
    record Reply(String type, byte[] body) {
        static Reply text(String s) {
            return new Reply("text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }
        static Reply json(String s) {
            return new Reply("application/json; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    static final Reply TRUE = Reply.text("true"), FALSE = Reply.text("false"), EMPTY = Reply.text("");

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            if (ctype != null && ctype.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                parseMultipart(body, ctype, form, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), form);
            }
            Reply r = answer(ex.getRequestURI().getPath().replaceFirst("^/+", ""), form, files);
            int status = r == null ? 404 : 200;
            if (r == null) r = EMPTY;
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(status, r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(r.body());
                }
            }
        }
    }

    private synchronized Reply answer(String path, Map<String, String> f, Map<String, byte[]> files) {
        switch (path) {
            case "checkUser": return checkUser(f);
            case "ezregservice": return register(f);
            case "ezlogin": return login(f);
            case "addcoupon2": return addCoupon(f, files);
            case "myCoupons": return couponList(c -> c.kind == COUPON && c.owner == num(f.get("userID")));
            case "getCoupon": return getCoupon(f);
            case "updatecoupon":
            case "updatecoupon2": return updateCoupon(f, files);
            case "deletecoupons": return deleteCoupons(f);
            case "makeCpnPublic": return changeCoupons(f.get("id"), c -> c.isPublic = true);
            case "markCpnAsSpam": return changeCoupons(f.get("id"), c -> c.spam = true);
            case "markCpnAsUsed": return changeCoupons(f.get("id"), c -> c.used = true);
            case "markCpnAsUsed2": return markUseful(f);
            case "getCpnEmail": return couponEmail(f);
            case "getCpnImage": {
                Coupon c = coupons.get(num(f.get("id")));
                return image(c == null ? null : c.image);
            }
            case "getPublicCpnsCnt": return Reply.text(String.valueOf(
                    coupons.values().stream().filter(BackendStub::isPublicCoupon).count()));
            case "myPromotions": return myPromotions(f);
            case "getPublicCpns": return couponList(BackendStub::isPublicCoupon);
            case "getLivingSocialCpns": return couponList(c -> c.kind == DEAL);
            case "addshoutout": return addShoutOut(f);
            case "myshoutouts": return shoutOutList(s -> s.owner == num(f.get("userID")));
            case "getPublicShoutOuts": return shoutOutList(s -> s.owner != num(f.get("userID")));
            case "myCpnsForShoutOut": return couponList(c -> c.kind == COUPON
                    && c.owner == num(f.get("userID"))
                    && c.storeName.trim().equalsIgnoreCase(str(f.get("storeName")).trim()));
            case "attachCpnToShoutOut": return attachToShoutOut(f);
            case "showShoutOutAnswers": return shoutOutAnswers(f);
            case "addReciept": return addReceipt(f);
            case "myReciepts": return receiptList(f);
            case "getReciept": return getReceipt(f);
            case "updateReciept": return updateReceipt(f);
            case "deleteReceipts": return deleteReceipts(f);
            case "getRecieptImage": {
                Receipt r = receipts.get(num(f.get("id")));
                return image(r == null ? null : r.image);
            }
            case "searchUsers": return searchUsers(f);
            case "addFriendsToCircle": return addFriends(f);
            case "fetchMyFriends": return myFriends(f);
            case "listPendingFriends": return pendingFriends(f);
            case "updateFriendRequest": return updateFriendRequest(f);
            case "inviteFriends": return invite(f);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    private User userByName(String name) {
        for (User u : users.values()) {
            if (u.name.equalsIgnoreCase(name)) return u;
        }
        return null;
    }

    private Reply checkUser(Map<String, String> f) {
        String name = str(f.get("userName")).trim(), email = str(f.get("userEmail")).trim();
        if (userByName(name) != null) return Reply.text("userwithnameexists");
        for (User u : users.values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(u.email)) return Reply.text("userwithemailexists");
        }
        return FALSE;
    }

    private Reply register(Map<String, String> f) {
        String name = str(f.get("userName")).trim(), password = f.get("password");
        if (name.isEmpty() || password == null || password.isEmpty()) return FALSE;
        if (userByName(name) != null) return userJson("FAIL_CODE_UID", -99);
        User u = new User();
        u.id = nextId++;
        u.name = name;
        u.password = password;
        u.email = str(f.get("email")).trim();
        u.zipcode = str(f.get("zipcode"));
        users.put(u.id, u);
        return userJson(u.name, u.id);
    }

    private Reply login(Map<String, String> f) {
        User u = userByName(str(f.get("userName")).trim());
        if (u == null || !u.password.equals(f.get("password"))) return userJson("FAIL_CODE_UID", -99);
        return userJson(u.name, u.id);
    }

    private static Reply userJson(String name, long id) {
        return Reply.json("{\"userName\":" + q(name) + ",\"userID\":" + q(String.valueOf(id)) + "}");
    }

    // ---------------------------------------------------------------- coupons

    private static boolean isPublicCoupon(Coupon c) {
        return c.kind != DEAL && c.isPublic && !c.spam;
    }

    private Reply addCoupon(Map<String, String> f, Map<String, byte[]> files) {
        if (!users.containsKey(num(f.get("userID")))) return FALSE;
        Coupon c = new Coupon();
        c.id = nextId++;
        c.owner = num(f.get("userID"));
        setCouponFields(c, f, files);
        coupons.put(c.id, c);
        return TRUE;
    }

    private Reply updateCoupon(Map<String, String> f, Map<String, byte[]> files) {
        Coupon c = coupons.get(num(f.get("id")));
        if (c == null) return FALSE;
        setCouponFields(c, f, files);
        return TRUE;
    }

    /** Sets the sent fields; a sent image (file part or Base64 imageAsString) replaces the old one. */
    private static void setCouponFields(Coupon c, Map<String, String> f, Map<String, byte[]> files) {
        if (f.get("storeName") != null) c.storeName = f.get("storeName");
        if (f.get("expiryDate") != null) c.expiryDate = f.get("expiryDate");
        if (f.get("comments") != null) c.comments = f.get("comments");
        if (f.get("catageory") != null) c.catageory = f.get("catageory");
        if (f.get("couponCode") != null) c.couponCode = f.get("couponCode");
        if (f.get("ispublic") != null) c.isPublic = Boolean.parseBoolean(f.get("ispublic").trim());
        byte[] img = files.get("imageAsFile");
        if (img == null || img.length == 0) img = base64(f.get("imageAsString"));
        if (img != null && img.length > 0) c.image = img;
    }

    private Reply getCoupon(Map<String, String> f) {
        Coupon c = coupons.get(num(f.get("id")));
        return c == null ? FALSE : Reply.json(couponJson(c));
    }

    private Reply deleteCoupons(Map<String, String> f) {
        List<Long> ids = ids(f.get("id"));
        if (ids == null || !coupons.keySet().containsAll(ids)) return FALSE;
        for (Long id : ids) {
            coupons.remove(id);
            for (ShoutOut s : shoutOuts.values()) s.couponIds.remove(id);
        }
        return TRUE;
    }

    private Reply changeCoupons(String idList, Consumer<Coupon> change) {
        List<Long> ids = ids(idList);
        if (ids == null || !coupons.keySet().containsAll(ids)) return FALSE;
        for (Long id : ids) change.accept(coupons.get(id));
        return TRUE;
    }

    /** ViewEmailActivity sends cpnUseful 0 from its like button and 1 from its not-like button. */
    private Reply markUseful(Map<String, String> f) {
        Coupon c = coupons.get(num(f.get("id")));
        String useful = str(f.get("cpnUseful")).trim();
        if (c == null || !(useful.equals("0") || useful.equals("1"))) return FALSE;
        if (useful.equals("0")) c.likes++; else c.notLikes++;
        return TRUE;
    }

    private Reply couponEmail(Map<String, String> f) {
        Coupon c = coupons.get(num(f.get("id")));
        if (c == null) return FALSE;
        String html = c.kind == PROMO && c.email != null ? c.email
                : "<html><head><meta charset=\"utf-8\"><title>" + h(c.storeName) + "</title></head><body>"
                + "<h2>" + h(c.storeName) + "</h2>"
                + "<p>Coupon code: <b>" + h(c.couponCode) + "</b></p>"
                + "<p>Expires: " + h(c.expiryDate) + "</p>"
                + "<p>" + h(c.comments) + "</p></body></html>";
        return new Reply("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply image(byte[] img) {
        return new Reply("image/jpeg", img == null ? new byte[0] : img);
    }

    /** The coupons that pass the test and are not marked spam; an empty list is an empty body. */
    private Reply couponList(Predicate<Coupon> test) {
        List<String> out = new ArrayList<>();
        for (Coupon c : coupons.values()) {
            if (!c.spam && test.test(c)) out.add(couponJson(c));
        }
        return list(out);
    }

    private static String couponJson(Coupon c) {
        return "{\"id\":" + q(String.valueOf(c.id))
                + ",\"storeName\":" + q(c.storeName)
                + ",\"expiryDate\":" + q(c.expiryDate)
                + ",\"comments\":" + q(c.comments)
                + ",\"ispublic\":" + c.isPublic
                + ",\"imageCpn\":" + (c.image != null)
                + ",\"couponCode\":" + q(c.couponCode)
                + ",\"ownerVO\":{\"userID\":" + q(String.valueOf(c.owner)) + "}"
                + (c.kind == PROMO ? ",\"cpnEntryDateStr\":" + q(c.entryDate) : "")
                + "}";
    }

    // ---------------------------------------------------------------- promotions (mail folder)

    private Reply myPromotions(Map<String, String> f) {
        User u = users.get(num(f.get("userID")));
        if (u == null) return EMPTY;
        takeInMail(u);
        return couponList(c -> c.kind == PROMO && c.owner == u.id);
    }

    /** Each HTML file in mailDir/<userName>/ becomes one promotion of that user, once. */
    private void takeInMail(User u) {
        File[] mails = new File(mailDir, u.name).listFiles();
        if (mails == null) return;
        Arrays.sort(mails);
        for (File m : mails) {
            String name = m.getName(), lower = name.toLowerCase(Locale.ROOT);
            if (!m.isFile() || !(lower.endsWith(".html") || lower.endsWith(".htm"))) continue;
            if (!mailTaken.add(m.getAbsolutePath())) continue;
            Coupon c = new Coupon();
            c.id = nextId++;
            c.owner = u.id;
            c.kind = PROMO;
            c.storeName = name.substring(0, name.lastIndexOf('.'));
            c.entryDate = LocalDate.now().format(DATE);
            try {
                c.email = new String(Files.readAllBytes(m.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                mailTaken.remove(m.getAbsolutePath());
                continue;
            }
            coupons.put(c.id, c);
        }
    }

    // ---------------------------------------------------------------- deals of the outside site

    private void loadDeals(File file) throws IOException {
        if (!file.isFile()) return;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] p = line.split("\t", -1);
            Coupon c = new Coupon();
            c.id = nextId++;
            c.kind = DEAL;
            c.isPublic = true;
            c.storeName = p[0].trim();
            c.couponCode = p.length > 1 ? p[1].trim() : "";
            c.expiryDate = p.length > 2 ? p[2].trim() : "";
            c.comments = p.length > 3 ? p[3].trim() : "";
            coupons.put(c.id, c);
        }
    }

    // ---------------------------------------------------------------- coupon requests

    private Reply addShoutOut(Map<String, String> f) {
        String store = str(f.get("storeName")).trim();
        if (!users.containsKey(num(f.get("userID"))) || store.isEmpty()) return FALSE;
        ShoutOut s = new ShoutOut();
        s.id = nextId++;
        s.owner = num(f.get("userID"));
        s.storeName = store;
        s.comments = str(f.get("comments"));
        s.catageory = str(f.get("catageory"));
        shoutOuts.put(s.id, s);
        return TRUE;
    }

    private Reply shoutOutList(Predicate<ShoutOut> test) {
        List<String> out = new ArrayList<>();
        for (ShoutOut s : shoutOuts.values()) {
            if (!test.test(s)) continue;
            out.add("{\"id\":" + q(String.valueOf(s.id)) + ",\"storeName\":" + q(s.storeName)
                    + ",\"answerCount\":" + q(String.valueOf(
                            s.couponIds.stream().filter(id -> !coupons.get(id).spam).count()))
                    + ",\"comments\":" + q(s.comments) + "}");
        }
        return list(out);
    }

    private Reply attachToShoutOut(Map<String, String> f) {
        ShoutOut s = shoutOuts.get(num(f.get("shoutID")));
        Coupon c = coupons.get(num(f.get("couponId")));
        if (s == null || c == null) return FALSE;
        s.couponIds.add(c.id);
        return TRUE;
    }

    private Reply shoutOutAnswers(Map<String, String> f) {
        ShoutOut s = shoutOuts.get(num(f.get("shoutOutID")));
        return s == null ? EMPTY : couponList(c -> s.couponIds.contains(c.id));
    }

    // ---------------------------------------------------------------- receipts

    private Reply addReceipt(Map<String, String> f) {
        if (!users.containsKey(num(f.get("userID"))) || f.get("storeName") == null
                || f.get("receiptDate") == null) return FALSE;
        Receipt r = new Receipt();
        r.id = nextId++;
        r.owner = num(f.get("userID"));
        r.storeName = f.get("storeName");
        r.receiptDate = f.get("receiptDate");
        r.image = base64(f.get("imageAsString"));
        receipts.put(r.id, r);
        return TRUE;
    }

    private Reply receiptList(Map<String, String> f) {
        List<String> out = new ArrayList<>();
        for (Receipt r : receipts.values()) {
            if (r.owner == num(f.get("userID"))) out.add(receiptJson(r));
        }
        return list(out);
    }

    private Reply getReceipt(Map<String, String> f) {
        Receipt r = receipts.get(num(f.get("id")));
        return r == null ? FALSE : Reply.json(receiptJson(r));
    }

    private Reply updateReceipt(Map<String, String> f) {
        Receipt r = receipts.get(num(f.get("id")));
        if (r == null) return FALSE;
        if (f.get("storeName") != null) r.storeName = f.get("storeName");
        if (f.get("receiptDate") != null) r.receiptDate = f.get("receiptDate");
        byte[] img = base64(f.get("imageAsString"));
        if (img != null && img.length > 0) r.image = img;
        return TRUE;
    }

    private Reply deleteReceipts(Map<String, String> f) {
        List<Long> ids = ids(f.get("id"));
        if (ids == null || !receipts.keySet().containsAll(ids)) return FALSE;
        receipts.keySet().removeAll(ids);
        return TRUE;
    }

    private static String receiptJson(Receipt r) {
        return "{\"id\":" + q(String.valueOf(r.id)) + ",\"storeName\":" + q(r.storeName)
                + ",\"receiptDate\":" + q(r.receiptDate) + "}";
    }

    // ---------------------------------------------------------------- friends and invitations

    private Reply searchUsers(Map<String, String> f) {
        long me = num(f.get("userID"));
        String s = str(f.get("searchString")).trim().toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id != me && u.name.toLowerCase(Locale.ROOT).contains(s)) out.add(friendJson(u, null));
        }
        if (out.isEmpty()) out.add("{\"userName\":\"\",\"userID\":\"-9999\"}");
        return list(out);
    }

    private FriendRequest requestBetween(long a, long b) {
        for (FriendRequest r : friendRequests) {
            if ((r.from == a && r.to == b) || (r.from == b && r.to == a)) return r;
        }
        return null;
    }

    private Reply addFriends(Map<String, String> f) {
        long me = num(f.get("userID"));
        List<Long> ids = ids(f.get("friendsIDs"));
        if (!users.containsKey(me) || ids == null || !users.keySet().containsAll(ids)) return FALSE;
        for (Long id : ids) {
            if (id == me) continue;
            FriendRequest old = requestBetween(me, id);
            if (old != null && !old.status.equals("rejected")) continue;
            friendRequests.remove(old);
            FriendRequest r = new FriendRequest();
            r.from = me;
            r.to = id;
            friendRequests.add(r);
        }
        return TRUE;
    }

    private Reply myFriends(Map<String, String> f) {
        long me = num(f.get("userID"));
        List<String> out = new ArrayList<>();
        for (FriendRequest r : friendRequests) {
            if (r.from == me || r.to == me) out.add(friendJson(users.get(r.from == me ? r.to : r.from), r.status));
        }
        return list(out);
    }

    private Reply pendingFriends(Map<String, String> f) {
        long me = num(f.get("userID"));
        List<String> out = new ArrayList<>();
        for (FriendRequest r : friendRequests) {
            if (r.to == me && r.status.equals("pending")) out.add(friendJson(users.get(r.from), null));
        }
        return list(out);
    }

    private Reply updateFriendRequest(Map<String, String> f) {
        long me = num(f.get("userID")), friend = num(f.get("friendID"));
        String answer = str(f.get("acceptStatus")).trim();
        for (FriendRequest r : friendRequests) {
            if (r.from == friend && r.to == me && r.status.equals("pending")
                    && (answer.equals("good") || answer.equals("bad"))) {
                r.status = answer.equals("good") ? "accepted" : "rejected";
                return Reply.text("SUCCESS");
            }
        }
        return FALSE;
    }

    private static String friendJson(User u, String status) {
        return "{\"userID\":" + q(String.valueOf(u.id)) + ",\"userName\":" + q(u.name)
                + (status == null ? "" : ",\"freindReqStatus\":" + q(status)) + "}";
    }

    /** Sending the mails is the outside mail host's part; one invitation is kept per address. */
    private Reply invite(Map<String, String> f) {
        long me = num(f.get("userID"));
        Set<String> emails = new LinkedHashSet<>();
        for (String e : str(f.get("emails")).split(",")) {
            if (!e.trim().isEmpty()) emails.add(e.trim().toLowerCase(Locale.ROOT));
        }
        if (!users.containsKey(me) || emails.isEmpty()) return FALSE;
        invitations.computeIfAbsent(me, k -> new LinkedHashSet<>()).addAll(emails);
        return TRUE;
    }

    // ---------------------------------------------------------------- helpers

    private static Reply list(List<String> items) {
        return items.isEmpty() ? EMPTY : Reply.json("[" + String.join(",", items) + "]");
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    /** The number in a field, or Long.MIN_VALUE (matching nothing) when it is missing or not one. */
    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return Long.MIN_VALUE;
        }
    }

    /** Comma-separated ids, or null when there are none or one is not a number. */
    private static List<Long> ids(String s) {
        List<Long> out = new ArrayList<>();
        for (String p : str(s).split(",")) {
            if (p.trim().isEmpty()) continue;
            long n = num(p);
            if (n == Long.MIN_VALUE) return null;
            out.add(n);
        }
        return out.isEmpty() ? null : out;
    }

    /** The app's Base64 (android.util.Base64 DEFAULT: with line breaks); null when none or bad. */
    private static byte[] base64(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : str(s).toCharArray()) {
            switch (ch) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                default:
                    if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') b.append(String.format("\\u%04x", (int) ch));
                    else b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    static String h(String s) {
        return str(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** application/x-www-form-urlencoded, UTF-8; a name without '=' (a null value) is left out. */
    static void parseForm(String body, Map<String, String> form) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            form.putIfAbsent(k, URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: parts with a filename go to files, the others (in their charset) to form. */
    static void parseMultipart(byte[] body, String ctype, Map<String, String> form, Map<String, byte[]> files) {
        String boundary = param(ctype, "boundary");
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int p = pos + delim.length;
            if (p + 1 < body.length && body[p] == '-' && body[p + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), p);
            if (headEnd < 0) break;
            int end = indexOf(body, next, headEnd + 4);
            if (end < 0) break;
            String name = null, filename = null;
            Charset cs = StandardCharsets.UTF_8;
            for (String line : new String(body, p, headEnd - p, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = param(line, "name");
                    filename = param(line, "filename");
                } else if (lower.startsWith("content-type:") && param(line, "charset") != null) {
                    try {
                        cs = Charset.forName(param(line, "charset"));
                    } catch (RuntimeException ignored) {
                        // keep UTF-8
                    }
                }
            }
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
            if (name != null) {
                if (filename != null) files.putIfAbsent(name, content);
                else form.putIfAbsent(name, new String(content, cs));
            }
            pos = end + 2;
        }
    }

    /** A header parameter (name=value or name="value"), or null. */
    static String param(String header, String name) {
        for (String part : header.split(";")) {
            String t = part.trim();
            int eq = t.indexOf('=');
            if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = t.substring(eq + 1).trim();
                return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
