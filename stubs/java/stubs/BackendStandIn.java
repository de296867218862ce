package stubs;

/*
 * A stand-in for the app's backend, NOT the real server: written from the app's own calls
 * (app.net.ApiService and the /prod-api/... paths in the code). JDK HttpsServer on an ephemeral
 * 127.0.0.1 port, everything in memory, answers built only from what it was sent or what a test set.
 * TLS key: PKCS12 file named by system property backend.keystore (storepass changeit), made by the build.
 *
 * Java API (tests and the start command only):
 *   static BackendStandIn shared()            started once (per class loader), then reused
 *   String baseUrl()                          "https://backend.test:<port>" -> HudState.backendBaseUrl
 *   void reset()                              forget accounts, tokens, codes, stats, orders, settings, log
 *   void addAccount(String user, String pwd)  same as a /prod-api/register call
 *   void grantVip(String user, String vipUntil)   membership until then ("yyyy-MM-dd HH:mm:ss")
 *   void addCard(String code, String vipUntil)    makes a card code redeemable once for membership until then
 *   void payOrder(String orderNo)                 marks an order paid and grants its plan's days
 *                                                 (these three are the only ways to membership; by default
 *                                                 every card is refused and every order stays unpaid)
 *   void setAiQuota(String user, int remaining)   AI credits (0 unless set)
 *   void seedStats(String userId, String json)    fields merged into that player's stats answer
 *                                                 (e.g. {"hudProfile":{"vpip":25,"pfr":18}}, rateList,
 *                                                 actionCandidates/sizeTemplates for the decision snapshot)
 *   void set(String key, String dataJson)     "data" of content answers; keys: wpk.lines, dpzx.lines,
 *                                             wpk.safety, dpzx.safety, version, qr, courses, chapters,
 *                                             exercise, explain, announcement, notice
 *   String code(String key)                   code last issued for a captcha uuid or a phone/user
 *   int hands(String userId)                  hands counted for a player
 *   int count(String path)                    requests received on a path (no query), e.g. "/prod-api/login"
 *   String lastBody(String path)              body of the last such request
 *
 * Paths: POST /prod-api/login {username,password[,code,uuid][,deviceId,deviceType]} -> token + data(account);
 *   a new login revokes the account's older tokens (then HTTP 401 "账号已在其他设备登录，请重新登录");
 *   POST /prod-api/register, /prod-api/logout, /prod-api/updatePwd {newPassword,confirmPassword},
 *   /prod-api/resetPwd, /prod-api/email {phone,type}, form /prod-api/sms/login {phone,code,uuid};
 *   GET /prod-api/captcha/image?uuid= {uuid,img}; GET /prod-api/getInfo -> data {username,nickname,
 *   vipActive,vipUntil,expireDate,remainingDays,memberStatus,aiQuota{remaining}};
 *   GET /prod-api/wepoker/vip/levels -> data [{id,name,days,price}]; POST /prod-api/api/vip/orders
 *   {packageId,payType} -> data {orderNo,status:"UNPAID",...}; GET /prod-api/api/vip/orders/{no};
 *   POST /prod-api/api/vip/cards/redeem {code} -> data(account) once per added card, else refused;
 *   GET /prod-api/wepoker/games/stats?seatUserId=,
 *   /prod-api/dpzx/games/stats?seatUserId=, /prod-api/wepoker/games/stats/batch?seatUserIds=a,b;
 *   POST /prod-api/wepoker/games/roomData, /prod-api/api/hud/snapshots, /prod-api/dpzx/capture/events
 *   (data.statsEligible); AI: GET /prod-api/ai/quota, POST /prod-api/ai/summary,
 *   GET /prod-api/ai/summary/latest, GET /prod-api/ai/decision; POST /prod-api/wepoker/client/register
 *   -> data "<registrationId>"; content: /prod-api/{wpk|dpzx}/web-lines, /prod-api/wpk/web-safety,
 *   /prod-api/api/web-safety?gamePlatform=, /prod-api/api/app/version, /prod-api/api/customer/qrcode,
 *   /prod-api/api/courses[/{id}/chapters], /prod-api/api/hud/videos/{exercise|explain},
 *   /prod-api/api/messages/{announcement|notice}.
 * A hand counts once per player per handId/gameId/roundId found in a roomData/snapshot/capture body
 * (or per distinct body when none); players are objects with userId/uid/seatUserId/playerId.
 * Failures: bad or missing token -> HTTP 401 {code:401,msg}; refused requests -> HTTP 200 {code:500,msg}.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class BackendStandIn {
    private static BackendStandIn shared;
    private static final String LEVELS = "[{\"id\":1,\"name\":\"月度会员\",\"days\":30,\"price\":30},"
            + "{\"id\":2,\"name\":\"年度会员\",\"days\":365,\"price\":300}]";

    private final HttpsServer server;
    private final Map<String, String[]> accounts = new HashMap<>(); // user -> {password, vipUntil or null}
    private final Map<String, Integer> quota = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();     // live token -> user
    private final Map<String, String> revoked = new HashMap<>();    // token replaced by a newer login
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Set<String>> hands = new HashMap<>();
    private final Map<String, String> nicknames = new HashMap<>();
    private final Map<String, JSONObject> seeded = new HashMap<>();
    private final Map<String, JSONObject> summaries = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Map<String, String> cards = new HashMap<>();      // redeemable card code -> vipUntil
    private final Map<String, String> content = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<String, String> bodies = new HashMap<>();
    private final Random random = new Random();

    public static synchronized BackendStandIn shared() {
        if (shared == null) {
            try {
                shared = new BackendStandIn();
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in failed to start", e);
            }
        }
        return shared;
    }

    private BackendStandIn() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "https://backend.test:" + server.getAddress().getPort();
    }

    public synchronized void reset() {
        for (Map<?, ?> m : List.of(accounts, quota, tokens, revoked, codes, hands, nicknames, seeded,
                summaries, orders, cards, content, counts, bodies)) m.clear();
    }

    public synchronized void addAccount(String user, String password) {
        accounts.put(user, new String[]{password, null});
    }

    public synchronized void grantVip(String user, String vipUntil) {
        accounts.get(user)[1] = vipUntil;
    }

    public synchronized void addCard(String code, String vipUntil) {
        cards.put(code, vipUntil);
    }

    public synchronized void payOrder(String orderNo) throws Exception {
        JSONObject order = orders.get(orderNo).put("status", "PAID").put("paid", true);
        String[] account = accounts.get(order.getString("account"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long from = Math.max(System.currentTimeMillis(), account[1] == null ? 0 : format.parse(account[1]).getTime());
        account[1] = format.format(new java.util.Date(from + order.getInt("days") * 86_400_000L));
    }

    public synchronized void setAiQuota(String user, int remaining) {
        quota.put(user, remaining);
    }

    public synchronized void seedStats(String userId, String json) throws Exception {
        seeded.put(userId, new JSONObject(json));
    }

    public synchronized void set(String key, String dataJson) {
        content.put(key, dataJson);
    }

    public synchronized String code(String key) {
        return codes.get(key);
    }

    public synchronized int hands(String userId) {
        Set<String> h = hands.get(userId);
        return h == null ? 0 : h.size();
    }

    public synchronized int count(String path) {
        return counts.getOrDefault(path, 0);
    }

    public synchronized String lastBody(String path) {
        return bodies.get(path);
    }

    private void handle(HttpExchange ex) {
        try {
            String body = read(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if (body.length() > 0 && String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
                q.putAll(params(body));
            }
            JSONObject in = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
            Object[] answer;
            synchronized (this) {
                counts.merge(path, 1, Integer::sum);
                bodies.put(path, body);
                answer = route(ex, path, q, in, body);
            }
            byte[] out = answer[1].toString().getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders((Integer) answer[0], out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            try {
                byte[] out = ("{\"code\":500,\"msg\":\"" + e + "\"}").getBytes("UTF-8");
                ex.sendResponseHeaders(500, out.length);
                ex.getResponseBody().write(out);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private Object[] route(HttpExchange ex, String path, Map<String, String> q, JSONObject in, String body) throws Exception {
        String p = path.startsWith("/prod-api/") ? path.substring(9) : path;
        switch (p) {
            case "/login": {
                String user = in.optString("username");
                String uuid = in.optString("uuid");
                if (uuid.length() > 0 && !in.optString("code").equals(codes.remove(uuid))) return fail("验证码错误");
                String[] acc = accounts.get(user);
                if (acc == null || !acc[0].equals(in.optString("password"))) return fail("用户不存在/密码错误");
                return session(user);
            }
            case "/sms/login": {
                String phone = q.getOrDefault("phone", "");
                String code = q.getOrDefault("code", "");
                if (code.length() == 0 || !(code.equals(codes.get(phone)) || code.equals(codes.get(q.get("uuid"))))) return fail("验证码错误");
                if (!accounts.containsKey(phone)) return fail("账号不存在");
                codes.remove(phone);
                return session(phone);
            }
            case "/register": {
                String user = in.optString("username");
                if (user.length() == 0 || in.optString("password").length() == 0) return fail("账号和密码不能为空");
                if (accounts.containsKey(user)) return fail("账号已存在");
                addAccount(user, in.optString("password"));
                return ok(null);
            }
            case "/captcha/image": {
                String code = String.valueOf(1000 + random.nextInt(9000));
                codes.put(q.getOrDefault("uuid", ""), code);
                return new Object[]{200, new JSONObject().put("code", 200).put("msg", "操作成功")
                        .put("uuid", q.getOrDefault("uuid", "")).put("img", captcha(code))};
            }
            case "/email": {
                String phone = in.optString("phone");
                if (!accounts.containsKey(phone)) return fail("账号不存在");
                codes.put(phone, String.valueOf(100000 + random.nextInt(900000)));
                return ok(null);
            }
            case "/resetPwd": {
                String user = in.optString("username");
                String code = in.optString("code");
                if (!accounts.containsKey(user)) return fail("账号不存在");
                if (code.length() > 0 && !(code.equals(codes.get(user)) || code.equals(codes.get(in.optString("uuid"))))) return fail("验证码错误");
                if (in.optString("password").length() == 0) return fail("新密码不能为空");
                accounts.get(user)[0] = in.optString("password");
                tokens.values().removeIf(user::equals);
                return ok(null);
            }
            case "/wepoker/vip/levels":
                return ok(new JSONArray(LEVELS));
            case "/wepoker/client/register":
                return ok("reg-" + in.optString("deviceId"));
            case "/api/customer/qrcode":
                return ok(data("qr", "{}"));
            case "/api/app/version":
                return ok(data("version", new JSONObject().put("versionCode", Integer.parseInt(q.getOrDefault("versionCode", "0")))
                        .put("forceUpdate", false).put("url", "").toString()));
            case "/api/courses":
            case "/api/messages/announcement":
            case "/api/messages/notice":
                return ok(data(p.substring(p.lastIndexOf('/') + 1), "[]"));
            case "/wpk/web-lines":
            case "/dpzx/web-lines":
                return ok(data(p.substring(1, p.indexOf('/', 1)) + ".lines", "{}"));
            case "/wpk/web-safety":
                return ok(data("wpk.safety", "{}"));
            case "/api/web-safety":
                return ok(data(q.getOrDefault("gamePlatform", "wpk") + ".safety", "{}"));
        }
        String token = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        String user = tokens.get(token);
        if (user == null) {
            String msg = revoked.containsKey(token) ? "账号已在其他设备登录，请重新登录" : "登录状态已过期，请重新登录";
            return new Object[]{401, new JSONObject().put("code", 401).put("msg", msg)};
        }
        if (p.startsWith("/api/vip/orders/")) {
            JSONObject order = orders.get(p.substring(16));
            return order == null || !user.equals(order.optString("account")) ? fail("订单不存在") : ok(order);
        }
        if (p.startsWith("/api/courses/")) return ok(data("chapters", "[]"));
        switch (p) {
            case "/logout":
                tokens.remove(token);
                return ok(null);
            case "/getInfo":
                return ok(accountInfo(user));
            case "/updatePwd": {
                String pwd = in.optString("newPassword");
                if (pwd.length() == 0) return fail("新密码不能为空");
                if (!pwd.equals(in.optString("confirmPassword"))) return fail("两次输入的密码不一致");
                accounts.get(user)[0] = pwd;
                return ok(null);
            }
            case "/api/vip/orders": {
                JSONArray levels = new JSONArray(LEVELS);
                for (int i = 0; i < levels.length(); i++) {
                    JSONObject level = levels.getJSONObject(i);
                    if (level.getLong("id") != in.optLong("packageId")) continue;
                    String no = "NO" + System.currentTimeMillis() + orders.size();
                    JSONObject order = new JSONObject().put("orderNo", no).put("account", user)
                            .put("packageId", level.get("id")).put("days", level.get("days")).put("amount", level.get("price"))
                            .put("payType", in.optString("payType")).put("status", "UNPAID").put("paid", false);
                    orders.put(no, order);
                    return ok(order);
                }
                return fail("套餐不存在");
            }
            case "/api/vip/cards/redeem": {
                String until = cards.remove(in.optString("code"));
                if (until == null) return fail("卡密无效或已被使用");
                accounts.get(user)[1] = until;
                return ok(accountInfo(user));
            }
            case "/api/hud/videos/exercise":
            case "/api/hud/videos/explain":
                return ok(data(p.substring(p.lastIndexOf('/') + 1), "[]"));
            case "/wepoker/games/stats":
            case "/dpzx/games/stats":
                return ok(stats(q.getOrDefault("seatUserId", "")));
            case "/wepoker/games/stats/batch": {
                JSONArray list = new JSONArray();
                for (String id : q.getOrDefault("seatUserIds", "").split(",")) if (id.length() > 0) list.put(stats(id));
                return ok(list);
            }
            case "/wepoker/games/roomData":
                record(new JSONTokener(body).nextValue(), body);
                return ok(null);
            case "/api/hud/snapshots":
                record(in.opt("snapshot"), body);
                return ok(null);
            case "/dpzx/capture/events": {
                boolean eligible = !"capture.frame_batch".equals(in.optString("eventType")) && record(in, body) > 0;
                return ok(new JSONObject().put("statsEligible", eligible));
            }
            case "/ai/quota":
                return ok(new JSONObject().put("quota", new JSONObject().put("remaining", quota.getOrDefault(user, 0))));
            case "/ai/summary": {
                String id = in.optString("userId");
                int n = hands(id);
                if (n == 0) return fail("该玩家暂无手牌数据，无法生成 AI 洞察");
                JSONObject saved = summaries.get(user + "|" + id);
                if (saved == null || saved.getInt("snapshotHands") != n) {
                    if (quota.getOrDefault(user, 0) <= 0) return fail("AI 洞察次数已用完");
                    quota.merge(user, -1, Integer::sum);
                    saved = summarize(id, n);
                    summaries.put(user + "|" + id, saved);
                }
                return ok(new JSONObject(saved.toString()).put("found", true)
                        .put("quota", new JSONObject().put("remaining", quota.getOrDefault(user, 0))));
            }
            case "/ai/summary/latest": {
                JSONObject saved = summaries.get(user + "|" + q.getOrDefault("userId", ""));
                return ok((saved == null ? new JSONObject().put("found", false) : new JSONObject(saved.toString()).put("found", true))
                        .put("quota", new JSONObject().put("remaining", quota.getOrDefault(user, 0))));
            }
            case "/ai/decision":
                return ok(decision(q.getOrDefault("userId", "")));
        }
        return new Object[]{404, new JSONObject().put("code", 404).put("msg", "接口不存在: " + path)};
    }

    private Object[] session(String user) throws Exception {
        for (Map.Entry<String, String> e : new ArrayList<>(tokens.entrySet())) {
            if (e.getValue().equals(user)) {
                tokens.remove(e.getKey());
                revoked.put(e.getKey(), user);
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        JSONObject r = (JSONObject) ok(accountInfo(user))[1];
        return new Object[]{200, r.put("token", token)};
    }

    private JSONObject accountInfo(String user) throws Exception {
        String until = accounts.get(user)[1];
        long left = until == null ? 0 : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(until).getTime() - System.currentTimeMillis();
        boolean vip = left > 0;
        return new JSONObject().put("username", user).put("nickname", user).put("vipActive", vip)
                .put("vipUntil", until == null ? "" : until).put("expireDate", until == null ? "" : until.substring(0, 10))
                .put("remainingDays", vip ? (int) ((left + 86_399_999L) / 86_400_000L) : 0)
                .put("memberStatus", vip ? "active" : "expired")
                .put("aiQuota", new JSONObject().put("remaining", quota.getOrDefault(user, 0)));
    }

    private JSONObject stats(String id) throws Exception {
        JSONObject seed = seeded.get(id);
        JSONObject s = seed == null ? new JSONObject() : new JSONObject(seed.toString());
        JSONObject profile = s.optJSONObject("hudProfile");
        if (profile == null) s.put("hudProfile", profile = new JSONObject());
        profile.put("hands", hands(id));
        return s.put("seatUserId", id).put("hands", hands(id)).put("nickname", s.optString("nickname", nicknames.getOrDefault(id, "")));
    }

    private JSONObject summarize(String id, int n) throws Exception {
        JSONObject profile = stats(id).getJSONObject("hudProfile");
        JSONArray traits = new JSONArray();
        for (java.util.Iterator<String> it = profile.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!"hands".equals(k)) traits.put(k + " " + profile.get(k));
        }
        String text = "样本 " + n + " 手" + (traits.length() > 0 ? "，" + String.join("，", toStrings(traits)) : "");
        return new JSONObject().put("summary", new JSONObject().put("summary", text).put("traits", traits)
                        .put("evidence", new JSONArray().put("手数 " + n)).put("deepDive", new JSONArray())
                        .put("exploitStrategies", new JSONArray()).put("tips", new JSONArray())
                        .put("confidenceNote", n < 30 ? "样本较少，仅供参考" : "").put("oneLineStrategy", ""))
                .put("snapshotHands", n).put("generatedAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
    }

    private JSONObject decision(String id) throws Exception {
        JSONObject s = stats(id);
        JSONObject profile = s.getJSONObject("hudProfile");
        JSONArray missing = new JSONArray();
        if (hands(id) == 0) missing.put("手数");
        if (!profile.has("vpip")) missing.put("入池");
        if (!profile.has("pfr")) missing.put("翻前加注");
        boolean ready = missing.length() == 0;
        return new JSONObject().put("mode", ready ? "decision_ready" : "long_term_only")
                .put("message", ready ? "样本 " + hands(id) + " 手，字段完整" : "字段不完整，只保留长期方向")
                .put("missingFields", missing)
                .put("actionCandidates", ready ? s.optJSONArray("actionCandidates") : new JSONArray())
                .put("sizeTemplates", ready ? s.optJSONArray("sizeTemplates") : new JSONArray());
    }

    // Counts the hands of every player found in a received body; returns the number of players
    private int record(Object node, String body) throws Exception {
        Map<String, String> players = new LinkedHashMap<>();
        String[] hand = {null};
        walk(node, players, hand);
        String key = hand[0] != null ? hand[0] : "body:" + body.hashCode();
        for (Map.Entry<String, String> e : players.entrySet()) {
            hands.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).add(key);
            if (e.getValue().length() > 0) nicknames.put(e.getKey(), e.getValue());
        }
        return players.size();
    }

    private void walk(Object node, Map<String, String> players, String[] hand) throws Exception {
        if (node instanceof String && ((String) node).trim().matches("(?s)^[\\[{].*")) {
            try {
                node = new JSONTokener((String) node).nextValue();
            } catch (Exception e) {
                return;
            }
        }
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) walk(((JSONArray) node).opt(i), players, hand);
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (String k : new String[]{"handId", "gameId", "roundId"}) {
                if (hand[0] == null && o.has(k)) hand[0] = k + ":" + o.opt(k);
            }
            for (String k : new String[]{"userId", "uid", "seatUserId", "playerId"}) {
                String id = o.optString(k, "");
                if (id.length() > 0) {
                    players.put(id, o.optString("nickname", o.optString("nickName", o.optString("name", players.getOrDefault(id, "")))));
                    break;
                }
            }
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) walk(o.opt(it.next()), players, hand);
        }
    }

    private Object data(String key, String fallback) throws Exception {
        return new JSONTokener(content.getOrDefault(key, fallback)).nextValue();
    }

    private static Object[] ok(Object data) throws Exception {
        JSONObject r = new JSONObject().put("code", 200).put("msg", "操作成功");
        if (data != null) r.put("data", data);
        return new Object[]{200, r};
    }

    private static Object[] fail(String msg) throws Exception {
        return new Object[]{200, new JSONObject().put("code", 500).put("msg", msg)};
    }

    private static String[] toStrings(JSONArray a) {
        String[] out = new String[a.length()];
        for (int i = 0; i < out.length; i++) out[i] = a.optString(i);
        return out;
    }

    private static String captcha(String code) {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(100, 36, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 24));
            g.drawString(code, 18, 27);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Throwable e) {
            return "";
        }
    }

    private static Map<String, String> params(String raw) throws Exception {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return out;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toString("UTF-8");
    }
}
