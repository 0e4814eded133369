/*
 * Feeds the activity hand-built touch events that carry the window-obscured flags, then reads the
 * count and log through the "RenriTecAndroid" bridge. It also checks the toast and page script
 * that a detection raises, and that resetting empties both count and log.
 */
package com.renritec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TapShieldTest {
    /**
     * A single finger pointer at (20, 40). The arguments after the coordinates are meta state,
     * button state, x and y precision, device id, edge flags and source; only action and flags
     * vary.
     */
    private static MotionEvent touch(int action, int flags) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.id = 0;
        pp.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = 20;
        pc.y = 40;
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[]{pp},
                new MotionEvent.PointerCoords[]{pc}, 0, 0, 1, 1, 0, 0, 0, flags);
    }

    @Test
    public void obscuredTouchesAreLoggedCountedAndReset() throws Exception {
        MainActivity a = Ui.launch().get();
        // Obscured down, obscured move in the same gesture, clean down, then partially obscured
        // down: only the first and last count, giving 2.
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, MotionEvent.FLAG_WINDOW_IS_OBSCURED));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, MotionEvent.FLAG_WINDOW_IS_OBSCURED));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN,
                MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED));
        // Runs the main-thread work posted by the touches, such as the toast and the page script,
        // before asserting.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the first touch of each obscured gesture counts.
        assertEquals(2, Ui.call(a, "RenriTecAndroid", "getTapjackingCount"));
        JSONArray log = new JSONArray((String) Ui.call(a, "RenriTecAndroid", "getTapjackingLog"));
        // The log is in arrival order, so entry 0 is the fully obscured touch.
        assertEquals("FULLY_OBSCURED", log.getJSONObject(0).getString("type"));
        assertEquals("PARTIALLY_OBSCURED", log.getJSONObject(1).getString("type"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Tap Shield"));
        assertTrue(shadowOf(Ui.web(a)).getLastEvaluatedJavascript()
                .contains("window.onTapjackingDetected()"));

        Ui.call(a, "RenriTecAndroid", "resetTapjackingLog");
        // Idles again so any work posted by the reset runs before reading.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Ui.call(a, "RenriTecAndroid", "getTapjackingCount"));
        assertEquals("[]", Ui.call(a, "RenriTecAndroid", "getTapjackingLog"));
    }
}
