// Stands in for the app's backend: no real backend can be reached here, so this small loopback
// HTTP server answers the paths the client calls, computing every answer from in-memory state
// loaded from seed.json beside this file.
package backend;

import com.brimeza.rrd_user.util.AESCipher;
import com.brimeza.rrd_user.util.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class BackendServer {
    static { System.setProperty("java.awt.headless", "true"); }

    private static final String LOGIN_KEY = Constants.AES_KEY;
    private static final String RESET_KEY = "YOUR_AES_KEY_16B";   // ForgetPwdActivity
    private static final String CHANGE_KEY = "AES_KEY_16_CHARS";  // PasswordSettingsActivity
    private static final String COOKIE = "SESSIONID";
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // ---- state (field names follow seed.json) ----
    static class User { int id; String phone, password, nickname, logo; }
    static class Shop { int id, member_id; String name, logo, share_img, share_description, share_url, shop_url; }
    static class Promoter { int id, shop_id, parent, day; String nickname, logo; }
    static class Item { String goods_title, goods_amount, total_comission, img; int goods_quantity; }
    static class Order { int id, shop_id, promoter_id, level, status, day; String order_sn, time; List<Item> items;
        transient LocalDate date; transient String created_at; transient long commission; }
    static class Card { int id, member_id, type, province_code, city_code, district_code;
        String account_no, bank_code, account_name, brabank_name; }
    static class Withdrawal { int id, member_id, shop_id, bank_id, status, day; String amount, time, cashpay_err;
        transient String created_at; }
    static class Region { int id, parent_id; String name; }
    static class BankType { String code, name; }
    static class Version { String version_num, version_name, app_name, release_date, download, notes; }
    static class Seed { Version version; List<User> users; List<Shop> shops; List<Promoter> promoters; List<Order> orders;
        List<BankType> bank_types; List<Region> regions; List<Card> cards; List<Withdrawal> withdrawals; }
    static class Session { String captcha, verifiedPhone; User user; }

    private final HttpServer server;
    private final ExecutorService executor;
    private LocalDate today = LocalDate.now();
    private final SecureRandom random = new SecureRandom();
    private final Seed db;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> pendingSms = new HashMap<>();   // phone -> code not yet used
    private final Map<String, String> outbox = new HashMap<>();       // phone -> code last sent
    private volatile String lastCaptcha;
    private volatile String failOnce;   // a path whose next request is answered with HTTP 503

    public BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not found beside BackendServer");
            db = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        }
        for (Order o : db.orders) {
            o.date = today.plusDays(o.day);
            o.created_at = o.date + " " + o.time;
            for (Item i : o.items) o.commission += cents(i.total_comission);
        }
        for (Withdrawal w : db.withdrawals) w.created_at = today.plusDays(w.day) + " " + w.time;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); System.out.println("[backend] listening on " + baseUrl()); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** The SMS code last "sent" to this phone (the outbox), or null. */
    public synchronized String lastSms(String phone) { return outbox.get(phone); }

    /** The code of the most recently issued picture captcha, or null. */
    public String lastCaptcha() { return lastCaptcha; }

    /** Answers the next request to this path with HTTP 503, which reaches the app as a failed request. */
    public void failOnce(String path) { failOnce = path; }

    /** Moves the server's date, as days passing would: the orders keep their dates, the periods move. */
    public synchronized void setToday(LocalDate day) { today = day; }

    // ---- HTTP plumbing ----
    private class Req {
        final HttpExchange ex;
        final String method, path;
        final Map<String, String> query, form;
        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getPath();
            query = parseParams(ex.getRequestURI().getRawQuery());
            form = parseParams(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        String q(String k) { String v = query.get(k); return v == null ? "" : v.trim(); }
        String f(String k) { String v = form.get(k); return v == null ? "" : v.trim(); }
        int qInt(String k, int def) { try { return Integer.parseInt(q(k)); } catch (NumberFormatException e) { return def; } }
        String sessionId() {
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String c : h.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) return kv[1];
                }
            return null;
        }
        /** The caller's session; with create, a new one is opened (and its cookie set) if there is none. */
        Session session(boolean create) {
            String id = sessionId();
            if (id != null) return sessions.get(id);
            if (!create) return null;
            byte[] b = new byte[16];
            random.nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            sessions.put(sb.toString(), new Session());
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sb + "; Path=/; HttpOnly");
            return sessions.get(sb.toString());
        }
        User user() { Session s = session(false); return s == null ? null : s.user; }
    }

    private static Map<String, String> parseParams(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (this) {
                Req r = new Req(ex);
                System.out.println("[backend] " + r.method + " " + ex.getRequestURI());
                if (r.path.equals(failOnce)) {
                    failOnce = null;
                    send(ex, 503, "application/json; charset=utf-8", json(1, "服务暂不可用").toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", json(1, "服务器内部错误").toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private void route(Req r) throws Exception {
        String p = r.path;
        Matcher m;
        JsonObject out;
        switch (p) {
            case "/captcha_img": captcha(r); return;
            case "/sendMessage.json": out = sendMessage(r); break;
            case "/auth/user_login.json": out = login(r); break;
            case "/auth/logout.json": out = logout(r); break;
            case "/auth/retrieve_passwd.json": out = retrievePassword(r); break;
            case "/user/update_passwd.json": out = updatePassword(r); break;
            case "/getVersion.json": out = version(); break;
            case "/bank_type.json": out = bankTypes(); break;
            case "/region.json": out = regions(r); break;
            case "/member/bank.json": out = addCard(r); break;
            case "/member/banks.json": out = cards(r); break;
            case "/member/withdraw_account.json": out = withdrawAccounts(r); break;
            case "/member/withdraws.json": out = withdrawals(r); break;
            case "/member/withdraw_shop_new.json": out = withdrawShops(r); break;
            case "/member/withdraw_new.json": out = withdraw(r); break;
            case "/shop/shop.json": out = shopList(r); break;
            case "/shop/income.json": out = income(r); break;
            case "/user/rich.json": out = rich(r); break;
            case "/merchant/todayOrder.json":
            case "/merchant/todayIncome.json":
            case "/merchant/unSettledOrder.json":
            case "/merchant/todayGuider.json": out = today(r); break;
            case "/merchant/totalOrder.json":
            case "/merchant/totalGuider.json":
            case "/merchant/totalIncome.json": out = totals(r); break;
            case "/versionInfo":
                page(r, 200, "版本说明", "<p>版本 " + esc(db.version.version_name) + "." + esc(db.version.version_num)
                        + "（" + esc(db.version.release_date) + "）</p><p>" + esc(db.version.notes) + "</p>");
                return;
            case "/download":
                page(r, 200, "下载", "<p>" + esc(db.version.app_name) + " " + esc(db.version.version_name) + "."
                        + esc(db.version.version_num) + "</p>");
                return;
            case "/apply":
                page(r, 200, "商户入驻申请", "<p>填写店铺信息，提交后我们会尽快与您联系。</p>");
                return;
            default:
                if ((m = Pattern.compile("/member/bank/(\\d+)\\.json").matcher(p)).matches()) { out = deleteCard(r, Integer.parseInt(m.group(1))); break; }
                if ((m = Pattern.compile("/img/([\\w-]+)\\.png").matcher(p)).matches()) { image(r, m.group(1)); return; }
                if ((m = Pattern.compile("/shop/(\\d+)(/.*)?").matcher(p)).matches()) { shopPage(r, Integer.parseInt(m.group(1)), m.group(2) == null ? "" : m.group(2)); return; }
                send(r.ex, 404, "application/json; charset=utf-8", json(1, "接口不存在").toString().getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(r.ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- JSON helpers ----
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    private static JsonObject json(int code, String message) { return obj("code", code, "message", message); }

    private static JsonObject ok(String message, JsonElement data) { return obj("code", 0, "message", message, "data", data); }

    private static JsonObject expired() { return json(104, "登录已失效，请重新登录"); }

    /** A 104 that still carries data, for callers that read data whatever the code. */
    private static JsonObject expired(JsonElement data) { JsonObject o = expired(); o.add("data", data); return o; }

    private static JsonArray arr(List<JsonObject> items) { JsonArray a = new JsonArray(); items.forEach(a::add); return a; }

    private static long cents(String s) { return new BigDecimal(s.trim()).movePointRight(2).longValueExact(); }

    private static String money(long c) { return BigDecimal.valueOf(c, 2).toPlainString(); }

    private String abs(String path) { return path == null || path.isEmpty() || path.startsWith("http") ? path : baseUrl() + path; }

    // ---- lookups and sums ----
    private User userByPhone(String phone) { return db.users.stream().filter(u -> u.phone.equals(phone)).findFirst().orElse(null); }
    private User userById(int id) { return db.users.stream().filter(u -> u.id == id).findFirst().orElse(null); }
    private Shop shop(int id) { return db.shops.stream().filter(s -> s.id == id).findFirst().orElse(null); }
    private Promoter promoter(int id) { return db.promoters.stream().filter(p -> p.id == id).findFirst().orElse(null); }
    private BankType bankType(String code) { return db.bank_types.stream().filter(b -> b.code.equals(code)).findFirst().orElse(null); }
    private Region region(int id) { return db.regions.stream().filter(x -> x.id == id).findFirst().orElse(null); }

    private List<Shop> shopsOf(User u) {
        return db.shops.stream().filter(s -> s.member_id == u.id).sorted(Comparator.comparingInt(s -> s.id)).collect(Collectors.toList());
    }
    private List<Order> ordersOf(Shop s) { return db.orders.stream().filter(o -> o.shop_id == s.id).collect(Collectors.toList()); }
    private List<Promoter> promotersOf(Shop s) { return db.promoters.stream().filter(p -> p.shop_id == s.id).collect(Collectors.toList()); }
    private List<Card> cardsOf(User u) {
        return db.cards.stream().filter(c -> c.member_id == u.id).sorted(Comparator.comparingInt(c -> c.id)).collect(Collectors.toList());
    }

    private static long sum(List<Order> orders, Predicate<Order> p) { return orders.stream().filter(p).mapToLong(o -> o.commission).sum(); }
    private static int count(List<Order> orders, Predicate<Order> p) { return (int) orders.stream().filter(p).count(); }

    /** Settled commission of a shop (status 1). */
    private long settled(Shop s) { return sum(ordersOf(s), o -> o.status == 1); }

    /** Settled commission minus withdrawals that are processing or paid (status 0, 1, 3); failed ones (2, 4) give the money back. */
    private long balance(Shop s) {
        long out = db.withdrawals.stream().filter(w -> w.shop_id == s.id && (w.status == 0 || w.status == 1 || w.status == 3))
                .mapToLong(w -> cents(w.amount)).sum();
        return settled(s) - out;
    }

    private int teamSize(Promoter p) { return (int) db.promoters.stream().filter(x -> x.parent == p.id).count(); }

    private boolean validBank(User me, String bankId) {
        return bankId.equals("0") || cardsOf(me).stream().anyMatch(c -> String.valueOf(c.id).equals(bankId));
    }

    // ---- captcha, SMS, login, passwords ----
    private void captcha(Req r) throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
        r.session(true).captcha = code.toString();
        lastCaptcha = code.toString();
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(240, 244, 250));
        g.fillRect(0, 0, 100, 40);
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 5; i++) {
            g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), 80 + random.nextInt(120)));
            g.drawString(String.valueOf(code.charAt(i)), 8 + i * 22, 28 + random.nextInt(7) - 3);
        }
        g.dispose();
        send(r.ex, 200, "image/png", png(img));
    }

    private JsonObject sendMessage(Req r) {
        String mobile = r.f("mobile"), captcha = r.f("captcha");
        Session s = r.session(false);
        if (s == null || s.captcha == null || !s.captcha.equalsIgnoreCase(captcha)) return json(1, "图片验证码错误");
        if (!mobile.matches("1\\d{10}")) return json(1, "手机号码格式不正确");
        if (userByPhone(mobile) == null) return json(1, "该手机号尚未注册");
        String code = String.format("%06d", random.nextInt(1000000));
        s.captcha = null;   // a picture code is good for one message
        pendingSms.put(mobile, code);
        outbox.put(mobile, code);
        System.out.println("[SMS] to " + mobile + ": 您的验证码是" + code + "，请勿告诉他人。");
        return json(0, "验证码已发送");
    }

    /** Uses up the pending SMS code of this phone if it matches. */
    private boolean useSms(String phone, String code) {
        String pending = pendingSms.get(phone);
        if (pending == null || !pending.equals(code.trim())) return false;
        pendingSms.remove(phone);
        return true;
    }

    private static JsonObject decrypt(String data, String key) {
        if (data == null || data.isEmpty()) return null;
        try {
            return JsonParser.parseString(AESCipher.Decrypt(data, key)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private JsonObject login(Req r) throws Exception {
        JsonObject in = decrypt(r.form.get("data"), LOGIN_KEY);
        if (in == null) return json(1, "请求数据有误");
        String mobile = str(in, "mobile").trim(), password = str(in, "password").trim();
        User u = userByPhone(mobile);
        switch (str(in, "type")) {
            case "2":
                if (u == null || u.password == null || !u.password.equals(password)) return json(1, "账号或密码错误");
                return loggedIn(r, u);
            case "1":
                if (u == null) return json(1, "该手机号尚未注册");
                if (!useSms(mobile, str(in, "captcha"))) return json(1, "验证码错误");
                if (u.password == null) {
                    Session s = r.session(true);
                    s.user = null;
                    s.verifiedPhone = mobile;
                    return json(103, "请设置登录密码");
                }
                return loggedIn(r, u);
            case "3":
                Session s = r.session(false);
                if (s == null || u == null || !mobile.equals(s.verifiedPhone)) return json(1, "请先用验证码验证手机号");
                if (password.length() < 6) return json(1, "密码长度不能少于6位");
                u.password = password;
                s.verifiedPhone = null;
                return loggedIn(r, u);
            default:
                return json(1, "不支持的登录方式");
        }
    }

    private JsonObject loggedIn(Req r, User u) throws Exception {
        r.session(true).user = u;
        JsonObject data = obj("member_id", String.valueOf(u.id), "mobile", u.phone, "nickname", u.nickname);
        String enc = new String(AESCipher.Encrypt(data.toString(), LOGIN_KEY), StandardCharsets.UTF_8);
        return obj("code", 0, "message", "登录成功", "data", enc);
    }

    private JsonObject logout(Req r) {
        String id = r.sessionId();
        if (id != null) sessions.remove(id);
        return json(0, "退出成功");
    }

    private JsonObject retrievePassword(Req r) {
        JsonObject in = decrypt(r.form.get("data"), RESET_KEY);
        if (in == null) return json(1, "请求数据有误");
        String mobile = str(in, "mobile").trim(), pw = str(in, "new_password").trim();
        User u = userByPhone(mobile);
        if (u == null) return json(1, "该手机号尚未注册");
        if (pw.length() < 6) return json(1, "密码长度不能少于6位");
        if (!useSms(mobile, str(in, "captcha"))) return json(1, "短信验证码错误");
        u.password = pw;
        return json(0, "密码重置成功，请重新登录");
    }

    private JsonObject updatePassword(Req r) {
        User me = r.user();
        if (me == null) return expired();
        JsonObject in = decrypt(r.form.get("data"), CHANGE_KEY);
        if (in == null) return json(1, "请求数据有误");
        String old = str(in, "old_password").trim(), pw = str(in, "new_password").trim(), again = str(in, "second_password").trim();
        if (me.password == null || !me.password.equals(old)) return json(1, "原密码错误");
        if (!pw.equals(again)) return json(1, "两次输入的新密码不一致");
        if (pw.length() < 6) return json(1, "新密码长度不能少于6位");
        me.password = pw;
        return json(0, "密码修改成功");
    }

    // ---- reference data ----
    private JsonObject version() {
        Version v = db.version;
        return ok("", obj("version_num", v.version_num, "version_name", v.version_name, "download", abs(v.download),
                "app_name", v.app_name, "release_date", v.release_date));
    }

    private JsonObject bankTypes() {
        return ok("", obj("list", arr(db.bank_types.stream().map(b -> obj("code", b.code, "name", b.name)).collect(Collectors.toList()))));
    }

    private JsonObject regions(Req r) {
        int parent = r.qInt("parent_id", -1);
        return ok("", obj("list", arr(db.regions.stream().filter(x -> x.parent_id == parent)
                .map(x -> obj("id", x.id, "name", x.name, "parent_id", x.parent_id)).collect(Collectors.toList()))));
    }

    // ---- bank cards ----
    private JsonObject addCard(Req r) {
        User me = r.user();
        if (me == null) return expired();
        String type = r.f("type"), no = r.f("account_no").replace("-", "").replace(" ", ""), bank = r.f("bank_code");
        String name = r.f("account_name"), branch = r.f("brabank_name");
        int prov, city, dist;
        try {
            prov = Integer.parseInt(r.f("province_code"));
            city = Integer.parseInt(r.f("city_code"));
            dist = Integer.parseInt(r.f("district_code"));
        } catch (NumberFormatException e) {
            return json(1, "请选择开户地区");
        }
        if (!(type.equals("0") || type.equals("1")) || no.isEmpty() || bank.isEmpty() || name.isEmpty() || branch.isEmpty())
            return json(1, "请填写完整的账户信息");
        if (!no.matches("\\d{12,19}")) return json(1, "银行卡号格式不正确");
        if (bankType(bank) == null) return json(1, "请选择开户银行");
        Region p = region(prov), c = region(city), d = region(dist);
        boolean cityHasCounties = db.regions.stream().anyMatch(x -> x.parent_id == city);
        if (p == null || p.parent_id != 1 || c == null || c.parent_id != prov
                || (cityHasCounties ? d == null || d.parent_id != city : dist != 0))
            return json(1, "请选择完整的开户地区");
        Card card = new Card();
        card.id = db.cards.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        card.member_id = me.id;
        card.type = Integer.parseInt(type);
        card.account_no = no;
        card.bank_code = bank;
        card.account_name = name;
        card.brabank_name = branch;
        card.province_code = prov;
        card.city_code = city;
        card.district_code = dist;
        db.cards.add(card);
        return json(0, "添加成功");
    }

    private JsonObject cards(Req r) {
        User me = r.user();
        // BankCardManageActivity reads data whatever the code, so a 104 carries an empty list
        if (me == null) return expired(obj("_count", 0, "bankcards", new JsonArray()));
        List<JsonObject> list = new ArrayList<>();
        for (Card c : cardsOf(me))
            list.add(obj("id", c.id, "bank_name", bankType(c.bank_code).name, "bank_code", c.bank_code,
                    "account_no", "**** **** **** **** " + tail(c), "account_name", c.account_name, "type", c.type));
        return ok("", obj("_count", list.size(), "bankcards", arr(list)));
    }

    private static String tail(Card c) { return c.account_no.substring(c.account_no.length() - 4); }

    private JsonObject deleteCard(Req r, int id) {
        if (!r.method.equals("DELETE")) return json(1, "请求方式错误");
        User me = r.user();
        if (me == null) return expired();
        if (!db.cards.removeIf(c -> c.id == id && c.member_id == me.id)) return json(1, "银行卡不存在");
        return json(0, "删除成功");
    }

    // ---- withdrawals ----
    private JsonObject withdrawAccounts(Req r) {
        User me = r.user();
        if (me == null) return expired();
        int shops = (int) shopsOf(me).stream().filter(s -> balance(s) > 0).count();
        List<JsonObject> list = new ArrayList<>();
        list.add(obj("id", 0, "type", "wechat", "name", "微信钱包", "tail_number", "", "shop_number", shops));
        for (Card c : cardsOf(me))
            list.add(obj("id", c.id, "type", "bank", "name", bankType(c.bank_code).name, "tail_number", tail(c), "shop_number", shops));
        return ok("", obj("list", arr(list)));
    }

    private JsonObject withdrawals(Req r) {
        User me = r.user();
        // both callers still hand a 104 body to their list handlers, which read data
        if (me == null) return expired(obj("_count", 0, "withdraws", new JsonArray()));
        String status = r.q("status"), keyword = r.q("keyword");
        List<Withdrawal> all = db.withdrawals.stream()
                .filter(w -> w.member_id == me.id)
                // the app shows status 2 and 4 both as 失败, so its 失败 tab (status=2) selects both
                .filter(w -> status.isEmpty() || String.valueOf(w.status).equals(status) || status.equals("2") && w.status == 4)
                .filter(w -> keyword.isEmpty() || shop(w.shop_id).name.contains(keyword))
                .sorted(Comparator.comparing((Withdrawal w) -> w.created_at).thenComparingInt(w -> w.id).reversed())
                .collect(Collectors.toList());
        int offset = Math.max(0, r.qInt("offset", 0)), limit = Math.max(0, r.qInt("limit", 10));
        List<JsonObject> page = all.stream().skip(offset).limit(limit)
                .map(w -> obj("id", w.id, "shop_name", shop(w.shop_id).name, "amount", w.amount, "created_at", w.created_at,
                        "status", w.status, "cashpay_err", w.cashpay_err))
                .collect(Collectors.toList());
        return ok("", obj("_count", all.size(), "withdraws", arr(page)));
    }

    private JsonObject withdrawShops(Req r) {
        User me = r.user();
        if (me == null) return expired();
        if (!validBank(me, r.q("bank_id"))) return json(1, "提现账户不存在");
        long total = 0;
        List<JsonObject> list = new ArrayList<>();
        for (Shop s : shopsOf(me)) {
            long b = balance(s);
            if (b <= 0) continue;
            total += b;
            list.add(obj("shop_name", s.name, "amount", money(b)));
        }
        return ok("", obj("total", money(total), "shops", arr(list)));
    }

    private JsonObject withdraw(Req r) {
        User me = r.user();
        if (me == null) return expired();
        String bankId = r.f("bank_id");
        if (!validBank(me, bankId)) return json(1, "提现账户不存在");
        String now = LocalDateTime.now().format(STAMP);
        int made = 0;
        for (Shop s : shopsOf(me)) {
            long b = balance(s);
            if (b <= 0) continue;
            Withdrawal w = new Withdrawal();
            w.id = db.withdrawals.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
            w.member_id = me.id;
            w.shop_id = s.id;
            w.bank_id = Integer.parseInt(bankId);
            w.amount = money(b);
            w.status = 0;
            w.cashpay_err = "";
            w.created_at = now;
            db.withdrawals.add(w);
            made++;
        }
        return made == 0 ? json(1, "暂无可提现余额") : json(0, "提现申请已提交");
    }


    // ---- shops and figures ----
    private JsonObject shopList(Req r) {
        User me = r.user();
        if (me == null) return expired();
        String column = r.q("column");
        ToLongFunction<Shop> key = column.equals("commission") ? this::settled
                : column.equals("team_size") ? s -> promotersOf(s).size() : s -> s.id;
        Comparator<Shop> cmp = Comparator.comparingLong(key);
        if (!r.q("sort").equals("asc")) cmp = cmp.reversed();
        List<Shop> shops = shopsOf(me);
        long earnings = shops.stream().mapToLong(this::settled).sum();
        List<JsonObject> list = shops.stream().sorted(cmp.thenComparingInt(s -> s.id))
                .skip(Math.max(0, r.qInt("offset", 0))).limit(Math.max(0, r.qInt("limit", 10)))
                .map(s -> obj("id", s.id, "merchant_id", s.member_id, "shop_id", s.id, "team_size", promotersOf(s).size(),
                        "commission", money(settled(s)), "img", abs(s.logo), "name", s.name, "share_img", abs(s.share_img),
                        "share_description", s.share_description, "share_url", abs(s.share_url), "shop_url", abs(s.shop_url)))
                .collect(Collectors.toList());
        return ok("", obj("shop_size", shops.size(), "earnings", earnings / 100.0, "list", arr(list)));
    }

    private JsonObject income(Req r) {
        User me = r.user();
        if (me == null) return expired();
        List<Shop> shops = shopsOf(me);
        if (shops.isEmpty()) return ok("", obj("shopNum", "0"));
        List<Order> orders = new ArrayList<>();
        List<Promoter> promoters = new ArrayList<>();
        long balance = 0;
        for (Shop s : shops) { orders.addAll(ordersOf(s)); promoters.addAll(promotersOf(s)); balance += balance(s); }
        return ok("", obj("shopNum", String.valueOf(shops.size()),
                "balance", money(balance),
                "income_day", money(sum(orders, o -> o.date.equals(today) && o.status != 2)),
                "expect_comission", money(sum(orders, o -> o.status == 0)),
                "income", money(sum(orders, o -> o.status == 1)),
                "order_num_day", count(orders, o -> o.date.equals(today)),
                "order_num", orders.size(),
                "member_num_day", (int) promoters.stream().filter(p -> p.day == 0).count(),
                "member_num", promoters.size()));
    }

    private JsonObject rich(Req r) {
        User me = r.user();
        if (me == null) return expired(new JsonObject());
        LocalDate from, to = today;
        switch (r.q("type")) {
            case "1": from = to = today.minusDays(1); break;
            case "2": from = today.with(DayOfWeek.MONDAY); break;
            case "3": from = today.withDayOfMonth(1); break;
            default: return obj("code", 1, "message", "排行类型有误", "data", new JsonObject());
        }
        final LocalDate a = from, b = to;
        Map<Integer, Long> earned = new HashMap<>();
        for (Order o : db.orders)
            if (o.status != 2 && !o.date.isBefore(a) && !o.date.isAfter(b))
                earned.merge(shop(o.shop_id).member_id, o.commission, Long::sum);
        List<Integer> ranked = earned.entrySet().stream().filter(e -> e.getValue() > 0)
                .sorted(Map.Entry.<Integer, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
        List<JsonObject> list = new ArrayList<>();
        for (int i = 0; i < ranked.size(); i++) {
            User u = userById(ranked.get(i));
            list.add(obj("rank", String.valueOf(i + 1), "nickname", u.nickname, "commission", money(earned.get(u.id)), "logo", abs(u.logo)));
        }
        int myRank = ranked.indexOf(me.id) + 1;
        return ok("", obj("me", obj("my_commission", money(earned.getOrDefault(me.id, 0L)), "my_rank", String.valueOf(myRank)),
                "list", arr(list)));
    }

    private JsonObject orderJson(Order o) {
        Promoter p = promoter(o.promoter_id);
        JsonArray detail = new JsonArray();
        for (Item i : o.items)
            detail.add(obj("goods_title", i.goods_title, "goods_quantity", i.goods_quantity, "goods_amount", i.goods_amount,
                    "total_comission", i.total_comission, "img", abs(i.img)));
        return obj("level", o.level, "order_id", o.id, "comission", money(o.commission), "created_at", o.created_at,
                "shop_id", o.shop_id, "status", o.status, "order_sn", o.order_sn, "nickname", p == null ? "" : p.nickname,
                "title", shop(o.shop_id).name, "detail", detail);
    }

    /** todayOrder / todayIncome / unSettledOrder / todayGuider: one inner array per shop that has entries. */
    private JsonObject today(Req r) {
        User me = r.user();
        if (me == null) return expired();
        JsonArray groups = new JsonArray();
        for (Shop s : shopsOf(me)) {
            List<JsonObject> entries;
            if (r.path.endsWith("todayGuider.json")) {
                entries = promotersOf(s).stream().filter(p -> p.day == 0).sorted(Comparator.comparingInt(p -> p.id))
                        .map(p -> obj("shop_id", s.id, "nickname", p.nickname, "title", s.name, "team_size", String.valueOf(teamSize(p)),
                                "total_comission", money(sum(db.orders, o -> o.promoter_id == p.id && o.status != 2)), "logo", abs(p.logo)))
                        .collect(Collectors.toList());
            } else {
                Predicate<Order> keep = r.path.endsWith("todayOrder.json") ? o -> o.date.equals(today)
                        : r.path.endsWith("todayIncome.json") ? o -> o.date.equals(today) && o.status != 2
                        : o -> o.status == 0;
                entries = ordersOf(s).stream().filter(keep)
                        .sorted(Comparator.comparing((Order o) -> o.created_at).thenComparingInt(o -> o.id).reversed())
                        .map(this::orderJson).collect(Collectors.toList());
            }
            if (!entries.isEmpty()) groups.add(arr(entries));
        }
        return ok("", obj("shop", groups));
    }

    /** totalOrder / totalGuider (sorted by type and direction) and totalIncome. */
    private JsonObject totals(Req r) {
        User me = r.user();
        if (me == null) return expired();
        List<Shop> shops = shopsOf(me);
        String which = r.path.substring(r.path.lastIndexOf('/') + 1);
        int type = r.qInt("type", 1);
        ToLongFunction<Shop> key = s -> s.id;
        if (which.equals("totalOrder.json") && type == 2) key = s -> count(ordersOf(s), o -> o.status == 1);
        if (which.equals("totalOrder.json") && type == 3) key = s -> count(ordersOf(s), o -> o.status == 0);
        if (which.equals("totalGuider.json") && type == 2) key = s -> promotersOf(s).size();
        if (which.equals("totalGuider.json") && type == 3) key = s -> promotersOf(s).stream().filter(p -> p.day == 0).count();
        Comparator<Shop> cmp = Comparator.comparingLong(key);
        if ((type == 2 || type == 3) && !r.q("direction").equals("1")) cmp = cmp.reversed();
        List<JsonObject> list = new ArrayList<>();
        for (Shop s : shops.stream().sorted(cmp.thenComparingInt(s -> s.id)).collect(Collectors.toList())) {
            JsonObject row = obj("shop_id", s.id, "title", s.name, "logo", abs(s.logo), "url", abs(s.shop_url));
            List<Order> orders = ordersOf(s);
            switch (which) {
                case "totalOrder.json":
                    row.addProperty("number", orders.size());
                    row.addProperty("unSettledNumber", count(orders, o -> o.status == 0));
                    row.addProperty("haveSettledNumber", count(orders, o -> o.status == 1));
                    break;
                case "totalGuider.json":
                    row.addProperty("new", promotersOf(s).stream().filter(p -> p.day == 0).count());
                    row.addProperty("team_size", promotersOf(s).size());
                    break;
                default:
                    row.addProperty("total_comission", money(settled(s)));
            }
            list.add(row);
        }
        JsonObject data = obj("shop", arr(list));
        if (which.equals("totalOrder.json")) data.addProperty("total_order", String.valueOf(shops.stream().mapToInt(s -> ordersOf(s).size()).sum()));
        else if (which.equals("totalGuider.json")) data.addProperty("total_guider", String.valueOf(shops.stream().mapToInt(s -> promotersOf(s).size()).sum()));
        else data.addProperty("totalIncome", money(shops.stream().mapToLong(this::settled).sum()));
        return ok("", data);
    }

    // ---- images and pages ----
    private final Map<String, byte[]> images = new HashMap<>();

    private void image(Req r, String name) throws IOException {
        byte[] bytes = images.get(name);
        if (bytes == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            int h = name.hashCode();
            g.setColor(new Color(80 + (h & 0x7f), 80 + ((h >> 8) & 0x7f), 80 + ((h >> 16) & 0x7f)));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            images.put(name, bytes = png(img));
        }
        send(r.ex, 200, "image/png", bytes);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void page(Req r, int status, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        send(r.ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void shopPage(Req r, int id, String sub) throws IOException {
        Shop s = shop(id);
        if (s == null) { page(r, 404, "店铺不存在", ""); return; }
        StringBuilder b = new StringBuilder();
        switch (sub) {
            case "":
            case "/":
            case "/share":
                b.append("<img src=\"").append(esc(abs(s.logo))).append("\"><p>").append(esc(s.share_description)).append("</p>")
                        .append("<p>推客 ").append(promotersOf(s).size()).append(" 人，订单 ").append(ordersOf(s).size()).append(" 笔</p>");
                break;
            case "/redirect":
                String target = r.q("url");
                if (!target.startsWith(baseUrl() + "/")) { page(r, 400, "链接无效", ""); return; }
                r.ex.getResponseHeaders().set("Location", target);
                page(r, 302, s.name, "<p><a href=\"" + esc(target) + "\">继续</a></p>");
                return;
            case "/balance":
                b.append("<p>累计收益 ").append(money(settled(s))).append(" 元</p><p>可提现 ").append(money(balance(s)))
                        .append(" 元</p><p>未结算 ").append(money(sum(ordersOf(s), o -> o.status == 0))).append(" 元</p>");
                break;
            case "/guider/order":
                b.append("<ul>");
                for (Order o : ordersOf(s))
                    b.append("<li>").append(esc(o.order_sn)).append(" ").append(esc(o.created_at)).append(" ¥")
                            .append(money(o.commission)).append(" ").append(o.status == 0 ? "未结算" : o.status == 1 ? "已结算" : "已退单").append("</li>");
                b.append("</ul>");
                break;
            case "/guider/team":
                b.append("<ul>");
                for (Promoter p : promotersOf(s))
                    b.append("<li>").append(esc(p.nickname)).append(" 团队 ").append(teamSize(p)).append(" 人，加入于 ")
                            .append(today.plusDays(p.day)).append("</li>");
                b.append("</ul>");
                break;
            default:
                page(r, 404, "页面不存在", "");
                return;
        }
        page(r, 200, s.name, b.toString());
    }
}
