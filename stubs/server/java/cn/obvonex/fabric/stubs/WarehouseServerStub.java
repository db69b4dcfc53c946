// Stand-in for the warehouse server the app talks to (data/remote/ApiService.kt): a small HTTP
// server (JDK com.sun.net.httpserver + Gson) answering every ApiService endpoint under /api/ from
// in-memory data seeded from the classpath resource /warehouse-data.json. It checks the
// token/id/cid headers AuthInterceptor sends, issues PDA tokens (jpda1_ + 64 hex) and prints SMS
// codes to stdout instead of sending them. It also stands in for the app's update storage (OSS):
// /pda/version.json and the APK it names, from the "release" entry of the same data file.
package cn.obvonex.fabric.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.util.Map.entry;

public final class WarehouseServerStub {

    private static final long DEFAULT_TOKEN_LIFETIME_MS = 12L * 60 * 60 * 1000;
    private static final long SMS_CODE_LIFETIME_MS = 5L * 60 * 1000;

    /** Path after /api/ -> HTTP method. */
    private static final Map<String, String> ROUTES = Map.ofEntries(
            entry("pda/clientCapabilities", "GET"),
            entry("user/sendTextCode", "POST"),
            entry("pda/login", "POST"),
            entry("logout", "GET"),
            entry("public/roll/info", "GET"),
            entry("warehouse/list", "GET"),
            entry("inventory/list", "GET"),
            entry("detail_yard/list", "GET"),
            entry("sales_order/listPick", "GET"),
            entry("sales_order/getInfo", "GET"),
            entry("sales_order/picking", "POST"),
            entry("sales_order/pick", "POST"),
            entry("in_order/list", "GET"),
            entry("out_order/list", "GET"),
            entry("out_order/add", "POST"),
            entry("transfer_order/add", "POST"),
            entry("stocktake/add", "POST"));

    /** Same set as AuthInterceptor.PUBLIC_PATHS: no token/id/cid check. */
    private static final Set<String> PUBLIC_PATHS =
            Set.of("pda/clientCapabilities", "pda/login", "user/sendTextCode", "public/roll/info");

    private record Session(String token, long userId, long companyId, long issuedAt) {}

    private record SmsCode(String code, long sentAt) {}

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final WarehouseData data = WarehouseData.load();
    private final JsonObject release = data.release;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, SmsCode> pendingCodes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private volatile long tokenLifetimeMillis = Long.getLong("stub.tokenLifetimeMs", DEFAULT_TOKEN_LIFETIME_MS);
    private HttpServer server;
    private ExecutorService executor;

