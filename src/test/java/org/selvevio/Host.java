package org.selvevio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/** What the tests do in place of the device: run its main looper, read the engine's log. */
final class Host {
    private Host() {}

    /** Every call that the engine stand-in received in this test, in order. */
    static List<String> engine() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dmhost")) calls.add(item.msg);
        return calls;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, as the device would while other threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int wait = 0; wait < 1000 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The visible TextView (or Button, Switch) below root whose text is exactly text, or null. */
    static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static View content(Dialog dialog) {
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Adds a presentation display and hands the presentation's SurfaceView a surface, as the
     * display's compositor would. Returns the display's id.
     */
    static int addExternalDisplay() {
        int id = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_EXTERNAL);
        idle(0);
        SurfaceView view = (SurfaceView) content(ShadowDialog.getLatestDialog());
        Surface surface = new Surface();
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(holder, 1, 640, 360);
        }
        idle(0);
        return id;
    }

    /** The shown dialog whose content is the phone pad, or null. */
    static Dialog phonePad() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && content(dialog).getClass().getSimpleName().endsWith("Pad")) {
                return dialog;
            }
        }
        return null;
    }
}
