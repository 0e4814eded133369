/*
 * Builds a full-screen warning in code that shows over the lock screen and turns the display on: a
 * red STOP label, a title, a body text and two rounded buttons stacked in a centred vertical
 * column. onCreate creates the views once and keeps the title and body in fields. show then fills
 * those two fields from the launching intent, and again from each later intent that onNewIntent
 * receives. CLOSE only finishes the screen, while the trust button calls GuardianAlert.trust
 * before finishing.
 */
package com.renritec.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The Guardian Alert brake screen, started by GuardianAlert.brake (extra "level") and by the OTP
 * path (extras "level" 2 and "otp" true). A full-screen stop sign: level 3 tells of remote
 * control or a new app, level 2 of money, "otp" of a code. The owner can trust the caller,
 * which stops the watching, or close the screen.
 */
public class GuardianBrakeActivity extends Activity {

    /**
     * These are the only views whose content changes after creation, and show writes to both, so
     * show can only run once onCreate has assigned them.
     */
    private TextView title, body;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Android requires window features to be requested before any content is added, so this
        // call has to come before setContentView.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // From API 27 the Activity methods replace the older window flags, and both give the same
        // lock-screen and wake behaviour.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setGravity(Gravity.CENTER);
        outer.setPadding(dp(28), dp(28), dp(28), dp(28));
        outer.setBackgroundColor(Color.rgb(2, 9, 20));

        TextView stop = new TextView(this);
        stop.setText("STOP");
        stop.setTextColor(Color.rgb(255, 77, 77));
        stop.setTextSize(54);
        stop.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        stop.setGravity(Gravity.CENTER);
        outer.addView(stop, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The title and body start empty; their text comes from show at the end of onCreate.
        title = text(24, Color.WHITE, Typeface.BOLD);
        title.setPadding(0, dp(12), 0, dp(14));
        outer.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        body = text(18, Color.rgb(230, 247, 255), Typeface.NORMAL);
        outer.addView(body, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView close = button("CLOSE", Color.rgb(0, 255, 157), Color.rgb(2, 16, 19));
        close.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(32);
        outer.addView(close, lp);

        TextView trust = button("I know this caller. Trust the number", Color.rgb(3, 12, 24), Color.rgb(155, 174, 188));
        // The activity itself is passed as the context for GuardianAlert.trust, and the screen
        // closes only after that call returns.
        trust.setOnClickListener(v -> { GuardianAlert.trust(this); finish(); });
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.topMargin = dp(12);
        outer.addView(trust, tp);

        setContentView(outer);
        // This fills the texts for the first launch; onNewIntent handles any later alerts.
        show(getIntent());
    }

    // singleTop with CLEAR_TOP: a later alert updates the open screen.
    @Override
    protected void onNewIntent(android.content.Intent i) {
        super.onNewIntent(i);
        // Storing the new intent means a later getIntent returns the newest alert rather than the
        // one that first opened the screen.
        setIntent(i);
        show(i);
    }

    private void show(android.content.Intent i) {
        // A missing level defaults to 2, so an intent without extras shows the money warning.
        int level = i.getIntExtra("level", 2);
        // The otp flag is checked first, so an OTP intent shows the code text whatever its level
        // is, even 3.
        if (i.getBooleanExtra("otp", false)) {
            title.setText("Do not share this code");
            body.setText("A one-time code just arrived while you are on a call with an unknown number. "
                    + "Banks never ask for it. Do not read it out. Hang up and call your bank yourself.");
        } else if (level >= 3) {
            title.setText("Someone may be taking over your phone");
            body.setText("Screen sharing, a remote-control app or a new app appeared during a call with an unknown number. "
                    + "Hang up now. Do not type any PIN or password. Your guardian has been told.");
        } else {
            title.setText("Do not send money");
            body.setText("You opened a payment app during a call with an unknown number. "
                    + "Scammers pretend to be the bank or police. Hang up and call your guardian.");
        }
    }

    private TextView text(int size, int color, int style) {
        TextView t = new TextView(this);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setTypeface(Typeface.DEFAULT, style);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private TextView button(String label, int fill, int color) {
        // Buttons are bold 16sp text views rather than Button widgets, drawn with a rounded fill
        // and a 1dp green outline.
        TextView t = text(16, color, Typeface.BOLD);
        t.setText(label);
        t.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(14));
        d.setStroke(dp(1), Color.rgb(0, 255, 157));
        t.setBackground(d);
        return t;
    }

    /**
     * The value is rounded by adding 0.5 before truncating: at density 1.5, dp(1) gives 1.5 + 0.5
     * = 2.0, which becomes 2 pixels.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
