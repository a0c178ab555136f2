// Stand-in for the app's backend (/baby/...): keeps users, children and readings in memory and answers as the app's callers expect.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

public class Backend {
    public static final int PAGE = 10;
    private static final String[] CHILD_FIELDS = {"childId", "childName", "username", "sex", "bloodType",
            "height", "weight", "year", "month", "day", "isDefault", "highRatio", "lowRatio"};
    private static Backend instance;

    // State; read or seed it inside synchronized (backend) { ... }.
    public final Map<String, String> users = new LinkedHashMap<>();                  // username -> password
    public final Map<String, String> codes = new HashMap<>();                        // phone -> last code sent
    public final Map<String, Map<String, String>> children = new LinkedHashMap<>();  // childId -> child
    public final List<Map<String, Object>> data = new ArrayList<>();        // /baby/data/create (type 1 rows)
    public final List<Map<String, Object>> monitor = new ArrayList<>();     // /baby/data/monitorData
    public final List<Map<String, Object>> continuous = new ArrayList<>();  // /baby/cdata/create
    public final List<Map<String, Object>> fevers = new ArrayList<>();
    public final List<Map<String, Object>> records = new ArrayList<>();
    public final List<Map<String, String>> feedbacks = new ArrayList<>();
    public final List<Map<String, String>> alerts = new ArrayList<>();
    public final List<Map<String, String>> macs = new ArrayList<>();
    public final Map<String, byte[]> portraits = new HashMap<>();
    public final java.util.Set<String> refused = new java.util.HashSet<>();    // paths answered 404, as a server refusing them
    public final Map<String, Integer> feverParam = new LinkedHashMap<>();
    public String firmware;     // newest firmware version held; null answers 400
    private long nextId;

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Function<Map<String, String>, Object>> routes = new HashMap<>();

