/*
 * Queries VirusTotal's v3 file endpoint by sha256 with the caller's API key and turns the answer
 * into a Result whose status string names the outcome. lookup sends at most two GET requests and
 * maps HTTP codes and exceptions to statuses. On success it passes the body from read to parse,
 * which fills the detection counts, names and up to 8 flagging engines. Result starts as NO_KEY,
 * and that is what a blank key returns.
 */
package com.renritec.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Optional lookup of an APK's sha256 in VirusTotal (API v3) with the user's
 * API key. Only the file's sha256 is sent; the APK itself is never uploaded.
 */
public class VirusTotalClient {

    /**
     * Status values stored in Result.status; callers compare against these strings.
     */
    public static final String NO_KEY = "NO_KEY";
    public static final String OK = "OK";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String RATE_LIMITED = "RATE_LIMITED";
    public static final String BAD_KEY = "BAD_KEY";
    public static final String OFFLINE = "OFFLINE";
    public static final String ERROR = "ERROR";

    /**
     * Fields keep their defaults unless lookup or parse sets them, so a failed lookup still has
     * empty strings and zero counts rather than nulls.
     */
    public static class Result {
        public String status = NO_KEY;
        public int malicious, suspicious, harmless, undetected, total;
        public long firstSeen;
        public String label = "";   // suggested_threat_label, when present
        public String name = "";    // meaningful_name, when present
        public String link = "";    // report page for a human
        public String error = "";
        public List<String> engines = new ArrayList<>();
    }

    /**
     * Polled only during the rate-limit wait, not while an HTTP request is in flight.
     */
    public interface Cancel { boolean isCancelled(); }

    /** Blocking lookup; call from a background thread. Retries a rate-limited
     *  request once. */
    public static Result lookup(String apiKey, String sha256, Cancel cancel) {
        Result r = new Result();
        // The report link is set before the key check, so even a NO_KEY result carries it.
        r.link = "https://www.virustotal.com/gui/file/" + sha256;
        if (apiKey == null || apiKey.trim().isEmpty()) return r; // NO_KEY

        // Two attempts at most, and only a 429 on the first one leads to the second.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection c = null;
            try {
                // System property renritec.vt.url swaps the host, e.g. for stubs/VirusTotalStub.java.
                URL u = new URL(System.getProperty("renritec.vt.url", "https://www.virustotal.com")
                        + "/api/v3/files/" + sha256);
                c = (HttpURLConnection) u.openConnection();
                // 12 s to connect and 15 s per read; a timeout is an IOException and yields
                // OFFLINE.
                c.setConnectTimeout(12000);
                c.setReadTimeout(15000);
                // The key is trimmed here as well, matching the blank check above.
                c.setRequestProperty("x-apikey", apiKey.trim());
                c.setRequestProperty("accept", "application/json");
                int code = c.getResponseCode();
                if (code == 200) {
                    // A 200 body without data.attributes makes parse throw, and the generic catch
                    // reports that as ERROR.
                    parse(read(c.getInputStream()), r);
                    return r; // OK
                } else if (code == 404) {
                    r.status = UNKNOWN;
                    return r;
                } else if (code == 401 || code == 403) {
                    r.status = BAD_KEY;
                    return r;
                } else if (code == 429) {
                    r.status = RATE_LIMITED;
                    if (attempt == 0) {
                        // Honor the limiter with one short wait, then retry.
                        for (int i = 0; i < 80; i++) {
                            if (cancel != null && cancel.isCancelled()) return r;
                            Thread.sleep(250);
                        }
                        continue;
                    }
                    // A second 429 gives up with RATE_LIMITED.
                    return r;
                } else {
                    r.status = ERROR;
                    r.error = "HTTP " + code;
                    return r;
                }
            } catch (IOException e) {
                r.status = OFFLINE;
                r.error = String.valueOf(e.getMessage());
                return r;
            } catch (InterruptedException e) {
                // An interrupted wait returns with the RATE_LIMITED status set just before
                // sleeping.
                return r;
            } catch (Exception e) {
                r.status = ERROR;
                r.error = String.valueOf(e);
                return r;
            } finally {
                if (c != null) c.disconnect();
            }
        }
        return r;
    }

    private static String read(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = br.read(buf)) > 0 && sb.length() < 4000000) sb.append(buf, 0, n);
        br.close();
        return sb.toString();
    }

    private static void parse(String body, Result r) throws Exception {
        JSONObject attr = new JSONObject(body).getJSONObject("data").getJSONObject("attributes");
        JSONObject st = attr.optJSONObject("last_analysis_stats");
        if (st != null) {
            r.malicious = st.optInt("malicious");
            r.suspicious = st.optInt("suspicious");
            r.harmless = st.optInt("harmless");
            r.undetected = st.optInt("undetected");
            // total counts only these four categories, so engines reporting any other category
            // stay out of it.
            r.total = r.malicious + r.suspicious + r.harmless + r.undetected;
        }
        r.name = attr.optString("meaningful_name", "");
        // A missing date stays 0 after scaling.
        r.firstSeen = attr.optLong("first_submission_date", 0) * 1000L; // seconds -> ms
        JSONObject cls = attr.optJSONObject("popular_threat_classification");
        if (cls != null) r.label = cls.optString("suggested_threat_label", "");

        // Collect up to 8 engines that flagged the file.
        JSONObject res = attr.optJSONObject("last_analysis_results");
        if (res != null) {
            Iterator<String> it = res.keys();
            // Stops at 8 entries, taken in the key order the JSON object yields. Each reads as
            // "engine: result", falling back to the category when no result is given.
            while (it.hasNext() && r.engines.size() < 8) {
                String eng = it.next();
                JSONObject e = res.optJSONObject(eng);
                if (e == null) continue;
                String cat = e.optString("category");
                if ("malicious".equals(cat) || "suspicious".equals(cat)) {
                    r.engines.add(eng + ": " + e.optString("result", cat));
                }
            }
        }
        // OK is set only after every field before it has parsed without throwing.
        r.status = OK;
    }
}
