/*
 * Builds and queries the DNS firewall's domain map, and decides for each looked-up name whether it
 * is blocked and under which category. One shared instance comes from get(). Its constructor reads
 * the enabled-category mask and the allow-list from SharedPreferences, then calls reload().
 * reload() parses the base list and the feed files into a fresh map and publishes it with one
 * volatile write. check() normalizes a name and returns 0 for protected or allowed names.
 * Otherwise it walks the name's parent labels through lookup(), filters the hit by the enabled
 * mask and reports a single category bit. allow() and unallow() replace the allow-set with an
 * edited copy and persist it.
 */
package com.renritec.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The DNS firewall's domain list.
 *
 * Layers combined on every reload():
 *
 *   1. BASE — an assets blocklist ("<category> <domain>" per line), or the
 *      built-in starter list when nothing could be read from it.
 *   2. FEEDS — *.txt files in filesDir/dnsfeeds/ in the same format; their
 *      category bits are OR-ed into those already present.
 *   3. The user's allow-list, which exempts a domain and its subdomains.
 *
 * Matches are WHOLE labels: "evilads.com" can never false-match a blocked
 * "ads.com".
 *
 * Concurrency: {@code domains}/{@code allowed} are volatile references swapped
 * wholesale on reload/update, so the service's DNS thread reads consistent
 * snapshots lock-free while the UI thread mutates.
 */
final class DnsBlocklist {

    /**
     * Each category is a distinct power of two, so a domain's value can carry several at once (for
     * example 1|4 = 5 means ads and malware), and ALL is 15.
     */
    static final int ADS = 1, TRACKERS = 2, MALWARE = 4, PHISHING = 8;
    static final int ALL = ADS | TRACKERS | MALWARE | PHISHING;

