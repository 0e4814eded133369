package com.renritec.app;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

/** Makes and checks the decoy files. */
final class HoneypotEngine {
    private HoneypotEngine() {}

    // id, folder, file name, label of each decoy. The names look like what an infostealer hunts for.
    private static final String[][] DECOYS = {
            {"d1", "Documents", "Bank_Login_Backup.txt", "Bank login backup"},
            {"d2", "Documents", "Crypto_Wallet_Seed_Phrase.txt", "Crypto wallet seed phrase"},
            {"d3", "Download", "Saved_Passwords_Export.txt", "Saved passwords export"},
    };
    private static final String[] WORDS = {
            "orbit", "velvet", "harbor", "cactus", "pioneer", "lantern", "maple", "glacier",
            "ribbon", "falcon", "meadow", "copper", "anchor", "saddle", "thunder", "walnut",
            "emerald", "puzzle", "canyon", "violet", "jungle", "marble", "oyster", "summit"};

    private static volatile long internalUntil = 0;

    /** Writes every decoy, saves them and arms the watcher. */
    static JSONObject arm(Context c) {
        JSONObject o = new JSONObject();
        try {
            JSONArray old = HoneypotStore.decoys(c);
            JSONArray out = new JSONArray();
            for (String[] s : DECOYS) {
                JSONObject prev = findById(old, s[0]);
                // A decoy keeps its trap code across re-arming, so a link that already left the
                // phone still points at a registered code.
                String code = prev != null && !prev.optString("code").isEmpty()
                        ? prev.optString("code") : newCode();
                JSONObject d = new JSONObject().put("id", s[0]).put("folder", s[1])
                        .put("name", s[2]).put("label", s[3]).put("code", code);
                write(c, d);
                out.put(d);
            }
            HoneypotStore.saveDecoys(c, out);
            HoneypotStore.setArmed(c, true);
            HoneypotService.ensure(c);
            if (HoneypotCanary.configured(c)) {
                final Context app = c.getApplicationContext();
                new Thread(new Runnable() {
                    @Override public void run() { HoneypotCanary.register(app, false); }
                }).start();
            }
            o.put("ok", true).put("armed", true).put("decoys", out);
        } catch (Exception e) {
            try {
                o.put("ok", false).put("error", "Could not write the decoy files (" + e.getMessage()
                        + "). Allow RenriTec to access files, then try again.");
            } catch (Exception ignored) {}
        }
        return o;
    }

    /**
     * Checks each intact decoy: a missing file is DELETED, a file whose sha256 differs from the
     * stored hash is MODIFIED. With record false only the decoy's state changes.
     */
    static void verify(Context c, boolean record) {
        JSONArray decoys = HoneypotStore.decoys(c);
        for (int i = 0; i < decoys.length(); i++) {
            JSONObject d = decoys.optJSONObject(i);
            if (d == null || !"intact".equals(d.optString("state", "intact"))) continue;
            // hashing opens the file; the watcher skips our own reads
            markInternal(1500);
            File f = fileOf(d);
            String kind = null, detail = null;
            if (!f.isFile()) {
                kind = "DELETED";
                detail = "file removed";
            } else if (!d.optString("hash").equals(sha256(f))) {
                kind = "MODIFIED";
                detail = "content changed (" + d.optLong("size") + " to " + f.length() + " bytes)";
            }
            if (kind == null) continue;
            if (record) HoneypotIncidents.record(c, d, kind, detail, System.currentTimeMillis());
            else setDecoyState(c, d.optString("id"), "DELETED".equals(kind) ? "deleted" : "modified");
            // as in the watcher: one tamper must not leave the decoy dead
            if (record && HoneypotStore.autoRearm(c)) rearm(c, d.optString("id"));
        }
    }

    static File dirOf(String folder) { return new File(Environment.getExternalStorageDirectory(), folder); }
    static File fileOf(JSONObject decoy) { return new File(dirOf(decoy.optString("folder")), decoy.optString("name")); }
    static JSONObject findById(JSONArray decoys, String id) {
        for (int i = 0; decoys != null && i < decoys.length(); i++) {
            JSONObject d = decoys.optJSONObject(i);
            if (d != null && id.equals(d.optString("id"))) return d;
        }
        return null;
    }

