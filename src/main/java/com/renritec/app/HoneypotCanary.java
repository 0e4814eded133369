/*
 * Connects the app to a honeypot trap server in one of two modes, both persisted in the shared
 * preferences returned by HoneypotStore.sp. In shared mode the phone signs up once for a device id
 * and secret, and the bearer token is the two joined by a dot. In own mode it uses a user-supplied
 * URL and token, and paths go under /api instead of /v1. Every network call goes through http,
 * which picks credentials and the path prefix, then rawHttp. The public operations (ping,
 * register, poll) record their outcome with setStatus, and summary gathers the stored state into
 * one JSON object.
 */
package com.renritec.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the RenriTec honeypot trap server.
 *
 * Two modes:
 *  - shared: a hosted trap server. On first use the app signs the phone up
 *    for a device id and secret of its own (stored in this app's private
 *    storage), registers its trap codes, and from then on polls its hits.
 *  - own: the user pasted a trap server they set up themselves, protected
 *    by their own token.
 *
 * Registration is signature-gated so codes are only sent again when they change.
 */
final class HoneypotCanary {

    // The built-in trap server used in shared mode.
    static final String DEFAULT_SERVER = "https://trap-server.example";
    // The system property renritec.trap.server overrides it for runs and tests on this machine,
    // e.g. -Drenritec.trap.server=https://127.0.0.1:8443 talks to stubs/TrapServer.java there.
    static String server() { return System.getProperty("renritec.trap.server", DEFAULT_SERVER); }
    // How often hits are polled (5 minutes).
    static final long POLL_MS = 5 * 60_000L;
    static final String PRIVACY_POLICY_URL = "";

    private HoneypotCanary() {}

    // ---- state ------------------------------------------------------------

    /** "" = off, "shared" = the built-in server above, "own" = a user's own server. */
    static String mode(Context ctx) {
        SharedPreferences sp = HoneypotStore.sp(ctx);
        String m = sp.getString("canary_mode", "");
        // When no mode was saved but both a URL and a token are stored, those settings are
        // reported as own mode.
        if (m.isEmpty() && !sp.getString("canary_url", "").isEmpty()
                && !sp.getString("canary_token", "").isEmpty()) m = "own";
        return m;
    }

    static boolean shared(Context ctx) { return "shared".equals(mode(ctx)); }
    static boolean paused(Context ctx) { return HoneypotStore.sp(ctx).getBoolean("canary_paused", false); }

    static boolean configured(Context ctx) {
        SharedPreferences sp = HoneypotStore.sp(ctx);
        // Pausing turns everything off without erasing credentials, so resuming needs no new
        // sign-up. Shared mode needs only a URL, because its credentials come from ensureDevice on
        // first use.
        if (paused(ctx) || sp.getString("canary_url", "").isEmpty()) return false;
        if (shared(ctx)) return true;
        return "own".equals(mode(ctx)) && !sp.getString("canary_token", "").isEmpty();
    }

    static String base(Context ctx) { return HoneypotStore.sp(ctx).getString("canary_url", ""); }

    /** The public page for a decoy code on the configured server. */
    static String linkFor(Context ctx, String code) {
        // Returns null while unconfigured or paused, so callers must check before using the link.
        if (!configured(ctx)) return null;
        return base(ctx) + "/c/" + code;
    }

    static String cleanUrl(String raw) {
        if (raw == null) return null;
        String u = raw.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        if (!u.toLowerCase(Locale.US).startsWith("https://") || u.length() < 12 || u.contains(" ")) return null;
        return u;
    }

    static boolean serverSet() {
        // Requires the built-in or overridden address to pass cleanUrl and not contain the text
        // YOUR-NAME.
        return cleanUrl(server()) != null && !server().contains("YOUR-NAME");
    }

    private static String sinceKey(Context ctx) {
        // Each mode keeps its own hit cursor, so switching servers never sends one server's last
        // hit id to the other.
        return shared(ctx) ? "canary_since_s" : "canary_since";
    }

    static void setStatus(Context ctx, boolean ok, String err) {
        SharedPreferences.Editor e = HoneypotStore.sp(ctx).edit()
                .putString("canary_status", ok ? "ok" : "error");
        // A success stamps the time and drops the old error. A failure leaves canary_ok_at alone,
        // so the last good time survives.
        if (ok) e.putLong("canary_ok_at", System.currentTimeMillis()).remove("canary_error");
        else e.putString("canary_error", err == null ? "failed" : err);
        e.apply();
    }

