// Stands in for the app's backend (NetConst.BASE_URL), which can't be had here: its data and endpoints.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** In-memory store seeded from seed.json, and one handler per endpoint the app's net/api declares. */
class Api {
    interface H { Object on(Req r); }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** An answer sent as it is, without the {code,msg,data} envelope. */
    static class Raw {
        final int status; final JsonElement body;
        Raw(int status, JsonElement body) { this.status = status; this.body = body; }
    }

    static class Req {
        String method, path, token;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        JsonElement body;
        String p(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
    }

    final Map<String, H> routes = new HashMap<>();
    final Map<String, Integer> hits = new HashMap<>();
    final String base;
    final Map<String, JsonObject> users = new LinkedHashMap<>(), masters = new LinkedHashMap<>(), courses = new LinkedHashMap<>(),
            plates = new LinkedHashMap<>(), musics = new LinkedHashMap<>(), pieces = new LinkedHashMap<>(), works = new LinkedHashMap<>(),
            banners = new LinkedHashMap<>(), dict = new HashMap<>(), progress = new LinkedHashMap<>(), auths = new HashMap<>(), im = new HashMap<>();
    final List<JsonObject> comments = new ArrayList<>(), msgs = new ArrayList<>(), notices = new ArrayList<>(), orders = new ArrayList<>();
    /** Likes and follows as "userId|kind|targetId": lw/lc/lp/lm like a work/course/piece/collection, fu/fm follow a member/master. */
    final Set<String> rel = new LinkedHashSet<>();
    final Set<String> devices = new HashSet<>(), qiniuTokens = new HashSet<>(), noticeRead = new HashSet<>();
    final Map<String, String> tokens = new HashMap<>(), smsSent = new HashMap<>();
    final Map<String, Long> smsTime = new HashMap<>();
    final Map<String, LinkedList<String>> recent = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    JsonObject version;
    long seq = 1000;
    final Random rnd = new Random();

