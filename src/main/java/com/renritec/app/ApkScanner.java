package com.renritec.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Scans an APK file and rates it: its sha256, the binary manifest and every classes*.dex through
 * ApkParsers, then VirusTotal by hash when a key is set. Each finding adds points; their sum,
 * capped at 100, gives the verdict.
 */
final class ApkScanner implements VirusTotalClient.Cancel {

    static final String DANGEROUS = "DANGEROUS", SUSPICIOUS = "SUSPICIOUS",
            NO_RED_FLAGS = "NO_RED_FLAGS", INCONCLUSIVE = "INCONCLUSIVE";
    /** Score from which the verdict is DANGEROUS / SUSPICIOUS. */
    static final int DANGER_AT = 60, SUSPICIOUS_AT = 25;
    /** Stage titles, reported to the listener by index in this order. */
    static final String[] STAGES = {"Fingerprinting the file", "Reading the manifest",
            "Scanning the code", "Asking VirusTotal", "Rating"};

    /**
     * Dex API tags from ApkParsers.parseDex: tag, severity, points, title. Each tag counts once
     * per APK, however many classes*.dex carry it.
     */
    private static final String[][] TAGS = {
        {"dyn_load", "high", "15", "Loads hidden code at run time"},
        {"acc_actions", "high", "15", "Taps and swipes through the accessibility service"},
        {"screen_capture", "high", "15", "Can record the screen"},
        {"sms_send", "high", "15", "Sends SMS from code"},
        {"admin_actions", "high", "15", "Can lock or wipe the phone"},
        {"sms_read", "medium", "10", "Reads incoming SMS from code"},
        {"shell_exec", "medium", "10", "Runs shell commands"},
        {"hide_icon", "medium", "10", "Can hide its own icon"},
        {"installer", "medium", "10", "Installs other apps itself"},
        {"ussd", "medium", "10", "Sends USSD codes"},
        {"mic_record", "medium", "10", "Records the microphone"},
        {"clipboard", "low", "5", "Reads the clipboard"},
        {"imei", "low", "5", "Reads phone and SIM identifiers"},
        {"anti_debug", "low", "5", "Checks for a debugger"},
        {"socket", "low", "3", "Opens raw network sockets"},
    };

    static final class Source {
        String mode = "";
        String owner = "";
        String url = "";
        String referer = "";
    }

    static final class Finding {
        /** "high", "medium", "low" or "info". */
        String severity;
        String title;
        String detail;
        int points;
    }

    static final class Report {
        String file;
        String sha256;
        String pkg;
        String label;
        String verdict;
        int score;
        boolean cancelled;
        final List<Finding> findings = new ArrayList<>();
        /** VirusTotalClient status (NO_KEY, OK, UNKNOWN, BAD_KEY, ...) and a line for the user. */
        String vtStatus = VirusTotalClient.NO_KEY;
        String vtNote = "";
    }

    interface Listener {
        void onStage(int index, String title);
        void onProgress(float fraction, String note);
        void onFinding(Finding f);
    }

    private final Context c;
    private final File file;
    private final String vtKey;
    private final Listener listener;
    private volatile boolean cancelled;

    ApkScanner(Context c, File file, Source source, String vtKey, Listener listener) {
        this.c = c;
        this.file = file;
        this.vtKey = vtKey;
        this.listener = listener;
    }