    static JSONObject summary(Context ctx) {
        JSONObject o = new JSONObject();
        // Any exception is swallowed, so callers may get a partly filled object rather than an
        // error.
        try {
            SharedPreferences sp = HoneypotStore.sp(ctx);
            o.put("configured", configured(ctx)).put("mode", mode(ctx))
                    .put("enabled", configured(ctx) && shared(ctx))
                    .put("paused", paused(ctx)).put("serverSet", serverSet())
                    .put("deviceReady", !sp.getString("canary_dev_id", "").isEmpty())
                    .put("pollMinutes", 5).put("privacyUrl", PRIVACY_POLICY_URL);
            o.put("url", base(ctx));
            o.put("status", sp.getString("canary_status", ""));
            o.put("error", sp.getString("canary_error", ""));
            o.put("okAt", sp.getLong("canary_ok_at", 0L));
            // Uses the same prefix that linkFor builds, so only decoys linked to the current
            // server are counted.
            String ours = base(ctx) + "/c/";
            int linked = 0;
            JSONArray ds = HoneypotStore.decoys(ctx);
            for (int i = 0; i < ds.length(); i++) {
                String l = ds.getJSONObject(i).optString("link");
                if (!l.isEmpty() && l.startsWith(ours)) linked++;
            }
            o.put("linkedDecoys", linked);
        } catch (Exception ignored) {}
        return o;
    }

    // ---- user's own server -----------------------------------------------

    static String connectOwn(Context ctx, String url, String token) {
        SharedPreferences sp = HoneypotStore.sp(ctx);
        // The previous settings are saved so that a failed connection attempt can restore them
        // exactly.
        String oldMode = sp.getString("canary_mode", ""),
                oldUrl = sp.getString("canary_url", ""),
                oldTok = sp.getString("canary_token", ""),
                oldReg = sp.getString("canary_reg", ""),
                oldStatus = sp.getString("canary_status", ""),
                oldError = sp.getString("canary_error", "");
        boolean oldPaused = sp.getBoolean("canary_paused", false);
        long oldSince = sp.getLong("canary_since", 0);
        // The new values must be written before ping, because ping reads the URL, mode and token
        // from preferences through http. Removing canary_reg and zeroing the cursor makes the new
        // server start with a fresh registration and hit history.
        sp.edit().putString("canary_mode", "own").putBoolean("canary_paused", false)
                .putString("canary_url", url)
                .putString("canary_token", token.trim())
                .remove("canary_reg").putLong("canary_since", 0).apply();
        String err = ping(ctx);
        if (err != null) {
            // Status and error are restored too, because the failed ping has just overwritten
            // them.
            sp.edit().putString("canary_mode", oldMode).putString("canary_url", oldUrl)
                    .putString("canary_token", oldTok).putString("canary_reg", oldReg)
                    .putString("canary_status", oldStatus).putString("canary_error", oldError)
                    .putBoolean("canary_paused", oldPaused).putLong("canary_since", oldSince).apply();
            return err;
        }
        // Forced, since the codes must be sent to the new server even if the signature would
        // match.
        if (HoneypotStore.armed(ctx)) register(ctx, true);
        return null;
    }

    static void clear(Context ctx) {
        HoneypotStore.sp(ctx).edit()
                .remove("canary_url").remove("canary_token")
                .remove("canary_mode").remove("canary_paused")
                .remove("canary_reg")
                .remove("canary_status").remove("canary_error")
                .remove("canary_ok_at").remove("canary_since")
                .apply();
    }

    // ---- shared server ----------------------------------------------------

    /** Try the built-in server. Returns null on success, the error otherwise. */
    static String enableShared(Context ctx) {
        if (!serverSet()) return "This build has no trap server address yet.";
        SharedPreferences sp = HoneypotStore.sp(ctx);
        String oldMode = sp.getString("canary_mode", ""),
                oldUrl = sp.getString("canary_url", ""), oldReg = sp.getString("canary_reg", "");
        boolean oldPaused = sp.getBoolean("canary_paused", false);
        // ping runs in shared mode here, so on the first use it also triggers the device sign-up
        // inside ensureDevice.
        sp.edit().putString("canary_mode", "shared").putBoolean("canary_paused", false).putString("canary_url", cleanUrl(server()))
                .remove("canary_reg").apply();
        String err = ping(ctx);
        if (err != null) {
            // Only mode, URL, registration signature and pause flag are put back. Any device id
            // created during the ping is kept.
            sp.edit().putString("canary_mode", oldMode).putString("canary_url", oldUrl)
                    .putString("canary_reg", oldReg).putBoolean("canary_paused", oldPaused).apply();
            return err;
        }
        if (HoneypotStore.armed(ctx)) register(ctx, true);
        return null;
    }

    /** Stop talking to the trap server without deleting the anonymous id. */
    static void pause(Context ctx) {
        HoneypotStore.sp(ctx).edit().putBoolean("canary_paused", true).apply();
    }

