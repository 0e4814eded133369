package com.renritec.app;

import android.util.TypedValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

/**
 * ApkParsers — static binary-format parsers:
 * <ul>
 *   <li>{@link #parseManifest} — AndroidManifest.xml (AXML): package, sdk levels,
 *       permissions, components (per-element exported resolution), their intent
 *       filters + exact MAIN/LAUNCHER detection, and manifest-level flags (debuggable,
 *       cleartext).</li>
 *   <li>{@link #parseDex} — classes.dex: checksum integrity, the string pool, the
 *       *defined* class set, and a sandbox-API tag scan (exact class+method
 *       matches).</li>
 * </ul>
 *
 * Every parser is bounds-checked and tolerant: malformed input yields a partial,
 * explicitly-flagged result ({@code ok=false}), never an exception.
 */
final class ApkParsers {

    private ApkParsers() {}

    static int le16(byte[] b, int o) {
        // Out-of-range reads return 0 instead of throwing; callers treat 0 as an empty or
        // first-index value.
        if (b == null || o < 0 || o + 2 > b.length) return 0;
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8);
    }

    static long le32(byte[] b, int o) {
        if (b == null || o < 0 || o + 4 > b.length) return 0;
        // The top byte is widened to long so a set high bit stays positive.
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8)
                | ((b[o + 2] & 0xff) << 16) | ((long) (b[o + 3] & 0xff) << 24);
    }

    // ═══════════════════════════ AndroidManifest.xml (AXML) ═══════════════════════════

    static final class Comp {
        public String type = "", name = "", permission = "";
        public boolean exported;
        public int priority;
        public final Set<String> actions = new LinkedHashSet<>();
        /** Exported control: splits "attribute present" from "attribute value true". */
        boolean sawFilter, explicitExported;
    }

    static final class Mf {
        public String pkg = "", versionName = "", sharedUid = "";
        public int minSdk, targetSdk;
        public boolean debuggable, cleartext;
        /** Permission names as written; their short forms go to {@code shortPerms}. */
        public final Set<String> perms = new LinkedHashSet<>();
        public final List<Comp> comps = new ArrayList<>();
        /** MAIN + (LAUNCHER | LEANBACK_LAUNCHER) on one activity. */
        public boolean hasLauncher;
        /** Whole-stream integrity: false on truncation/corruption. */
        public boolean ok;

        final Set<String> shortPerms = new HashSet<>();
        final Set<String> allActions = new HashSet<>();

        /**
         * Matches the full name, the name with "android.permission." prepended, or the part after
         * the last dot, so has("SEND_SMS") is also true for a custom permission ending in
         * ".SEND_SMS".
         */
        public boolean has(String perm) {
            return perm != null && (perms.contains(perm) || perms.contains("android.permission." + perm)
                    || shortPerms.contains(perm));
        }
        public boolean hasAction(String action) { return action != null && allActions.contains(action); }
        public boolean hasComp(String type, String permission) {
            if (type == null || permission == null) return false;
            // The leading dot keeps suffix matches on whole segments: "BIND_X" matches
            // "com.a.BIND_X" but not "com.a.MYBIND_X".
            String s = "." + permission;
            for (Comp c : comps) if (type.equals(c.type)) {
                String p = c.permission;
                if (p != null && !p.isEmpty() && (p.equals(permission) || p.endsWith(s))) return true;
            }
            return false;
        }
    }

    /** Android framework attribute resource IDs resolved via the XML resourceMap. */
    private static final Map<Integer, String> ATTR_IDS = new HashMap<>();
    static {
        ATTR_IDS.put(android.R.attr.name, "name");
        ATTR_IDS.put(android.R.attr.permission, "permission");
        ATTR_IDS.put(android.R.attr.sharedUserId, "sharedUserId");
        ATTR_IDS.put(android.R.attr.debuggable, "debuggable");
        ATTR_IDS.put(android.R.attr.exported, "exported");
        ATTR_IDS.put(android.R.attr.priority, "priority");
        ATTR_IDS.put(android.R.attr.minSdkVersion, "minSdkVersion");
        ATTR_IDS.put(android.R.attr.versionCode, "versionCode");
        ATTR_IDS.put(android.R.attr.versionName, "versionName");
        ATTR_IDS.put(android.R.attr.targetSdkVersion, "targetSdkVersion");
        ATTR_IDS.put(android.R.attr.usesCleartextTraffic, "usesCleartextTraffic");
    }

    private static final int RES_STRING_POOL = 0x0001;
    private static final int RES_XML = 0x0003;
    private static final int RES_RESOURCE_MAP = 0x0180;
    private static final int RES_START_ELEMENT = 0x0102;
    private static final int RES_END_ELEMENT = 0x0103;

    /** Parse AndroidManifest.xml (AXML). Never throws; returns {@code ok=false} parse on bad input. */
    static Mf parseManifest(byte[] d) {
        Mf m = new Mf();
        // Throwable covers index errors and OutOfMemoryError alike; fields filled before the
        // failure are kept.
        try { readManifest(d, m); } catch (Throwable t) { m.ok = false; }
        return m;
    }

    private static void readManifest(byte[] d, Mf m) {
        // Input that is not an XML chunk leaves every field at its default, including ok=false.
        if (d == null || d.length < 8 || le16(d, 0) != RES_XML) return;
        int pos = le16(d, 2); // header size
        // A header size under 8 is raised to 8 so the walk starts after the file header.
        if (pos < 8) pos = 8;
        String[] pool = new String[0];
        int[] resMap = null;
        boolean sawManifest = false, clean = true;
        final ArrayList<String> stack = new ArrayList<>();
        Comp cur = null;
        boolean inFilter = false, filterMain = false, filterLauncher = false;

        // Chunks are walked flat in file order, with no nesting; the guard caps the walk at 600000
        // chunks.
        for (int guard = 0; pos + 8 <= d.length && guard++ < 600000; ) {
            int type = le16(d, pos), hdr = le16(d, pos + 2);
            long sz = le32(d, pos + 4);
            // A chunk smaller than its own 8-byte header, or one running past the buffer, ends the
            // walk; the size check also guarantees pos always advances.
            if (sz < 8 || pos + sz > d.length) { clean = false; break; }
            int size = (int) sz;

            if (type == RES_STRING_POOL) {
                // Only the first string pool is used; element and attribute indices always refer
                // to it.
                if (pool.length == 0) pool = readPool(d, pos, hdr, size);
            } else if (type == RES_RESOURCE_MAP) {
                // One 4-byte resource ID per entry after the header; entry i gives the framework
                // attribute ID of pool string i.
                int n = (size - hdr) / 4;
                if (n > 0 && n < 200000) {
                    resMap = new int[n];
                    for (int i = 0; i < n; i++) resMap[i] = (int) le32(d, pos + hdr + i * 4);
                }
            } else if (type == RES_START_ELEMENT) {
                // Start-element layout: 8-byte chunk header, line number, comment, namespace at
                // +16, name index at +20, then attribute start/size/count at +24/+26/+28, with the
                // start counted from +16.
                String el = poolStr(pool, (int) le32(d, pos + 20));
                int attrStart = le16(d, pos + 24), attrSize = le16(d, pos + 26),
                        attrCount = le16(d, pos + 28);
                // A floor of 20 keeps every attribute record inside its stride, so records cannot
                // overlap.
                if (attrSize < 20) attrSize = 20;
                if (attrCount > 4000) attrCount = 4000;
                int base = pos + 16 + attrStart;
                HashMap<String, String> at = new HashMap<>();
                for (int i = 0; i < attrCount; i++) {
                    int ap = base + i * attrSize;
                    if (ap + 20 > pos + size) break;
                    // Attribute record: namespace at +0, name at +4, raw string at +8, typed value
                    // with its type byte at +15 and data at +16.
                    String an = attrName(pool, resMap, (int) le32(d, ap + 4));
                    if (an.length() == 0) continue;
                    at.put(an, attrValue(d, pool, ap));
                }
                // The parent is taken before the push, so it is the element that encloses this
                // one.
                String parent = stack.isEmpty() ? "" : stack.get(stack.size() - 1);
                stack.add(el);
                if ("manifest".equals(el)) {
                    sawManifest = true;
                    m.pkg = nz(at.get("package")); m.versionName = nz(at.get("versionName"));
                    m.sharedUid = nz(at.get("sharedUserId"));
                } else if ("uses-sdk".equals(el)) {
                    m.minSdk = toInt(at.get("minSdkVersion")); m.targetSdk = toInt(at.get("targetSdkVersion"));
                } else if (el.startsWith("uses-permission")) {
                    String n = nz(at.get("name"));
                    if (n.length() > 0) {
                        m.perms.add(n);
                        int dot = n.lastIndexOf('.');
                        m.shortPerms.add(dot >= 0 ? n.substring(dot + 1) : n);
                    }
                } else if ("application".equals(el)) {
                    m.debuggable = toBool(at.get("debuggable"));
                    m.cleartext = toBool(at.get("usesCleartextTraffic"));
                } else if (isComponent(el) && "application".equals(parent)) {
                    // Aliases are stored as "activity", so they count for hasLauncher and for
                    // hasComp("activity", ...).
                    cur = new Comp(); cur.type = el.equals("activity-alias") ? "activity" : el;
                    cur.name = nz(at.get("name")); cur.permission = nz(at.get("permission"));
                    if (at.containsKey("exported")) { cur.explicitExported = true; cur.exported = toBool(at.get("exported")); }
                } else if ("intent-filter".equals(el) && cur != null) {
                    // Flags reset per filter, so MAIN and LAUNCHER must sit in the same
                    // intent-filter to mark a launcher.
                    inFilter = true; filterMain = false; filterLauncher = false;
                    cur.sawFilter = true;
                    int pr = toInt(at.get("priority"));
                    // Keeps the highest priority over all filters; since it starts at 0, negative
                    // priorities never lower it.
                    if (pr > cur.priority) cur.priority = pr;
                } else if ("action".equals(el) && cur != null && inFilter) {
                    String n = nz(at.get("name"));
                    if (n.length() > 0) {
                        cur.actions.add(n); m.allActions.add(n);
                        if (n.equals("android.intent.action.MAIN")) filterMain = true;
                    }
                } else if ("category".equals(el) && cur != null && inFilter) {
                    String n = nz(at.get("name"));
                    if (n.equals("android.intent.category.LAUNCHER") || n.equals("android.intent.category.LEANBACK_LAUNCHER"))
                        filterLauncher = true;
                }
            } else if (type == RES_END_ELEMENT) {
                String el = poolStr(pool, (int) le32(d, pos + 20));
                // Popping first makes the parent the element enclosing the closing one, mirroring
                // the start-element check.
                if (!stack.isEmpty()) stack.remove(stack.size() - 1);
                String parent = stack.isEmpty() ? "" : stack.get(stack.size() - 1);
                if ("intent-filter".equals(el) && cur != null) {
                    if (filterMain && filterLauncher && "activity".equals(cur.type)) m.hasLauncher = true;
                    inFilter = false;
                } else if (cur != null && isComponent(el) && "application".equals(parent)) {
                    // Finalize: explicit exported wins; else providers default false,
                    // everything else defaults exported iff it declared an intent-filter.
                    if (!cur.explicitExported)
                        cur.exported = !"provider".equals(cur.type) && cur.sawFilter;
                    m.comps.add(cur); cur = null; inFilter = false;
                }
            }
            pos += size;
        }
        // A result is ok only if a <manifest> element was seen, no chunk was malformed, and a
        // string pool was read.
        m.ok = sawManifest && clean && pool.length > 0;
    }

    private static boolean isComponent(String el) {
        return "activity".equals(el) || "activity-alias".equals(el) || "service".equals(el)
                || "receiver".equals(el) || "provider".equals(el);
    }
    private static String nz(String s) { return s == null ? "" : s; }
    private static int toInt(String s) {
        if (s == null || s.isEmpty()) return 0;
        // Hex goes through Long and is then cast, so "0xFFFFFFFF" yields -1. A reference value
        // like "@0x7f010001" fails parsing and reads as 0.
        try { return (s.startsWith("0x") || s.startsWith("0X")) ? (int) Long.parseLong(s.substring(2), 16)
                : Integer.parseInt(s.trim()); } catch (Throwable t) { return 0; }
    }
    /**
     * "-1" is accepted because a true boolean stored as all-ones data renders as -1 when typed as
     * an int.
     */
    private static boolean toBool(String s) { return s != null && (s.equalsIgnoreCase("true") || s.equals("1") || s.equals("-1")); }

    private static String poolStr(String[] pool, int i) {
        return (i < 0 || i >= pool.length) ? "" : (pool[i] != null ? pool[i] : "");
    }
    private static String attrName(String[] pool, int[] resMap, int nameIdx) {
        if (resMap != null && nameIdx >= 0 && nameIdx < resMap.length) {
            String s = ATTR_IDS.get(resMap[nameIdx]);
            if (s != null) return s;
        }
        return poolStr(pool, nameIdx);
    }
    private static String attrValue(byte[] d, String[] pool, int ap) {
        // A type byte beyond the buffer reads as 0 and falls to the raw-string branch.
        int dataType = (ap + 15 < d.length) ? (d[ap + 15] & 0xff) : 0;
        long raw = le32(d, ap + 8), data = le32(d, ap + 16);
        switch (dataType) {
            case TypedValue.TYPE_STRING: return poolStr(pool, (int) data);
            case TypedValue.TYPE_INT_BOOLEAN: return data != 0 ? "true" : "false";
            case TypedValue.TYPE_INT_HEX:
            case TypedValue.TYPE_INT_DEC: return String.valueOf((int) data);
            case TypedValue.TYPE_REFERENCE: return "@0x" + Long.toHexString(data);
            // 0xFFFFFFFF marks "no raw string".
            default: return raw != 0xFFFFFFFFL ? poolStr(pool, (int) raw) : "";
        }
    }

    private static String[] readPool(byte[] d, int start, int hdr, int size) {
        // The pool header holds the string count at +8, the flags at +16 and the string data start
        // at +20, relative to the chunk start; the offset table begins right after the header.
        long count = le32(d, start + 8), flags = le32(d, start + 16), strStart = le32(d, start + 20);
        // Flag 0x100 marks UTF-8 strings; otherwise each string is UTF-16LE.
        boolean utf8 = (flags & 0x100) != 0;
        if (count < 0 || count > 2000000) return new String[0];
        if (start + hdr + 4L * count > d.length) return new String[0];
        String[] out = new String[(int) count];
        int dataBase = (int) Math.min(d.length, start + strStart), end = start + size;
        for (int i = 0; i < out.length; i++) {
            long off = le32(d, start + hdr + i * 4);
            long p = dataBase + off;
            // Offsets pointing outside this chunk give "" instead of failing the whole pool.
            if (p < 0 || p >= end) { out[i] = ""; continue; }
            try { out[i] = utf8 ? readUtf8(d, (int) p, end) : readUtf16(d, (int) p, end); }
            catch (Throwable t) { out[i] = ""; }
        }
        return out;
    }

    private static String readUtf16(byte[] d, int p, int end) {
        int len = le16(d, p); p += 2;
        // With the high bit set the length spans two units: (low 15 bits << 16) | next unit.
        if ((len & 0x8000) != 0) { len = ((len & 0x7fff) << 16) | le16(d, p); p += 2; }
        long bytes = len * 2L;
        // A truncated string is clipped to the chunk end, rounded down to whole UTF-16 units.
        if (len < 0 || p + bytes > end) bytes = Math.max(0, end - p) & ~1L;
        return new String(d, p, (int) bytes, StandardCharsets.UTF_16LE);
    }
    private static String readUtf8(byte[] d, int p, int end) {
        // UTF-8 pool entries carry two lengths: the UTF-16 count, which is skipped, then the byte
        // count, which is used.
        int b = d[p++] & 0xff; // utf16 length
        if ((b & 0x80) != 0) p++; // skip its second byte
        b = d[p++] & 0xff;
        if ((b & 0x80) != 0) { b = ((b & 0x7f) << 8) | (d[p++] & 0xff); }
        int len = b;
        if (len < 0 || p + len > end) len = Math.max(0, end - p);
        return new String(d, p, len, StandardCharsets.UTF_8);
    }

    // ═══════════════════════════════════ classes.dex ═══════════════════════════════════

    static final class Dex {
        public final Set<String> tags = new HashSet<>();
        public final Map<String, String> tagApis = new LinkedHashMap<>(); // tag → first api
        public final List<String> defClasses = new ArrayList<>();         // Lfoo/Bar;
        public String[] strings = new String[0];
        public boolean ok, checksumBad;
    }

    /**
     * Sandbox API tag table: defining class + method name (or {@code *} = any
     * method) → behavior tags. Matching is exact on the defining class
     * descriptor, so calls on non-suspicious classes that merely call similarly
     * named methods do not fire.
     */
    private static final String[][] API_RULES = {
        {"Ldalvik/system/DexClassLoader;", "*", "dyn_load", "DexClassLoader"},
        {"Ldalvik/system/InMemoryDexClassLoader;", "*", "dyn_load", "InMemoryDexClassLoader"},
        {"Ljava/lang/Runtime;", "exec", "shell_exec", "Runtime.exec"},
        {"Ljava/lang/ProcessBuilder;", "start", "shell_exec", "ProcessBuilder.start"},
        {"Ljava/lang/ProcessBuilder;", "<init>", "shell_exec", "ProcessBuilder"},
        {"Landroid/telephony/SmsManager;", "sendTextMessage", "sms_send", "SmsManager.sendTextMessage"},
        {"Landroid/telephony/SmsManager;", "sendMultipartTextMessage", "sms_send", "SmsManager.sendMultipartTextMessage"},
        {"Landroid/telephony/SmsManager;", "sendDataMessage", "sms_send", "SmsManager.sendDataMessage"},
        {"Landroid/telephony/gsm/SmsManager;", "sendTextMessage", "sms_send", "gsm.SmsManager.sendTextMessage"},
        {"Landroid/telephony/SmsMessage;", "createFromPdu", "sms_read", "SmsMessage.createFromPdu"},
        {"Landroid/provider/Telephony$Sms$Intents;", "getMessagesFromIntent", "sms_read", "Telephony.Sms.Intents.getMessagesFromIntent"},
        {"Landroid/media/projection/MediaProjection;", "createVirtualDisplay", "screen_capture", "MediaProjection.createVirtualDisplay"},
        {"Landroid/media/projection/MediaProjectionManager;", "createScreenCaptureIntent", "screen_capture", "MediaProjectionManager.createScreenCaptureIntent"},
        {"Landroid/media/AudioRecord;", "startRecording", "mic_record", "AudioRecord.startRecording"},
        {"Landroid/media/MediaRecorder;", "setAudioSource", "mic_record", "MediaRecorder.setAudioSource"},
        {"Landroid/content/pm/PackageManager;", "setComponentEnabledSetting", "hide_icon", "PackageManager.setComponentEnabledSetting"},
        {"Landroid/accessibilityservice/AccessibilityService;", "dispatchGesture", "acc_actions", "AccessibilityService.dispatchGesture"},
        {"Landroid/accessibilityservice/AccessibilityService;", "performGlobalAction", "acc_actions", "AccessibilityService.performGlobalAction"},
        {"Landroid/view/accessibility/AccessibilityNodeInfo;", "performAction", "acc_actions", "AccessibilityNodeInfo.performAction"},
        {"Landroid/app/admin/DevicePolicyManager;", "lockNow", "admin_actions", "DevicePolicyManager.lockNow"},
        {"Landroid/app/admin/DevicePolicyManager;", "wipeData", "admin_actions", "DevicePolicyManager.wipeData"},
        {"Landroid/app/admin/DevicePolicyManager;", "resetPassword", "admin_actions", "DevicePolicyManager.resetPassword"},
        {"Landroid/content/ClipboardManager;", "getPrimaryClip", "clipboard", "ClipboardManager.getPrimaryClip"},
        {"Landroid/text/ClipboardManager;", "getText", "clipboard", "ClipboardManager.getText"},
        {"Landroid/telephony/TelephonyManager;", "getDeviceId", "imei", "TelephonyManager.getDeviceId"},
        {"Landroid/telephony/TelephonyManager;", "getImei", "imei", "TelephonyManager.getImei"},
        {"Landroid/telephony/TelephonyManager;", "getSubscriberId", "imei", "TelephonyManager.getSubscriberId"},
        {"Landroid/telephony/TelephonyManager;", "getLine1Number", "imei", "TelephonyManager.getLine1Number"},
        {"Landroid/telephony/TelephonyManager;", "getSimSerialNumber", "imei", "TelephonyManager.getSimSerialNumber"},
        {"Landroid/telephony/TelephonyManager;", "sendUssdRequest", "ussd", "TelephonyManager.sendUssdRequest"},
        {"Landroid/os/Debug;", "isDebuggerConnected", "anti_debug", "Debug.isDebuggerConnected"},
        {"Landroid/os/Debug;", "waitingForDebugger", "anti_debug", "Debug.waitingForDebugger"},
        {"Ljava/net/Socket;", "<init>", "socket", "java.net.Socket"},
        {"Ljava/net/ServerSocket;", "<init>", "socket", "java.net.ServerSocket"},
        {"Landroid/content/pm/PackageInstaller;", "createSession", "installer", "PackageInstaller.createSession"},
        {"Landroid/content/pm/PackageInstaller;", "openSession", "installer", "PackageInstaller.openSession"},
        {"Landroid/content/pm/PackageInstaller$Session;", "commit", "installer", "PackageInstaller.Session.commit"},
    };

    /**
     * Rules grouped by class descriptor, keeping API_RULES order within each class.
     */
    private static final Map<String, List<String[]>> RULES_BY_CLASS = new HashMap<>();
    static {
        for (String[] r : API_RULES) {
            List<String[]> l = RULES_BY_CLASS.get(r[0]);
            if (l == null) { l = new ArrayList<>(); RULES_BY_CLASS.put(r[0], l); }
            l.add(r);
        }
    }

    /**
     * Parse classes.dex. Never throws; resource limits keep analysis time
     * bounded even for oversized, hostile inputs.
     */
    static Dex parseDex(byte[] d) {
        Dex dx = new Dex();
        try { readDex(d, dx); } catch (Throwable t) { /* partial result */ }
        return dx;
    }

    private static void readDex(byte[] d, Dex x) {
        // 112 bytes is the fixed header size whose fields are read below.
        if (d == null || d.length < 112) return;
        if (d[0] != 'd' || d[1] != 'e' || d[2] != 'x' || d[3] != '\n') return;
        // Header fields are read little-endian, so other endian tags are rejected.
        if (le32(d, 40) != 0x12345678L) return; // endian tag: only little-endian supported
        int version;
        try { version = Integer.parseInt(new String(d, 4, 3, StandardCharsets.US_ASCII)); }
        catch (Throwable t) { version = 0; }
        long headerSize = le32(d, 36), fileSize = le32(d, 32);
        // checksum only verified for standard 112-byte headers
        if (headerSize == 112 && version > 0 && version <= 40 && fileSize == d.length) {
            Adler32 ad = new Adler32();
            // Adler32 covers everything after the magic and checksum fields, from byte 12 to the
            // end.
            ad.update(d, 12, d.length - 12);
            if (ad.getValue() != le32(d, 8)) x.checksumBad = true;
        }
        // string_ids
        long sCount = le32(d, 56), sOff = le32(d, 60);
        // Each string_id is a 4-byte data offset, so the table must fit in the buffer.
        if (sCount < 0 || sCount > 4000000 || sOff + 4L * sCount > d.length) return;
        String[] strings = new String[(int) sCount];
        for (int i = 0; i < strings.length; i++) strings[i] = readMutf8(d, le32(d, (int) sOff + i * 4));
        x.strings = strings;
        // ok is set once the string table is read; later failures leave it true with partial
        // classes and tags.
        x.ok = true;
        // type_ids → descriptor string idx ; class_defs → defined class type idx
        try {
            long tCount = le32(d, 64), tOff = le32(d, 68);
            if (tCount < 0 || tCount > 1000000 || tOff + 4L * tCount > d.length) return;
            long cCount = le32(d, 96), cOff = le32(d, 100);
            if (cCount > 0 && cCount <= 1000000 && cOff + 32L * cCount <= d.length) {
                for (int i = 0; i < cCount; i++) {
                    // class_def records are 32 bytes, and the first u32 is the defined class's
                    // type index.
                    long td = le32(d, (int) cOff + i * 32);
                    if (td < tCount) {
                        long di = le32(d, (int) tOff + (int) td * 4);
                        if (di < strings.length) {
                            String desc = strings[(int) di];
                            if (desc != null && desc.length() > 0) x.defClasses.add(desc);
                        }
                    }
                }
            }
            // methods → exact class+name rule matches
            boolean[] interesting = new boolean[(int) tCount];
            boolean any = false;
            for (int i = 0; i < tCount; i++) {
                long di = le32(d, (int) tOff + i * 4);
                // Type ids cover referenced classes as well as defined ones, so framework classes
                // named in API_RULES are marked here even though the app never defines them.
                if (di < strings.length && RULES_BY_CLASS.containsKey(strings[(int) di])) {
                    interesting[i] = true; any = true;
                }
            }
            if (!any) return; // common case: nothing suspicious, skip the method table
            long mCount = le32(d, 88), mOff = le32(d, 92);
            if (mCount <= 0 || mCount > 2000000 || mOff + 8L * mCount > d.length) return;
            for (int i = 0; i < mCount; i++) {
                int rec = (int) mOff + i * 8;
                // A method_id record is 8 bytes: a u16 class index, a u16 proto index, then a u32
                // name string index at +4. Referencing a rule method in this table is enough to
                // tag it; no code is read.
                int clsIdx = le16(d, rec);
                if (clsIdx >= interesting.length || !interesting[clsIdx]) continue;
                long ni = le32(d, rec + 4);
                if (ni >= strings.length) continue;
                String mname = strings[(int) ni];
                long cd = le32(d, (int) tOff + clsIdx * 4);
                // Safe to index: interesting[clsIdx] is only set when this descriptor index was
                // below strings.length.
                List<String[]> rules = RULES_BY_CLASS.get(strings[(int) cd]);
                if (rules == null) continue;
                for (String[] r : rules) {
                    if (r[1].equals("*") || r[1].equals(mname)) {
                        x.tags.add(r[2]);
                        // Only the first matching API in method-table order is kept per tag; later
                        // hits just add to tags.
                        if (!x.tagApis.containsKey(r[2])) x.tagApis.put(r[2], r[3]);
                    }
                }
            }
        } catch (Throwable ignored) { /* partial */ }
    }

    /** MUTF-8 (Dalvik string) decode at a string_id data offset. */
    private static String readMutf8(byte[] d, long offL) {
        if (offL < 0 || offL >= d.length) return "";
        int i = (int) offL, utf16Len = 0, shift = 0;
        // The ULEB128 length takes at most 5 bytes, and shift 35 stops longer runs.
        while (i < d.length) { // ULEB128 length prefix
            int b = d[i++] & 0xff;
            utf16Len |= (b & 0x7f) << shift; shift += 7;
            if ((b & 0x80) == 0 || shift >= 35) break;
        }
        // Strings over 1024 UTF-16 units come back as "", so they never match a rule descriptor.
        if (utf16Len < 0 || utf16Len > 1024) return ""; // cap memory per string
        char[] out = new char[utf16Len];
        int n = 0;
        while (i < d.length && n < utf16Len) {
            int c = d[i++] & 0xff;
            if (c == 0) break; // NUL; MUTF-8 encodes embedded NULs as C0 80
            if (c < 0x80) out[n++] = (char) c;
            else if ((c & 0xe0) == 0xc0) {
                if (i >= d.length) break; // truncated sequence
                out[n++] = (char) (((c & 0x1f) << 6) | (d[i++] & 0x3f));
            } else if ((c & 0xf0) == 0xe0) {
                if (i + 1 >= d.length) break; // truncated sequence
                out[n++] = (char) (((c & 0x0f) << 12) | ((d[i++] & 0x3f) << 6) | (d[i++] & 0x3f));
            } else out[n++] = '?';
        }
        return new String(out, 0, n);
    }
}
