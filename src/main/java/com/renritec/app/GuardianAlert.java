package com.renritec.app;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Guardian Alert (Safe Mode) for elderly phone owners.
 *
 * - When a call from a number that is not in contacts and not marked trusted
 *   is answered, Guardian Alert starts watching for the rest of the call and
 *   30 minutes after it ends.
 * - Risky events (payment app, remote-control app, screen sharing, OTPs,
 *   sideloaded apps, long calls, idle phone, lost permissions) are logged and
 *   reported to the guardians by SMS, and some show a brake screen.
 * - Only phone state, foreground app names and notification text are used.
 *   Guardian and trusted numbers are stored only in this phone's preferences.
 */
public class GuardianAlert {

    static final String PREFS = "guardian_prefs";
    /**
     * 1,800,000 ms.
     */
    static final long WINDOW_MS = 30 * 60 * 1000L;   // watch for 30 min after the call
    /**
     * 600,000 ms.
     */
    static final long LONG_CALL_MS = 10 * 60 * 1000L; // longer than this on an unknown number is itself a signal

    // Alert type switches. Payment-app and idle alerts default to off, the rest to on.
    static final String T_LONG = "t_long", T_PAYANY = "t_payany", T_SCREEN = "t_screen",
            T_OFF = "t_off", T_APK = "t_apk", T_OTPBURST = "t_otpburst", T_IDLE = "t_idle";
    /**
     * This order is the order of the "types" object in state().
     */
    static final java.util.List<String> TYPES =
            java.util.Arrays.asList(T_LONG, T_PAYANY, T_SCREEN, T_OFF, T_APK, T_OTPBURST, T_IDLE);

    // Stores we trust for installs. Anything else gets flagged.
    static final java.util.Set<String> STORES = new java.util.HashSet<>(java.util.Arrays.asList(
            "com.android.vending",            // Google Play
            "com.sec.android.app.samsungapps",
            "com.amazon.venezia",
            "com.heytap.market",              // OPPO / OnePlus / Realme
            "com.oppo.market",
            "com.xiaomi.mipicks",             // Xiaomi GetApps
            "com.xiaomi.market",
            "com.huawei.appmarket",           // Huawei (phones sold outside Google Play)
            "com.vivo.appstore"
    ));

    // Known payment apps. Opening any of these during an unknown call is a red flag
    // even when remote-control app checks do not fire.
    static final java.util.Set<String> PAY = new java.util.HashSet<>(java.util.Arrays.asList(
            "com.google.android.apps.nbu.paisa.user",   // GPay
            "com.phonepe.app",
            "net.one97.paytm",
            "in.org.npci.upiapp",                       // BHIM
            "com.dreamplug.androidapp",                 // CRED
            "com.mobikwik_new",
            "com.freecharge.android",
            "com.sbi.upi",
            "com.csam.icici.bank.imobile",              // iMobile (ICICI)
            "com.snapwork.hdfc",                        // PayZapp (HDFC)
            "com.axis.mobile"
    ));

    // Remote access / screen sharing apps. Anyone told to install one of these
    // during a claimed bank call is in immediate danger of being drained.
    static final java.util.Set<String> REMOTE = new java.util.HashSet<>(java.util.Arrays.asList(
            "com.anydesk.anydeskandroid",
            "com.anydesk.adcontrol.ad1",                // AnyDesk QuickSupport
            "com.teamviewer.quicksupport.market",
            "com.teamviewer.host.market",
            "com.teamviewer.teamviewer.market.mobile",
            "com.rustdesk",
            "com.carriez.flutter_hbb",                  // RustDesk
            "com.sand.airdroid",
            "com.sand.airsos",
            "com.sand.airmirror",
            "com.google.chromeremotedesktop",
            "com.microsoft.rdc.androidx",
            "com.logmein.joinme"
    ));

    // Foreground packages that do not count as the owner using the phone.
    private static final java.util.Set<String> NOT_USE = new java.util.HashSet<>(java.util.Arrays.asList(
            "com.android.systemui",
            "com.android.incallui",
            "com.google.android.dialer",
            "com.android.dialer",
            "android"
    ));

