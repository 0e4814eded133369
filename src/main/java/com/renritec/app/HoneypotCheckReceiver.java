package com.renritec.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * While the honeypot is armed, makes sure the detector service is running
 * and re-verifies the honeypot in the background.
 */
public class HoneypotCheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (context == null) return;
        if (HoneypotStore.armed(context)) {
            // goAsync keeps the broadcast alive while the work runs off the main thread.
            final PendingResult pr = goAsync();
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        if (!HoneypotService.running) HoneypotService.ensure(context);
                        HoneypotEngine.verify(context, true);
                    } catch (Exception ignored) {
                    } finally {
                        // Runs in finally, so the broadcast is always released, even after an
                        // exception.
                        pr.finish();
                    }
                }
            }).start();
        }
    }
}
