/*
 * TrapServer - a stand-in for the honeypot trap server that HoneypotCanary talks to, for runs and
 * tests on this machine. JDK only, state kept in memory, listens on 127.0.0.1 over HTTPS. It knows
 * only the calls the app makes; every answer comes from what was signed up, registered and requested.
 *
 *   shared mode, bearer "<device_id>.<secret>" (401 when unknown):
 *     POST   /v1/device        signs a phone up: {"ok":true,"device_id":<32 hex>,"secret":<64 hex>}
 *     DELETE /v1/device        forgets the phone with its codes and hits
 *     GET    /v1/ping          {"ok":true}
 *     POST   /v1/codes         {"codes":[{"code":..,"label":..}]} -> {"ok":true,"accepted":n,"rejected":m}
 *     GET    /v1/hits?after=N  {"ok":true,"hits":[..]}: the caller's hits with an id above N
 *   own server, bearer = the token given on the command line (401 on any other):
 *     GET /api/ping, POST /api/register, GET /api/hits?after=N   (bodies as above)
 *   trap pages:
 *     GET  /c/<code>  records a hit {"id","ts","ip","ua","label","kind":"open"} for the code's owner
 *                     and answers with a sign-in form
 *     POST /c/<code>  that form (username=..&password=..) records kind "login" with "username"
 *
 * A code held by another owner, or not 4-64 letters, digits, '-' or '_', is rejected.
 *
 * Run: java stubs/TrapServer.java <port|0> <keystore.p12> <keystore password> [own-server token]
 * Port 0 takes a free port; once ready it prints "TrapServer listening on https://127.0.0.1:<port>".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrapServer {

    private static final SecureRandom RNG = new SecureRandom();
    private static final String OWN = "own";

    private final String ownToken;
    private final Map<String, String> devices = new HashMap<>();     // device id -> secret
    private final Map<String, String[]> codes = new HashMap<>();     // code -> {owner, label}
    private final List<Map<String, Object>> hits = new ArrayList<>();
    private long lastHitId = 0;

    TrapServer(String ownToken) { this.ownToken = ownToken; }

    public static void main(String[] a) throws Exception {
        if (a.length < 3) {
            System.err.println("usage: java stubs/TrapServer.java <port|0> <keystore.p12> <password> [own-server token]");
            System.exit(2);
        }
        char[] pw = a[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(a[1])) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        TrapServer t = new TrapServer(a.length > 3 ? a[3] : null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", ex -> {
            try { t.handle(ex); }
            catch (Exception e) { send(ex, 400, "application/json", "{\"ok\":false,\"error\":" + q(String.valueOf(e.getMessage())) + "}"); }
            finally { ex.close(); }
        });
        s.setExecutor(Executors.newFixedThreadPool(4));
        s.start();
        System.out.println("TrapServer listening on https://127.0.0.1:" + s.getAddress().getPort());
        System.out.flush();
    }

    private synchronized void handle(HttpExchange ex) throws Exception {
        String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (p.startsWith("/c/")) { trap(ex, m, p.substring(3), body); return; }
        if (m.equals("POST") && p.equals("/v1/device")) {
            String id = hex(16), secret = hex(32);
            devices.put(id, secret);
            json(ex, 200, "{\"ok\":true,\"device_id\":" + q(id) + ",\"secret\":" + q(secret) + "}");
            return;
        }
        String owner, route;
        if (p.startsWith("/v1/")) { owner = device(bearer(ex)); route = p.substring(3); }
        else if (p.startsWith("/api/")) { owner = ownToken != null && same(ownToken, bearer(ex)) ? OWN : null; route = p.substring(4); }
        else { json(ex, 404, "{\"ok\":false}"); return; }
        if (owner == null) { json(ex, 401, "{\"ok\":false,\"error\":\"unauthorized\"}"); return; }
        boolean v1 = p.startsWith("/v1/");
        if (m.equals("GET") && route.equals("/ping")) json(ex, 200, "{\"ok\":true}");
        else if (m.equals("POST") && route.equals(v1 ? "/codes" : "/register")) register(ex, owner, body);
        else if (m.equals("GET") && route.equals("/hits")) hitsFor(ex, owner);
        else if (v1 && m.equals("DELETE") && route.equals("/device")) {
            devices.remove(owner);
            codes.values().removeIf(c -> c[0].equals(owner));
            hits.removeIf(h -> owner.equals(h.get("owner")));
            json(ex, 200, "{\"ok\":true}");
        } else json(ex, 404, "{\"ok\":false}");
    }

    private void register(HttpExchange ex, String owner, String body) throws Exception {
        Object list = ((Map<?, ?>) new Json(body).value()).get("codes");
        int ok = 0, bad = 0;
        for (Object o : list instanceof List ? (List<?>) list : List.of()) {
            Map<?, ?> c = o instanceof Map ? (Map<?, ?>) o : Map.of();
            String code = String.valueOf(c.get("code")), label = c.get("label") == null ? "" : String.valueOf(c.get("label"));
            String[] held = codes.get(code);
            if (!code.matches("[A-Za-z0-9_-]{4,64}") || (held != null && !held[0].equals(owner))) { bad++; continue; }
            codes.put(code, new String[]{owner, label});
            ok++;
        }
        json(ex, 200, "{\"ok\":true,\"accepted\":" + ok + ",\"rejected\":" + bad + "}");
    }

    private void hitsFor(HttpExchange ex, String owner) throws Exception {
        long after = 0;
        String qs = ex.getRequestURI().getRawQuery();
        for (String kv : qs == null ? new String[0] : qs.split("&"))
            if (kv.startsWith("after=")) after = Long.parseLong(kv.substring(6));
        StringBuilder sb = new StringBuilder("{\"ok\":true,\"hits\":[");
        for (Map<String, Object> h : hits) {
            if (!owner.equals(h.get("owner")) || (Long) h.get("id") <= after) continue;
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            sb.append('{');
            for (Map.Entry<String, Object> e : h.entrySet()) {
                if (e.getKey().equals("owner")) continue;
                if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
                sb.append(q(e.getKey())).append(':').append(e.getValue() instanceof Long ? e.getValue().toString() : q((String) e.getValue()));
            }
            sb.append('}');
        }
        json(ex, 200, sb.append("]}").toString());
    }

    /** A trap page: a visit records "open", a posted sign-in records "login" with the user name. */
    private void trap(HttpExchange ex, String m, String code, String body) throws Exception {
        String[] c = codes.get(code);
        if (c == null || !(m.equals("GET") || m.equals("POST"))) { send(ex, 404, "text/plain", "Not found"); return; }
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("id", ++lastHitId);
        h.put("ts", System.currentTimeMillis());
        h.put("ip", ex.getRemoteAddress().getAddress().getHostAddress());
        String ua = ex.getRequestHeaders().getFirst("User-Agent");
        h.put("ua", ua == null ? "" : ua);
        h.put("label", c[1]);
        h.put("kind", m.equals("POST") ? "login" : "open");
        if (m.equals("POST")) {
            String user = "";
            for (String kv : body.split("&"))
                if (kv.startsWith("username=")) user = URLDecoder.decode(kv.substring(9), StandardCharsets.UTF_8);
            h.put("username", user);
        }
        h.put("owner", c[0]);
        hits.add(h);
        send(ex, 200, "text/html; charset=utf-8", "<!doctype html><title>Sign in</title>"
                + (m.equals("POST") ? "<p>Wrong user name or password.</p>" : "")
                + "<form method=\"post\"><input name=\"username\" placeholder=\"User name\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"Password\"><button>Sign in</button></form>");
    }

    // ---- helpers ----

    private String device(String bearer) {
        int dot = bearer == null ? -1 : bearer.indexOf('.');
        if (dot < 0) return null;
        String id = bearer.substring(0, dot), secret = devices.get(id);
        return secret != null && same(secret, bearer.substring(dot + 1)) ? id : null;
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }

    private static boolean same(String a, String b) {
        return b != null && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RNG.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void json(HttpExchange ex, int code, String body) throws Exception { send(ex, code, "application/json", body); }

    private static void send(HttpExchange ex, int code, String type, String body) {
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } catch (Exception ignored) {}
    }

    /** JSON string literal: q("a\"b") gives "a\"b" with the quote escaped. */
    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** Just enough JSON reading for the bodies above: objects, arrays, strings, numbers, literals. */
    private static final class Json {
        private final String s;
        private int i;
        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (peekClose('}')) return m;
                do { ws(); String k = str(); ws(); want(':'); m.put(k, value()); ws(); } while (next(','));
                want('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                if (peekClose(']')) return l;
                do { l.add(value()); ws(); } while (next(','));
                want(']');
                return l;
            }
            if (c == '"') return str();
            int st = i;
            while (i < s.length() && "+-.eE0123456789truefalsn".indexOf(s.charAt(i)) >= 0) i++;
            String w = s.substring(st, i);
            if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
            if (w.equals("null")) return null;
            return Double.valueOf(w);
        }

        private boolean peekClose(char close) {
            i++; ws();
            if (s.charAt(i) != close) return false;
            i++;
            return true;
        }

        private boolean next(char c) { if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }

        private void want(char c) { if (!next(c)) throw new IllegalArgumentException("bad JSON at " + i); }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private String str() {
            want('"');
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
            return sb.toString();
        }
    }
}
