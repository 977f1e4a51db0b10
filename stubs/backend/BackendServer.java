package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

/**
 * Stands in for the rider app's backend (user, delivery, order, payment, metadata, activity,
 * wxapi and base services), which cannot be had here. Plain JDK HTTP server on 127.0.0.1 with the
 * routes the controllers under tool/api call, all under one root, and in-memory state loaded from
 * seed.json. What an SMS gateway, WeChat or an operator would do is done through the public
 * accessor methods below; SMS codes are printed to stdout.
 */
public class BackendServer {

    private static final long MINUTE = 60000L;
    private static final Set<String> OPEN = Set.of("ACCEPT", "PICKED_UP");

    private final HttpServer http;
    private final ExecutorService pool;
    private final KeyPair keys;
    private final SecureRandom random = new SecureRandom();
    private final String wxAccessToken;
    private final long started = System.currentTimeMillis();
    private int nextId = 50001;

    private final Map<String, Object> seed;
    private final List<Map<String, Object>> cities, districts, areas, schools, destinations, merchants,
            riders, packages, orders, flows, withdrawals;
    private final Map<String, String> sessions = new HashMap<>();      // token -> userId
    private final Map<String, String> captchas = new HashMap<>();      // X-Device-Id -> captcha text
    private final Map<String, String> smsCodes = new HashMap<>();      // mobile -> last code
    private final Map<String, List<Long>> smsSent = new HashMap<>();   // mobile -> send times
    private final Map<String, byte[]> pictures = new HashMap<>();      // userId -> livePic bytes

    /** Loads the seed and binds 127.0.0.1:port. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        BackendServer s = start(port);
        System.out.println("[backend] listening on " + s.url());
    }

    @SuppressWarnings("unchecked")
    private BackendServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("backend/seed.json is not on the class path");
            seed = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        cities = list("cities");
        districts = list("districts");
        areas = list("bizRegions");
        schools = list("schools");
        destinations = list("destinations");
        merchants = list("merchants");
        riders = list("riders");
        packages = list("packages");
        orders = list("orders");
        flows = list("cashflows");
        withdrawals = list("withdrawals");
        for (Map<String, Object> r : riders) {
            if (r.get("token") != null) sessions.put(s(r, "token"), s(r, "id"));
        }
        for (Map<String, Object> o : orders) {
            Map<String, Object> p = byId(packages, s(o, "packageId"));
            o.put("orderState", orderState(p == null ? "NEW" : s(p, "status")));
            o.putIfAbsent("cxclToConfirm", false);
        }
        for (Map<String, Object> f : flows) {
            if ("EARNING".equals(f.get("incomeType"))) f.putAll(earning(byId(packages, s(f, "detailId"))));
        }
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            keys = g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        wxAccessToken = hex(16);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Seed list; the "…Min" fields become epoch ms relative to now. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        List<Map<String, Object>> l = (List<Map<String, Object>>) seed.get(key);
        String[][] times = {{"publishMin", "publishTime"}, {"expireMin", "expiredAt"}, {"deliveredMin", "deliveredTime"},
                {"endMin", "endTime"}, {"buildMin", "buildTime"}, {"startMin", "startTime"}, {"approveMin", "approveTime"}};
        long today = startOfToday();
        for (Map<String, Object> m : l) {
            for (String[] t : times) {
                Object min = m.remove(t[0]);
                if (min == null) continue;
                long n = ((Number) min).longValue();
                // Offsets within the last 12 hours stay inside today, so today's lists show them; one moved
                // into today lands 720 + n ms after its start, so the seeded order stays.
                m.put(t[1], n > -720 ? Math.max(started + n * MINUTE, today + 720 + n) : started + n * MINUTE);
            }
        }
        return l;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---------------------------------------------------------------- operator / test accessors

    /** Last SMS code sent to the mobile (what the SMS gateway would deliver), or null. */
    public synchronized String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** Text of the captcha last drawn for the device, or null. */
    public synchronized String captchaText(String deviceId) {
        return captchas.get(deviceId);
    }

    public synchronized String userIdOf(String mobile) {
        Map<String, Object> r = riderByMobile(mobile);
        return r == null ? null : s(r, "id");
    }

    /** A new access token for the rider, as a login would give. */
    public synchronized String issueToken(String userId) {
        String token = hex(16);
        sessions.put(token, s(rider(userId), "id"));
        return token;
    }

    /** Operator review: ACTV (approve), RJCT (reject), RSTD (ban). */
    public synchronized void setRiderStatus(String userId, String checkStatus) {
        rider(userId).put("checkStatus", checkStatus);
    }

    public synchronized String riderStatus(String userId) {
        return s(rider(userId), "checkStatus");
    }

    /** Work state: OFFLINE or ONLINE_ACTV. */
    public synchronized String workState(String userId) {
        return s(rider(userId), "state");
    }

    /** What WeChat's bind callback would do; openId null unbinds. */
    public synchronized void bindWechat(String userId, String openId, String nickName, boolean follows) {
        rider(userId).put("wechat", openId == null ? null : map("openId", openId, "nickName", nickName, "avatar", "", "follows", follows));
    }

    /** A merchant or customer asks to cancel the order. */
    public synchronized void raiseCancellation(String orderId) {
        byId(orders, orderId).put("cxclToConfirm", true);
    }

    /**
     * Auto-dispatch: offers a TB_PICK package to the rider as TB_ACCEPT until now + minutes and
     * returns the push message (custom message JSON) the app's receiver takes.
     */
    public synchronized String dispatchOffer(String packageId, String userId, int minutes) {
        Map<String, Object> p = byId(packages, packageId);
        if (!"TB_PICK".equals(p.get("status"))) throw new IllegalStateException("package is " + p.get("status"));
        p.put("status", "TB_ACCEPT");
        p.put("riderUserId", s(rider(userId), "id"));
        p.put("expiredAt", System.currentTimeMillis() + minutes * MINUTE);
        Map<String, Object> v = pkgView(p, null, null);
        List<String> shops = asList(v.get("merchantShopNames"));
        return Json.write(map("packageStatus", "TB_ACCEPT", "packageId", packageId, "destinationCount", 1,
                "destinationSummary", v.get("destinationNames"), "expireDate", String.valueOf(p.get("expiredAt")),
                "income", v.get("income"), "merchantCount", shops.size(), "merchantSummary", String.join("、", shops),
                "orderCount", v.get("orderQuantity")));
    }