    /**
     * Preferences file shared by the constructor, setCategoryEnabled() and saveAllowed().
     */
    static final String PREFS = "dns_firewall";
    private static final String KEY_MASK = "mask", KEY_ALLOWED = "allowed";
    /**
     * Text in the same "<category> <domain>" line format that parse() reads; reload() uses it only
     * when the base asset contributed no entries at all.
     */
    private static final String BUILTIN =
            "ads doubleclick.net\n" +
            "ads googlesyndication.com\n" +
            "ads googleadservices.com\n" +
            "ads googletagservices.com\n" +
            "ads adservice.google.com\n" +
            "ads adservice.google.co.in\n" +
            "ads 2mdn.net\n" +
            "ads amazon-adsystem.com\n" +
            "ads adnxs.com\n" +
            "ads adsrvr.org\n" +
            "ads rubiconproject.com\n" +
            "ads pubmatic.com\n" +
            "ads openx.net\n" +
            "ads casalemedia.com\n" +
            "ads indexww.com\n" +
            "ads smartadserver.com\n" +
            "ads adform.net\n" +
            "ads criteo.com\n" +
            "ads criteo.net\n" +
            "ads taboola.com\n" +
            "ads outbrain.com\n" +
            "ads revcontent.com\n" +
            "ads mgid.com\n" +
            "ads adcolony.com\n" +
            "ads applovin.com\n" +
            "ads applvn.com\n" +
            "ads unityads.unity3d.com\n" +
            "ads vungle.com\n" +
            "ads chartboost.com\n" +
            "ads ironsrc.com\n" +
            "ads supersonicads.com\n" +
            "ads startapp.com\n" +
            "ads startappservice.com\n" +
            "ads inmobi.com\n" +
            "ads mopub.com\n" +
            "ads tapjoy.com\n" +
            "ads fyber.com\n" +
            "ads smaato.net\n" +
            "ads moatads.com\n" +
            "ads advertising.com\n" +
            "ads adtechus.com\n" +
            "ads yieldmo.com\n" +
            "ads sharethrough.com\n" +
            "ads 33across.com\n" +
            "ads lijit.com\n" +
            "ads sovrn.com\n" +
            "ads media.net\n" +
            "ads bidswitch.net\n" +
            "ads contextweb.com\n" +
            "ads districtm.io\n" +
            "ads triplelift.com\n" +
            "ads teads.tv\n" +
            "ads adsafeprotected.com\n" +
            "ads doubleverify.com\n" +
            "ads ads.yahoo.com\n" +
            "ads gemini.yahoo.com\n" +
            "ads ads.twitter.com\n" +
            "ads ads-twitter.com\n" +
            "ads ads-api.twitter.com\n" +
            "ads ads.linkedin.com\n" +
            "ads ads.tiktok.com\n" +
            "ads ads.pinterest.com\n" +
            "ads serving-sys.com\n" +
            "ads adition.com\n" +
            "ads tradedoubler.com\n" +
            "ads zedo.com\n" +
            "ads popads.net\n" +
            "ads propellerads.com\n" +
            "ads adsterra.com\n" +
            "ads exoclick.com\n" +
            "ads juicyads.com\n" +
            "ads trafficjunky.net\n" +
            "ads clickadu.com\n" +
            "ads hilltopads.net\n" +
            "ads popcash.net\n" +
            "ads onclickads.net\n" +
            "ads adskeeper.com\n" +
            "ads adskeeper.co.uk\n" +
            "trackers google-analytics.com\n" +
            "trackers app-measurement.com\n" +
            "trackers hotjar.com\n" +
            "trackers hotjar.io\n" +
            "trackers mixpanel.com\n" +
            "trackers api.segment.io\n" +
            "trackers cdn.segment.com\n" +
            "trackers amplitude.com\n" +
            "trackers appsflyer.com\n" +
            "trackers app.adjust.com\n" +
            "trackers kochava.com\n" +
            "trackers singular.net\n" +
            "trackers flurry.com\n" +
            "trackers scorecardresearch.com\n" +
            "trackers quantserve.com\n" +
            "trackers quantcount.com\n" +
            "trackers chartbeat.com\n" +
            "trackers chartbeat.net\n" +
            "trackers fullstory.com\n" +
            "trackers mouseflow.com\n" +
            "trackers crazyegg.com\n" +
            "trackers luckyorange.com\n" +
            "trackers heapanalytics.com\n" +
            "trackers bluekai.com\n" +
            "trackers krxd.net\n" +
            "trackers demdex.net\n" +
            "trackers omtrdc.net\n" +
            "trackers 2o7.net\n" +
            "trackers everesttech.net\n" +
            "trackers pixel.facebook.com\n" +
            "trackers an.facebook.com\n" +
            "trackers tr.snapchat.com\n" +
            "trackers analytics.tiktok.com\n" +
            "trackers bat.bing.com\n" +
            "trackers clarity.ms\n" +
            "trackers px.ads.linkedin.com\n" +
            "trackers snap.licdn.com\n" +
            "trackers analytics.twitter.com\n" +
            "trackers analytics.yahoo.com\n" +
            "trackers rlcdn.com\n" +
            "trackers adsymptotic.com\n" +
            "trackers bttrack.com\n" +
            "trackers mathtag.com\n" +
            "trackers agkn.com\n" +
            "trackers exelator.com\n" +
            "trackers tapad.com\n" +
            "trackers liadm.com\n" +
            "trackers id5-sync.com\n" +
            "trackers crwdcntrl.net\n" +
            "trackers eyeota.net\n" +
            "trackers addthis.com\n" +
            "trackers sharethis.com\n" +
            "trackers tenjin.io\n" +
            "trackers mc.yandex.ru\n" +
            "trackers mc.yandex.com\n" +
            "trackers hs-analytics.net\n" +
            "malware secure.eicar.org\n" +
            "malware malware.wicar.org\n" +
            "malware examplemalwaredomain.com\n" +
            "malware coinhive.com\n" +
            "malware coin-hive.com\n" +
            "malware authedmine.com\n" +
            "malware crypto-loot.com\n" +
            "malware cryptoloot.pro\n" +
            "malware coinimp.com\n" +
            "malware jsecoin.com\n" +
            "malware minero.cc\n" +
            "malware minemytraffic.com\n" +
            "phishing internetbadguys.com\n" +
            "phishing testsafebrowsing.appspot.com\n";