    private WarehouseServerStub() {
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static WarehouseServerStub start(int port) {
        WarehouseServerStub stub = new WarehouseServerStub();
        // A run may publish a newer release than the data file's (the start passes it on).
        Integer releaseCode = Integer.getInteger("stub.releaseVersionCode");
        if (releaseCode != null) stub.release.addProperty("versionCode", releaseCode);
        try {
            stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot bind 127.0.0.1:" + port, e);
        }
        stub.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "warehouse-stub");
            t.setDaemon(true);
            return t;
        });
        stub.server.setExecutor(stub.executor);
        stub.server.createContext("/", stub::handle);
        stub.server.createContext("/pda/", stub::handleOss);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/"; the app's API base is baseUrl() + "api/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Applies to all tokens, including ones already issued: a token is valid for this long after login. */
    public void setTokenLifetimeMillis(long millis) {
        if (millis < 0) throw new IllegalArgumentException("lifetime must be >= 0");
        tokenLifetimeMillis = millis;
    }

    /** In-stock (not delivered) rolls currently in the warehouse. */
    public synchronized int stockCount(long warehouseId) {
        return data.stockCount(warehouseId);
    }

    /** Copies of the stocktakes recorded by stocktake/add, oldest first. */
    public synchronized List<Map<String, Object>> stocktakes() {
        return data.stocktakes();
    }

    /** Publishes another release on the update storage (its APK keeps the data file's name and size). */
    public synchronized void setRelease(int versionCode, String versionName, boolean forceUpdate) {
        release.addProperty("versionCode", versionCode);
        release.addProperty("versionName", versionName);
        release.addProperty("forceUpdate", forceUpdate);
    }

    /** The last code "sent" to this mobile by user/sendTextCode, or null. */
    public synchronized String lastSmsCode(String mobile) {
        return lastCodes.get(mobile);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        WarehouseServerStub stub = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Warehouse server stub at " + stub.baseUrl() + " (API base " + stub.baseUrl() + "api/)");
    }

    // ---- HTTP ----

    /** The update storage: the version file, and the APK it names (bytes made from the release). */
    private void handleOss(HttpExchange ex) throws IOException {
        byte[] bytes;
        String name = ex.getRequestURI().getPath().substring("/pda/".length());
        synchronized (this) {
            if (name.equals("version.json")) {
                JsonObject info = release.deepCopy();
                info.addProperty("apkUrl", info.remove("apkFile").getAsString());
                info.remove("apkSize");
                bytes = gson.toJson(info).getBytes(StandardCharsets.UTF_8);
            } else if (name.equals(release.get("apkFile").getAsString())) {
                bytes = new byte[release.get("apkSize").getAsInt()];
                String seed = release.get("versionName").getAsString();
                // The APK body is the versionName's characters repeated to apkSize bytes
                // (versionName "1.2" with apkSize 7 gives "1.21.21"), so the download has the size
                // and name from the data file but is not a ZIP archive like a real APK.
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) seed.charAt(i % seed.length());
            } else {
                bytes = null;
            }
        }
        try (OutputStream os = ex.getResponseBody()) {
            if (bytes == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, bytes.length);
                os.write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    private void handle(HttpExchange ex) {
        int status = 200;
        Object payload;
        try {
            Object result = dispatch(ex);
            payload = WarehouseData.obj("code", 200, "msg", "success", "data", result);
        } catch (ApiError e) {
            status = e.httpStatus;
            payload = WarehouseData.obj("code", e.code, "msg", e.getMessage());
        } catch (JsonParseException e) {
            payload = WarehouseData.obj("code", 400, "msg", "请求体不是有效的 JSON");
        } catch (RuntimeException e) {
            status = 500;
            payload = WarehouseData.obj("code", 500, "msg", "服务器内部错误: " + e);
        }
        byte[] bytes = gson.toJson(payload).getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            os.write(bytes);
        } catch (IOException ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private Object dispatch(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        String route = path.startsWith("/api/") ? path.substring("/api/".length()) : null;
        String method = route == null ? null : ROUTES.get(route);
        if (method == null) throw new ApiError(404, 404, "接口不存在: " + path);
        if (!method.equals(ex.getRequestMethod())) {
            throw new ApiError(405, 405, "不支持的请求方法: " + ex.getRequestMethod());
        }
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        JsonObject body = "POST".equals(method) ? readBody(ex) : new JsonObject();
        synchronized (this) {
            switch (route) {
                case "pda/clientCapabilities":
                    return WarehouseData.obj("protocolVersion", 1, "platform", "pda", "isolatedSession", true);
                case "user/sendTextCode":
                    return sendTextCode(body);
                case "pda/login":
                    return login(body);
                case "public/roll/info":
                    return data.publicRollInfo(q.getOrDefault("key", "").trim());
                default:
                    break;
            }
            Session session = authenticate(ex.getRequestHeaders());
            WarehouseData.User user = data.user(session.userId());
            if (user == null) throw ApiError.unauthorized("用户不存在");
            switch (route) {
                case "logout":
                    sessions.remove(session.token());
                    return null;
                case "warehouse/list":
                    return data.warehouseList(user);
                case "inventory/list":
                    return data.inventory(user, qLong(q, "warehouseId", -1), q.getOrDefault("type", "summary"),
                            qLong(q, "productId", 0), qLong(q, "specId", 0),
                            qPage(q, "pageNo", 1), qPage(q, "pageSize", 200));
                case "detail_yard/list":
                    return data.detailYardList(user, qLong(q, "salesProductId", -1));
                case "sales_order/listPick":
                    return data.listPick(user, qBool(q, "mine", true), qBool(q, "includeUnassigned", false));
                case "sales_order/getInfo":
                    return data.salesOrderInfo(user, qLong(q, "id", -1));
                case "sales_order/picking":
                    return data.submitPick(user, body, false);
                case "sales_order/pick":
                    return data.submitPick(user, body, true);
                case "in_order/list":
                    return data.listDocs(user, true, qPage(q, "pageNo", 1), qPage(q, "pageSize", 30));
                case "out_order/list":
                    return data.listDocs(user, false, qPage(q, "pageNo", 1), qPage(q, "pageSize", 30));
                case "out_order/add":
                    return data.addOutOrder(user, body);
                case "transfer_order/add":
                    return data.addTransfer(user, body);
                case "stocktake/add":
                    return data.addStocktake(user, body);
                default:
                    throw new ApiError(404, 404, "接口不存在: " + path);
            }
        }
    }

    // ---- auth ----

    /** Headers as AuthInterceptor sends them: token, id (user id), cid (company id). */
    private Session authenticate(Headers h) {
        String token = h.getFirst("token");
        if (token == null || token.isBlank()) throw ApiError.unauthorized("未登录");
        Session s = sessions.get(token);
        if (s == null) throw ApiError.unauthorized("登录已失效，请重新登录");
        if (System.currentTimeMillis() - s.issuedAt() >= tokenLifetimeMillis) {
            sessions.remove(token);
            throw ApiError.unauthorized("登录已过期，请重新登录");
        }
        if (!String.valueOf(s.userId()).equals(trim(h.getFirst("id")))) throw ApiError.unauthorized("会话用户不匹配");
        if (!String.valueOf(s.companyId()).equals(trim(h.getFirst("cid")))) throw ApiError.unauthorized("会话公司不匹配");
        return s;
    }

    private Object sendTextCode(JsonObject body) {
        String mobile = WarehouseData.str(body, "mobile").trim();
        requireMobile(mobile);
        if (data.userByMobile(mobile) == null) throw ApiError.fail(500, "该手机号未注册");
        String code = String.format("%06d", random.nextInt(1_000_000));
        pendingCodes.put(mobile, new SmsCode(code, System.currentTimeMillis()));
        lastCodes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return null;
    }

    /**
     * Body (LoginRequest): {mobile, password, verificationCode, loginType, platform}. A loginType
     * containing "password" means password login; otherwise a verificationCode means SMS login, and
     * a bare password still means password login.
     */
    private Object login(JsonObject body) {
        String mobile = WarehouseData.str(body, "mobile").trim();
        requireMobile(mobile);
        String platform = WarehouseData.str(body, "platform");
        if (!platform.isEmpty() && !"pda".equals(platform)) throw ApiError.badRequest("仅支持 PDA 登录");
        String type = WarehouseData.str(body, "loginType").toLowerCase();
        String password = WarehouseData.str(body, "password");
        String code = WarehouseData.str(body, "verificationCode").trim();
        boolean byPassword = type.contains("password") || (code.isEmpty() && !password.isEmpty());
        WarehouseData.User u = data.userByMobile(mobile);
        if (byPassword) {
            if (password.isEmpty()) throw ApiError.badRequest("请输入密码");
            if (u == null || !u.password.equals(password)) throw ApiError.fail(500, "手机号或密码错误");
        } else {
            if (code.isEmpty()) throw ApiError.badRequest("请输入验证码");
            SmsCode sent = pendingCodes.get(mobile);
            boolean ok = sent != null && sent.code().equals(code)
                    && System.currentTimeMillis() - sent.sentAt() < SMS_CODE_LIFETIME_MS;
            if (!ok) throw ApiError.fail(500, "验证码错误或已过期");
            pendingCodes.remove(mobile);
            if (u == null) throw ApiError.fail(500, "该手机号未注册");
        }
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = "jpda1_" + HexFormat.of().formatHex(bytes);
        sessions.put(token, new Session(token, u.id, u.companyId, System.currentTimeMillis()));
        String companyName = data.companyName(u.companyId);
        // User.kt: defaultCompany is read from "cid", companyName from "cName".
        return WarehouseData.obj("id", u.id, "userId", u.id, "name", u.name, "mobile", u.mobile, "avatar", "",
                "token", token, "cid", u.companyId, "companyId", u.companyId, "cName", companyName,
                "platform", "pda");
    }

    private static void requireMobile(String mobile) {
        if (!mobile.matches("1\\d{10}")) throw ApiError.badRequest("请输入正确的 11 位手机号");
    }

    // ---- request parsing ----

    private static JsonObject readBody(HttpExchange ex) {
        String text;
        try {
            text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (text.isBlank()) return new JsonObject();
        JsonElement el = JsonParser.parseString(text);
        if (!el.isJsonObject()) throw ApiError.badRequest("请求体必须是 JSON 对象");
        return el.getAsJsonObject();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static long qLong(Map<String, String> q, String name, long def) {
        String v = q.get(name);
        if (v == null || v.isBlank()) {
            if (def < 0) throw ApiError.badRequest("缺少参数 " + name);
            return def;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw ApiError.badRequest("参数 " + name + " 不是数字");
        }
    }

    private static int qPage(Map<String, String> q, String name, int def) {
        long v = qLong(q, name, def);
        if (v < 1) throw ApiError.badRequest("参数 " + name + " 必须大于 0");
        return (int) Math.min(v, "pageSize".equals(name) ? 1000 : Integer.MAX_VALUE);
    }

    private static boolean qBool(Map<String, String> q, String name, boolean def) {
        String v = q.get(name);
        return v == null || v.isBlank() ? def : Boolean.parseBoolean(v.trim());
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