    /** Ask the shared server to delete this phone pseudonym, then forget local state. */
    static String deleteMyData(Context ctx) {
        SharedPreferences sp = HoneypotStore.sp(ctx);
        String id = sp.getString("canary_dev_id", ""),
                secret = sp.getString("canary_dev_secret", "");
        // With no stored pseudonym there is nothing to delete remotely, and only the local cleanup
        // runs.
        if (!id.isEmpty() && !secret.isEmpty()) {
            if (!serverSet()) return "This build has no trap server address.";
            try {
                rawHttp(cleanUrl(server()), "DELETE", "/v1/device", null, id + "." + secret);
            } catch (HttpFail hf) {
                // Not recognised by the server: continue deleting the local pseudonym.
                if (hf.code != 401) return hf.getMessage();
            } catch (Exception e) {
                // Any failure other than a 401 returns before the local removal, so the id and
                // secret stay and the request can be retried.
                return e.getMessage() == null ? "Could not reach the server" : e.getMessage();
            }
        }
        // The mode is read before the removal so that, when the phone was in shared mode, every
        // canary setting is cleared as well.
        boolean shared = shared(ctx);
        sp.edit().remove("canary_dev_id").remove("canary_dev_secret")
                .remove("canary_since_s").remove("canary_reg").apply();
        if (shared) clear(ctx);
        return null;
    }

    // ---- HTTP -------------------------------------------------------------

    private static final Object DEVICE_LOCK = new Object();