    public synchronized String packageStatus(String packageId) {
        return s(byId(packages, packageId), "status");
    }

    public synchronized String packageRider(String packageId) {
        return s(byId(packages, packageId), "riderUserId");
    }

    /** Settlement: DELIVERED or CMPL becomes PAYMENT_ARRIVED and its earning becomes cashable. */
    public synchronized void settlePackage(String packageId) {
        Map<String, Object> p = byId(packages, packageId);
        if (!"DELIVERED".equals(p.get("status")) && !"CMPL".equals(p.get("status")))
            throw new IllegalStateException("package is " + p.get("status"));
        p.put("status", "PAYMENT_ARRIVED");
    }

    /** Finance review of a withdrawal: CHECKED, or REJECTED (the amount goes back). */
    public synchronized void checkWithdrawal(String withdrawId, boolean approved) {
        Map<String, Object> w = byId(withdrawals, withdrawId);
        w.put("checkStatus", approved ? "CHECKED" : "REJECTED");
        w.put("approveTime", System.currentTimeMillis());
    }

    public synchronized double balance(String userId) {
        double[] a = account(userId);
        return money(a[0] + a[1]);
    }

    public synchronized double cashable(String userId) {
        return money(account(userId)[1]);
    }

    public synchronized void setSystemParam(String key, Object value) {
        params().put(key, value);
    }

    @SuppressWarnings("unchecked")
    public synchronized void setVersion(String version, boolean force) {
        Map<String, Object> v = (Map<String, Object>) seed.get("version");
        v.put("version", version);
        v.put("force", force);
    }

    // ---------------------------------------------------------------- HTTP

    static final class Fail extends RuntimeException {
        final String code;

