/*
 * The helpers work through Robolectric shadows. web finds the activity's WebView by the resource
 * name "webView", and call and scripts use that view's shadow to reach its bridges and the scripts
 * it evaluated. The dialog helpers walk a dialog's decor-view tree depth first. click idles the
 * main looper afterwards, so the work its click posts has run by the time it returns.
 */
package com.renritec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: launch as the launcher does, reach the page's bridges and the code-built dialogs. */
final class Ui {
    private Ui() {}

    static ActivityController<MainActivity> launch() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static WebView web(Activity a) {
        // Resolves the id by name at run time, so the helpers need no generated R class.
        return a.findViewById(a.getResources().getIdentifier("webView", "id", a.getPackageName()));
    }

    /** Calls a public bridge method by name, as the page's JavaScript would. */
    static Object call(Activity a, String bridge, String method, Object... args) throws Exception {
        // An unregistered bridge name gives null here, and the next line fails with
        // NullPointerException.
        Object o = shadowOf(web(a)).getJavascriptInterface(bridge);
        for (Method m : o.getClass().getMethods()) {
            // Matches on name and argument count only, taking whichever match getMethods lists
            // first; argument types are not checked, and a primitive result comes back boxed.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Runs the main looper task by task until a script containing {@code until} was evaluated or
     * the time is up, and returns every script the page received, in order.
     */
    static List<String> scripts(WebView w, String until, long timeoutMs) throws Exception {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        List<String> out = new ArrayList<>();
        // Starting from the script already evaluated keeps it out of the result. The reference
        // comparison below records a script only when a new string object was evaluated.
        String last = shadowOf(w).getLastEvaluatedJavascript();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // With nothing queued, it sleeps 10 ms so background threads can post work, rather
            // than ending early.
            if (l.isIdle()) { Thread.sleep(10); continue; }
            l.runOneTask();
            String js = shadowOf(w).getLastEvaluatedJavascript();
            if (js != null && js != last) { out.add(js); last = js; }
            // The matching script is the last one returned; on timeout the scripts gathered so far
            // are returned without failing.
            if (js != null && js.contains(until)) break;
        }
        return out;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Only the view's own visibility is checked; a visible TextView inside a hidden parent is
        // still collected.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE
                && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    static List<String> texts(Dialog d) { return texts(d.getWindow().getDecorView()); }

    static void click(Dialog d, String label) {
        if (!click(d.getWindow().getDecorView(), label)) throw new AssertionError("no " + label);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean click(View v, String label) {
        // Compares the whole text exactly. performClick returns false when no listener handled the
        // click, so the search then moves on to later views with the same label.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }
}