    /**
     * Sends one request with an optional bearer token and JSON body and returns the parsed JSON
     * answer. HTTP errors throw HttpFail, and network problems come through as the platform's own
     * exceptions.
     */
    private static JSONObject rawHttp(String base, String method, String path, String jsonBody,
                                      String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            c.setRequestMethod(method);
            // Connecting times out after 8 seconds and reading after 10, so a polling thread
            // cannot hang indefinitely.
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            if (auth != null) c.setRequestProperty("Authorization", "Bearer " + auth);
            c.setRequestProperty("Accept", "application/json");
            if (jsonBody != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                OutputStream os = c.getOutputStream();
                try { os.write(jsonBody.getBytes("UTF-8")); } finally { os.close(); }
            }
            int code = c.getResponseCode();
            // Error responses are read from the error stream, which may be null, hence the check
            // below.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                // Lines are joined without separators, and reading stops once 400,000 characters
                // have gathered, which bounds memory for a hostile or broken server.
                try { String ln; while ((ln = br.readLine()) != null && sb.length() < 400_000) sb.append(ln); }
                finally { br.close(); }
            }
            // The body is read before any HttpFail is thrown, and the 401 and 429 codes get
            // messages meant for the user.
            if (code == 401) throw new HttpFail(401, "Not recognised by the server");
            if (code == 429) throw new HttpFail(429, "Too many requests from this network. Try again later.");
            if (code >= 400) throw new HttpFail(code, "Server answered " + code);
            // An empty or non-JSON body throws JSONException, which ping reports as "not a
            // RenriTec trap server".
            return new JSONObject(sb.toString());
        } finally {
            c.disconnect();
        }
    }

    /**
     * Carries the HTTP status so callers can treat 401 differently from other failures.
     */
    private static final class HttpFail extends Exception {
        final int code;
        HttpFail(int code, String msg) { super(msg); this.code = code; }
    }

    /** Get this phone's pseudonym on the shared server, creating it on first use. */
    private static void ensureDevice(Context ctx) throws Exception {
        SharedPreferences sp = HoneypotStore.sp(ctx);
        // Quick check without the lock, which handles the common case of an existing pseudonym.
        if (!sp.getString("canary_dev_id", "").isEmpty()
                && !sp.getString("canary_dev_secret", "").isEmpty()) return;
        synchronized (DEVICE_LOCK) {
            // Re-checked under the lock so that two threads racing through the first check sign up
            // only once.
            if (!sp.getString("canary_dev_id", "").isEmpty()
                    && !sp.getString("canary_dev_secret", "").isEmpty()) return;
            JSONObject r = rawHttp(base(ctx), "POST", "/v1/device", "{}", null);
            String id = r.optString("device_id"), secret = r.optString("secret");
            // The sign-up is accepted only when ok is true, the id is exactly 32 characters and
            // the secret exactly 64. Anything else is refused and nothing is stored.
            if (!r.optBoolean("ok") || id.length() != 32 || secret.length() != 64)
                throw new Exception("The trap server refused the sign-up");
            // A new pseudonym resets the shared hit cursor and the registration signature, so
            // codes are sent again and hits are polled from the start.
            sp.edit().putString("canary_dev_id", id).putString("canary_dev_secret", secret)
                    .remove("canary_reg").putLong("canary_since_s", 0).apply();
        }
    }

    private static JSONObject http(Context ctx, String method, String path, String jsonBody) throws Exception {
        SharedPreferences sp = HoneypotStore.sp(ctx);
        boolean sh = shared(ctx);
        String auth;
        // In shared mode the credentials are created on demand before the request. Own mode sends
        // the stored token as it is.
        if (sh) {
            ensureDevice(ctx);
            auth = sp.getString("canary_dev_id", "") + "."
                    + sp.getString("canary_dev_secret", "");
        } else {
            auth = sp.getString("canary_token", "");
        }
        try {
            return rawHttp(base(ctx), method, (sh ? "/v1" : "/api") + path, jsonBody, auth);
        } catch (HttpFail f) {
            // Only 401 gets special handling. Every other failure, including 429, reaches the
            // caller unchanged.
            if (f.code != 401) throw f;
            if (sh) {
                // The server no longer knows this id. Forget it so the next call
                // signs up again and resets the cursor, instead of retrying a stale id.
                sp.edit().remove("canary_dev_id").remove("canary_dev_secret")
                        .remove("canary_reg").apply();
                throw new Exception("This phone was reset on the trap server. Reconnecting on the next check.");
            }
            throw new Exception("Wrong token");
        }
    }

    // ---- operations -------------------------------------------------------

    /** Checks the URL really is a RenriTec server. Null = good, else the error. */
    static String ping(Context ctx) {
        try {
            JSONObject r = http(ctx, "GET", "/ping", null);
            // A JSON answer without ok set to true counts as a failure but does not change the
            // stored status.
            if (!r.optBoolean("ok")) return "Unexpected answer";
            setStatus(ctx, true, null);
            return null;
        } catch (Exception e) {
            String m = e.getMessage() == null ? "Could not reach the server" : e.getMessage();
            // An empty or non-JSON reply means the address answered but is not a compatible trap
            // server.
            if (e instanceof JSONException) m = "That address is not a RenriTec trap server";
            setStatus(ctx, false, m);
            return m;
        }
    }

    /** Register our current trap codes. Signature-gated so it only runs on change unless forced. */
    static boolean register(Context ctx, boolean force) {
        try {
            if (!configured(ctx)) return false;
            JSONArray ds = HoneypotStore.decoys(ctx);
            JSONArray codes = new JSONArray();
            // Only decoys with both a code and a link are sent, and at most the first 10 of them.
            for (int i = 0; i < ds.length() && codes.length() < 10; i++) {
                JSONObject d = ds.getJSONObject(i);
                if (!d.optString("code").isEmpty() && !d.optString("link").isEmpty()) {
                    codes.put(new JSONObject().put("code", d.getString("code")).put("label", d.optString("label")));
                }
            }
            // With nothing to send, false is returned without a network call or a status change.
            if (codes.length() == 0) return false;
            String sig = codes.toString().hashCode() + "|" + base(ctx) + "|" + mode(ctx);
            if (!force && sig.equals(HoneypotStore.sp(ctx).getString("canary_reg", ""))) return true;
            JSONObject r = http(ctx, "POST", shared(ctx) ? "/codes" : "/register",
                    new JSONObject().put("codes", codes).toString());
            if (!r.optBoolean("ok")) return false;
            // If the server rejects even one code, the signature is not saved, so the next
            // unforced call tries again.
            if (r.optInt("rejected", 0) > 0) {
                setStatus(ctx, false, "The server refused some trap codes");
                return false;
            }
            HoneypotStore.sp(ctx).edit().putString("canary_reg", sig).apply();
            setStatus(ctx, true, null);
            return true;
        } catch (Exception e) {
            setStatus(ctx, false, e.getMessage());
            return false;
        }
    }

    /** Pull new hits. Returns how many were new. */
    static int poll(Context ctx) {
        int fresh = 0;
        try {
            if (!configured(ctx)) return 0;
            String since = sinceKey(ctx);
            // Hits with an id above the stored cursor are requested. A cursor of 0 asks for the
            // whole history.
            long last = HoneypotStore.sp(ctx).getLong(since, 0);
            JSONArray hits = http(ctx, "GET", "/hits?after=" + last, null).optJSONArray("hits");
            long max = last;
            for (int i = 0; hits != null && i < hits.length(); i++) {
                JSONObject h = hits.getJSONObject(i);
                // Tracks the largest id seen, so hits may arrive in any order. A hit without an id
                // counts as 0 and leaves the cursor unchanged.
                max = Math.max(max, h.optLong("id"));
                HoneypotIncidents.recordCanary(ctx, h);
                fresh++;
            }
            // The cursor is saved only after the whole batch has been recorded. An exception
            // during the loop skips the save, and the next poll asks for the same range again.
            if (max > last) HoneypotStore.sp(ctx).edit().putLong(since, max).apply();
            setStatus(ctx, true, null);
        } catch (Exception e) {
            setStatus(ctx, false, e.getMessage());
        }
        return fresh;
    }
}