    /**
     * Domains that are never blocked, compiled in: entries for them in any
     * list are skipped while parsing, and check() answers 0 for them.
     */
    private static final Set<String> NEVER_BLOCK = new HashSet<>(Arrays.asList(
            "google.com", "googleapis.com", "gstatic.com", "googleusercontent.com",
            "gvt1.com", "gvt2.com", "youtube.com", "ytimg.com", "googlevideo.com",
            "android.com", "github.com", "githubusercontent.com", "githubassets.com",
            "gitlab.com", "microsoft.com", "windows.com", "live.com", "office.com",
            "office365.com", "apple.com", "icloud.com", "cloudflare.com",
            "cloudflare-dns.com", "amazon.com", "amazonaws.com", "whatsapp.com",
            "whatsapp.net", "facebook.com", "fbcdn.net", "instagram.com",
            "telegram.org", "paypal.com",
            // blocklist sources
            "raw.githubusercontent.com",
            "adaway.org", "pgl.yoyo.org", "v.firebog.net",
            "urlhaus.abuse.ch", "phishing.army", "adguardteam.github.io"));

    /**
     * Set from getApplicationContext() in get(), and used for preferences, assets and filesDir.
     */
    private final Context appContext;
    /**
     * Maps a lowercase domain to the OR of its category bits; reload() replaces the whole map and
     * never edits a map after it has been published.
     */
    private volatile HashMap<String, Integer> domains = new HashMap<>();
    /**
     * Holds normalized domains; allow() and unallow() replace it with a copy instead of changing
     * it in place, so readers iterate it without locking.
     */
    private volatile Set<String> allowed = new HashSet<>();
    /**
     * Volatile so the DNS thread sees a toggle from setCategoryEnabled() without taking a lock.
     */
    private volatile int enabledMask;

    /**
     * Written and read only inside the synchronized get().
     */
    private static DnsBlocklist instance;

    private DnsBlocklist(Context ctx) {
        appContext = ctx;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The default ALL applies when no mask was ever saved; "& ALL" discards any stored bits
        // outside the four categories.
        enabledMask = sp.getInt(KEY_MASK, ALL) & ALL;
        Set<String> saved = sp.getStringSet(KEY_ALLOWED, null);
        // The set returned by getStringSet must not be modified, so it is copied before becoming
        // the live allow-set.
        if (saved != null) allowed = new HashSet<>(saved);
        // The first get() therefore performs asset and file I/O on the calling thread.
        reload();
    }

    /**
     * Synchronized so concurrent first calls create only one instance; ctx matters only on the
     * first call.
     */
    static synchronized DnsBlocklist get(Context ctx) {
        if (instance == null) instance = new DnsBlocklist(ctx.getApplicationContext());
        return instance;
    }