    /** Asks a running scan to stop; scan() then returns a report marked cancelled. */
    void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }

    /** Null when the scan failed. */
    Report scan() {
        Report r = new Report();
        r.file = file.getName();
        r.pkg = "";
        r.label = "";
        stage(0);
        r.sha256 = sha256();
        if (cancelled) return stop(r);
        if (r.sha256 == null) return null; // unreadable file

        stage(1);
        ApkParsers.Mf mf = null;
        // Dex tags of all classes*.dex together, each with the first API that raised it.
        Map<String, String> tags = new LinkedHashMap<>();
        List<String> badDex = new ArrayList<>();
        ZipFile z = null;
        try {
            z = new ZipFile(file);
            ZipEntry manifestEntry = z.getEntry("AndroidManifest.xml");
            if (manifestEntry != null) mf = ApkParsers.parseManifest(read(z, manifestEntry));
            if (cancelled) return stop(r);
            stage(2);
            // Only top-level classes.dex, classes2.dex, ... are code Android loads.
            List<ZipEntry> dexes = new ArrayList<>();
            for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                if (e.getName().matches("classes\\d*\\.dex")) dexes.add(e);
            }
            for (int i = 0; i < dexes.size(); i++) {
                listener.onProgress(i / (float) dexes.size(), dexes.get(i).getName());
                ApkParsers.Dex dx = ApkParsers.parseDex(read(z, dexes.get(i)));
                if (dx.checksumBad) badDex.add(dexes.get(i).getName());
                for (Map.Entry<String, String> t : dx.tagApis.entrySet())
                    if (!tags.containsKey(t.getKey())) tags.put(t.getKey(), t.getValue());
                if (cancelled) return stop(r);
            }
        } catch (Exception ignored) {
            // Not a zip: mf stays null and the verdict is INCONCLUSIVE.
        } finally {
            if (z != null) try { z.close(); } catch (Exception ignored) {}
        }

        if (mf == null) {
            add(r, "info", 0, "Not a readable APK",
                    "The file is not a zip with an AndroidManifest.xml, so it could not be checked.");
        } else {
            r.pkg = mf.pkg;
            manifestFindings(r, mf);
        }
        if (!badDex.isEmpty()) add(r, "high", 20, "Code file was altered",
                "The checksum of " + TextUtils.join(", ", badDex) + " does not match its contents.");
        for (String[] t : TAGS) {
            if (tags.containsKey(t[0])) add(r, t[1], Integer.parseInt(t[2]), t[3], "Calls " + tags.get(t[0]) + ".");
        }

        stage(3);
        virusTotal(r);
        if (cancelled) return stop(r);

        stage(4);
        int sum = 0;
        for (Finding f : r.findings) sum += f.points;
        r.score = Math.min(100, sum);
        // A file that is no APK is INCONCLUSIVE unless VirusTotal alone already makes it risky:
        // 60 points (3+ engines) → DANGEROUS, 30 (1-2 engines) → SUSPICIOUS, 10 (suspicious only)
        // → NO_RED_FLAGS (APK) or INCONCLUSIVE.
        r.verdict = r.score >= DANGER_AT ? DANGEROUS : r.score >= SUSPICIOUS_AT ? SUSPICIOUS
                : mf != null ? NO_RED_FLAGS : INCONCLUSIVE;
        r.label = mf != null ? label(r.pkg) : r.pkg;
        listener.onProgress(1f, r.verdict);
        return r;
    }

    /**
     * What remote-access and banking malware asks for. The accessibility service alone is 25;
     * with SMS or overlay it adds 20 more, so accessibility + SEND_SMS + overlay = 25 + 15 + 10 + 20
     * = 70 → DANGEROUS even before the code is read.
     */
    private void manifestFindings(Report r, ApkParsers.Mf mf) {
        if (!mf.ok) add(r, "high", 25, "Malformed manifest",
                "The manifest does not parse cleanly, a trick used to break analysis tools.");
        boolean acc = mf.hasComp("service", "BIND_ACCESSIBILITY_SERVICE");
        boolean smsRead = mf.has("READ_SMS") || mf.has("RECEIVE_SMS"), smsSend = mf.has("SEND_SMS");
        boolean overlay = mf.has("SYSTEM_ALERT_WINDOW");
        if (acc) add(r, "high", 25, "Accessibility service",
                "It can read everything on screen and tap for you.");
        if (smsRead) add(r, "high", 15, "Reads SMS", "It can read your text messages, including one-time codes.");
        if (smsSend) add(r, "high", 15, "Sends SMS", "It can send text messages, which may cost money.");
        if (overlay) add(r, "medium", 10, "Draws over other apps",
                "It can cover other apps with fake screens.");
        if (acc && (smsRead || smsSend || overlay)) add(r, "high", 20, "Remote-control combination",
                "Accessibility together with SMS or overlay is how remote-access and banking malware work.");
        if (mf.hasComp("receiver", "BIND_DEVICE_ADMIN")) add(r, "high", 15, "Device administrator",
                "It can ask to become device admin, which makes it hard to uninstall.");
        if (mf.has("REQUEST_INSTALL_PACKAGES") || mf.has("INSTALL_PACKAGES"))
            add(r, "medium", 10, "Installs apps", "It can install further apps.");
        if (mf.hasComp("service", "BIND_NOTIFICATION_LISTENER_SERVICE"))
            add(r, "medium", 10, "Reads notifications", "It can read every notification, including codes.");
        if (mf.has("RECEIVE_BOOT_COMPLETED") || mf.hasAction("android.intent.action.BOOT_COMPLETED"))
            add(r, "low", 5, "Starts at boot", "It starts itself when the phone turns on.");
        if (mf.ok && !mf.hasLauncher) add(r, "medium", 10, "No launcher icon",
                "It has no icon in the app drawer, so it is easy to miss.");
        if (mf.debuggable) add(r, "low", 5, "Debuggable", "It was built for debugging, not for release.");
        if (mf.cleartext) add(r, "low", 3, "Unencrypted traffic", "It allows plain HTTP connections.");
        // "android.uid.system", "android.uid.phone", ... share the identity of a system part.
        if (mf.sharedUid.startsWith("android.uid.")) add(r, "high", 20, "Claims a system identity",
                "It asks for the shared user id " + mf.sharedUid + ".");
    }

    /** Malicious and suspicious counts become findings; any other outcome is only a note. */
    private void virusTotal(Report r) {
        VirusTotalClient.Result vt = VirusTotalClient.lookup(vtKey, r.sha256, this);
        r.vtStatus = vt.status;
        if (VirusTotalClient.OK.equals(vt.status)) {
            String engines = vt.engines.isEmpty() ? "" : " " + TextUtils.join("; ", vt.engines);
            String name = vt.label.isEmpty() ? "" : " (" + vt.label + ")";
            // 1 engine → 30 points, 3 or more → 60 (DANGEROUS on its own).
            if (vt.malicious > 0) add(r, "high", vt.malicious >= 3 ? 60 : 30,
                    "VirusTotal: " + vt.malicious + " of " + vt.total + " engines say malicious" + name,
                    engines.trim());
            else if (vt.suspicious > 0) add(r, "medium", 10,
                    "VirusTotal: " + vt.suspicious + " of " + vt.total + " engines say suspicious",
                    engines.trim());
            r.vtNote = "VirusTotal: " + (vt.malicious + vt.suspicious) + " of " + vt.total
                    + " engines flag this file.";
        } else if (VirusTotalClient.NO_KEY.equals(vt.status)) {
            r.vtNote = "No VirusTotal key set; checked on this phone only.";
        } else if (VirusTotalClient.UNKNOWN.equals(vt.status)) {
            r.vtNote = "VirusTotal has never seen this file.";
        } else if (VirusTotalClient.BAD_KEY.equals(vt.status)) {
            r.vtNote = "VirusTotal refused the API key.";
        } else if (VirusTotalClient.RATE_LIMITED.equals(vt.status)) {
            r.vtNote = "VirusTotal's per-minute limit was reached; try again in a minute.";
        } else if (VirusTotalClient.OFFLINE.equals(vt.status)) {
            r.vtNote = "VirusTotal could not be reached.";
        } else {
            r.vtNote = "VirusTotal lookup failed: " + vt.error;
        }
        listener.onProgress(1f, r.vtNote);
    }

    /** The app's label as Android reads it from the archive, else the package name. */
    private String label(String pkg) {
        try {
            PackageManager pm = c.getPackageManager();
            PackageInfo pi = pm.getPackageArchiveInfo(file.getPath(), 0);
            ApplicationInfo ai = pi == null ? null : pi.applicationInfo;
            if (ai != null) {
                ai.sourceDir = ai.publicSourceDir = file.getPath();
                CharSequence l = ai.loadLabel(pm);
                if (l != null && l.length() > 0) return l.toString();
            }
        } catch (Exception ignored) {}
        return pkg;
    }

    private String sha256() {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[1 << 18];
            long done = 0, len = Math.max(1, file.length());
            for (int n; (n = in.read(buf)) > 0 && !cancelled; ) {
                md.update(buf, 0, n);
                done += n;
                listener.onProgress(done / (float) len, "");
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] read(ZipFile z, ZipEntry e) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = z.getInputStream(e)) {
            byte[] buf = new byte[1 << 16];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void stage(int i) { listener.onStage(i, STAGES[i]); }

    private Report stop(Report r) {
        r.cancelled = true;
        return r;
    }

    private void add(Report r, String severity, int points, String title, String detail) {
        Finding f = new Finding();
        f.severity = severity;
        f.points = points;
        f.title = title;
        f.detail = detail;
        r.findings.add(f);
        listener.onFinding(f);
    }
}
