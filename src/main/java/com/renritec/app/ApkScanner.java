package com.renritec.app;

import android.content.Context;

import java.io.File;

/** Scans an APK file and rates it. */
final class ApkScanner {

    static final class Source {
        String mode = "";
        String owner = "";
        String url = "";
        String referer = "";
    }

    static final class Finding {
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
        final java.util.List<Finding> findings = new java.util.ArrayList<>();
    }

    interface Listener {
        void onStage(int index, String title);
        void onProgress(float fraction, String note);
        void onFinding(Finding f);
    }

    ApkScanner(Context c, File file, Source source, String vtKey, Listener listener) {}

    /** Asks a running scan to stop; scan() then returns a report marked cancelled. */
    void cancel() {}

    /** Null when the scan failed. */
    Report scan() { return null; }
}