    /**
     * (Re)builds the list: base first (assets file, else built-in starter
     * when nothing was read), then all feed files merge in.
     */
    synchronized void reload() {
        // The new map is filled on the side, and lookups keep using the old one until the
        // assignment at the end.
        HashMap<String, Integer> map = new HashMap<>();
        String stock = findAssetName();
        if (stock != null) {
            try {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        appContext.getAssets().open(stock), StandardCharsets.UTF_8))) {
                    parse(reader, map);
                }
            } catch (Exception e) {
                // Entries parsed before a read error stay in the map, so a partial base read still
                // suppresses the built-in list.
                Log.w("DnsFirewall", "Could not read " + stock + ": " + e);
            }
        } else {
            Log.w("DnsFirewall", "dns_blocklist.txt not found in assets");
        }
        // This also triggers when the asset was read but held only comments, blank lines or
        // unknown categories.
        if (map.isEmpty()) {
            Log.w("DnsFirewall", "Using built-in starter list");
            try (BufferedReader reader = new BufferedReader(new StringReader(BUILTIN))) {
                parse(reader, map);
            } catch (Exception ignored) {
                // cannot happen: in-memory string
            }
        }
        // Feeds merge on top of whichever base was used, adding bits to existing domains.
        loadFeedFiles(map);
        // A single volatile write publishes the finished map, so a reader sees either all of the
        // old map or all of the new one.
        domains = map;
    }

    private void loadFeedFiles(HashMap<String, Integer> map) {
        File dir = new File(appContext.getFilesDir(), "dnsfeeds");
        File[] files = dir.listFiles();
        // listFiles() returns null when the dnsfeeds directory does not exist, which means there
        // are no feeds.
        if (files == null) return;
        for (File f : files) {
            // The suffix check is case-sensitive, so a file ending in ".TXT" is skipped.
            if (!f.getName().endsWith(".txt")) continue;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.UTF_8))) {
                parse(reader, map);
            } catch (Exception e) {
                // A failing feed only logs; lines parsed from it before the failure remain merged.
                Log.w("DnsFirewall", "Could not read " + f.getName() + ": " + e);
            }
        }
    }

    /** Returns dns_blocklist.txt from the assets (any case), else the first
     *  asset whose name contains "blocklist" and ends in ".txt", or null. */
    private String findAssetName() {
        try {
            // An empty path lists the top level of the assets.
            String[] names = appContext.getAssets().list("");
            if (names == null) return null;
            String pick = null;
            for (String n : names) {
                String lower = n.toLowerCase(Locale.US);
                // An exact name wins as soon as it is seen, even if a looser candidate came
                // earlier; pick keeps the first loose match in listing order.
                if (lower.equals("dns_blocklist.txt")) return n;
                if (pick == null && lower.contains("blocklist") && lower.endsWith(".txt")) pick = n;
            }
            return pick;
        } catch (Exception e) {
            // Any listing error is treated as no asset, and reload() then logs it as not found.
            return null;
        }
    }

    /**
     * Skips blank lines and lines starting with "#". The first space separates category from
     * domain, so a tab-separated or single-word line is dropped. For example, "Ads  Example.COM"
     * gives bit 1 with domain "example.com".
     */
    private static void parse(BufferedReader reader, HashMap<String, Integer> out) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            int space = line.indexOf(' ');
            if (space <= 0) continue;
            int bit = categoryBit(line.substring(0, space));
            String domain = line.substring(space + 1).trim().toLowerCase(Locale.US);
            // Only exact NEVER_BLOCK names are dropped, so a listed subdomain such as
            // "ads.google.com" is still stored.
            if (bit == 0 || domain.isEmpty() || NEVER_BLOCK.contains(domain)) continue;
            Integer old = out.get(domain);
            // Repeated domains accumulate bits: "ads x.com" followed by "trackers x.com" stores
            // 1|2 = 3.
            out.put(domain, old == null ? bit : old | bit);
        }
    }

    /**
     * Matching ignores case, and an unknown category yields 0, which makes parse() drop the line.
     */
    static int categoryBit(String category) {
        if (category == null) return 0;
        switch (category.toLowerCase(Locale.US)) {
            case "ads": return ADS;
            case "trackers": return TRACKERS;
            case "malware": return MALWARE;
            case "phishing": return PHISHING;
            default: return 0;
        }
    }

    /**
     * Accepts a single bit only; a combined value such as 3 falls to the default and returns "".
     */
    static String categoryName(int bit) {
        switch (bit) {
            case ADS: return "ads";
            case TRACKERS: return "trackers";
            case MALWARE: return "malware";
            case PHISHING: return "phishing";
            default: return "";
        }
    }

    int getMask() { return enabledMask; }

    /**
     * The field is updated before the asynchronous apply(), so check() uses the new mask
     * immediately.
     */
    void setCategoryEnabled(int bit, boolean enabled) {
        if ((bit & ALL) == 0) return;
        int value = enabled ? enabledMask | bit : enabledMask & ~bit;
        enabledMask = value;
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_MASK, value).apply();
    }

    /**
     * The count of distinct domains in the currently published map.
     */
    int size() { return domains.size(); }

    /** Trimmed, lowercase, without trailing dots. */
    private static String normalize(String name) {
        if (name == null) return "";
        // For example, " Example.COM. " becomes "example.com"; null becomes "", which callers
        // treat as no match.
        String s = name.trim().toLowerCase(Locale.US);
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** 0 = clean; otherwise the category bits of the matching listing.
     *  A hit on any parent domain level suffices. */
    int lookup(String name) {
        String s = normalize(name);
        if (s.isEmpty()) return 0;
        // A local copy keeps the whole walk on one map even if reload() swaps in a new one
        // meanwhile.
        HashMap<String, Integer> snapshot = domains;
        for (;;) {
            Integer value = snapshot.get(s);
            // Stops at the most specific listed level, so the bits of a listed parent are not
            // added to a child's. For "a.b.ads.com" the tries are a.b.ads.com, then b.ads.com,
            // then ads.com.
            if (value != null) return value;
            int dot = s.indexOf('.');
            if (dot < 0) return 0;
            s = s.substring(dot + 1);
            // After "ads.com" misses, the next candidate would be "com", and the walk ends before
            // testing it.
            if (s.indexOf('.') < 0) return 0; // never match on the bare TLD
        }
    }

    /** Lowest enabled category bit of a hit, or 0; NEVER_BLOCK and allowed
     *  names answer 0. */
    int check(String name) {
        String s = normalize(name);
        // NEVER_BLOCK here is an exact-name test, while the allow-list also covers subdomains.
        if (s.isEmpty() || NEVER_BLOCK.contains(s) || isAllowedNormalized(s)) return 0;
        int hit = lookup(s) & enabledMask;
        // lowestOneBit picks one category when several are enabled. For example, a hit of 6
        // (trackers|malware) reports 2, trackers, so ads has the highest precedence and phishing
        // the lowest.
        return hit == 0 ? 0 : Integer.lowestOneBit(hit);
    }

    /** True if the name is on the NEVER_BLOCK list. */
    static boolean isProtected(String name) {
        // Static, so it works without an instance and ignores the allow-list and the category
        // mask.
        return NEVER_BLOCK.contains(normalize(name));
    }

    /** True if the domain is exempted (exact label or one of its parents). */
    boolean isAllowed(String name) { return isAllowedNormalized(normalize(name)); }

    /** s must already be normalize()d. */
    private boolean isAllowedNormalized(String s) {
        // A local copy keeps the walk on one set if allow() or unallow() swaps it meanwhile.
        Set<String> set = allowed;
        if (set.isEmpty() || s.isEmpty()) return false;
        for (;;) {
            if (set.contains(s)) return true;
            int dot = s.indexOf('.');
            if (dot < 0) return false;
            s = s.substring(dot + 1);
            // Like lookup(), the walk stops before a single label, so only names of two or more
            // labels are tested as parents.
            if (s.indexOf('.') < 0) return false;
        }
    }

    /**
     * Synchronized so concurrent allow() and unallow() calls cannot copy the same old set and lose
     * each other's change. Returns false only when cleanDomain rejects the input; re-adding an
     * existing domain still saves.
     */
    synchronized boolean allow(String name) {
        String d = cleanDomain(name);
        if (d == null) return false;
        Set<String> set = new HashSet<>(allowed);
        set.add(d);
        allowed = set; // fresh snapshot, set never mutated in place
        saveAllowed(set);
        return true;
    }

    synchronized void unallow(String name) {
        String d = cleanDomain(name);
        if (d == null) return;
        Set<String> set = new HashSet<>(allowed);
        // Preferences are written only when the domain was actually present.
        if (set.remove(d)) {
            allowed = set;
            saveAllowed(set);
        }
    }

    /** Sorted exemption list for the UI. */
    List<String> getAllowed() {
        // A new list, so the caller may sort or edit it without touching the live set.
        List<String> list = new ArrayList<>(allowed);
        Collections.sort(list);
        return list;
    }

    private void saveAllowed(Set<String> set) {
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putStringSet(KEY_ALLOWED, new HashSet<>(set)).apply();
    }

    /** Normalizes user input to a storable domain label, or null when clearly
     *  junk. Accepts IDN (punycode) and underscores (service labels). */
    static String cleanDomain(String raw) {
        if (raw == null) return null;
        String s = raw.trim().toLowerCase(Locale.US);
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        int n = s.length();
        // Bounds on the cleaned length: "a.b" (3) is the shortest that passes, and 253 is the
        // longest.
        if (n < 3 || n > 253) return null;
        boolean dot = false, all_digits_dots = true;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // Only ASCII letters, digits, '-', '.' and '_' are allowed, so an internationalized
            // name must already be in its "xn--" form.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_';
            if (!ok) return null;
            if (c == '.') dot = true;
            else if (c < '0' || c > '9') all_digits_dots = false;
        }
        // require at least one dot and not a bare IP literal
        if (!dot || all_digits_dots) return null;
        // Trailing dots were already stripped, so the only remaining dot issues are a leading one
        // and, on the next line, empty labels.
        if (s.charAt(0) == '.' || s.charAt(0) == '-' || s.charAt(n - 1) == '-') return null;
        if (s.contains("..")) return null;
        return s;
    }
}
