package com.renritec.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.util.List;

/**
 * The GuardianAndroid bridge behind guardian.html. Settings live in GuardianAlert's preferences;
 * the rules themselves run in GuardianService.
 */
final class GuardianBridge {
    private final Activity activity;
    GuardianBridge(Activity a) { activity = a; }

    /** Starts the Guardian service when Guardian Alert is on; does nothing when it is off. */
    static void ensureServiceRunning(Context c) {
        if (!GuardianAlert.sp(c).getBoolean("enabled", false)) return;
        try {
            Intent i = new Intent(c, GuardianService.class);
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public String getState() { return GuardianAlert.state(activity); }

    @JavascriptInterface
    public void setEnabled(boolean on) {
        if (on) {
            GuardianAlert.sp(activity).edit().putBoolean("enabled", true).apply();
            ensureServiceRunning(activity);
        } else {
            // Sent first: onSwitchedOff only reports while the switch is still on.
            GuardianAlert.onSwitchedOff(activity);
            GuardianAlert.sp(activity).edit().putBoolean("enabled", false).apply();
            try { activity.stopService(new Intent(activity, GuardianService.class)); } catch (Exception ignored) {}
        }
    }

    @JavascriptInterface
    public void setOwner(String name) {
        GuardianAlert.sp(activity).edit().putString("owner", name == null ? "" : name.trim()).apply();
    }

    /**
     * Guardians keep their own dialling form minus spaces and punctuation, so "+91 98765-43210"
     * is stored as "+919876543210". False when the number has no digits ("", "abc").
     */
    @JavascriptInterface
    public boolean addGuardian(String number) {
        if (GuardianAlert.norm(number).isEmpty()) return false;
        return add("guardians", number.replaceAll("[^\\d+]", ""));
    }

    @JavascriptInterface
    public void removeGuardian(String number) {
        remove("guardians", number == null ? "" : number.replaceAll("[^\\d+]", ""));
    }

    /** Trusted numbers are stored as norm() gives them, the form isKnown compares. */
    @JavascriptInterface
    public boolean addTrusted(String number) {
        String n = GuardianAlert.norm(number);
        return !n.isEmpty() && add("trusted", n);
    }

    @JavascriptInterface
    public void removeTrusted(String number) { remove("trusted", GuardianAlert.norm(number)); }

    private boolean add(String key, String n) {
        List<String> l = GuardianAlert.list(activity, key);
        if (!l.contains(n)) { l.add(n); GuardianAlert.putList(activity, key, l); }
        return true;
    }

    private void remove(String key, String n) {
        List<String> l = GuardianAlert.list(activity, key);
        if (l.remove(n)) GuardianAlert.putList(activity, key, l);
    }

    /** One of GuardianAlert.TYPES ("t_long", "t_payany", ...) on or off. */
    @JavascriptInterface
    public void setType(String key, boolean on) {
        if (GuardianAlert.TYPES.contains(key)) GuardianAlert.sp(activity).edit().putBoolean(key, on).apply();
    }

    /** 12, 24 or 48; idleHours() reads anything else as 24. */
    @JavascriptInterface
    public void setIdleHours(int h) { GuardianAlert.sp(activity).edit().putInt("idleHours", h).apply(); }

    @JavascriptInterface
    public void setOtpGuard(boolean on) { GuardianAlert.sp(activity).edit().putBoolean("otpGuard", on).apply(); }

    /** Trusts the caller being watched now and stands down. */
    @JavascriptInterface
    public void trust() { GuardianAlert.trust(activity); }

    /**
     * Opens the settings screen for one entry of state().perms or the listener: "phone" and
     * "sms" go to this app's permission page, "usage", "overlay" and "listener" to their
     * special-access pages.
     */
    @JavascriptInterface
    public void openSettings(String which) {
        Uri pkg = Uri.parse("package:" + activity.getPackageName());
        Intent i;
        if ("usage".equals(which)) i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        else if ("overlay".equals(which)) i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg);
        else if ("listener".equals(which)) i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        else i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
        activity.runOnUiThread(() -> {
            try { activity.startActivity(i); } catch (Exception e) {
                try { activity.startActivity(new Intent(Settings.ACTION_SETTINGS)); } catch (Exception ignored) {}
            }
        });
    }
}
