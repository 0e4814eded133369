/*
 * VirusTotalStub: a local stand-in for the one VirusTotal v3 call the app makes
 * (VirusTotalClient: GET /api/v3/files/<sha256> with header x-apikey). It is not VirusTotal: it
 * knows only the keys it is given and the hashes and engine results in its data file.
 *
 * Run (JDK only):
 *   java stubs/VirusTotalStub.java --data hashes.txt --key KEY [--key KEY2 ...] [--port 8443]
 *        [--quota 4] [--keystore target/test-keystore.p12 --storepass changeit]
 * With --keystore it serves HTTPS with that PKCS12 key, else plain HTTP. It listens on 127.0.0.1
 * only; --port 0 takes a free port. Its first line on stdout is its base URL, for example
 * "https://127.0.0.1:8443"; the app uses it when the system property renritec.vt.url is set to it.
 *
 * Data file, one fact per line, blank lines and lines starting with # skipped:
 *   <sha256> name   <meaningful name>
 *   <sha256> first  <first submission date, unix seconds>
 *   <sha256> label  <suggested threat label>
 *   <sha256> engine <engine name> <category> [<result>]
 * category as VirusTotal reports it: malicious, suspicious, harmless, undetected, ...
 *
 * Answers: 401 for a key not given with --key; 429 when one key asks more than --quota times
 * (default 4) in the current clock minute; 404 for a hash not in the data; else 200 with
 * data.attributes: last_analysis_stats (engines counted by category), last_analysis_results,
 * meaningful_name, first_submission_date, popular_threat_classification.suggested_threat_label.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VirusTotalStub {

    /** What the data file says about one hash. */
    static final class Sample {
        String name = "", label = "";
        long first;
        final Map<String, String[]> engines = new LinkedHashMap<>(); // engine → {category, result}
    }

    static final Map<String, Sample> SAMPLES = new HashMap<>();
    static final Set<String> KEYS = new HashSet<>();
    /** Requests per key in the current minute: key → {minute, count}. */
    static final Map<String, long[]> USE = new HashMap<>();
    static int quota = 4;

    public static void main(String[] a) throws Exception {
        int port = 8443;
        String data = null, keystore = null, storepass = "";
        for (int i = 0; i + 1 < a.length; i += 2) {
            switch (a[i]) {
                case "--data": data = a[i + 1]; break;
                case "--key": KEYS.add(a[i + 1]); break;
                case "--port": port = Integer.parseInt(a[i + 1]); break;
                case "--quota": quota = Integer.parseInt(a[i + 1]); break;
                case "--keystore": keystore = a[i + 1]; break;
                case "--storepass": storepass = a[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + a[i]);
            }
        }
        if (data == null || KEYS.isEmpty()) {
            System.err.println("usage: java stubs/VirusTotalStub.java --data FILE --key KEY [--port N]"
                    + " [--quota N] [--keystore P12 --storepass PASS]");
            System.exit(2);
        }
        load(data);

        InetSocketAddress at = new InetSocketAddress("127.0.0.1", port);
        HttpServer server;
        if (keystore != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) { ks.load(in, storepass.toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storepass.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(at, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = s;
        } else {
            server = HttpServer.create(at, 0);
        }
        server.createContext("/api/v3/files/", VirusTotalStub::handle);
        server.start();
        System.out.println((keystore != null ? "https" : "http") + "://127.0.0.1:"
                + server.getAddress().getPort());
        System.out.flush();
    }

    static void load(String path) throws Exception {
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\s+", 3);
            if (p.length < 3) throw new IllegalArgumentException("bad line: " + line);
            Sample s = SAMPLES.computeIfAbsent(p[0].toLowerCase(), k -> new Sample());
            switch (p[1]) {
                case "name": s.name = p[2]; break;
                case "label": s.label = p[2]; break;
                case "first": s.first = Long.parseLong(p[2]); break;
                case "engine": {
                    String[] e = p[2].split("\\s+", 3); // engine, category, result
                    s.engines.put(e[0], new String[]{e.length > 1 ? e[1] : "undetected", e.length > 2 ? e[2] : null});
                    break;
                }
                default: throw new IllegalArgumentException("bad field: " + line);
            }
        }
    }

    static synchronized void handle(HttpExchange x) throws java.io.IOException {
        String key = x.getRequestHeaders().getFirst("x-apikey");
        String sha = x.getRequestURI().getPath().substring("/api/v3/files/".length()).toLowerCase();
        if (!"GET".equals(x.getRequestMethod())) {
            send(x, 405, error("NotAllowedError", "Only GET is served"));
        } else if (key == null || !KEYS.contains(key)) {
            send(x, 401, error("WrongCredentialsError", "Wrong API key"));
        } else if (overQuota(key)) {
            send(x, 429, error("QuotaExceededError", "Quota exceeded"));
        } else if (!SAMPLES.containsKey(sha)) {
            send(x, 404, error("NotFoundError", "File \"" + sha + "\" not found"));
        } else {
            send(x, 200, report(sha, SAMPLES.get(sha)));
        }
    }

    /** Counts this request; true past the quota, e.g. the 5th request of a minute with quota 4. */
    static boolean overQuota(String key) {
        long minute = System.currentTimeMillis() / 60000;
        long[] u = USE.get(key);
        if (u == null || u[0] != minute) USE.put(key, u = new long[]{minute, 0});
        return ++u[1] > quota;
    }

    static String report(String sha, Sample s) {
        Map<String, Integer> stats = new LinkedHashMap<>();
        for (String c : new String[]{"malicious", "suspicious", "undetected", "harmless", "timeout",
                "type-unsupported", "failure"}) stats.put(c, 0);
        List<String> results = new ArrayList<>();
        for (Map.Entry<String, String[]> e : s.engines.entrySet()) {
            String cat = e.getValue()[0], res = e.getValue()[1];
            stats.merge(cat, 1, Integer::sum);
            results.add(q(e.getKey()) + ":{\"engine_name\":" + q(e.getKey()) + ",\"category\":" + q(cat)
                    + ",\"result\":" + (res == null ? "null" : q(res)) + "}");
        }
        List<String> st = new ArrayList<>();
        for (Map.Entry<String, Integer> e : stats.entrySet()) st.add(q(e.getKey()) + ":" + e.getValue());
        return "{\"data\":{\"type\":\"file\",\"id\":" + q(sha) + ",\"attributes\":{"
                + "\"sha256\":" + q(sha)
                + ",\"meaningful_name\":" + q(s.name)
                + ",\"first_submission_date\":" + s.first
                + ",\"last_analysis_stats\":{" + String.join(",", st) + "}"
                + ",\"last_analysis_results\":{" + String.join(",", results) + "}"
                + (s.label.isEmpty() ? "" : ",\"popular_threat_classification\":{\"suggested_threat_label\":"
                        + q(s.label) + "}")
                + "}}}";
    }

    static String error(String code, String message) {
        return "{\"error\":{\"code\":" + q(code) + ",\"message\":" + q(message) + "}}";
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    static void send(HttpExchange x, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