    /** Lower-case hex sha256 of the file, null when it cannot be read. */
    static String sha256(File f) { return ApkGuard.sha256(f); }

    /** Events in the next ms milliseconds are the app's own (markInternal(1500) at 0 covers up to 1500). */
    static void markInternal(long ms) {
        internalUntil = Math.max(internalUntil, System.currentTimeMillis() + ms);
    }

    static boolean isInternal() { return System.currentTimeMillis() < internalUntil; }

    /** Writes the decoy again with the same code and marks it intact. */
    static void rearm(Context c, String id) {
        synchronized (HoneypotStore.LOCK) {
            try {
                JSONArray decoys = HoneypotStore.decoys(c);
                JSONObject d = findById(decoys, id);
                if (d == null) return;
                write(c, d);
                HoneypotStore.saveDecoys(c, decoys);
            } catch (Exception ignored) {}
        }
    }

    static void setDecoyState(Context c, String id, String state) {
        synchronized (HoneypotStore.LOCK) {
            try {
                JSONArray decoys = HoneypotStore.decoys(c);
                JSONObject d = findById(decoys, id);
                if (d == null) return;
                d.put("state", state).put("stateAt", System.currentTimeMillis());
                HoneypotStore.saveDecoys(c, decoys);
            } catch (Exception ignored) {}
        }
    }

    /* ---------- writing ---------- */

    /** Writes d's file and fills in link, hash, size and state "intact". Throws when it cannot write. */
    private static void write(Context c, JSONObject d) throws Exception {
        String code = d.optString("code");
        String link = HoneypotCanary.linkFor(c, code);
        byte[] bytes = content(d.optString("id"), code, link).getBytes("UTF-8");
        File f = fileOf(d);
        // the watcher must not report our own writing
        markInternal(3000);
        File dir = f.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("cannot create " + dir);
        try (FileOutputStream os = new FileOutputStream(f)) { os.write(bytes); }
        d.put("link", link == null ? "" : link).put("hash", sha256(f)).put("size", f.length())
                .put("state", "intact").put("stateAt", System.currentTimeMillis());
    }

    private static String newCode() {
        byte[] b = new byte[12];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x));
        return sb.toString();
    }

    /**
     * Believable fake content, the same for the same code so a re-armed decoy gets its old bytes
     * back. The trap link, when there is one, sits where a real backup would keep a recovery page.
     */
    private static String content(String id, String code, String link) {
        Random r = new Random(code.hashCode());
        String user = WORDS[r.nextInt(WORDS.length)] + "." + WORDS[r.nextInt(WORDS.length)] + (10 + r.nextInt(89));
        StringBuilder sb = new StringBuilder();
        if ("d1".equals(id)) {
            sb.append("Online banking - login backup\n\nCustomer ID: ").append(10000000 + r.nextInt(89999999))
                    .append("\nUsername: ").append(user).append("\nPassword: ").append(pw(r))
                    .append("\nCard PIN: ").append(1000 + r.nextInt(8999))
                    .append("\nSecurity answer: ").append(WORDS[r.nextInt(WORDS.length)]).append('\n');
            if (link != null) sb.append("Account recovery page: ").append(link).append('\n');
        } else if ("d2".equals(id)) {
            sb.append("Wallet recovery phrase - keep offline!\n\n");
            for (int i = 1; i <= 12; i++) sb.append(i).append(". ").append(WORDS[r.nextInt(WORDS.length)]).append('\n');
            sb.append("\nWallet password: ").append(pw(r)).append('\n');
            if (link != null) sb.append("Web wallet: ").append(link).append('\n');
        } else {
            sb.append("name,url,username,password\n");
            String[] sites = {"Mail", "Shop", "Social", "Cloud drive", "Work VPN"};
            for (String s : sites) {
                String url = "Cloud drive".equals(s) && link != null ? link
                        : "https://" + s.toLowerCase(Locale.US).replace(" ", "") + ".example.com/login";
                sb.append(s).append(',').append(url).append(',').append(user).append(',').append(pw(r)).append('\n');
            }
        }
        return sb.toString();
    }

    private static String pw(Random r) {
        String a = "abcdefghkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789!#$%";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) sb.append(a.charAt(r.nextInt(a.length())));
        return sb.toString();
    }
}