        /** code null means HTTP 401. */
        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json;charset=utf-8";
        byte[] out;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object r;
            synchronized (this) {
                r = route(ex, text);
            }
            if (r == null) {
                status = 404;
                out = "not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else if (r instanceof String) {
                out = ((String) r).getBytes(StandardCharsets.UTF_8);
                type = "text/html;charset=utf-8";
            } else if (r instanceof byte[]) {
                out = (byte[]) r;
                type = out.length > 1 && out[1] == 'P' ? "image/png" : "image/jpeg";
            } else {
                out = Json.write(r).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            if (f.code == null) {
                status = 401;
                out = new byte[0];
            } else {
                out = Json.write(map("code", f.code, "msg", f.getMessage())).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = Json.write(map("code", "500", "msg", "服务器错误: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    @SuppressWarnings("unchecked")
    private Object route(HttpExchange ex, String text) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
        Headers h = ex.getRequestHeaders();
        String dev = blank(h.getFirst("X-Device-Id"));
        String host = "http://" + h.getFirst("Host");
        Map<String, Object> b = text.isBlank() || !method.equals("POST") ? new HashMap<>() : (Map<String, Object>) Json.parse(text);
        String[] seg = path.substring(1).split("/");
        boolean get = method.equals("GET"), post = method.equals("POST");

        // user: login, registration, captcha, SMS
        if (get && path.equals("/publicKey")) return ok(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        if (get && path.equals("/captcha")) return captcha(dev);
        if (get && path.equals("/smsCode")) return smsCode(dev, q1(q, "mobile"), q1(q, "captcha"));
        if (post && path.equals("/login")) return login(dev, b);
        if (get && path.equals("/login/sms")) return loginSms(q1(q, "mobile"), q1(q, "roleType"));
        if (post && path.equals("/password")) return password(dev, b);
        if (get && seg.length == 3 && path.startsWith("/check/mobile/")) return ok(riderByMobile(seg[2]) == null);
        if (post && path.equals("/register")) return register(dev, b);
        if (seg.length == 3 && path.startsWith("/rider/info/")) {
            Map<String, Object> r = rider(auth(h, false, seg[2]));
            if (get) return ok(riderView(r, host));
            if (post) return riderInfo(r, b);
        }
        if (seg.length == 2 && seg[1].equals("state")) {
            Map<String, Object> r = rider(auth(h, false, seg[0]));
            if (get) return ok(map("state", r.get("state"), "assignType", r.get("assignType")));
            if (post) return setState(r, b);
        }
        // delivery and order
        if (get && seg.length == 2 && seg[0].equals("package")) return getPackage(auth(h, false, null), seg[1], q);
        if (get && path.equals("/packages")) return packages(h, q);
        if (post && path.equals("/packageState")) return packageState(auth(h, false, null), s(b, "packageId"), s(b, "status"));
        if (get && path.equals("/orderByMerchant")) return ordersByMerchant(auth(h, false, null));
        if (post && path.equals("/orderState")) return setOrderState(auth(h, false, null), s(b, "orderId"), s(b, "status"));
        if (method.equals("DELETE") && seg.length == 6 && seg[0].equals("rider") && seg[1].equals("package") && seg[3].equals("order"))
            return cancellation(auth(h, false, null), seg[2], seg[4], seg[5]);
        if (get && path.equals("/countUnPackedOrder")) {
            auth(h, false, null);
            return unpacked(q1(q, "bizRegionCode"));
        }
        // payment
        if (get && path.equals("/account/msg")) {
            double[] a = account(auth(h, false, q1(q, "userId")));
            return ok(map("dailyIncome", money(a[2]), "balance", money(a[0] + a[1]), "unsettledAmount", money(a[0]),
                    "availableBalance", money(a[1]), "cashableAmount", money(a[1])));
        }
        if (get && path.equals("/cashflows")) {
            String user = auth(h, false, null);
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> f : flows) if (user.equals(f.get("userId"))) l.add(flowView(f));
            l.sort(Comparator.comparing(f -> -((Number) f.get("buildTime")).longValue()));
            return ok(page(l, q));
        }
        if (get && seg.length == 2 && seg[0].equals("cashflow")) {
            String user = auth(h, false, null);
            Map<String, Object> f = byId(flows, seg[1]);
            if (f == null || !user.equals(f.get("userId"))) throw new Fail("404", "流水不存在");
            Map<String, Object> p = byId(packages, s(f, "detailId"));
            if (p == null) throw new Fail("404", "该流水没有关联包裹");
            return ok(pkgView(p, null, null));
        }
        if (post && path.equals("/withdraw")) return withdraw(rider(auth(h, false, null)), q1(q, "amount"));
        if (get && path.equals("/getWithdrawList")) {
            String user = auth(h, false, null);
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> w : withdrawals) if (user.equals(w.get("userId"))) l.add(wdrView(w));
            l.sort(Comparator.comparing(w -> -((Number) w.get("startTime")).longValue()));
            return ok(page(l, q));
        }
        // metadata
        if (get && path.equals("/cities")) {
            auth(h, true, null);
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> c : cities) l.add(region(c, "CITY", s(province(), "code"), s(province(), "name")));
            return ok(page(l, q));
        }
        if (get && path.equals("/districts")) {
            auth(h, true, null);
            String city = q1(q, "cityCode");
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> d : districts)
                if (city == null || city.equals(d.get("cityCode"))) l.add(region(d, "AREA", s(d, "cityCode"), s(byCode(cities, s(d, "cityCode")), "name")));
            return ok(page(l, q));
        }
        if (get && path.equals("/bizRegions")) {
            auth(h, true, null);
            String city = q1(q, "cityCode"), dist = q1(q, "distCode");
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> a : areas) {
                Map<String, Object> d = byCode(districts, s(a, "distCode"));
                if ((city == null || city.equals(d.get("cityCode"))) && (dist == null || dist.equals(a.get("distCode"))))
                    l.add(region(a, "AREA", s(d, "code"), s(d, "name")));
            }
            return ok(page(l, q));
        }
        if (get && path.equals("/destinations")) return destinationList(h, q);
        if (get && path.equals("/getCurrentPosition")) {
            auth(h, true, null);
            return ok(position(num(q1(q, "latitude")), num(q1(q, "longitude")), num(q1(q, "radius"))));
        }
        if (get && path.equals("/getSchoolList")) {
            auth(h, true, null);
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> sc : schools) {
                Map<String, Object> d = byCode(districts, s(sc, "distCode"));
                l.add(map("id", sc.get("id"), "name", sc.get("name"), "provinceCode", s(province(), "code"), "cityCode", d.get("cityCode"),
                        "distCode", d.get("code"), "abbrev", sc.get("abbrev"), "pinyin", sc.get("pinyin"), "type", "UNIVERSITY",
                        "status", "ONLINE", "latitude", sc.get("latitude"), "longitude", sc.get("longitude")));
            }
            return ok(page(l, q));
        }
        // activity, base, wxapi
        if (get && seg.length == 3 && path.startsWith("/url/RIDER/")) {
            auth(h, true, null);
            Object page = ((Map<String, Object>) seed.get("activityPages")).get(seg[2]);
            return ok(page == null ? map() : map("main", host + page));
        }
        if (get && path.equals("/version/ANDROID")) {
            auth(h, true, null);
            return ok(seed.get("version"));
        }
        if (get && path.equals("/param/getSystemParam")) {
            auth(h, false, null);
            String key = q1(q, "paramKey");
            if (!params().containsKey(key)) return map("code", "200", "msg", "无此参数");
            return ok(map("paramKey", key, "paramValue", params().get(key)));
        }
        if (get && path.equals("/getAccessToken")) {
            auth(h, false, null);
            return ok(map("accessToken", wxAccessToken));
        }
        if (get && path.equals("/getWechatUserInfo")) {
            Map<String, Object> w = wechat(rider(auth(h, false, null)));
            return ok(map("nickName", w.get("nickName"), "avatar", w.get("avatar")));
        }
        // static
        if (get && path.equals("/privacy/privacy.html"))
            return page("隐私政策", "我们只收集提供配送服务所必需的信息：手机号、实名资料、位置和设备标识。位置仅用于匹配商圈和计算距离，资料仅用于骑手审核，不会出售给第三方。");
        if (get && path.equals("/privacy/user_guide.html"))
            return page("用户指南", "注册并完善资料，等待审核通过后即可开工。在首页选择商圈后抢单，到商家完成收单，送达后点击完成配送；收益结算后可提现到绑定的微信零钱。");
        if (get && seg.length == 2 && seg[0].equals("pic")) return pictures.get(seg[1]);
        return null;
    }

    // ---------------------------------------------------------------- user

    private Object captcha(String dev) {
        String alphabet = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ";
        StringBuilder t = new StringBuilder();
        for (int k = 0; k < 4; k++) t.append(alphabet.charAt(random.nextInt(alphabet.length())));
        String text = t.toString();
        captchas.put(String.valueOf(dev), text);
        BufferedImage img = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(240, 244, 250));
        g.fillRect(0, 0, 120, 44);
        for (int k = 0; k < 6; k++) {
            g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            g.drawLine(random.nextInt(120), random.nextInt(44), random.nextInt(120), random.nextInt(44));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        for (int k = 0; k < text.length(); k++) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            g.drawString(text.substring(k, k + 1), 10 + k * 26, 30 + random.nextInt(7));
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ok(map("enCode", md5(text.toLowerCase()), "image", Base64.getEncoder().encodeToString(png.toByteArray())));
    }

    private Object smsCode(String dev, String mobile, String captcha) {
        String expected = captchas.remove(String.valueOf(dev));
        if (expected == null || captcha == null || !expected.equalsIgnoreCase(decrypt(captcha)))
            throw new Fail("8020", "图形验证码错误");
        if (mobile == null) throw new Fail("400", "请输入手机号");
        sendSms(mobile);
        return ok(true);
    }

    /** Issues a 6-digit code, at most 5 per hour per mobile; returns the sends in the last hour. */
    private int sendSms(String mobile) {
        long now = System.currentTimeMillis();
        List<Long> sent = smsSent.computeIfAbsent(mobile, k -> new ArrayList<>());
        sent.removeIf(t -> t < now - 60 * MINUTE);
        if (sent.size() >= 5) throw new Fail("8006", "每小时最多发送5次验证码");
        sent.add(now);
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("[backend] SMS to " + mobile + ": 验证码 " + code);
        return sent.size();
    }

    private Object loginSms(String mobile, String roleType) {
        if (riderByMobile(mobile) == null || !"RIDER".equals(roleType)) throw new Fail("8005", "手机号未注册");
        return ok(map("count", sendSms(mobile)));
    }

    private Object login(String dev, Map<String, Object> b) {
        Map<String, Object> r = riderByMobile(s(b, "loginId"));
        if (r == null || !"RIDER".equals(b.get("roleType"))) throw new Fail("8001", "账号不存在或账户类型不对");
        String secret = decrypt(s(b, "loginSecret"));
        if ("PASSWORD".equals(b.get("loginType"))) {
            if (r.get("password") == null || !secret.equalsIgnoreCase(s(r, "password"))) throw new Fail("8002", "账号或密码错误");
        } else if ("SMS_CODE".equals(b.get("loginType"))) {
            if (!secret.equals(smsCodes.get(s(r, "mobile")))) throw new Fail("8019", "验证码不正确");
            smsCodes.remove(s(r, "mobile"));
        } else {
            throw new Fail("400", "不支持的登录方式");
        }
        if (b.get("registrationId") != null) r.put("registrationId", b.get("registrationId"));
        r.put("deviceId", dev);
        String token = hex(16);
        sessions.put(token, s(r, "id"));
        return ok(map("accessToken", token, "userId", r.get("id")));
    }

    private Object register(String dev, Map<String, Object> b) {
        String mobile = s(b, "mobile");
        if (riderByMobile(mobile) != null) throw new Fail("8009", "手机号已注册");
        String code = smsCodes.get(mobile);
        if (code == null || !code.equals(decrypt(s(b, "sms")))) throw new Fail("8019", "验证码不正确");
        if (!Boolean.TRUE.equals(b.get("readContract")) || !"RIDER".equals(b.get("roleType"))) throw new Fail("400", "请阅读并同意骑手协议");
        smsCodes.remove(mobile);
        String id = "U" + nextId++;
        riders.add(map("id", id, "mobile", mobile, "checkStatus", "REGD", "state", "OFFLINE", "deviceId", dev));
        return ok(id);
    }

    /** Sets the first password of a rider just registered from this device. */
    private Object password(String dev, Map<String, Object> b) {
        Map<String, Object> r = byId(riders, s(b, "userid"));
        if (r == null || r.get("password") != null || !r.get("mobile").equals(b.get("username")) || !String.valueOf(dev).equals(String.valueOf(r.get("deviceId"))))
            throw new Fail("403", "不能设置该账号的密码");
        r.put("password", decrypt(s(b, "password")).toLowerCase());
        return ok(r.get("id"));
    }

    private Map<String, Object> riderView(Map<String, Object> r, String host) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String k : new String[]{"checkStatus", "gender", "realName", "mobile", "email", "riderType", "university", "apartment", "enrollYear", "idCode"})
            if (r.get(k) != null) v.put(k, r.get(k));
        if (pictures.containsKey(s(r, "id"))) v.put("livePic", host + "/pic/" + r.get("id"));
        return v;
    }

    private Object riderInfo(Map<String, Object> r, Map<String, Object> b) {
        if (!Set.of("REGD", "TBAP", "RJCT").contains(s(r, "checkStatus"))) throw new Fail("403", "当前状态不能修改资料");
        if (blank(s(b, "realName")) == null || blank(s(b, "idCode")) == null || !Set.of("STUDENT", "SOCIETY").contains(s(b, "riderType")))
            throw new Fail("400", "请填写完整的资料");
        for (String k : new String[]{"realName", "gender", "email", "riderType", "university", "apartment", "enrollYear", "idCode", "cityCode", "provinceCode"})
            r.put(k, b.get(k));
        String pic = blank(s(b, "livePic"));
        if (pic != null) {
            try {
                pictures.put(s(r, "id"), Base64.getDecoder().decode(pic.replace(' ', '+').replaceAll("[\\r\\n\\t]", "")));
            } catch (IllegalArgumentException e) {
                throw new Fail("400", "照片格式错误");
            }
        }
        r.put("checkStatus", "TBAP");
        return ok(map("status", "TBAP", "message", "资料已提交，请等待审核"));
    }

    private Object setState(Map<String, Object> r, Map<String, Object> b) {
        String state = s(b, "state"), type = s(b, "assignType");
        if ("ONLINE_ACTV".equals(state)) {
            if (!"ACTV".equals(r.get("checkStatus"))) throw new Fail("403", "骑手未通过审核，不能开工");
            if (!Set.of("MANUAL", "END", "RANDOM").contains(type)) throw new Fail("400", "请选择接单方式");
            if ("END".equals(type)) {
                List<Object> ids = b.get("destinationIds") instanceof List ? asList(b.get("destinationIds")) : List.of();
                if (ids.isEmpty()) throw new Fail("400", "请选择目的地");
                for (Object id : ids) if (byId(destinations, String.valueOf(id)) == null) throw new Fail("400", "目的地不存在");
                if (!(b.get("assignQuantity") instanceof Number)) throw new Fail("400", "请选择接单数量");
            }
        } else if ("OFFLINE".equals(state)) {
            for (Map<String, Object> p : packages)
                if (r.get("id").equals(p.get("riderUserId")) && OPEN.contains(p.get("status")))
                    throw new Fail("403", "还有未完成的包裹，不能收工");
        } else {
            throw new Fail("400", "未知的工作状态");
        }
        r.put("state", state);
        if (type != null) r.put("assignType", type);
        for (String k : new String[]{"assignQuantity", "destinationIds", "startLocation", "regionCode", "registrationId"})
            if (b.get(k) != null) r.put(k, b.get(k));
        return ok(true);
    }

    // ---------------------------------------------------------------- packages

    private static String orderState(String packageStatus) {
        switch (packageStatus) {
            case "ACCEPT": return "ASSIGNED";
            case "PICKED_UP": return "TAKEN";
            case "DELIVERED": case "CMPL": case "PAYMENT_ARRIVED": return "DLVRD";
            default: return "NEW";
        }
    }

    private List<Map<String, Object>> ordersOf(Map<String, Object> p) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> o : orders)
            if (p.get("id").equals(o.get("packageId")) && !"CANCEL".equals(o.get("orderState"))) l.add(o);
        return l;
    }

    private Map<String, Object> pkgView(Map<String, Object> p, Double lat, Double lon) {
        List<Map<String, Object>> os = ordersOf(p);
        double income = 0;
        int sources = 0;
        boolean pending = false;
        Map<String, List<Object>> byMerchant = new LinkedHashMap<>();
        for (Map<String, Object> o : os) {
            income += d(o, "deliveryFee") + d(o, "thankFee");
            sources += asList(o.get("sources")).size();
            pending |= Boolean.TRUE.equals(o.get("cxclToConfirm"));
            byMerchant.computeIfAbsent(s(o, "merchantId"), k -> new ArrayList<>()).add(orderView(o));
        }
        List<Object> mos = new ArrayList<>();
        List<Object> shops = new ArrayList<>();
        double merchantDistance = 0;
        for (Map.Entry<String, List<Object>> e : byMerchant.entrySet()) {
            Map<String, Object> m = byId(merchants, e.getKey());
            Map<String, Object> a = byCode(areas, s(m, "bizRegionCode"));
            shops.add(m.get("shopName"));
            if (lat != null && lon != null) merchantDistance += dist(lat, lon, d(m, "latitude"), d(m, "longitude"));
            mos.add(map("id", m.get("id"), "checkStatus", "ACTV", "mobile", m.get("mobile"), "cityCode", byCode(districts, s(a, "distCode")).get("cityCode"),
                    "regionCode", m.get("bizRegionCode"), "shopName", m.get("shopName"), "contact", m.get("contact"), "contactNo", m.get("contactNo"),
                    "address", m.get("address"), "logo", "", "licensePic", "", "hygLicensePic", "", "livePic", "",
                    "longitude", m.get("longitude"), "latitude", m.get("latitude"), "readContract", true, "orderList", e.getValue()));
        }
        double bonus = d(p, "bonus");
        Map<String, Object> dest = dest(byId(destinations, s(p, "destinationId")), lat, lon);
        return map("id", p.get("id"), "destinationId", p.get("destinationId"), "packageStatus", p.get("status"),
                "riderUserId", p.get("riderUserId"), "orderSlotStart", p.get("orderSlotStart"), "orderSlotEnd", p.get("orderSlotEnd"),
                "merchantDistance", Math.round(merchantDistance), "orderQuantity", os.size(), "sourceOrderQuantity", sources,
                "publishTime", p.get("publishTime"), "expiredAt", p.get("expiredAt"), "deliveredTime", p.get("deliveredTime"),
                "shopQuantity", shops.size(), "totalFee", money(income + bonus), "income", money(income), "bonus", money(bonus),
                "giftMoneyAvailable", p.get("giftMoney") != null, "giftMoney", p.get("giftMoney"),
                "merchantShopNames", shops, "destinationNames", dest.get("name"), "cxclToConfirm", pending,
                "deliveryType", p.getOrDefault("deliveryType", "TAKEOUT"), "destinationVO", dest, "merchantOrderList", mos);
    }

    private Map<String, Object> orderView(Map<String, Object> o) {
        Map<String, Object> m = byId(merchants, s(o, "merchantId"));
        Map<String, Object> dest = byId(destinations, s(o, "destinationId"));
        Map<String, Object> a = byCode(areas, s(dest, "bizRegionCode"));
        List<Object> src = new ArrayList<>();
        for (Object x : asList(o.get("sources"))) {
            List<Object> pair = asList(x);
            src.add(map("orderId", o.get("id"), "sourceId", pair.get(1), "orderSourceType", pair.get(0)));
        }
        return map("id", o.get("id"), "merchantUserId", m.get("userId"), "merchantName", m.get("shopName"),
                "merchantLatitude", m.get("latitude"), "merchantLongitude", m.get("longitude"), "merchantAddress", m.get("address"),
                "bizRegionCode", a.get("code"), "bizRegionName", a.get("name"), "destinationId", dest.get("id"), "destinationName", dest.get("name"),
                "quantity", o.get("quantity"), "clientContact", o.get("clientContact"), "clientPhone", o.get("clientPhone"), "contactedTime", null,
                "orderState", o.get("orderState"), "publishTime", o.get("publishTime"), "endTime", o.get("endTime"),
                "totalFee", money(d(o, "deliveryFee") + d(o, "thankFee")), "deliveryFee", d(o, "deliveryFee"), "thankFee", d(o, "thankFee"),
                "cxclToConfirm", o.get("cxclToConfirm"), "orderImages", new ArrayList<>(), "memo", o.getOrDefault("memo", ""),
                "expressAddress", o.getOrDefault("expressAddress", ""), "expressTime", o.getOrDefault("expressTime", ""), "sourceIdList", src);
    }

    private Object getPackage(String user, String id, Map<String, List<String>> q) {
        Map<String, Object> p = byId(packages, id);
        if (p == null) throw new Fail("404", "包裹不存在");
        if (!user.equals(p.get("riderUserId")) && !"TB_PICK".equals(p.get("status"))) throw new Fail("403", "无权查看此包裹");
        return ok(pkgView(p, num(q1(q, "latitude")), num(q1(q, "longitude"))));
    }

    private Object packages(Headers h, Map<String, List<String>> q) {
        List<String> statuses = q.getOrDefault("packageStatusList", List.of());
        String user = auth(h, statuses.contains("TB_PICK"), q1(q, "userId"));
        String area = q1(q, "bizRegionCode"), from = q1(q, "publishDateStart"), to = q1(q, "publishDateEnd");
        boolean pendingOnly = "true".equals(search(q).get("cxclToConfirm"));
        long now = System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        Double lat = num(q1(q, "latitude")), lon = num(q1(q, "longitude"));
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> p : packages) {
            String st = s(p, "status");
            if (!statuses.contains(st)) continue;
            if (st.equals("TB_PICK") ? ((Number) p.get("expiredAt")).longValue() <= now : !String.valueOf(p.get("riderUserId")).equals(user)) continue;
            if (area != null && !area.equals(byId(destinations, s(p, "destinationId")).get("bizRegionCode"))) continue;
            String published = day.format(new Date(((Number) p.get("publishTime")).longValue()));
            if ((from != null && published.compareTo(from) < 0) || (to != null && published.compareTo(to) > 0)) continue;
            Map<String, Object> v = pkgView(p, lat, lon);
            if (pendingOnly && !Boolean.TRUE.equals(v.get("cxclToConfirm"))) continue;
            l.add(v);
        }
        l.sort(Comparator.comparing(v -> -((Number) v.get("publishTime")).longValue()));
        // The grab pool around the rider comes nearest first (the way to its merchants).
        if (statuses.contains("TB_PICK") && lat != null && lon != null) l.sort(Comparator.comparing(v -> ((Number) v.get("merchantDistance")).longValue()));
        Map<String, Object> r = ok(page(l, q));
        r.put("metadata", map("total", l.size()));
        return r;
    }

    private Object packageState(String user, String id, String to) {
        Map<String, Object> p = byId(packages, id);
        if (p == null) throw new Fail("404", "包裹不存在");
        Map<String, Object> r = rider(user);
        String from = s(p, "status");
        boolean mine = user.equals(p.get("riderUserId"));
        long now = System.currentTimeMillis();
        if ("ACCEPT".equals(to) && "TB_PICK".equals(from)) {
            if (!"ACTV".equals(r.get("checkStatus"))) throw new Fail("403", "骑手未通过审核，不能抢单");
            if (!"ONLINE_ACTV".equals(r.get("state"))) throw new Fail("403", "请先开工再抢单");
            if (((Number) p.get("expiredAt")).longValue() <= now) throw new Fail("403", "包裹已过期");
            p.put("riderUserId", user);
        } else if ("ACCEPT".equals(to) && "TB_ACCEPT".equals(from) && mine) {
            if (((Number) p.get("expiredAt")).longValue() <= now) {
                p.put("status", "TB_PICK");
                p.put("riderUserId", null);
                p.put("expiredAt", now + 30 * MINUTE);
                throw new Fail("403", "派单已过期");
            }
        } else if ("TB_PICK".equals(to) && "TB_ACCEPT".equals(from) && mine) {
            p.put("riderUserId", null);
            p.put("expiredAt", now + 30 * MINUTE);
        } else if (!(mine && ("PICKED_UP".equals(to) && "ACCEPT".equals(from) || "DELIVERED".equals(to) && "PICKED_UP".equals(from)))) {
            throw new Fail("403", "ACCEPT".equals(to) && OPEN.contains(from) ? "手慢了，包裹已被抢走" : "包裹当前状态不能进行此操作");
        }
        p.put("status", to);
        if ("ACCEPT".equals(to)) p.put("expiredAt", now + 40 * MINUTE);
        if ("DELIVERED".equals(to)) {
            p.put("deliveredTime", now);
            Map<String, Object> f = earning(p);
            f.putAll(map("id", "CF" + nextId++, "userId", user, "incomeType", "EARNING", "detailId", id, "buildTime", now));
            flows.add(f);
        }
        for (Map<String, Object> o : ordersOf(p)) o.put("orderState", orderState(to));
        return ok(pkgView(p, null, null));
    }

    /** The rider's undelivered orders grouped by merchant, each order with its first source and its package's expiry. */
    private Object ordersByMerchant(String user) {
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> p : packages) {
            if (!user.equals(p.get("riderUserId")) || !OPEN.contains(p.get("status"))) continue;
            for (Map<String, Object> o : ordersOf(p)) {
                if ("DLVRD".equals(o.get("orderState"))) continue;
                Map<String, Object> m = byId(merchants, s(o, "merchantId"));
                Map<String, Object> g = groups.computeIfAbsent(s(m, "id"), k -> map("shopName", m.get("shopName"), "contact", m.get("contact"),
                        "contactNo", m.get("contactNo"), "address", m.get("address"), "latitude", m.get("latitude"), "longitude", m.get("longitude"),
                        "expiredAt", p.get("expiredAt"), "logo", "", "assignedOrderCount", 0, "takenOrderCount", 0, "orderList", new ArrayList<>()));
                if (((Number) p.get("expiredAt")).longValue() < ((Number) g.get("expiredAt")).longValue()) g.put("expiredAt", p.get("expiredAt"));
                String count = "ASSIGNED".equals(o.get("orderState")) ? "assignedOrderCount" : "takenOrderCount";
                g.put(count, (Integer) g.get(count) + 1);
                List<Object> source = asList(asList(o.get("sources")).get(0));
                Map<String, Object> v = orderView(o);
                v.putAll(map("expiredAt", p.get("expiredAt"), "orderSourceType", source.get(0), "sourceId", source.get(1)));
                asList(g.get("orderList")).add(v);
            }
        }
        return ok(new ArrayList<>(groups.values()));
    }

    /** One order ASSIGNED -> TAKEN, or TAKEN -> DLVRD once its package is picked up; the package follows when all its orders have. */
    private Object setOrderState(String user, String orderId, String to) {
        Map<String, Object> o = byId(orders, orderId);
        Map<String, Object> p = o == null ? null : byId(packages, s(o, "packageId"));
        if (p == null || !user.equals(p.get("riderUserId"))) throw new Fail("404", "订单不存在");
        if (!("TAKEN".equals(to) && "ASSIGNED".equals(o.get("orderState")) || "DLVRD".equals(to) && "TAKEN".equals(o.get("orderState")) && "PICKED_UP".equals(p.get("status"))))
            throw new Fail("403", "订单当前状态不能进行此操作");
        o.put("orderState", to);
        boolean all = true;
        for (Map<String, Object> x : ordersOf(p)) all &= to.equals(x.get("orderState"));
        if (all) packageState(user, s(p, "id"), "TAKEN".equals(to) ? "PICKED_UP" : "DELIVERED");
        return ok(true);
    }

    private Object cancellation(String user, String packageId, String orderId, String op) {
        Map<String, Object> p = byId(packages, packageId);
        Map<String, Object> o = byId(orders, orderId);
        if (p == null || o == null || !packageId.equals(o.get("packageId"))) throw new Fail("404", "订单不存在");
        if (!user.equals(p.get("riderUserId")) || !OPEN.contains(p.get("status"))) throw new Fail("403", "不能处理此订单");
        if (!Boolean.TRUE.equals(o.get("cxclToConfirm"))) throw new Fail("403", "该订单没有待确认的取消");
        if ("CONFIRM".equals(op)) {
            o.put("orderState", "CANCEL");
            if (ordersOf(p).isEmpty()) p.put("status", "CANCEL");
        } else if (!"REJECT".equals(op)) {
            throw new Fail("400", "未知操作");
        }
        o.put("cxclToConfirm", false);
        return ok(true);
    }

    private Object unpacked(String area) {
        int girls = 0, other = 0;
        for (Map<String, Object> o : orders) {
            if (o.get("packageId") != null || "CANCEL".equals(o.get("orderState"))) continue;
            if (area == null || !area.equals(byId(destinations, s(o, "destinationId")).get("bizRegionCode"))) continue;
            if (Boolean.TRUE.equals(o.get("upstairs"))) girls++;
            else other++;
        }
        return ok(map("total", girls + other, "girlCount", girls, "otherCount", other));
    }

    // ---------------------------------------------------------------- payment

    /** income, bonus and gift money of a delivered package, as its EARNING cash flow carries them. */
    private Map<String, Object> earning(Map<String, Object> p) {
        Map<String, Object> v = pkgView(p, null, null);
        double gift = p.get("giftMoney") == null ? 0 : d(p, "giftMoney");
        return map("income", v.get("income"), "bonus", v.get("bonus"), "giftMoney", p.get("giftMoney"),
                "amount", money((Double) v.get("totalFee") + gift), "description", "配送收入");
    }

    /** unsettled, cashable, today's income; derived from the rider's cash flows. */
    private double[] account(String userId) {
        double[] a = new double[3];
        long today = startOfToday();
        for (Map<String, Object> f : flows) {
            if (!userId.equals(f.get("userId"))) continue;
            String type = s(f, "incomeType");
            double amount = d(f, "amount");
            if (type.equals("EARNING")) {
                a["PAYMENT_ARRIVED".equals(byId(packages, s(f, "detailId")).get("status")) ? 1 : 0] += amount;
            } else if (type.equals("WITHDRAW")) {
                if (!"REJECTED".equals(byId(withdrawals, s(f, "withdrawId")).get("checkStatus"))) a[1] -= amount;
            } else {
                a[1] += type.equals("PUNISHMENT") ? -amount : amount;
            }
            if ((type.equals("EARNING") || type.equals("BONUS")) && ((Number) f.get("buildTime")).longValue() >= today) a[2] += amount;
        }
        return a;
    }

    private Map<String, Object> flowView(Map<String, Object> f) {
        Map<String, Object> p = byId(packages, s(f, "detailId"));
        Map<String, Object> v = p == null ? map("orderQuantity", 0, "sourceOrderQuantity", 0) : pkgView(p, null, null);
        return map("id", f.get("id"), "detailId", f.get("detailId"), "incomeType", f.get("incomeType"), "description", f.get("description"),
                "amount", d(f, "amount"), "income", d(f, "income"), "bonus", d(f, "bonus"), "giftMoney", f.get("giftMoney"),
                "orderQuantity", v.get("orderQuantity"), "sourceOrderQuantity", v.get("sourceOrderQuantity"), "buildTime", f.get("buildTime"));
    }

    private Map<String, Object> wdrView(Map<String, Object> w) {
        Map<String, Object> r = byId(riders, s(w, "userId"));
        boolean done = !"UN_CHECKED".equals(w.get("checkStatus"));
        return map("id", w.get("id"), "userId", w.get("userId"), "userName", r.get("realName") != null ? r.get("realName") : r.get("mobile"),
                "amount", d(w, "amount"), "withdrawChannel", "RIDER", "withdrawStatus", "RECEIVEABLE", "checkStatus", w.get("checkStatus"),
                "startTime", w.get("startTime"), "approveTime", w.get("approveTime"), "endTime", w.get("approveTime"),
                "clerkUserId", done ? "F001" : "", "clerkUserName", done ? "财务" : "", "checkMsg", "", "thirdFlowId", "", "thirdMsg", "");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> wechat(Map<String, Object> r) {
        Map<String, Object> w = (Map<String, Object>) r.get("wechat");
        if (w == null || w.get("openId") == null) throw new Fail("8712", "未绑定微信");
        if (!Boolean.TRUE.equals(w.get("follows"))) throw new Fail("8713", "未关注公众号");
        return w;
    }

    private Object withdraw(Map<String, Object> r, String amountText) {
        Double amount = num(amountText);
        wechat(r);
        if (amount == null || amount < 1) throw new Fail("400", "提现金额不能少于1元");
        if (amount > money(account(s(r, "id"))[1])) throw new Fail("400", "可提现余额不足");
        long now = System.currentTimeMillis();
        Map<String, Object> w = map("id", "WD" + nextId++, "userId", r.get("id"), "amount", money(amount), "checkStatus", "UN_CHECKED", "startTime", now);
        withdrawals.add(w);
        flows.add(map("id", "CF" + nextId++, "userId", r.get("id"), "incomeType", "WITHDRAW", "withdrawId", w.get("id"),
                "amount", money(amount), "description", "提现", "buildTime", now));
        return ok(wdrView(w));
    }

    // ---------------------------------------------------------------- metadata

    @SuppressWarnings("unchecked")
    private Map<String, Object> province() {
        return (Map<String, Object>) seed.get("province");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> params() {
        return (Map<String, Object>) seed.get("systemParams");
    }

    private Map<String, Object> region(Map<String, Object> g, String type, String parentCode, String parentName) {
        return map("id", g.get("id"), "name", g.get("name"), "code", g.get("code"), "status", "ONLINE", "abbrev", g.get("abbrev"),
                "pinyin", g.get("pinyin"), "parentCode", parentCode, "parentName", parentName, "type", type, "address", g.get("address"),
                "maintainer", "运营部", "latitude", g.get("latitude"), "longitude", g.get("longitude"), "radius", g.get("radius"));
    }

    private Map<String, Object> dest(Map<String, Object> x, Double lat, Double lon) {
        Map<String, Object> a = byCode(areas, s(x, "bizRegionCode"));
        Map<String, Object> d = byCode(districts, s(a, "distCode"));
        Map<String, Object> c = byCode(cities, s(d, "cityCode"));
        return map("id", x.get("id"), "name", x.get("name"), "code", x.get("code"), "provinceCode", province().get("code"),
                "provinceName", province().get("name"), "cityCode", c.get("code"), "cityName", c.get("name"), "distCode", d.get("code"),
                "distName", d.get("name"), "bizRegionCode", a.get("code"), "bizRegionName", a.get("name"), "address", x.get("address"),
                "abbrev", x.get("abbrev"), "pinyin", x.get("pinyin"), "destType", x.get("destType"), "maintainer", "运营部",
                "latitude", x.get("latitude"), "longitude", x.get("longitude"),
                "distance", lat == null || lon == null ? null : Math.round(dist(lat, lon, d(x, "latitude"), d(x, "longitude"))),
                "upstairsAllowed", x.get("upstairsAllowed"));
    }

    private Object destinationList(Headers h, Map<String, List<String>> q) {
        auth(h, true, null);
        Double lat = num(q1(q, "latitude")), lon = num(q1(q, "longitude")), radius = num(q1(q, "radius"));
        String area = search(q).get("bizRegionCode");
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> x : destinations) {
            Map<String, Object> v = dest(x, lat, lon);
            if (lat != null && lon != null ? radius == null || ((Number) v.get("distance")).doubleValue() <= radius : area != null && area.equals(x.get("bizRegionCode")))
                l.add(v);
        }
        if (lat != null && lon != null) l.sort(Comparator.comparing(v -> ((Number) v.get("distance")).longValue()));
        return ok(page(l, q));
    }

    /** The business area containing the point (or nearest within radius of its edge), its district and city. */
    private Map<String, Object> position(Double lat, Double lon, Double radius) {
        if (lat == null || lon == null) throw new Fail("400", "缺少坐标");
        Map<String, Object> best = null;
        double bestDist = Double.MAX_VALUE;
        for (Map<String, Object> a : areas) {
            double dd = dist(lat, lon, d(a, "latitude"), d(a, "longitude"));
            if (dd <= d(a, "radius") + (radius == null ? 0 : radius) && dd < bestDist) {
                best = a;
                bestDist = dd;
            }
        }
        Map<String, Object> district = best == null ? null : byCode(districts, s(best, "distCode"));
        if (district == null) {
            for (Map<String, Object> x : districts)
                if (district == null || dist(lat, lon, d(x, "latitude"), d(x, "longitude")) < dist(lat, lon, d(district, "latitude"), d(district, "longitude")))
                    district = x;
        }
        Map<String, Object> c = byCode(cities, s(district, "cityCode"));
        return map("cityCode", c.get("code"), "cityName", c.get("name"), "distCode", district.get("code"), "distName", district.get("name"),
                "bizRegionCode", best == null ? null : best.get("code"), "bizRegionName", best == null ? null : best.get("name"));
    }

    // ---------------------------------------------------------------- helpers

    /** Token check: 401 when the token is unknown, or missing where anonymous calls aren't allowed, or the user id sent differs. */
    private String auth(Headers h, boolean anonymous, String claimed) {
        String token = blank(h.getFirst("access-token"));
        if (token == null) {
            if (anonymous) return null;
            throw new Fail(null, null);
        }
        String user = sessions.get(token);
        String header = blank(h.getFirst("x-user-id"));
        if (user == null || (header != null && !header.equals(user)) || (blank(claimed) != null && !claimed.equals(user)))
            throw new Fail(null, null);
        return user;
    }

    private String decrypt(String base64) {
        byte[] in;
        try {
            in = Base64.getDecoder().decode(String.valueOf(base64).replace(' ', '+').replaceAll("[\\r\\n\\t]", ""));
        } catch (IllegalArgumentException e) {
            throw new Fail("400", "密文格式错误");
        }
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(c.doFinal(in), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            try {
                // A bare "RSA" cipher on Android pads with zeros; strip them.
                Cipher c = Cipher.getInstance("RSA/ECB/NoPadding");
                c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                byte[] raw = c.doFinal(in);
                int k = 0;
                while (k < raw.length && raw[k] == 0) k++;
                return new String(raw, k, raw.length - k, StandardCharsets.UTF_8);
            } catch (GeneralSecurityException e2) {
                throw new Fail("400", "密文无法解密");
            }
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < bytes; k++) b.append(String.format("%02x", random.nextInt(256)));
        return b.toString();
    }

    private Map<String, Object> rider(String userId) {
        Map<String, Object> r = byId(riders, userId);
        if (r == null) throw new Fail(null, null);
        return r;
    }

    private Map<String, Object> riderByMobile(String mobile) {
        for (Map<String, Object> r : riders) if (r.get("mobile").equals(mobile)) return r;
        return null;
    }

    private static Map<String, Object> ok(Object data) {
        return map("code", "200", "msg", "成功", "data", data instanceof List ? data : new ArrayList<>(List.of(data)));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + body + "</p></body></html>";
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> l, Map<String, List<String>> q) {
        Double p = num(q1(q, "page")), size = num(q1(q, "size"));
        if (p == null || size == null) return l;
        int from = (int) Math.min(l.size(), p.intValue() * size.longValue());
        return new ArrayList<>(l.subList(from, (int) Math.min(l.size(), from + size.longValue())));
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq < 0) continue;
            q.computeIfAbsent(decode(kv.substring(0, eq)), k -> new ArrayList<>()).add(decode(kv.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** First value of a query parameter; empty and the literal "null" count as missing. */
    private static String q1(Map<String, List<String>> q, String k) {
        List<String> l = q.get(k);
        return l == null ? null : blank(l.get(0));
    }

    /** The search parameter, "key=value" pairs separated by commas. */
    private static Map<String, String> search(Map<String, List<String>> q) {
        Map<String, String> m = new HashMap<>();
        String s = q1(q, "search");
        if (s != null) for (String kv : s.split(",")) if (kv.contains("=")) m.put(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
        return m;
    }

    private static String blank(String s) {
        return s == null || s.isEmpty() || s.equals("null") ? null : s;
    }

    private static Double num(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> asList(Object list) {
        return (List<T>) list;
    }

    private static String s(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? null : v.toString();
    }

    private static double d(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? 0 : ((Number) v).doubleValue();
    }

    private static Map<String, Object> byId(List<Map<String, Object>> l, String id) {
        for (Map<String, Object> m : l) if (m.get("id").equals(id)) return m;
        return null;
    }

    private static Map<String, Object> byCode(List<Map<String, Object>> l, String code) {
        for (Map<String, Object> m : l) if (m.get("code").equals(code)) return m;
        return null;
    }

    private static double money(double x) {
        return Math.round(x * 100) / 100.0;
    }

    private static double dist(double lat1, double lon1, double lat2, double lon2) {
        double r = Math.toRadians(lat2 - lat1) / 2, t = Math.toRadians(lon2 - lon1) / 2;
        double a = Math.sin(r) * Math.sin(r) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(t) * Math.sin(t);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private long startOfToday() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