    // Words that mark a message as carrying a one-time code.
    private static final Pattern OTP_WORD = Pattern.compile("(?i)\\b(otp|one[- ]?time (password|pin|code)|verification code|security code|passcode|auth(entication)? code|login code|do not share|don'?t share|never share)\\b");
    // A standalone 4 to 8 digit number (not part of an amount or a longer number). "is 482913."
    // counts; "1234.50" does not.
    private static final Pattern OTP_CODE = Pattern.compile("(?<![\\d.,])\\d{4,8}(?!\\d|[.,]\\d)");
    // Money words that mark an OTP as approving a payment.
    private static final Pattern PAY_WORD = Pattern.compile("(?i)(\\bRs\\.?\\s?\\d|\\bINR\\b|\u20b9|\\bdebit(ed)?\\b|\\btransaction\\b|\\bUPI\\b|\\bpayment\\b|\\bpay(ing)?\\b|\\btransfer\\b|\\bpurchase\\b|\\bmerchant\\b)");
    // Notification texts that announce screen sharing, recording or remote control.
    private static final Pattern SHARE_WORD = Pattern.compile("(?i)(sharing (your|the) screen|screen shar(e|ing)|share your screen|started (screen )?(recording|casting|sharing)|recording your screen|casting (your )?screen|is casting|screen[- ]?recorder|(remote|support) session|being controlled|control(ling)? (this|your) (device|phone)|(you are|you're) presenting)");

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean has(Context c, String perm) {
        return c.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps only digits, then the last 10. "+1 (555) 010-2345" becomes "15550102345", then
     * "5550102345". Shorter numbers stay as they are, and null gives "".
     */
    static String norm(String n) {
        String d = n == null ? "" : n.replaceAll("\\D", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    static java.util.List<String> list(Context c, String key) {
        java.util.List<String> out = new ArrayList<>();
        String s = sp(c).getString(key, "");
        // split(",") on an empty string would give one empty entry, hence the check. Entries must
        // not contain commas.
        if (!s.isEmpty()) out.addAll(java.util.Arrays.asList(s.split(",")));
        return out;
    }

    static void putList(Context c, String key, java.util.List<String> l) {
        sp(c).edit().putString(key, TextUtils.join(",", l)).apply();
    }

    static String owner(Context c) {
        String o = sp(c).getString("owner", "");
        return o.isEmpty() ? "this phone's owner" : o;
    }

    /** True if the number is in contacts or on the owner's trusted list. */
    static boolean isKnown(Context c, String number) {
        String n = norm(number);
        if (n.isEmpty()) return false;
        // Trusted numbers are compared after norm(), so they work without contacts permission. The
        // contacts lookup uses the raw number.
        if (list(c, "trusted").contains(n)) return true;
        if (!has(c, android.Manifest.permission.READ_CONTACTS)) return false;
        Uri u = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        try (Cursor cur = c.getContentResolver().query(u,
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            return cur != null && cur.getCount() > 0;
        } catch (Exception e) {
            return false; // on error, treat as unknown so nothing is missed
        }
    }

    /** Called on every phone state change. */
    static void onPhoneState(Context c, String state, String number) {
        SharedPreferences p = sp(c);
        if (!p.getBoolean("enabled", false) || state == null) return;
        // Only whether a number was visible is logged, never the number.
        log(c, 0, "Phone state: " + state + (number != null && !number.isEmpty() ? " (number visible)" : ""));
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) && number != null) {
            // Remember who rang, in case this ends up being an unknown caller.
            // No audio involved, just the number the phone already displayed.
            p.edit().putString("ring_number", number).apply();
        }
        String last = p.getString("g_last", TelephonyManager.EXTRA_STATE_IDLE);
        // Repeated broadcasts of the same state are dropped here. The stored state defaults to
        // IDLE, so the first IDLE after install is ignored. The log line and ring_number above
        // still run for duplicates.
        if (state.equals(last)) return;
        p.edit().putString("g_last", state).apply();
        // Back to IDLE, the last caller's number is dropped, so a hidden number next time is empty.
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) p.edit().remove("ring_number").apply();

        long now = System.currentTimeMillis();
        // OFFHOOK after IDLE is logged as outgoing and not watched.
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)
                && !TelephonyManager.EXTRA_STATE_RINGING.equals(last)) {
            // OFFHOOK without a preceding RINGING is an outgoing call.
            log(c, 0, "Call started from this phone (outgoing). Not watching.");
        }
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)
                && TelephonyManager.EXTRA_STATE_RINGING.equals(last)) {
            // If the number was hidden, this is empty, isKnown returns false and the call is
            // watched.
            String ringNum = p.getString("ring_number", "");
            if (isKnown(c, ringNum)) {
                log(c, 0, "Known caller answered. Not watching.");
                return;
            }
            // Arming resets level to 1 and smsLevel to 0, so fire() can escalate again on each new
            // unknown call even after a previous call already sent SMS.
            p.edit().putBoolean("armed", true).putBoolean("callActive", true)
                    .putLong("armStart", now).putInt("level", 1)
                    .putInt("smsLevel", 0).putLong("lastBrake", 0)
                    .putString("arm_number", ringNum)
                    .remove("ring_number").apply();
            log(c, 1, "Unknown caller answered. Watching for payments.");
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)
                && p.getBoolean("callActive", false)) {
            // armed stays true after hang-up, so active() keeps returning true until armedUntil,
            // 30 minutes (1,800,000 ms) from now.
            p.edit().putBoolean("callActive", false)
                    .putLong("armedUntil", now + WINDOW_MS).apply();
            // The end-of-call SMS goes out only if this call already produced a level 2 or higher
            // alert.
            if (p.getInt("level", 0) >= 2)
                sms(c, "RenriTec: the unknown call on " + owner(c)
                        + "'s phone has ended. Please still check in.");
            log(c, p.getInt("level", 0), "Call ended. Watching 30 more minutes.");
        }
    }

    static boolean active(Context c) {
        SharedPreferences p = sp(c);
        return p.getBoolean("enabled", false) && p.getBoolean("armed", false)
                && (p.getBoolean("callActive", false)
                || System.currentTimeMillis() < p.getLong("armedUntil", 0));
    }

    static void fire(Context c, int level, String why) {
        SharedPreferences p = sp(c);
        // Escalation only goes up. After a level 3 alert, a level 2 event on the same call sends
        // nothing, and a repeated level sends nothing either.
        if (level <= p.getInt("smsLevel", 0)) return; // already alerted at this level
        p.edit().putInt("level", level).putInt("smsLevel", level).apply();
        log(c, level, why);
        String who = owner(c);
        // Level 2 gets the payment wording. Every other level gets the emergency wording.
        String msg = level == 2
                ? "RenriTec alert: " + who + " is on a call with an unknown number and just opened a payment app. Call " + who + " now and tell them to hang up and not send money."
                : "RenriTec EMERGENCY: " + who + " is on an unknown call and a remote-control app or new app appeared. Call " + who + " NOW.";
        sms(c, msg);
        brake(c, level);
    }

    static void brake(Context c, int level) {
        sp(c).edit().putLong("lastBrake", System.currentTimeMillis()).apply();
        log(c, level, "Brake screen requested");
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP brings
        // back an open brake screen instead of stacking another.
        Intent i = new Intent(c, GuardianBrakeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("level", level);
        // Failure to start is only logged, so callers continue.
        try { c.startActivity(i); } catch (Exception e) {
            log(c, 0, "Brake screen blocked: " + e);
        }
    }

    static void sms(Context c, String message) {
        if (!has(c, android.Manifest.permission.SEND_SMS)) {
            log(c, 0, "SMS permission missing. Alert not sent.");
            return;
        }
        // On API 31 and above SmsManager comes from getSystemService. Older releases use
        // getDefault().
        SmsManager mgr = Build.VERSION.SDK_INT >= 31
                ? c.getSystemService(SmsManager.class) : SmsManager.getDefault();
        int sent = 0;
        for (String g : list(c, "guardians")) {
            try {
                // divideMessage splits long alerts into parts so they are sent whole. Each
                // guardian has its own try, so one failure does not stop the rest.
                mgr.sendMultipartTextMessage(g, null, mgr.divideMessage(message), null, null);
                sent++;
            } catch (Exception e) {
                log(c, 0, "SMS to a guardian failed: " + e);
            }
        }
        log(c, 0, "SMS sent to " + sent + " guardian(s)");
    }

    /** Trust the number of the watched call and stand down. */
    static void trust(Context c) {
        java.util.List<String> t = list(c, "trusted");
        String n = norm(sp(c).getString("arm_number", ""));
        if (!n.isEmpty() && !t.contains(n)) { t.add(n); putList(c, "trusted", t); }
        // smsLevel is left as is. The next answered unknown call resets it.
        sp(c).edit().putBoolean("armed", false).putInt("level", 0).apply();
        log(c, 0, "Number marked as trusted. Alerts stopped.");
    }

    static void log(Context c, int level, String text) {
        try {
            JSONArray old = new JSONArray(sp(c).getString("log", "[]"));
            JSONArray out = new JSONArray();
            JSONObject e = new JSONObject();
            e.put("t", System.currentTimeMillis());
            e.put("l", level);
            e.put("x", text);
            out.put(e);
            // Newest entry first, capped at 60 entries: the new one plus up to 59 old ones. Any
            // failure, including a corrupt stored log, drops this entry without throwing.
            for (int i = 0; i < old.length() && i < 59; i++) out.put(old.get(i));
            sp(c).edit().putString("log", out.toString()).apply();
        } catch (Exception ignored) {}
    }

    static void heartbeat(Context c) {
        sp(c).edit().putLong("hb", System.currentTimeMillis()).apply();
    }

    static boolean serviceAlive(Context c) {
        // The service counts as alive if it wrote a heartbeat in the last 25 s.
        return System.currentTimeMillis() - sp(c).getLong("hb", 0) < 25_000;
    }

    static boolean usageOk(Context c) {
        AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
        int m = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), c.getPackageName());
        return m == AppOpsManager.MODE_ALLOWED;
    }

    static boolean otpGuardOn(Context c) {
        return sp(c).getBoolean("otpGuard", true);
    }

    /** An OTP cue word plus a standalone 4 to 8 digit code. */
    static boolean looksLikeOtp(String text) {
        return text != null && OTP_WORD.matcher(text).find() && OTP_CODE.matcher(text).find();
    }

    // ---- Alert preferences ----

    static boolean typeOn(Context c, String key) {
        // Unset switches default on, except the payment-app and idle alerts.
        return sp(c).getBoolean(key, !T_PAYANY.equals(key) && !T_IDLE.equals(key));
    }

    static int idleHours(Context c) {
        int h = sp(c).getInt("idleHours", 24);
        // Only 12, 24 or 48 are accepted. Any other stored value acts as 24.
        return h == 12 || h == 24 || h == 48 ? h : 24;
    }

    /**
     * Shared path for the checks below. Applies the on/off switch and a
     * per-alert cooldown (so a single event never becomes an SMS storm).
     */
    static boolean notifyGuardians(Context c, String type, String cdKey, int level,
                                   String evt, String msg, long cooldownMs) {
        SharedPreferences p = sp(c);
        if (!p.getBoolean("enabled", false) || !typeOn(c, type)) return false;
        long now = System.currentTimeMillis();
        // Each cdKey has its own timestamp under "cd_" + cdKey. A cooldown of 0 passes every time.
        // T_OFF is shared by three keys, each with its own cooldown.
        if (now - p.getLong("cd_" + cdKey, 0) < cooldownMs) return false;
        // The cooldown starts and true is returned even when there are no guardians and no SMS
        // goes out.
        p.edit().putLong("cd_" + cdKey, now).apply();
        log(c, level, evt);
        if (!list(c, "guardians").isEmpty()) sms(c, msg);
        return true;
    }

    /** An unknown call has gone on for 10 minutes or more. */
    static void checkLongCall(Context c) {
        SharedPreferences p = sp(c);
        if (!p.getBoolean("callActive", false) || !p.getBoolean("armed", false)) return;
        long start = p.getLong("armStart", 0);
        // A zero armStart means no call was armed.
        if (start == 0 || System.currentTimeMillis() - start < LONG_CALL_MS) return;
        // longFor is written only when notifyGuardians returns true, so with the switch off the
        // check repeats on every call of this method without sending.
        if (p.getLong("longFor", 0) == start) return; // already reported this call
        String who = owner(c);
        if (notifyGuardians(c, T_LONG, "long", 1, "Unknown call is longer than 10 minutes.",
                "RenriTec alert: " + who + " has been on a call with an unknown number for over 10 minutes. " +
                        "Scammers keep people on the line for a long time. Please call " + who + " now.", 0))
            p.edit().putLong("longFor", start).apply();
    }

    /**
     * A payment or remote-control app is seen on screen while the owner is
     * on a call. No call audio is recorded, we only react to which app opened.
     */
    static void onAppDuringKnownCall(Context c, String pkg) {
        try {
            // onCall() is true for any phone or VoIP call, known or not. Remote-control apps share
            // the T_SCREEN switch. Each kind has its own 5 minute cooldown.
            if (pkg == null || !sp(c).getBoolean("enabled", false) || !onCall(c)) return;
            String who = owner(c);
            if (PAY.contains(pkg))
                notifyGuardians(c, T_PAYANY, "payany", 2, "Payment app opened during a call.",
                        "RenriTec alert: " + who + " opened a payment app while on a phone call. " +
                                "Please check that " + who + " is not being pushed to send money.", 300_000);
            else if (REMOTE.contains(pkg))
                notifyGuardians(c, T_SCREEN, "remote", 3, "Remote-control app opened during a call.",
                        "RenriTec EMERGENCY: " + who + " is on a call and a remote-control app was opened. " +
                                "Call " + who + " NOW.", 300_000);
        } catch (Exception e) {
            log(c, 0, "Call check error: " + e);
        }
    }

    /** A screen-sharing notice appeared in a notification. */
    private static void screenShareNotice(Context c) {
        if (!onCall(c) && !active(c)) return;
        screenShareAlert(c, "Screen sharing notice seen during a call.");
    }

    /** A screen-capture or screen-recording window was opened. */
    static void onWindowOpened(Context c, String pkg, String cls) {
        if (pkg == null || cls == null) return;
        try {
            // Matched by substring of the window class name.
            if (!cls.contains("MediaProjection") && !cls.contains("ScreenRecord")) return;
            if (!sp(c).getBoolean("enabled", false)) return;
            if (!onCall(c) && !active(c)) return;
            screenShareAlert(c, "Screen sharing box opened during a call.");
        } catch (Exception e) {
            log(c, 0, "Window check error: " + e);
        }
    }

    /**
     * The screen-sharing check has two sources, so both funnel here with a
     * short shared cooldown:
     *   - A MediaProjection / screen-recording window opening.
     *   - A screen-sharing notice in a notification's text.
     * Callers only report these while on a call. The brake screen is shown
     * only during an unknown call.
     */
    private static void screenShareAlert(Context c, String evt) {
        String who = owner(c);
        // Read before notifying. The brake screen needs both a fresh SMS and an unknown-call
        // window, while the SMS itself goes out on any call.
        boolean flagged = active(c);
        boolean sent = notifyGuardians(c, T_SCREEN, "screen", 3, evt,
                "RenriTec EMERGENCY: " + who + " is on a call and is sharing the phone screen. " +
                        "Someone may be watching or controlling it. Call " + who + " NOW and tell them to stop.", 180_000);
        // Screen events from both sources share the "screen" key and its 3 minute cooldown.
        if (sent && flagged) brake(c, 3);
    }

    /** Guardian Alert itself was switched off. */
    static void onSwitchedOff(Context c) {
        String who = owner(c);
        notifyGuardians(c, T_OFF, "off", 2, "Guardian Alert was switched off.",
                "RenriTec alert: Guardian Alert was switched OFF on " + who + "'s phone. " +
                        "If this was not planned, please call " + who + ".", 0);
    }

    /**
     * Guardian Alert lost usage access or notification access since the
     * last check.
     */
    static void checkProtection(Context c) {
        SharedPreferences p = sp(c);
        if (!p.getBoolean("enabled", false)) return;
        boolean u = usageOk(c), l = listenerOn(c);
        // Missing stored values default to the current value, so the first run never alerts. Only
        // a change from granted to missing sends an alert.
        boolean prevU = p.getBoolean("pUsage", u), prevL = p.getBoolean("pListener", l);
        p.edit().putBoolean("pUsage", u).putBoolean("pListener", l).apply();
        String who = owner(c);
        if (prevU && !u)
            notifyGuardians(c, T_OFF, "lostUsage", 2, "Usage access was turned off.",
                    "RenriTec alert: Usage access was turned off for Guardian Alert on " + who + "'s phone. " +
                            "The phone is less protected now. Please check with " + who + ".", 600_000);
        if (prevL && !l)
            notifyGuardians(c, T_OFF, "lostNotif", 2, "Notification access was turned off.",
                    "RenriTec alert: Notification access was turned off for RenriTec on " + who + "'s phone. " +
                            "The phone is less protected now. Please check with " + who + ".", 600_000);
    }

    /** An app was installed from outside the known stores (sideloaded APK). */
    static void onPackageAdded(Context c, String pkg, boolean replacing) {
        try {
            // Updates of installed apps and this app's own installs are skipped.
            if (replacing || pkg == null || pkg.equals(c.getPackageName())) return;
            if (!sp(c).getBoolean("enabled", false) || !typeOn(c, T_APK)) return;
            if (active(c)) return;
            PackageManager pm = c.getPackageManager();
            // Throws if the package is already gone. The catch below logs it.
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            // Preinstalled apps and their updates are skipped.
            if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) return;
            String installer = null;
            if (Build.VERSION.SDK_INT >= 30)
                installer = pm.getInstallSourceInfo(pkg).getInstallingPackageName();
            else
                installer = pm.getInstallerPackageName(pkg);
            // A null installer counts as outside the known stores.
            if (installer != null && STORES.contains(installer)) return; // known store, stay quiet
            // The label goes into an SMS, so only letters, digits, spaces, dots, underscores and
            // hyphens are kept. Quick"Support! becomes QuickSupport.
            String label = String.valueOf(pm.getApplicationLabel(ai)).replaceAll("[^\\p{L}\\p{N} ._-]", "");
            if (label.length() > 24) label = label.substring(0, 24);
            if (label.trim().isEmpty()) label = "unknown app";
            String who = owner(c);
            notifyGuardians(c, T_APK, "apk", 2, "App installed from outside the stores: " + label,
                    "RenriTec alert: an app called \"" + label + "\" was installed on " + who +
                            "'s phone from outside the Play Store. Please ask " + who + " what it is.", 60_000);
        } catch (Exception e) {
            log(c, 0, "Install check error: " + e);
        }
    }

    /** Three or more OTP-like notifications inside 5 minutes. */
    private static void otpBurst(Context c) {
        if (!sp(c).getBoolean("enabled", false) || !typeOn(c, T_OTPBURST)) return;
        long now = System.currentTimeMillis();
        java.util.List<String> kept = new ArrayList<>();
        long last = 0;
        for (String t : list(c, "otpTimes")) {
            try {
                long v = Long.parseLong(t);
                if (now - v < 300_000) {
                    kept.add(t);
                    last = Math.max(last, v);
                }
            } catch (Exception ignored) {}
        }
        // An OTP within 3 s of the last one is treated as the same notice and is neither stored
        // nor counted. With an empty list, last is 0 and this never returns.
        if (now - last < 3000) return; // same OTP shown more than once
        kept.add(String.valueOf(now));
        putList(c, "otpTimes", kept);
        // Timestamps older than 5 minutes were dropped above, so this counts the last 5 minutes.
        // OTPs at 0 s, 60 s and 120 s alert on the third.
        if (kept.size() >= 3) {
            String who = owner(c);
            notifyGuardians(c, T_OTPBURST, "otpburst", 2, kept.size() + " OTP codes in 5 minutes.",
                    "RenriTec alert: " + who + "'s phone received " + kept.size() +
                            " OTP codes in 5 minutes. Someone may be trying to get into their accounts. Please check with " +
                            who + ".", 900_000);
        }
    }

    // ---- Call and notification checks ----

    /** True when the phone is in a phone or VoIP call. */
    static boolean onCall(Context c) {
        try {
            android.media.AudioManager am = (android.media.AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            // Uses the audio mode, so VoIP calls count and no phone permission is needed.
            int m = am.getMode();
            return m == android.media.AudioManager.MODE_IN_CALL
                    || m == android.media.AudioManager.MODE_IN_COMMUNICATION;
        } catch (Exception e) { return false; }
    }

    /**
     * Called from the notification listener with the text of every incoming
     * notification. Feeds the OTP burst and screen-sharing checks, then the
     * OTP Guard warnings.
     */
    static void onNotificationText(Context c, String pkg, String text) {
        try {
            if (pkg != null && !c.getPackageName().equals(pkg) && text != null) {
                // OTP burst detection, counts every OTP, money or not.
                if (looksLikeOtp(text)) otpBurst(c);
                // A screen-sharing notice text is a second source for detection.
                if (SHARE_WORD.matcher(text).find()) screenShareNotice(c);
            }
        } catch (Exception e) { log(c, 0, "Extra alert check error: " + e); }

        // Kept apart from the block above so an error there cannot skip OTP Guard. A null pkg is
        // not skipped here, and a null text fails looksLikeOtp.
        try {
            if (!otpGuardOn(c) || c.getPackageName().equals(pkg) || !looksLikeOtp(text)) return;
            long now = System.currentTimeMillis();
            // Notices within 8 s of the last handled one are ignored by OTP Guard.
            if (now - sp(c).getLong("otpLast", 0) < 8000) return; // debounce repeated OTP notices
            sp(c).edit().putLong("otpLast", now).apply();
            boolean money = PAY_WORD.matcher(text).find();
            // Priority goes unknown call, then any call, then a money OTP with no call. A
            // non-money OTP outside a call gets no warning and no log entry.
            if (active(c)) otpOnUnknownCall(c);
            else if (onCall(c)) {
                // Any OTP mid-call is worth a warning: callers who ask for it
                // are trying to reset passwords or move money.
                log(c, 1, "OTP received during a call. Warned you not to read it out.");
                otpNotice(c, "Don't read this code out loud",
                        "You are on a call and an OTP just arrived. Callers who ask for it are after your money.");
            } else if (money) {
                log(c, 0, "OTP for a payment arrived.");
                otpNotice(c, "This OTP approves a payment",
                        "Only type it yourself, in the app you opened. Never share it, even with the bank.");
            }
        } catch (Exception e) { log(c, 0, "OTP Guard error: " + e); }
    }

    private static void otpOnUnknownCall(Context c) {
        SharedPreferences p = sp(c);
        log(c, 2, "OTP arrived during an unknown call. Brake screen shown.");
        // Same guardian SMS rule as the app-open triggers.
        if (p.getInt("smsLevel", 0) < 2 && !list(c, "guardians").isEmpty()) {
            // This bypasses fire() but keeps its rule: smsLevel becomes 2, so a later level 2
            // fire() on this call sends nothing, while level 3 still does.
            p.edit().putInt("level", 2).putInt("smsLevel", 2).apply();
            sms(c, "RenriTec alert: " + owner(c) + " is on a call with an unknown number and just received an OTP. " +
                    "Call " + owner(c) + " now and tell them not to share any code.");
        }
        // The brake screen is shown here even when no guardian is set or the SMS was already sent.
        p.edit().putLong("lastBrake", System.currentTimeMillis()).apply();
        Intent i = new Intent(c, GuardianBrakeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("level", 2).putExtra("otp", true);
        // If the brake screen cannot start, a notification warns instead.
        try { c.startActivity(i); } catch (Exception e) {
            log(c, 0, "Brake screen blocked: " + e);
            // Brake screen could not start: still warn with a notification.
            otpNotice(c, "Don't share that OTP", "You are on an unknown call. Hang up and call your bank yourself.");
        }
    }

    private static void otpNotice(Context c, String title, String body) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26)
                nm.createNotificationChannel(new NotificationChannel("otp_guard", "OTP Guard",
                        NotificationManager.IMPORTANCE_HIGH));
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(c, "otp_guard")
                    : new Notification.Builder(c).setPriority(Notification.PRIORITY_HIGH);
            // A fixed id means each new OTP notice replaces the previous one. From API 26 it
            // dismisses itself after 5 minutes.
            if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(300_000);
            nm.notify(7420, b.setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle(title).setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true).build());
        } catch (Exception e) { log(c, 0, "OTP notice failed: " + e); }
    }

    /** Whether a foreground package counts as the owner using the phone. */
    static boolean countsAsUse(String pkg) {
        return pkg != null && !NOT_USE.contains(pkg);
    }

    /** Owner did not use the phone for a while (12 / 24 / 48 h). */
    static void markUsed(Context c) {
        SharedPreferences p = sp(c);
        long now = System.currentTimeMillis();
        boolean back = p.getBoolean("idleSent", false);
        // Outside the back-from-idle case, lastUse is written at most every 15 s. After an idle
        // report, the first use always writes, clears idleSent and reports the return.
        if (!back && now - p.getLong("lastUse", 0) < 15_000) return; // cheap: writes at most every 15s
        p.edit().putLong("lastUse", now).putBoolean("idleSent", false).apply();
        if (back) {
            String who = owner(c);
            notifyGuardians(c, T_IDLE, "idleBack", 0, "Phone is being used again.",
                    "RenriTec: " + who + "'s phone is being used again. It looks like everything is fine.", 0);
        }
    }

    static void checkIdle(Context c) {
        SharedPreferences p = sp(c);
        if (!p.getBoolean("enabled", false) || !typeOn(c, T_IDLE)) return;
        long now = System.currentTimeMillis();
        long last = p.getLong("lastUse", 0);
        // On the first run lastUse is only set, so idleness is counted from now.
        if (last == 0) { p.edit().putLong("lastUse", now).apply(); return; } // set once on first run
        int hrs = idleHours(c);
        // idleSent allows one report per idle stretch until markUsed clears it. 24 h is 86,400,000
        // ms, and the long multiply keeps it out of int math.
        if (p.getBoolean("idleSent", false) || now - last < hrs * 3_600_000L) return;
        p.edit().putBoolean("idleSent", true).apply(); // one report per idle stretch
        String who = owner(c);
        notifyGuardians(c, T_IDLE, "idle", 2, "Phone not used for " + hrs + " hours.",
                "RenriTec alert: " + who + "'s phone has not been used for " + hrs + " hours. " +
                        "Please call " + who + " to check that everything is fine.", 0);
    }

    static void onServiceStart(Context c) {
        // Record the current usage and listener access as the baseline
        // that checkProtection compares against.
        SharedPreferences p = sp(c);
        long now = System.currentTimeMillis();
        long hbGap = now - p.getLong("hb", 0);
        SharedPreferences.Editor e = p.edit()
                .putBoolean("pUsage", usageOk(c))
                .putBoolean("pListener", listenerOn(c));
        // If the service was dead for a long time relative to its idle window,
        // do not treat that stretch as "the phone was idle". Refresh lastUse
        // so checkIdle runs on good data.
        if (p.getLong("lastUse", 0) == 0 || hbGap > idleHours(c) * 3_600_000L)
            e.putLong("lastUse", now).putBoolean("idleSent", false);
        e.apply();
    }

    static boolean listenerOn(Context c) {
        try {
            String enabled = Settings.Secure.getString(c.getContentResolver(),
                    "enabled_notification_listeners");
            // Substring match of the package name in the list of enabled listener components.
            return enabled != null && enabled.contains(c.getPackageName());
        } catch (Exception e) { return false; }
    }

    static String state(Context c) {
        try {
            SharedPreferences p = sp(c);
            JSONObject o = new JSONObject();
            JSONObject perms = new JSONObject();
            o.put("enabled", p.getBoolean("enabled", false));
            o.put("owner", p.getString("owner", ""));
            o.put("guardians", new JSONArray(list(c, "guardians")));
            o.put("trusted", new JSONArray(list(c, "trusted")));
            // Reports whether watching is in effect now, not the raw armed flag.
            o.put("armed", active(c));
            o.put("otpGuard", otpGuardOn(c));
            o.put("listener", listenerOn(c));
            o.put("service", serviceAlive(c));
            // Phone access counts only when all three permissions are granted.
            perms.put("phone", has(c, android.Manifest.permission.READ_PHONE_STATE)
                    && has(c, android.Manifest.permission.READ_CALL_LOG)
                    && has(c, android.Manifest.permission.READ_CONTACTS));
            perms.put("sms", has(c, android.Manifest.permission.SEND_SMS));
            perms.put("usage", usageOk(c));
            perms.put("overlay", Settings.canDrawOverlays(c));
            o.put("perms", perms);
            JSONObject types = new JSONObject();
            for (String t : TYPES) types.put(t, typeOn(c, t));
            o.put("types", types);
            o.put("idleHours", idleHours(c));
            o.put("log", new JSONArray(p.getString("log", "[]")));
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }
}
