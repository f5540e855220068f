// CloudStub — a stand-in for the exchange cloud http://api.exchange-cloud.example/v1/exchange.php
// (the server that MyCloud talks to). For local runs and tests ONLY: not the real service, no security,
// everything is kept in memory and lost on exit. Listens on 127.0.0.1 only. JDK 17, no libraries.
//
// Run:   java stubs/CloudStub.java <port> [clientGuid [pointGuid ...]]
//        (GUIDs not given are generated at start and printed; the first point is the default point).
// Reach: start the program with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>; the stub then gets
//        proxy requests with an absolute URI, routed by their path /v1/exchange.php.
// Exchange (header COMMAND, always HTTP 200 + JSON): get_guids, get_data, set_status, set_data.
// Operator side (direct calls):
//   POST /admin/task  {"point":"<GUID, optional>","api_resource":"v1/check","body":{...}} -> {"guid_task":"..."}
//   GET  /admin/task?guid_task=<id> -> {"state":"queued|delivered","statuses":[...],"answer":<raw JSON or null>,...}
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.*;
import java.util.concurrent.Executors;

public class CloudStub {
    static final Set<String> RESULTS = Set.of("received", "received_error", "processed", "processed_error", "answered", "answered_error");

    static class Bad extends RuntimeException { Bad(String m) { super(m); } }

    static class Task {
        final String id = UUID.randomUUID().toString(), point, resource, body; // body: raw JSON text of the request
        final List<String> statuses = new ArrayList<>();
        boolean delivered; String answer; // answer: set_data body as received
        Task(String point, String resource, String body) { this.point = point; this.resource = resource; this.body = body; }
    }

    static String client;
    static final List<String> points = new ArrayList<>();
    static final Map<String, Task> tasks = new LinkedHashMap<>(); // insertion order = queue order