    public Backend(int port) throws IOException {
        reset();
        routes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized Backend start() {
        if (instance == null) {
            try {
                instance = new Backend(java.net.URI.create(System.getProperty("egg.backend.url", "http://127.0.0.1:8080/")).getPort());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("backend at " + new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void reset() {
        users.clear(); codes.clear(); children.clear(); data.clear(); monitor.clear(); continuous.clear();
        fevers.clear(); records.clear(); feedbacks.clear(); alerts.clear(); macs.clear(); portraits.clear(); refused.clear();
        feverParam.put("p1", 8); feverParam.put("p2", 7); feverParam.put("p3", 7); feverParam.put("p4", 6); feverParam.put("p5", 35);
        firmware = System.getProperty("egg.firmware.version");
        nextId = 1;
    }

    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    public synchronized void setFirmware(String version) {
        firmware = version;
    }

    private void routes() {
        // users
        routes.put("/baby/users/login", p -> {
            String password = users.get(p.get("username"));
            if (password == null) return reply("404", "用户不存在");
            if (!password.equals(p.get("password"))) return reply("403", "密码错误");
            Map<String, String> child = defaultChild(p.get("username"));
            return child == null ? reply("203", "no child") : reply("200", child.get("childId"));
        });
        routes.put("/baby/users", p -> {
            if (users.containsKey(p.get("username"))) return reply("400", "already registered");
            users.put(p.get("username"), p.get("password"));
            return reply("200", "ok");
        });
        routes.put("/baby/users/sendCodeForRegister", p -> {
            if (!isPhone(p.get("number"))) return reply("403", "not a phone number");
            if (users.containsKey(p.get("number"))) return reply("400", "already registered");
            codes.put(p.get("number"), p.get("code"));
            return reply("200", "ok");
        });
        routes.put("/baby/users/sendCodeForUpdatePassword", p -> {
            if (!isPhone(p.get("number"))) return reply("403", "not a phone number");
            if (!users.containsKey(p.get("number"))) return reply("404", "no such user");
            codes.put(p.get("number"), p.get("code"));
            return reply("200", "ok");
        });
        routes.put("/baby/users/updatePassword", p -> {
            if (!users.containsKey(p.get("username"))) return reply("404", "no such user");
            users.put(p.get("username"), p.get("password"));
            return reply("200", "ok");
        });
        routes.put("/baby/users/feedback", p -> {
            feedbacks.add(p);
            return reply("200", "ok");
        });
        routes.put("/baby/users/getOSSToken", p -> {
            return map("accessKeyId", "STS." + UUID.randomUUID().toString().replace("-", ""),
                    "accessKeySecret", UUID.randomUUID().toString().replace("-", ""),
                    "securityToken", UUID.randomUUID().toString());
        });
        // children
        routes.put("/baby/children/getChildrenByUsername", p -> {
            List<Map<String, String>> list = new ArrayList<>();
            for (Map<String, String> c : children.values()) {
                if (c.get("username").equals(p.get("username"))) list.add(c);
            }
            return reply("200", "", "children", list);
        });
        routes.put("/baby/children", p -> {
            Map<String, String> c = new LinkedHashMap<>();
            for (String f : CHILD_FIELDS) c.put(f, "");
            c.put("highRatio", "1.00");
            c.put("lowRatio", "1.00");
            copy(p, c);
            c.put("childId", String.valueOf(nextId++));
            boolean first = defaultChild(c.get("username")) == null;
            c.put("isDefault", "0");
            children.put(c.get("childId"), c);
            if (first || "1".equals(p.get("isDefault"))) makeDefault(c);
            return reply("200", c.get("childId"));
        });
        routes.put("/baby/children/update", p -> {
            Map<String, String> c = children.get(p.get("childId"));
            if (c == null) return reply("404", "no such child");
            copy(p, c);
            if ("1".equals(p.get("isDefault"))) makeDefault(c);
            return reply("200", "ok");
        });
        routes.put("/baby/children/setDefault", p -> {
            Map<String, String> c = children.get(p.get("childId"));
            if (c == null) return reply("404", "no such child");
            makeDefault(c);
            return reply("200", "ok");
        });
        routes.put("/baby/children/delete", p -> {
            Map<String, String> c = children.remove(p.get("childId"));
            if (c == null) return reply("404", "no such child");
            for (Map<String, String> o : children.values()) {
                if ("1".equals(c.get("isDefault")) && o.get("username").equals(c.get("username"))) {
                    makeDefault(o);
                    break;
                }
            }
            return reply("200", "ok");
        });
        routes.put("/baby/children/setRatio", p -> {
            Map<String, String> c = children.get(p.get("childId"));
            if (c == null) return reply("404", "no such child");
            if (p.get("highRatio") != null) c.put("highRatio", p.get("highRatio"));
            if (p.get("lowRatio") != null) c.put("lowRatio", p.get("lowRatio"));
            return reply("200", "ok");
        });
        routes.put("/baby/children/portrait/", p -> {
            for (Map.Entry<String, String> e : p.entrySet()) {
                portraits.put(e.getKey(), e.getValue().getBytes(StandardCharsets.ISO_8859_1));
            }
            return reply("200", String.join(",", p.keySet()));
        });
        // measurements
        routes.put("/baby/data/create", p -> {
            Map<String, Object> row = new LinkedHashMap<>(p);
            row.put("type", 1);
            row.put("timestamp", String.valueOf(time(p.get("timestamp"), System.currentTimeMillis())));
            row.put("etc", p.get("ETC"));
            data.add(row);
            return reply("200", "ok");
        });
        routes.put("/baby/data/alertPush", p -> {
            alerts.add(p);
            return reply("200", "ok");
        });
        routes.put("/baby/cdata/create", p -> {
            Map<String, Object> row = new LinkedHashMap<>(p);
            row.put("timestamp", Long.parseLong(p.get("timestamp")) * 1000);
            continuous.add(row);
            return reply("200", "ok");
        });
        routes.put("/baby/data/monitorData", p -> {
            Map<String, Object> row = new LinkedHashMap<>(p);
            row.put("timestamp", Long.parseLong(p.get("timestamp")));
            monitor.add(row);
            return reply("200", "ok");
        });
        routes.put("/baby/data/getMonitorData", p -> {
            long start = Long.parseLong(p.get("startTimestamp")), end = Long.parseLong(p.get("endTimestamp"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> r : of(monitor, p.get("childId"))) {
                if (ts(r) >= start && ts(r) <= end) {
                    list.add(map("timestamp", ts(r), "temperature", r.get("temperature")));
                }
            }
            list.sort((a, b) -> Long.compare(ts(a), ts(b)));
            return reply("200", "ok", "username", p.get("username"),
                    "childId", Integer.parseInt(p.get("childId")), "monitorDatas", list);
        });
        routes.put("/baby/data", p -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            String type = p.get("type");
            if (type == null || type.equals("1")) rows.addAll(of(data, p.get("childId")));
            if (type == null || type.equals("2")) rows.addAll(days(p.get("childId")));
            return page("data", rows, time(p.get("time"), Long.MAX_VALUE));
        });
        routes.put("/baby/fever/create", p -> {
            Map<String, Object> row = new LinkedHashMap<>(p);
            row.put("timestamp", String.valueOf(System.currentTimeMillis()));
            fevers.add(row);
            return reply("200", "ok");
        });
        routes.put("/baby/fever", p -> page("fevers", of(fevers, p.get("childId")), time(p.get("time"), Long.MAX_VALUE)));
        routes.put("/baby/parameter/get", p -> feverParam);
        // records
        routes.put("/baby/record/create", p -> {
            if (p.get("childId") == null) return reply("400", "no childId");
            records.add(map("recordId", nextId++, "childId", Integer.parseInt(p.get("childId")),
                    "timestamp", p.get("timestamp"), "content", p.get("content")));
            return reply("200", "ok");
        });
        routes.put("/baby/record/delete", p -> {
            for (Iterator<Map<String, Object>> it = records.iterator(); it.hasNext(); ) {
                if (String.valueOf(it.next().get("recordId")).equals(p.get("recordId"))) {
                    it.remove();
                    return reply("200", "ok");
                }
            }
            return reply("404", "no such record");
        });
        routes.put("/baby/record", p -> page("records", of(records, p.get("childId")),
                p.get("timestamp") == null ? Long.MAX_VALUE : Long.parseLong(p.get("timestamp"))));
        // device, system, update
        routes.put("/baby/macInfo/create", p -> {
            macs.add(p);
            return reply("200", "ok");
        });
        routes.put("/baby/system/serverTime", p -> reply("200", "ok", "timeStamp", System.currentTimeMillis()));
        routes.put("/baby/firmware/android", p -> firmware == null ? reply("400", "unknown version") : reply("200", firmware));
    }

    private void handle(HttpExchange ex) throws IOException {
        Function<Map<String, String>, Object> route = routes.get(ex.getRequestURI().getPath());
        Object body;
        synchronized (this) {
            try {
                body = route == null || refused.contains(ex.getRequestURI().getPath()) ? null : route.apply(params(ex));
            } catch (RuntimeException e) {
                body = reply("400", String.valueOf(e));
            }
        }
        byte[] out = gson.toJson(body == null ? reply("404", "no such endpoint") : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // Query, form and multipart fields in one map; a multipart file part is keyed by its file name,
    // its bytes kept as an ISO-8859-1 string.
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        if (type != null && type.startsWith("multipart/")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : body.split(boundary)) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split), value = part.substring(split + 4, part.length() - 2);
                String name = attr(head, "; filename=\"");
                if (name == null) {
                    name = attr(head, "; name=\"");
                    value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
                p.put(name, value);
            }
        } else {
            decode(new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(key);
        return i < 0 ? null : head.substring(i + key.length(), head.indexOf('"', i + key.length()));
    }

    private static void decode(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, Object> reply(String code, String message, Object... more) {
        Map<String, Object> m = map("code", code, "message", message);
        m.putAll(map(more));
        return m;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static boolean isPhone(String number) {
        return number != null && number.matches("\\d{11}");
    }

    private static void copy(Map<String, String> from, Map<String, String> child) {
        for (String f : CHILD_FIELDS) {
            if (from.get(f) != null && !f.equals("childId") && !f.equals("isDefault")) child.put(f, from.get(f));
        }
    }

    private Map<String, String> defaultChild(String username) {
        for (Map<String, String> c : children.values()) {
            if (c.get("username").equals(username) && "1".equals(c.get("isDefault"))) return c;
        }
        return null;
    }

    private void makeDefault(Map<String, String> child) {
        for (Map<String, String> c : children.values()) {
            if (c.get("username").equals(child.get("username"))) c.put("isDefault", "0");
        }
        child.put("isDefault", "1");
    }

    private static long time(String s, long absent) {
        if (s == null) return absent;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad time " + s);
        }
    }

    private static long ts(Map<String, Object> row) {
        return Long.parseLong(String.valueOf(row.get("timestamp")));
    }

    private static List<Map<String, Object>> of(List<Map<String, Object>> rows, String childId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            if (String.valueOf(r.get("childId")).equals(childId)) out.add(r);
        }
        return out;
    }

    // One type-2 row per local day of continuous readings (both uploads, one value per second),
    // stamped with that day's midnight.
    private List<Map<String, Object>> days(String childId) {
        TreeMap<Long, TreeMap<Long, String>> days = new TreeMap<>();
        List<Map<String, Object>> readings = new ArrayList<>(of(monitor, childId));
        readings.addAll(of(continuous, childId));
        for (Map<String, Object> r : readings) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(ts(r));
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            days.computeIfAbsent(day.getTimeInMillis(), d -> new TreeMap<>()).put(ts(r) / 1000, (String) r.get("temperature"));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<Long, TreeMap<Long, String>> d : days.entrySet()) {
            out.add(map("type", 2, "timestamp", String.valueOf(d.getKey()),
                    "etc", String.join(",", d.getValue().values())));
        }
        return out;
    }

    // Newest first, strictly older than the cursor, PAGE rows; 404 when none is left.
    private static Map<String, Object> page(String key, List<Map<String, Object>> rows, long cursor) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            if (ts(r) < cursor) out.add(r);
        }
        if (out.isEmpty()) return reply("404", "没有更多数据了");
        out.sort((a, b) -> Long.compare(ts(b), ts(a)));
        return reply("200", "ok", key, new ArrayList<>(out.subList(0, Math.min(PAGE, out.size()))));
    }
}