    @SuppressWarnings("unchecked")
    Api(String base, String seedText) {
        this.base = base;
        JsonObject seed = JsonParser.parseString(seedText.replace("$B/", base)).getAsJsonObject();
        Object[][] tables = {{"users", users}, {"masters", masters}, {"courses", courses}, {"plates", plates}, {"musics", musics},
                {"pieces", pieces}, {"works", works}, {"banners", banners}};
        for (Object[] t : tables)
            for (JsonElement e : seed.getAsJsonArray((String) t[0]))
                ((Map<String, JsonObject>) t[1]).put(s(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("comments")) comments.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("notices")) notices.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("devices")) devices.add(e.getAsString());
        for (JsonElement e : seed.getAsJsonArray("follows")) rel.add(e.getAsString());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("dict").entrySet()) dict.put(e.getKey(), e.getValue().getAsJsonObject());
        version = seed.getAsJsonObject("version");
        routes();
    }

    // ---------------------------------------------------------------- helpers

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static double d(JsonObject o, String k) { String v = s(o, k); return v.isEmpty() ? 0 : Double.parseDouble(v); }

    static int n(String v, int def) {
        try { return Integer.parseInt(v.trim()); } catch (RuntimeException e) { return def; }
    }

    /** Adds one to a counter; answers null, as the counting endpoints do. */
    static Object inc(JsonObject o, String k) { o.addProperty(k, (long) d(o, k) + 1); return null; }

    static JsonArray arr(Stream<JsonObject> st) { JsonArray a = new JsonArray(); st.forEach(a::add); return a; }

    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    String id() { return String.valueOf(++seq); }

    static <T> List<T> rev(Collection<T> c) { List<T> l = new ArrayList<>(c); Collections.reverse(l); return l; }

    static boolean like(String text, String key) { return text.toLowerCase().contains(key.toLowerCase()); }

    JsonObject get(Map<String, JsonObject> m, String id) {
        JsonObject x = m.get(id);
        if (x == null) throw new Fail(500, "数据不存在");
        return x;
    }

    /** The user the token header names, or null. */
    JsonObject opt(Req r) { String uid = r.token == null ? null : tokens.get(r.token); return uid == null ? null : users.get(uid); }

    /** The user the token header names; a guest gets code 403, which the app turns into re-login. */
    JsonObject me(Req r) {
        JsonObject u = opt(r);
        if (u == null) throw new Fail(403, "请登录");
        return u;
    }

    String vid(Req r) { JsonObject u = opt(r); return u == null ? "" : s(u, "id"); }

    /** MyBatis-style page of the list, honouring current and size. */
    JsonObject page(Req r, Stream<JsonObject> st) {
        List<JsonObject> all = st.collect(Collectors.toList());
        int cur = Math.max(1, n(r.p("current"), 1)), size = n(r.p("size"), 10);
        if (size <= 0) size = 10;
        JsonArray rec = arr(all.stream().skip((long) (cur - 1) * size).limit(size));
        return o("records", rec, "total", all.size(), "size", size, "current", cur, "pages", (all.size() + size - 1) / size);
    }

    JsonArray slice(Req r, Stream<JsonObject> st) { return page(r, st).getAsJsonArray("records"); }

    static List<JsonObject> list(Collection<JsonObject> c, Predicate<JsonObject> f) { return c.stream().filter(f).collect(Collectors.toList()); }

    boolean has(String uid, String kind, String t) { return rel.contains(uid + "|" + kind + "|" + t); }

    int count(String kind, String t) { String suf = "|" + kind + "|" + t; return (int) rel.stream().filter(x -> x.endsWith(suf)).count(); }

    /** Targets of one kind the user chose, newest first. */
    List<String> targets(String uid, String kind) {
        String pre = uid + "|" + kind + "|";
        return rev(rel.stream().filter(x -> x.startsWith(pre)).map(x -> x.substring(pre.length())).collect(Collectors.toList()));
    }

    boolean toggle(String uid, String kind, String t) {
        String key = uid + "|" + kind + "|" + t;
        if (rel.remove(key)) return false;
        rel.add(key);
        return true;
    }

    String token(JsonObject u) { String t = UUID.randomUUID().toString().replace("-", ""); tokens.put(t, s(u, "id")); return t; }

    JsonObject userBy(String key, String value) {
        if (value.isEmpty()) return null;
        return users.values().stream().filter(u -> value.equals(s(u, key))).findFirst().orElse(null);
    }

    JsonObject newUser(String key, String value, String nick, String avatar) {
        String id = id();
        JsonObject u = o("id", id, key, value, "nickName", nick, "avatar", avatar.isEmpty() ? base + "img/avatar" + id + ".png" : avatar,
                "identity", 0, "detail", new JsonObject());
        users.put(id, u);
        return u;
    }

    void checkCode(String mobile, String code) {
        Long t = smsTime.get(mobile);
        if (t == null || !code.equals(smsSent.get(mobile)) || System.currentTimeMillis() - t > 5 * 60_000) throw new Fail(500, "验证码错误");
        smsTime.remove(mobile);
    }

    boolean bought(String uid, String kind, String t) {
        return orders.stream().anyMatch(x -> x.get("paid").getAsBoolean() && uid.equals(s(x, "memberId")) && kind.equals(s(x, "kind")) && t.equals(s(x, "targetId")));
    }

    List<JsonObject> paidOrders(String uid, String kind) {
        return rev(list(orders, x -> x.get("paid").getAsBoolean() && uid.equals(s(x, "memberId")) && kind.equals(s(x, "kind"))));
    }

    boolean isPublic(JsonObject w) { return d(w, "status") == 2 && d(w, "applyStatus") == 1; }

    List<JsonObject> comments(String kind, String t) { return list(comments, c -> kind.equals(s(c, "kind")) && t.equals(s(c, "targetId"))); }

    // ---------------------------------------------------------------- views (shaped as the app's json/business parsers read them)

    JsonObject member(String id, String v) {
        JsonObject u = users.get(id);
        if (u == null) return new JsonObject();
        JsonObject x = u.deepCopy();
        x.remove("wxId");
        if (!id.equals(v)) x.remove("mobile");
        x.addProperty("fsNum", count("fu", id));
        x.addProperty("gzNum", targets(id, "fu").size() + targets(id, "fm").size());
        x.addProperty("zpNum", list(works.values(), w -> id.equals(s(w, "memberId")) && isPublic(w)).size());
        x.addProperty("ifGz", has(v, "fu", id) ? 1 : 0);
        return x;
    }

    JsonObject work(JsonObject w, String v) {
        JsonObject x = w.deepCopy(), u = member(s(w, "memberId"), v);
        String id = s(w, "id");
        for (String k : new String[]{"avatar", "nickName", "identity", "fsNum"}) if (u.has(k)) x.add(k, u.get(k));
        x.addProperty("ifGz", has(v, "fu", s(w, "memberId")));
        x.addProperty("thumbsNum", count("lw", id));
        x.addProperty("isThumbs", has(v, "lw", id));
        x.addProperty("commentNum", comments("w", id).size());
        return x;
    }

    JsonObject master(JsonObject m, String v) {
        JsonObject x = m.deepCopy();
        x.addProperty("masterId", s(m, "id"));
        x.addProperty("fsNum", count("fm", s(m, "id")));
        x.addProperty("isGz", has(v, "fm", s(m, "id")) ? 1 : 0);
        return x;
    }

    JsonObject course(JsonObject c, String v) {
        JsonObject x = c.deepCopy(), m = masters.get(s(c, "masterId"));
        String id = s(c, "id");
        x.remove("chapters");
        x.addProperty("chapterNum", c.getAsJsonArray("chapters").size());
        x.addProperty("inNum", list(orders, o -> o.get("paid").getAsBoolean() && id.equals(s(o, "targetId")) && "course".equals(s(o, "kind"))).size());
        x.addProperty("learnNum", progress.values().stream().filter(p -> id.equals(s(p, "courseId"))).map(p -> s(p, "memberId")).distinct().count());
        x.addProperty("commentNum", comments("c", id).size());
        x.addProperty("thumbsNum", count("lc", id));
        x.addProperty("isThumbs", has(v, "lc", id));
        x.addProperty("isPay", d(c, "salePrice") > 0 ? 1 : 0);
        x.addProperty("ifBuy", bought(v, "course", id));
        if (m != null) x.add("master", master(m, v));
        x.addProperty("ifGzMaster", m != null && has(v, "fm", s(m, "id")));
        return x;
    }

    JsonArray chapters(JsonObject c, String v) {
        String id = s(c, "id");
        boolean open = d(c, "salePrice") <= 0 || bought(v, "course", id);
        JsonArray a = new JsonArray();
        for (JsonElement e : c.getAsJsonArray("chapters")) {
            JsonObject x = e.getAsJsonObject().deepCopy(), pg = progress.get(v + "|" + s(x, "id"));
            String cid = s(x, "id");
            x.addProperty("courseId", id);
            x.addProperty("isLock", open || x.has("free") && x.get("free").getAsBoolean() ? 0 : 1);
            x.addProperty("isMidi", s(x, "midiUrl").isEmpty() ? 0 : 1);
            x.addProperty("isSee", x.has("trial") && x.get("trial").getAsBoolean() ? 1 : 0);
            x.addProperty("lookNum", progress.keySet().stream().filter(k -> k.endsWith("|" + cid)).count());
            if (pg != null) x.add("progress", pg);
            a.add(x);
        }
        return a;
    }

    JsonObject plate(JsonObject p, String v) {
        double price = d(p, "salePrice");
        return o("id", s(p, "id"), "name", s(p, "name"), "salePrice", price, "ifPay", price > 0 && !bought(v, "plate", s(p, "id")) ? 1 : 0);
    }

    String plateOf(JsonObject piece) { return s(musics.get(s(piece, "musicId")), "plateId"); }

    /** A paid plate's pieces are only for its buyer. */
    void checkPlate(String plateId, String v) {
        if (d(get(plates, plateId), "salePrice") > 0 && !bought(v, "plate", plateId)) throw new Fail(500, "购买曲库后才能查看");
    }

    JsonObject piece(JsonObject p, String v) {
        JsonObject x = p.deepCopy(), m = musics.get(s(p, "musicId"));
        String id = s(p, "id");
        x.addProperty("isLike", has(v, "lp", id) ? 1 : 0);
        x.addProperty("likeNum", count("lp", id));
        x.addProperty("commentNum", comments("p", id).size());
        x.add("author", o("name", s(p, "authorName")));
        if (m != null) x.add("music", o("name", s(m, "name"), "plate", plate(get(plates, s(m, "plateId")), v)));
        return x;
    }

    JsonObject lib(JsonObject m, String v) {
        JsonObject x = m.deepCopy();
        String id = s(m, "id");
        x.addProperty("commentNum", comments("m", id).size());
        x.addProperty("thumbsNum", count("lm", id));
        x.addProperty("isThumbs", has(v, "lm", id) ? 1 : 0);
        return x;
    }

    JsonObject comment(JsonObject c) {
        JsonObject x = c.deepCopy(), u = users.get(s(c, "memberId"));
        x.addProperty("nickName", s(u, "nickName"));
        x.addProperty("avatar", s(u, "avatar"));
        if (x.has("replyList")) x.add("replyList", arr(stream(x.getAsJsonArray("replyList")).map(this::comment)));
        if (x.has("targetUserId")) x.add("targetUser", o("id", s(c, "targetUserId"), "nickName", s(users.get(s(c, "targetUserId")), "nickName")));
        return x;
    }

    static Stream<JsonObject> stream(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        a.forEach(e -> l.add(e.getAsJsonObject()));
        return l.stream();
    }

    JsonObject msg(JsonObject m) {
        JsonObject x = m.deepCopy(), u = users.get(s(m, "from"));
        x.addProperty("nickName", s(u, "nickName"));
        x.addProperty("avatar", s(u, "avatar"));
        return x;
    }

    JsonObject order(JsonObject o) {
        String t = s(o, "targetId");
        JsonObject x = o("id", s(o, "id"), "payTime", s(o, "payTime"), "totalPrice", d(o, "totalPrice"), "payType", s(o, "payType"));
        if ("course".equals(s(o, "kind"))) {
            JsonObject c = courses.get(t), m = masters.get(s(c, "masterId"));
            return merge(x, o("courseId", t, "courseName", s(c, "name"), "courseCover", s(c, "cover"), "masterName", s(m, "name"), "masterCover", s(m, "cover")));
        }
        return merge(x, o("plateId", t, "plateName", s(plates.get(t), "name")));
    }

    static JsonObject merge(JsonObject a, JsonObject b) { b.entrySet().forEach(e -> a.add(e.getKey(), e.getValue())); return a; }

    // ---------------------------------------------------------------- shared actions

    /** Comment kinds: w work, c course, p piece, m collection; their lb in the message centre is 1..4. */
    Map<String, JsonObject> table(String kind) {
        return "w".equals(kind) ? works : "c".equals(kind) ? courses : "p".equals(kind) ? pieces : musics;
    }

    String owner(String kind, String t) {
        JsonObject x = table(kind).get(t);
        if ("c".equals(kind)) return s(masters.get(s(x, "masterId")), "memberId");
        if ("p".equals(kind)) return s(musics.get(s(x, "musicId")), "memberId");
        return s(x, "memberId");
    }

    void notify(String to, String from, String type, String kind, int lx, String t, String sub) {
        if (to.isEmpty() || to.equals(from)) return;
        msgs.add(o("id", id(), "to", to, "from", from, "type", type, "lb", "wcpm".indexOf(kind) + 1, "lx", lx, "targetId", t,
                "sub", sub, "cover", s(table(kind).get(t), "cover"), "createTime", now(), "isRead", 0));
    }

    Object commentPage(Req r, String kind, String t) { return page(r, rev(comments(kind, t)).stream().map(this::comment)); }

    Object addComment(Req r, String kind, String t) {
        String uid = s(me(r), "id");
        JsonObject x = get(table(kind), t);
        if (r.p("sub").isEmpty()) throw new Fail(500, "评论内容不能为空");
        if ("c".equals(kind) && d(x, "salePrice") > 0 && !bought(uid, "course", t)) throw new Fail(500, "购买课程后才能评论");
        JsonObject c = o("id", id(), "kind", kind, "targetId", t, "memberId", uid, "sub", r.p("sub"), "createTime", now(), "replyList", new JsonArray());
        comments.add(c);
        notify(owner(kind, t), uid, "c", kind, 1, t, r.p("sub"));
        return comment(c);
    }

    Object reply(Req r, String kind) {
        String uid = s(me(r), "id"), cid = r.p("commentId");
        JsonObject c = comments.stream().filter(x -> cid.equals(s(x, "id")) && kind.equals(s(x, "kind"))).findFirst().orElseThrow(() -> new Fail(500, "评论不存在"));
        if (r.p("content").isEmpty()) throw new Fail(500, "回复内容不能为空");
        String to = r.p("targetId").isEmpty() ? s(c, "memberId") : r.p("targetId");
        JsonObject x = o("id", id(), "commentId", cid, "memberId", uid, "sub", r.p("content"), "createTime", now(), "targetUserId", to);
        c.getAsJsonArray("replyList").add(x);
        notify(to, uid, "c", kind, 2, s(c, "targetId"), r.p("content"));
        return comment(x);
    }

    Object like(Req r, String kind, String t) {
        String uid = s(me(r), "id");
        get(table(kind), t);
        boolean on = toggle(uid, "l" + kind, t);
        if (on) notify(owner(kind, t), uid, "t", kind, 0, t, "");
        return o("state", on ? 1 : 0, "num", count("l" + kind, t));
    }

    Object follow(Req r, String kind, String t) {
        String uid = s(me(r), "id");
        get("fu".equals(kind) ? users : masters, t);
        if ("fu".equals(kind) && uid.equals(t)) throw new Fail(500, "不能关注自己");
        boolean on = toggle(uid, kind, t);
        return o("state", on ? 1 : 0, "num", count(kind, t));
    }

    /** Creates an order. Zero price or already bought: enrolled at once, code "success"; else unpaid until markPaid. */
    Object pay(Req r, String kind, String t) {
        String uid = s(me(r), "id");
        JsonObject item = get("course".equals(kind) ? courses : plates, t);
        double price = d(item, "salePrice");
        if (bought(uid, kind, t)) return o("code", "success");
        JsonObject ord = o("id", id(), "memberId", uid, "kind", kind, "targetId", t, "totalPrice", price, "payType", r.p("payType"),
                "paid", price <= 0, "payTime", price <= 0 ? now() : "", "createTime", now());
        orders.add(ord);
        if (price <= 0) return o("code", "success");
        String nonce = Long.toHexString(rnd.nextLong());
        // Alipay and WeChat Pay expect these parameters to be signed with the merchant's key; here
        // each sign is only random hex.
        if ("2".equals(r.p("payType")))
            return o("code", "aliPay", "body", "app_id=2021000000000000&method=alipay.trade.app.pay&out_trade_no=" + s(ord, "id")
                    + "&total_amount=" + price + "&subject=" + s(item, "name") + "&sign=" + nonce);
        return o("code", "wxPay", "body", o("appId", "wx0000000000000000", "partnerId", "1900000000", "prepayId", "wx" + s(ord, "id"),
                "packageValue", "Sign=WXPay", "nonceStr", nonce, "timeStamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", nonce.toUpperCase()));
    }

    String qiniuToken() {
        String policy = "{\"scope\":\"cet\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        // A Qiniu upload token has the form access key, HMAC-SHA1 signature of the encoded policy,
        // encoded policy; here the middle part is random hex, not a signature.
        String t = "cetak:" + Long.toHexString(rnd.nextLong()) + ":" + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        qiniuTokens.add(t);
        return t;
    }

    JsonObject uploadAuth(String ext) {
        return o("visitUrl", base + "cdn", "path", "works/" + id() + (ext.isEmpty() ? "" : "." + ext.replace("\"", "").trim()), "token", qiniuToken());
    }

    String store(String dir, String name, byte[] data) {
        String path = dir + "/" + name;
        files.put(path, data);
        return base + path;
    }

    static String ext(String name) { int i = name == null ? -1 : name.lastIndexOf('.'); return i < 0 ? "" : name.substring(i); }

    JsonObject login(JsonObject u) { return o("token", token(u), "wxId", s(u, "wxId"), "hashAccount", !s(u, "mobile").isEmpty()); }

    JsonObject auth(Req r, String kind) { return auths.get(s(me(r), "id") + "|" + kind); }

    Object submitAuth(Req r, String kind) {
        JsonObject x = o("status", 0, "approveDetail", "", "createTime", now());
        r.p.forEach((k, v) -> x.addProperty(k, v));
        auths.put(s(me(r), "id") + "|" + kind, x);
        return x;
    }

    JsonObject imUser(String memberId) {
        return im.computeIfAbsent(memberId, k -> o("id", id(), "memberId", k, "username", "cet_" + k,
                "password", UUID.nameUUIDFromBytes(("im|" + k).getBytes()).toString().substring(0, 16), "uuid", UUID.randomUUID().toString()));
    }

    List<JsonObject> musicPieces(String plateId, String musicId) {
        return list(pieces.values(), p -> (plateId.isEmpty() || plateId.equals(plateOf(p))) && (musicId.isEmpty() || musicId.equals(s(p, "musicId"))));
    }

    static List<JsonObject> hot(List<JsonObject> l, String key) {
        return l.stream().sorted(Comparator.comparingDouble(x -> -d(x, key))).limit(10).collect(Collectors.toList());
    }

    List<JsonObject> feed(Collection<String> memberIds, Collection<String> masterIds, String v) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject w : works.values()) if (isPublic(w) && memberIds.contains(s(w, "memberId")))
            all.add(o("lb", 1, "works", work(w, v), "t", s(w, "createTime")));
        for (JsonObject c : courses.values()) if (masterIds.contains(s(c, "masterId")))
            all.add(o("lb", 2, "course", course(c, v), "t", s(c, "createTime")));
        all.sort(Comparator.comparing((JsonObject x) -> s(x, "t")).reversed());
        return all;
    }

    JsonObject myWork(Req r, String id) {
        JsonObject w = get(works, id);
        if (!s(me(r), "id").equals(s(w, "memberId"))) throw new Fail(500, "无权操作");
        return w;
    }

    void setStatus(JsonObject w, String status) {
        w.addProperty("status", n(status, 1));
        if (n(status, 1) == 2) { w.addProperty("applyStatus", 0); w.addProperty("approvalDesc", ""); }
    }

    // ---------------------------------------------------------------- the endpoint table

    void P(String path, H h) { routes.put("POST " + path, h); }

    void G(String path, H h) { routes.put("GET " + path, h); }

    void routes() {
        // AuthApi
        P("/ejy/Partner/mobile/getOrg", r -> auth(r, "org"));
        P("/ejy/Partner/mobile/getMaster", r -> auth(r, "master"));
        P("/ejy/Partner/mobile/subOrg", r -> submitAuth(r, "org"));
        P("/ejy/Partner/mobile/subMaster", r -> submitAuth(r, "master"));

        // EaseImApi
        P("/ejy/Em/mobile/createrUser", r -> imUser(s(me(r), "id")));
        P("/ejy/Em/mobile/getUserNameList", r -> {
            List<String> names = Arrays.asList(r.p("names").split(","));
            return arr(im.values().stream().filter(x -> names.contains(s(x, "username"))).map(x -> {
                JsonObject u = users.get(s(x, "memberId"));
                return o("username", s(x, "username"), "member", o("nickName", s(u, "nickName"), "avatar", s(u, "avatar")));
            }));
        });
        P("/ejy/Em/mobile/findById", r -> {
            me(r);
            JsonObject u = get(users, r.p("memberId")), x = imUser(r.p("memberId")).deepCopy();
            x.remove("password");
            x.add("member", o("nickName", s(u, "nickName"), "avatar", s(u, "avatar")));
            return x;
        });

        // FileApi (and the Qiniu upload host)
        P("/ejy/api/file/getQiNiuToken", r -> { me(r); return qiniuToken(); });
        P("/ejy/api/file/batchGetGeneralUploadAuth", r -> {
            me(r);
            JsonArray a = new JsonArray();
            if (r.body != null && r.body.isJsonArray()) r.body.getAsJsonArray().forEach(e -> a.add(uploadAuth(e.getAsString())));
            return new Raw(200, o("code", 200, "msg", "success", "resultData", a));
        });
        G("/ejy/api/file/getGeneralUploadAuth", r -> { me(r); return new Raw(200, o("code", 200, "msg", "success", "resultData", uploadAuth(r.p("suffix")))); });
        P("/ejy/api/file/upload", r -> {
            me(r);
            byte[] f = r.files.get("file");
            if (f == null) throw new Fail(500, "请选择文件");
            return store("files", id() + ext(r.fileNames.get("file")), f);
        });
        H qiniu = r -> {
            byte[] f = r.files.get("file");
            // Qiniu refuses an upload token past its deadline; this handler accepts any token this
            // instance issued and never reads the deadline.
            if (!qiniuTokens.contains(r.p("token")) || f == null) return new Raw(401, o("error", "bad token or no file"));
            // Qiniu answers with its own content hash of the file; here the hash is "Fq" plus
            // Java's array hash code, so it can repeat for different files.
            String hash = "Fq" + Integer.toHexString(Arrays.hashCode(f));
            String key = r.p("key").isEmpty() ? hash : r.p("key");
            store("cdn", key, f);
            return new Raw(200, o("key", key, "hash", hash));
        };
        P("/qiniu/upload", qiniu);
        P("/", qiniu);

        // MusicCircleApi
        P("/ejy/Works/mobile/myGzPages", r -> {
            String uid = s(me(r), "id");
            return slice(r, feed(targets(uid, "fu"), targets(uid, "fm"), uid).stream());
        });
        P("/ejy/Works/mobile/commentPage", r -> commentPage(r, "w", r.p("id")));
        P("/ejy/Works/mobile/reply", r -> reply(r, "w"));
        P("/ejy/Works/mobile/worksPage", r -> page(r, rev(works.values()).stream()
                .filter(w -> isPublic(w) && like(s(w, "title"), r.p("keyword"))).map(w -> work(w, vid(r)))));
        P("/ejy/Works/mobile/userList", r -> arr(users.values().stream()
                .filter(u -> works.values().stream().anyMatch(w -> isPublic(w) && s(u, "id").equals(s(w, "memberId"))))
                .map(u -> member(s(u, "id"), vid(r))).sorted(Comparator.comparingDouble(x -> -d(x, "fsNum"))).limit(10)));
        P("/ejy/Works/mobile/worksList", r -> arr(rev(works.values()).stream().filter(this::isPublic).map(w -> work(w, vid(r)))
                .sorted(Comparator.comparingDouble(x -> -d(x, "playNum") - d(x, "thumbsNum"))).limit(10)));
        P("/ejy/Works/mobile/doThumbs", r -> like(r, "w", r.p("id")));
        P("/ejy/Course/mobile/doThumbs", r -> like(r, "c", r.p("id")));
        P("/ejy/Works/mobile/addPlayLog", r -> inc(get(works, r.p("id")), "playNum"));
        P("/ejy/Works/mobile/detail", r -> work(get(works, r.p("id")), vid(r)));
        P("/ejy/Works/mobile/taWorksPages", r -> page(r, rev(works.values()).stream()
                .filter(w -> isPublic(w) && r.p("memberId").equals(s(w, "memberId"))).map(w -> work(w, vid(r)))));
        P("/ejy/Works/mobile/doComment", r -> addComment(r, "w", r.p("id")));

        // MusicHallApi
        P("/ejy/Course/mobile/commentPage", r -> commentPage(r, "c", r.p("id")));
        P("/ejy/Course/mobile/reply", r -> reply(r, "c"));
        P("/ejy/Course/mobile/doComment", r -> addComment(r, "c", r.p("id")));
        P("/ejy/Course/mobile/detail", r -> course(get(courses, r.p("id")), vid(r)));
        G("/ejy/AccountLogin/mobile/mastertList", r -> slice(r, masters.values().stream()
                .filter(m -> like(s(m, "name"), r.p("name"))).map(m -> master(m, vid(r)))));
        P("/ejy/Course/mobile/tapBanner", r -> inc(get(banners, r.p("id")), "clicks"));
        P("/ejy/Course/mobile/bannerList", r -> arr(banners.values().stream().filter(b -> r.p("location").equals(s(b, "location"))
                && (r.p("plate").isEmpty() || r.p("plate").equals(s(b, "plate"))))));
        P("/ejy/Course/mobile/coursePage", r -> page(r, rev(courses.values()).stream()
                .filter(c -> like(s(c, "name"), r.p("keyword"))).map(c -> course(c, vid(r)))));
        P("/ejy/Course/mobile/targetPage", r -> page(r, rev(courses.values()).stream()
                .filter(c -> r.p("masterId").equals(s(c, "masterId"))).map(c -> course(c, vid(r)))));
        P("/ejy/AccountLogin/mobile/memberHotList", r -> arr(masters.values().stream().map(m -> master(m, vid(r)))
                .sorted(Comparator.comparingDouble(x -> -d(x, "fsNum"))).limit(10)));
        P("/ejy/Course/mobile/courseHotList", r -> arr(hot(courses.values().stream().map(c -> course(c, vid(r))).collect(Collectors.toList()), "playNum").stream()));
        P("/ejy/Course/mobile/pushLog", r -> {
            String uid = s(me(r), "id");
            JsonObject c = get(courses, r.p("courseId"));
            if (stream(c.getAsJsonArray("chapters")).noneMatch(x -> r.p("chapterId").equals(s(x, "id")))) throw new Fail(500, "章节不存在");
            JsonObject p = progress.computeIfAbsent(uid + "|" + r.p("chapterId"), k -> o("memberId", uid, "courseId", s(c, "id"), "playNum", 0));
            p.addProperty("second", n(r.p("second"), 0));
            p.addProperty("state", n(r.p("state"), 0));
            if (n(r.p("state"), 0) == 1) inc(p, "playNum");
            return null;
        });
        P("/ejy/Course/mobile/addPlayNum", r -> inc(get(courses, r.p("id")), "playNum"));
        P("/ejy/Course/mobile/masterInfo", r -> master(get(masters, r.p("masterId")), vid(r)));
        P("/ejy/Course/mobile/doGz", r -> follow(r, "fm", r.p("masterId")));
        P("/ejy/Course/mobile/payCourse", r -> pay(r, "course", r.p("id")));
        P("/ejy/Course/mobile/chapterList", r -> chapters(get(courses, r.p("id")), vid(r)));

        // MusicLibApi
        P("/ejy/Music/mobile/querySearch", r -> arr(r.p("keyword").isEmpty() ? Stream.empty() : pieces.values().stream()
                .filter(p -> like(s(p, "title") + " " + s(p, "authorName") + " " + s(musics.get(s(p, "musicId")), "name"), r.p("keyword")))
                .map(p -> piece(p, vid(r)))));
        P("/ejy/Music/mobile/chapterTenList", r -> arr(hot(musicPieces(r.p("plateId"), ""), "playNum").stream().map(p -> piece(p, vid(r)))));
        P("/ejy/Music/mobile/musicTenList", r -> arr(hot(list(musics.values(), m -> r.p("plateId").equals(s(m, "plateId"))), "playNum").stream().map(m -> lib(m, vid(r)))));
        P("/ejy/Music/mobile/moreChapterPages", r -> page(r, musicPieces(r.p("plateId"), r.p("musicId")).stream().map(p -> piece(p, vid(r)))));
        P("/ejy/Music/mobile/moreMusicPages", r -> page(r, musics.values().stream()
                .filter(m -> r.p("plateId").equals(s(m, "plateId"))).map(m -> lib(m, vid(r)))));
        P("/ejy/Music/mobile/chapterDetail", r -> {
            JsonObject p = get(pieces, r.p("id"));
            checkPlate(plateOf(p), vid(r));
            return piece(p, vid(r));
        });
        G("/ejy/Music/mobile/musicDetail", r -> lib(get(musics, r.p("musicId")), vid(r)));
        P("/ejy/Music/mobile/queryById", r -> {
            JsonObject m = get(musics, r.p("musicId"));
            checkPlate(s(m, "plateId"), vid(r));
            return arr(musicPieces("", s(m, "id")).stream().map(p -> piece(p, vid(r))));
        });
        P("/ejy/Music/mobile/doThumbs", r -> like(r, "m", r.p("musicId")));
        P("/ejy/Music/mobile/doLike", r -> like(r, "p", r.p("musicChapterId")));
        P("/ejy/Music/mobile/commentChapterPage", r -> commentPage(r, "p", r.p("musicChapterId").isEmpty() ? r.p("id") : r.p("musicChapterId")));
        P("/ejy/Music/mobile/commentMusicPage", r -> commentPage(r, "m", r.p("musicId")));
        P("/ejy/Music/mobile/chapterReply", r -> reply(r, "p"));
        P("/ejy/Music/mobile/musicReply", r -> reply(r, "m"));
        P("/ejy/Music/mobile/doChapterComment", r -> addComment(r, "p", r.p("musicChapterId").isEmpty() ? r.p("id") : r.p("musicChapterId")));
        P("/ejy/Music/mobile/doMusicComment", r -> addComment(r, "m", r.p("musicId")));
        P("/ejy/Music/mobile/ifOrg", r -> n(s(opt(r), "identity"), 0) == 1 ? "Y" : "N");
        P("/ejy/Music/mobile/payPlate", r -> pay(r, "plate", r.p("plateId")));
        P("/ejy/Music/mobile/ifPay", r -> plate(get(plates, r.p("plateId")), vid(r)));
        P("/ejy/Music/mobile/plateList", r -> arr(plates.values().stream().map(p -> o("id", s(p, "id"), "name", s(p, "name")))));
        P("/ejy/Music/mobile/pushLog", r -> {
            String uid = s(me(r), "id");
            JsonObject p = get(pieces, r.p("musicChapterId")), m = musics.get(s(p, "musicId"));
            LinkedList<String> l = recent.computeIfAbsent(uid, k -> new LinkedList<>());
            l.remove(s(p, "id"));
            l.addFirst(s(p, "id"));
            inc(p, "playNum");
            return m == null ? null : inc(m, "playNum");
        });

        // NewsApi
        P("/ejy/Msg/mobile/count", r -> {
            String uid = s(me(r), "id");
            return o("noteNum", notices.stream().filter(x -> !noticeRead.contains(uid + "|" + s(x, "id"))).count(),
                    "commentNum", myMsgs(uid, "c").stream().filter(x -> d(x, "isRead") == 0).count(),
                    "thumbsNum", myMsgs(uid, "t").stream().filter(x -> d(x, "isRead") == 0).count());
        });
        P("/ejy/Msg/mobile/commentPages", r -> page(r, myMsgs(s(me(r), "id"), "c").stream().map(this::msg)));
        P("/ejy/Msg/mobile/thumbsPages", r -> page(r, myMsgs(s(me(r), "id"), "t").stream().map(this::msg)));
        P("/ejy/Msg/mobile/notePages", r -> {
            String uid = s(me(r), "id");
            return page(r, rev(notices).stream().map(x -> merge(x.deepCopy(), o("isRead", noticeRead.contains(uid + "|" + s(x, "id")) ? 1 : 0))));
        });
        P("/ejy/Msg/mobile/redAllNote", r -> { String uid = s(me(r), "id"); notices.forEach(x -> noticeRead.add(uid + "|" + s(x, "id"))); return null; });
        P("/ejy/Msg/mobile/redComment", r -> {
            myMsgs(s(me(r), "id"), "c").stream().filter(x -> r.p("id").equals(s(x, "id"))).forEach(x -> x.addProperty("isRead", 1));
            return null;
        });
        P("/ejy/Msg/mobile/redAllThumbs", r -> { myMsgs(s(me(r), "id"), "t").forEach(x -> x.addProperty("isRead", 1)); return null; });

        // UserApi
        G("/ejy/sys/mobile/getDevice", r -> new Raw(200, o("code", 200, "msg", "success", "data", devices.contains(r.p("deviceNum")))));
        P("/ejy/AccountLogin/mobile/getSmsCode", r -> {
            String mobile = r.p("mobile");
            if (!mobile.matches("1\\d{10}")) throw new Fail(500, "手机号格式不正确");
            String code = String.format("%04d", rnd.nextInt(10000));
            smsSent.put(mobile, code);
            smsTime.put(mobile, System.currentTimeMillis());
            System.out.println("[sms] " + mobile + ": 您的验证码是 " + code + "，5分钟内有效");
            return new Raw(200, o("code", 200, "msg", "发送成功"));
        });
        P("/ejy/api/app/getVersion", r -> version);
        P("/ejy/api/app/getDict", r -> s(dict.get(r.p("code")), "cnts"));
        P("/ejy/XyData/mobile/getCode", r -> dict.get(r.p("code")));
        P("/ejy/AccountLogin/mobile/mine", r -> { JsonObject u = me(r), x = member(s(u, "id"), s(u, "id")); x.addProperty("wxId", s(u, "wxId")); return x; });
        P("/ejy/AccountLogin/mobile/bindWx", r -> {
            JsonObject u = me(r), other = userBy("wxId", r.p("openid"));
            if (r.p("openid").isEmpty() || other != null && other != u && !s(other, "mobile").isEmpty()) throw new Fail(500, "该微信已绑定其他账号");
            if (other != null && other != u) drop(s(other, "id"));
            u.addProperty("wxId", r.p("openid"));
            return o("token", r.token, "wxId", r.p("openid"), "hashAccount", true);
        });
        P("/ejy/AccountLogin/mobile/bindMobile", r -> {
            checkCode(r.p("mobile"), r.p("validCode"));
            JsonObject u = userBy("mobile", r.p("mobile")), wx = userBy("wxId", r.p("wxId"));
            if (u == null && wx != null) wx.addProperty("mobile", r.p("mobile"));
            else if (u == null) u = newUser("mobile", r.p("mobile"), "琴友" + r.p("mobile").substring(7), "");
            if (u != null && wx != null && wx != u) drop(s(wx, "id"));
            if (u != null && !r.p("wxId").isEmpty()) u.addProperty("wxId", r.p("wxId"));
            return login(u != null ? u : wx);
        });
        P("/ejy/AccountLogin/mobile/wxLogin", r -> {
            if (r.p("openid").isEmpty()) throw new Fail(500, "微信授权失败");
            JsonObject u = userBy("wxId", r.p("openid"));
            return login(u != null ? u : newUser("wxId", r.p("openid"), r.p("nickname"), r.p("avatar")));
        });
        P("/ejy/AccountLogin/mobile/codeLogin", r -> {
            checkCode(r.p("mobile"), r.p("validCode"));
            JsonObject u = userBy("mobile", r.p("mobile"));
            return login(u != null ? u : newUser("mobile", r.p("mobile"), "琴友" + r.p("mobile").substring(7), ""));
        });
        P("/ejy/AccountLogin/mobile/myCount", r -> member(s(me(r), "id"), vid(r)));
        P("/ejy/Works/mobile/myWorksPages", r -> {
            String uid = s(me(r), "id");
            return page(r, rev(works.values()).stream().filter(w -> uid.equals(s(w, "memberId")) && r.p("status").equals(s(w, "status"))
                    && (r.p("applyStatus").isEmpty() || !"2".equals(r.p("status")) || r.p("applyStatus").equals(s(w, "applyStatus"))))
                    .map(w -> work(w, uid)));
        });
        P("/ejy/Works/mobile/delWorks", r -> { works.remove(s(myWork(r, r.p("id")), "id")); return null; });
        P("/ejy/AccountLogin/mobile/gzPage", r -> {
            String uid = s(me(r), "id");
            List<JsonObject> l = new ArrayList<>();
            for (String t : targets(uid, "fm")) { JsonObject m = masters.get(t); l.add(o("id", t, "name", s(m, "name"), "avatar", s(m, "cover"), "autograph", s(m, "introduction"), "lb", 2)); }
            for (String t : targets(uid, "fu")) { JsonObject u = users.get(t); l.add(o("id", t, "name", s(u, "nickName"), "avatar", s(u, "avatar"), "autograph", s(u.getAsJsonObject("detail"), "autograph"), "lb", 1)); }
            return arr(l.stream());
        });
        P("/ejy/AccountLogin/mobile/upMember", r -> {
            JsonObject u = me(r), detail = u.getAsJsonObject("detail");
            for (String k : new String[]{"nickName", "avatar"}) if (r.p.containsKey(k)) u.addProperty(k, r.p(k));
            for (String k : new String[]{"gender", "birthday", "city", "autograph", "backgroundUrl"}) if (r.p.containsKey(k)) detail.addProperty(k, r.p(k));
            return member(s(u, "id"), s(u, "id"));
        });
        P("/ejy/AccountLogin/mobile/doEsc", r -> { drop(s(me(r), "id")); return null; });
        P("/ejy/Works/mobile/toUserInfo", r -> member(s(get(users, r.p("memberId")), "id"), vid(r)));
        P("/ejy/Works/mobile/targetGzPages", r -> {
            String mid = s(get(users, r.p("memberId")), "id");
            return slice(r, feed(Collections.singleton(mid), list(masters.values(), m -> mid.equals(s(m, "memberId"))).stream().map(m -> s(m, "id")).collect(Collectors.toList()), vid(r)).stream());
        });
        P("/ejy/AccountLogin/mobile/doGz", r -> follow(r, "fu", r.p("memberId")));
        P("/ejy/AccountLogin/mobile/fsPage", r -> {
            String uid = s(me(r), "id");
            return arr(rev(rel).stream().filter(x -> x.endsWith("|fu|" + uid)).map(x -> member(x.substring(0, x.indexOf('|')), uid)));
        });
        P("/ejy/Works/mobile/updateState", r -> { setStatus(myWork(r, r.p("id")), r.p("status")); return null; });
        P("/ejy/Works/mobile/pushWorks", r -> {
            String uid = s(me(r), "id");
            JsonObject w = r.p("id").isEmpty() ? null : myWork(r, r.p("id"));
            if (r.p("playUrl").isEmpty()) throw new Fail(500, "请上传作品视频");
            if (w == null) works.put((w = o("id", id(), "memberId", uid, "playNum", 0, "shareNum", 0, "createTime", now())).get("id").getAsString(), w);
            for (String k : new String[]{"title", "cover", "playUrl", "midiUrl"}) w.addProperty(k, r.p(k));
            w.addProperty("isMidi", n(r.p("isMidi"), 0));
            w.addProperty("second", n(r.p("second"), 0));
            setStatus(w, r.p("status"));
            return work(w, uid);
        });
        P("/ejy/AccountLogin/mobile/courseOrderList", r -> page(r, paidOrders(s(me(r), "id"), "course").stream().map(this::order)));
        P("/ejy/AccountLogin/mobile/plateOrderList", r -> page(r, paidOrders(s(me(r), "id"), "plate").stream().map(this::order)));
        P("/ejy/Course/mobile/myCoursePage", r -> {
            String uid = s(me(r), "id");
            return page(r, paidOrders(uid, "course").stream().map(x -> o("course", course(courses.get(s(x, "targetId")), uid))));
        });
        P("/ejy/Music/mobile/myPlate", r -> arr(paidOrders(s(me(r), "id"), "plate").stream().map(x -> plates.get(s(x, "targetId")))
                .map(p -> o("id", s(p, "id"), "name", s(p, "name")))));
        P("/ejy/Music/mobile/myCount", r -> {
            String uid = s(me(r), "id");
            return o("likeNum", targets(uid, "lp").size(), "playNum", recent.getOrDefault(uid, new LinkedList<>()).size(), "musicNum", targets(uid, "lm").size());
        });
        P("/ejy/Music/mobile/myPlayChapterPages", r -> {
            String uid = s(me(r), "id");
            return page(r, recent.getOrDefault(uid, new LinkedList<>()).stream().map(pieces::get).filter(Objects::nonNull).map(p -> piece(p, uid)));
        });
        P("/ejy/Music/mobile/myLikeMusicPages", r -> {
            String uid = s(me(r), "id");
            return page(r, targets(uid, "lm").stream().map(musics::get).filter(Objects::nonNull).map(m -> lib(m, uid)));
        });
        P("/ejy/Music/mobile/myLikeChapterPages", r -> {
            String uid = s(me(r), "id");
            return page(r, targets(uid, "lp").stream().map(pieces::get).filter(Objects::nonNull).map(p -> piece(p, uid)));
        });
    }

    List<JsonObject> myMsgs(String uid, String type) { return rev(list(msgs, x -> uid.equals(s(x, "to")) && type.equals(s(x, "type")))); }

    /** Removes an account: its sessions, works, likes and follows. */
    void drop(String uid) {
        users.remove(uid);
        tokens.values().removeIf(uid::equals);
        works.values().removeIf(w -> uid.equals(s(w, "memberId")));
        rel.removeIf(x -> x.startsWith(uid + "|") || x.endsWith("|fu|" + uid));
    }
}
