/*
 * Builds real APK files with the aapt tool and a minimal hand-assembled dex, then runs ApkScanner
 * over them as a post-install check and asserts on the report. Every scan goes through scan(),
 * whose listener appends stage titles and finding titles to the shared stages and found lists, so
 * a test can compare what was streamed with what the final Report holds. The lists are never
 * cleared, so checks on their contents only hold for the first scan in a test. A cancel index lets
 * a test stop the scanner from inside its own stage callback.
 */
package com.renritec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** APKs built here with aapt and a hand-written dex, scanned as PostInstallReceiver scans them. */
@RunWith(RobolectricTestRunner.class)
public class ApkScannerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final String LAUNCHER = "<activity android:name=\".Main\"><intent-filter>"
            + "<action android:name=\"android.intent.action.MAIN\"/>"
            + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>";

    /**
     * JUnit builds a new instance per test method, so both lists start empty in each test and then
     * grow with every scan it makes.
     */
    final List<String> stages = new ArrayList<>(), found = new ArrayList<>();
    /**
     * A field rather than a local so the anonymous listener can reach the running scanner and
     * cancel it mid-scan; every scan() call reassigns it before scanning.
     */
    ApkScanner scanner;

    /** A dex whose only method reference is cls.method, with a correct adler32 checksum. */
    static byte[] dex(String cls, String method) {
        // Both names must be ASCII and shorter than 128 bytes, since each string's length is
        // written below as one byte.
        byte[] a = cls.getBytes(StandardCharsets.UTF_8), b = method.getBytes(StandardCharsets.UTF_8);
        // 132 bytes of header and id tables, plus per string one length byte, its bytes and a
        // zero: e.g. 136 + 25 + 6 = 167 for Ljava/lang/StringBuilder; and append.
        ByteBuffer d = ByteBuffer.allocate(136 + a.length + b.length).order(ByteOrder.LITTLE_ENDIAN);
        d.put("dex\n035\0".getBytes(StandardCharsets.US_ASCII));
        d.putInt(32, d.capacity()).putInt(36, 112).putInt(40, 0x12345678);
        // Count and offset pairs for the string, type and method id tables, pointing at 112, 120
        // and 124 where the entries below are written.
        d.putInt(56, 2).putInt(60, 112).putInt(64, 1).putInt(68, 120).putInt(88, 1).putInt(92, 124);
        d.putInt(112, 132).putInt(116, 134 + a.length);  // string_ids
        d.putInt(120, 0);                                // type 0 = string 0
        d.putShort(124, (short) 0).putInt(128, 1);       // method: type 0, name = string 1
        d.position(132);
        d.put((byte) a.length).put(a).put((byte) 0).put((byte) b.length).put(b).put((byte) 0);
        // The checksum covers every byte from offset 12 to the end, so it is computed only after
        // all other fields are in place; any later write would leave it stale.
        Adler32 ad = new Adler32();
        ad.update(d.array(), 12, d.capacity() - 12);
        d.putInt(8, (int) ad.getValue());
        return d.array();
    }

    /**
     * Puts the manifest and a raw folder holding classes.dex in a fresh folder, packages them with
     * aapt against the framework resources into <pkg>.apk, and fails the test unless aapt exits
     * with 0; inheritIO shows aapt's errors in the test log.
     */
    File apk(String pkg, String inside, byte[] dex) throws Exception {
        File dir = tmp.newFolder(), raw = new File(dir, "raw"), mf = new File(dir, "AndroidManifest.xml");
        assertTrue(raw.mkdir());
        Files.write(new File(raw, "classes.dex").toPath(), dex);
        Files.write(mf.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\">" + inside + "</manifest>").getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, pkg + ".apk");
        Process p = new ProcessBuilder("aapt", "package", "-M", mf.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath(), raw.getPath())
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        return out;
    }

    /**
     * Combines SMS receipt, overlay drawing, an accessibility service and a DexClassLoader
     * reference, the five parts of the 85-point score asserted in the first test.
     */
    File riskyApk() throws Exception {
        return apk("com.flash.update", "<uses-permission android:name=\"android.permission.RECEIVE_SMS\"/>"
                + "<uses-permission android:name=\"android.permission.SYSTEM_ALERT_WINDOW\"/>"
                + "<application android:label=\"Flash Update\">" + LAUNCHER
                + "<service android:name=\".Acc\" android:permission=\"android.permission.BIND_ACCESSIBILITY_SERVICE\"/>"
                + "</application>", dex("Ldalvik/system/DexClassLoader;", "<init>"));
    }

    File plainApk() throws Exception {
        return apk("com.example.notes", "<uses-permission android:name=\"android.permission.INTERNET\"/>"
                + "<application android:label=\"Notes\">" + LAUNCHER + "</application>",
                dex("Ljava/lang/StringBuilder;", "append"));
    }

    /** Runs the scan as PostInstallReceiver.reuseOrScan does; cancelAt cancels on that stage. */
    ApkScanner.Report scan(File f, String vtKey, int cancelAt) {
        ApkScanner.Source s = new ApkScanner.Source();
        s.mode = "postinstall";
        s.owner = "com.android.chrome";
        scanner = new ApkScanner(RuntimeEnvironment.getApplication(), f, s, vtKey, new ApkScanner.Listener() {
            public void onStage(int index, String title) {
                stages.add(title);
                // Cancelling inside the callback lets the scan see the request while it is still
                // running; callers pass -1 where no cancel is wanted.
                if (index == cancelAt) scanner.cancel();
            }
            public void onProgress(float fraction, String note) { }
            public void onFinding(ApkScanner.Finding fd) { found.add(fd.title); }
        });
        return scanner.scan();
    }

    static List<String> titles(ApkScanner.Report r) {
        List<String> t = new ArrayList<>();
        for (ApkScanner.Finding f : r.findings) t.add(f.title);
        return t;
    }

    @Test
    public void verdictsForRiskyPlainAndNonApkFiles() throws Exception {
        File risky = riskyApk();
        ApkScanner.Report r = scan(risky, null, -1);
        assertEquals("DANGEROUS", r.verdict);
        assertEquals("com.flash.update", r.pkg);
        assertEquals("Flash Update", r.label);
        assertEquals(risky.getName(), r.file);
        assertEquals(64, r.sha256.length());
        // accessibility 25 + SMS 15 + overlay 10 + combination 20 + DexClassLoader 15
        assertEquals(85, r.score);
        List<String> t = titles(r);
        for (String want : new String[]{"Accessibility service", "Reads SMS", "Draws over other apps",
                "Remote-control combination", "Loads hidden code at run time"}) assertTrue(want, t.contains(want));
        assertEquals(t, found);
        assertEquals(5, stages.size());
        assertEquals(VirusTotalClient.NO_KEY, r.vtStatus);

        // SMS + overlay without accessibility: 15 + 10 = 25 = SUSPICIOUS_AT.
        r = scan(apk("com.sms.overlay", "<uses-permission android:name=\"android.permission.RECEIVE_SMS\"/>"
                + "<uses-permission android:name=\"android.permission.SYSTEM_ALERT_WINDOW\"/>"
                + "<application android:label=\"Sms Tool\">" + LAUNCHER + "</application>",
                dex("Ljava/lang/StringBuilder;", "append")), null, -1);
        assertEquals(25, r.score);
        assertEquals("SUSPICIOUS", r.verdict);

        r = scan(plainApk(), null, -1);
        assertEquals("NO_RED_FLAGS", r.verdict);
        assertEquals(0, r.score);
        assertTrue(titles(r).isEmpty());

        // A non-zip file ending in .apk still yields a report rather than an exception:
        // INCONCLUSIVE, score 0, not cancelled.
        File junk = tmp.newFile("photo.apk");
        Files.write(junk.toPath(), "not a zip at all".getBytes(StandardCharsets.UTF_8));
        r = scan(junk, null, -1);
        assertEquals("INCONCLUSIVE", r.verdict);
        assertEquals(0, r.score);
        assertFalse(r.cancelled);
    }

    @Test
    public void virusTotalStandInFlagsKnownHashAndRefusesWrongKey() throws Exception {
        File plain = plainApk();
        // Lowercase hex of the APK's SHA-256; each line of the data file starts with it, and it
        // must equal r.sha256 below.
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(plain.toPath())))
            sha.append(String.format("%02x", b));
        File data = tmp.newFile("hashes.txt");
        Files.write(data.toPath(), (sha + " name notes.apk\n" + sha + " label trojan.banker/fake\n"
                + sha + " engine EngineA malicious Android.Banker.X\n" + sha + " engine EngineB malicious Trojan.Y\n"
                + sha + " engine EngineC malicious Banker\n" + sha + " engine EngineD undetected\n")
                .getBytes(StandardCharsets.UTF_8));
        // Runs the server from its source file with this JDK's java launcher; port 0 lets it
        // choose a free port, and the first line it prints is read as its URL.
        Process vt = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/VirusTotalStub.java", "--data", data.getPath(), "--key", "test-key", "--port", "0",
                "--keystore", System.getProperty("test.keystore"), "--storepass", "changeit")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            String url = new BufferedReader(new InputStreamReader(vt.getInputStream())).readLine();
            assertNotNull(url);
            System.setProperty("renritec.vt.url", url);

            ApkScanner.Report r = scan(plain, "test-key", -1);
            assertEquals(VirusTotalClient.OK, r.vtStatus);
            assertEquals(sha.toString(), r.sha256);
            ApkScanner.Finding f = r.findings.get(0);
            // Three engines (A, B, C) report malicious out of four engine lines; the label line
            // supplies the text in parentheses.
            assertEquals("VirusTotal: 3 of 4 engines say malicious (trojan.banker/fake)", f.title);
            assertTrue(f.detail, f.detail.contains("EngineA: Android.Banker.X"));
            assertEquals("DANGEROUS", r.verdict);

            // Same file with a key the server rejects: status BAD_KEY, and with no local red flags
            // the report has no findings.
            r = scan(plain, "wrong-key", -1);
            assertEquals(VirusTotalClient.BAD_KEY, r.vtStatus);
            assertTrue(r.findings.isEmpty());
            assertEquals("NO_RED_FLAGS", r.verdict);
        } finally {
            System.clearProperty("renritec.vt.url");
            vt.destroyForcibly().waitFor();
        }
    }

    @Test
    public void cancelGivesCancelledReport() throws Exception {
        // Cancels as stage index 2 starts on the risky APK; the report is marked cancelled and
        // carries no verdict.
        ApkScanner.Report r = scan(riskyApk(), null, 2);
        assertTrue(r.cancelled);
        assertEquals(null, r.verdict);
    }
}