    public static void main(String[] args) throws IOException {
        if (args.length < 1) { System.err.println("usage: java stubs/CloudStub.java <port> [clientGuid [pointGuid ...]]"); System.exit(2); }
        int port = Integer.parseInt(args[0]);
        client = args.length > 1 ? guid(args[1]) : UUID.randomUUID().toString();
        for (int i = 2; i < args.length; i++) points.add(guid(args[i]));
        if (points.isEmpty()) points.add(UUID.randomUUID().toString());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CloudStub::handle); // absolute-URI proxy requests are routed by their path too
        server.setExecutor(Executors.newCachedThreadPool()); server.start();
        System.out.println("CloudStub on 127.0.0.1:" + port + " client=" + client + " points=" + points);
    }

    static String guid(String s) { if (s.length() != 36) throw new IllegalArgumentException("GUID must be 36 chars: " + s); return s; }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath(), cmd = "", out;
        int code = 200;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Headers h = ex.getRequestHeaders();
            if ("/v1/exchange.php".equals(path)) {
                for (String n : new String[] {"COMMAND", "GUID_FROM", "GUID_TO", "GUID_TASK", "RESULT"})
                    if (!hdr(h, n).isEmpty()) cmd += (cmd.isEmpty() ? "" : " ") + n + "=" + hdr(h, n);
                try { out = exchange(method, h, body); }
                catch (RuntimeException e) { out = "{\"result_code\":\"err\",\"result_text\":" + q(String.valueOf(e.getMessage())) + "}"; }
            } else if ("/admin/task".equals(path) && method.equals("POST")) out = adminQueue(body);
            else if ("/admin/task".equals(path) && method.equals("GET")) out = adminShow(param(ex.getRequestURI().getRawQuery(), "guid_task"));
            else { code = 404; out = "{\"error\":\"unknown path or method\"}"; }
        } catch (Bad e) { code = 400; out = "{\"error\":" + q(e.getMessage()) + "}"; }
        catch (RuntimeException e) { code = 500; out = "{\"error\":" + q(String.valueOf(e)) + "}"; }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        System.out.println(LocalTime.now().withNano(0) + " " + method + " " + path + (cmd.isEmpty() ? "" : " [" + cmd + "]")
                + " -> " + code + " " + (out.length() > 160 ? out.substring(0, 160) + "…" : out).replaceAll("\\s+", " "));
    }

    static String hdr(Headers h, String name) { // header names compared case-insensitively
        for (Map.Entry<String, List<String>> e : h.entrySet())
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0).trim();
        return "";
    }

    // ---------- exchange protocol (always HTTP 200; errors come back as result_code "err") ----------
    static synchronized String exchange(String method, Headers h, String body) {
        String cmd = hdr(h, "COMMAND"), from = hdr(h, "GUID_FROM"), to = hdr(h, "GUID_TO");
        switch (cmd) {
            case "get_guids": {
                need(method, "GET");
                Task t = new Task(points.get(0), "get_guids", null); // registered so that "set_status processed" is accepted
                t.delivered = true; tasks.put(t.id, t);
                return ok("guid_from", client, "guid_to", points.get(0), "guid_task", t.id);
            }
            case "get_data": {
                need(method, "GET"); checkClient(from);
                if (!points.contains(to)) throw new Bad("Неизвестная точка GUID_TO: " + to);
                for (Task t : tasks.values())
                    if (!t.delivered && t.point.equals(to)) {
                        t.delivered = true;
                        return ok("guid_task", t.id, "api_resource", t.resource,
                                "result_data", Base64.getEncoder().encodeToString(t.body.getBytes(StandardCharsets.UTF_8)));
                    }
                return "{\"result_code\":\"msg\",\"result_text\":\"Нет задач\"}";
            }
            case "set_status": {
                need(method, "PUT"); checkClient(from);
                Task t = task(hdr(h, "GUID_TASK"), to);
                String r = hdr(h, "RESULT");
                if (!RESULTS.contains(r)) throw new Bad("Неизвестный RESULT: " + r);
                t.statuses.add(r); return ok();
            }
            case "set_data": { // reversed: GUID_FROM = point, GUID_TO = client
                need(method, "POST"); checkClient(to);
                task(hdr(h, "GUID_TASK"), from).answer = body; // stored as is (raw text)
                return ok();
            }
            default: throw new Bad("Неизвестная команда COMMAND: " + cmd);
        }
    }

    static void need(String method, String exp) { if (!method.equals(exp)) throw new Bad("Метод " + method + " не подходит, нужен " + exp); }
    static void checkClient(String g) { if (!client.equals(g)) throw new Bad("Неизвестный клиент: " + g); }

    static Task task(String id, String point) {
        Task t = tasks.get(id);
        if (t == null) throw new Bad("Неизвестная задача GUID_TASK: " + id);
        if (!t.point.equals(point)) throw new Bad("Задача " + id + " не принадлежит точке " + point);
        return t;
    }

    static String ok(String... kv) {
        StringBuilder b = new StringBuilder("{\"result_code\":\"ok\"");
        for (int i = 0; i < kv.length; i += 2) b.append(',').append(q(kv[i])).append(':').append(q(kv[i + 1]));
        return b.append('}').toString();
    }

    // ---------- operator side ----------
    static synchronized String adminQueue(String body) {
        Map<String, String> m = new P(body).object();
        String point = m.containsKey("point") && !m.get("point").equals("null") ? str(m.get("point")) : points.get(0);
        if (!points.contains(point)) throw new Bad("unknown point: " + point);
        String res = m.containsKey("api_resource") ? str(m.get("api_resource")) : "";
        if (res.isEmpty()) throw new Bad("api_resource is required, e.g. \"v1/check\"");
        String raw = m.getOrDefault("body", "{}");
        if (!raw.trim().startsWith("{")) throw new Bad("body must be a JSON object");
        Task t = new Task(point, res, raw); tasks.put(t.id, t);
        return "{\"guid_task\":" + q(t.id) + "}";
    }

    static synchronized String adminShow(String id) {
        Task t = tasks.get(id);
        if (t == null) throw new Bad("unknown guid_task: " + id);
        return "{\"guid_task\":" + q(t.id) + ",\"point\":" + q(t.point) + ",\"api_resource\":" + q(t.resource)
                + ",\"state\":\"" + (t.delivered ? "delivered" : "queued") + "\",\"statuses\":" + arr(t.statuses)
                + ",\"answer\":" + (t.answer == null ? "null" : rawOrString(t.answer)) + "}";
    }

    static String arr(List<String> l) { StringJoiner j = new StringJoiner(",", "[", "]"); l.forEach(x -> j.add(q(x))); return j.toString(); }

    static String rawOrString(String s) { // the answer as raw JSON if it is an object/array, else as a JSON string
        String t = s.trim();
        try { if ((t.startsWith("{") || t.startsWith("[")) && new P(t).value().length() == t.length()) return t; }
        catch (RuntimeException ignored) { }
        return q(s);
    }

    static String param(String query, String name) {
        if (query != null)
            for (String kv : query.split("&"))
                if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
        return "";
    }

    // ---------- minimal JSON ----------
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        return b.append('"').toString();
    }

    static String str(String raw) {
        if (!raw.startsWith("\"")) throw new Bad("string expected, got: " + raw);
        return new P(raw).string();
    }

    static class P { // tiny reader: a flat object whose values are kept as raw JSON text
        final String s; int i;
        P(String s) { this.s = s; }
        char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) throw new Bad("bad JSON: unexpected end");
            return s.charAt(i);
        }
        void expect(char c) { if (peek() != c) throw new Bad("bad JSON: expected '" + c + "' at " + i); i++; }
        Map<String, String> object() {
            Map<String, String> m = new LinkedHashMap<>();
            expect('{');
            if (peek() == '}') { i++; return m; }
            while (true) {
                String k = string(); expect(':'); m.put(k, value());
                char c = peek(); i++;
                if (c == '}') return m;
                if (c != ',') throw new Bad("bad JSON: expected ',' or '}' at " + (i - 1));
            }
        }
        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new Bad("bad JSON: unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                int k = "nrtbf".indexOf(e);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : e);
            }
        }
        String value() { // raw text of one value; objects/arrays by balanced brackets
            char c = peek(); int start = i;
            if (c == '"') string();
            else if (c == '{' || c == '[') {
                int depth = 0;
                do { // strings are skipped whole, so brackets inside them do not count
                    if (i >= s.length()) throw new Bad("bad JSON: unbalanced brackets");
                    char ch = s.charAt(i);
                    if (ch == '"') { string(); continue; }
                    i++;
                    if (ch == '{' || ch == '[') depth++;
                    else if (ch == '}' || ch == ']') depth--;
                } while (depth > 0);
            } else {
                while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
                if (i == start) throw new Bad("bad JSON: value expected at " + i);
            }
            return s.substring(start, i);
        }
    }
}
