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
import java.util.function.Predicate;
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

    /** The first visible view below root, root included, that passes the test, or null. */
    static View find(View root, Predicate<View> test) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (test.test(root)) return root;
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** The visible TextView (or Button, Switch) below root whose text is exactly text, or null. */
    static TextView text(View root, String text) {
        return (TextView) find(root, view -> view instanceof TextView
                && text.contentEquals(((TextView) view).getText()));
    }

    /** The row of a dialog that holds the label, or null. */
    static View row(Dialog dialog, String label) {
        TextView text = text(dialog.getWindow().getDecorView(), label);
        return text == null ? null : (View) text.getParent();
    }

    /** The engine's latest call (back 0), or the one back calls before it. */
    static String last(int back) {
        List<String> calls = engine();
        return calls.get(calls.size() - 1 - back);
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
