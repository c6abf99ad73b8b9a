/*
 * Shows a full-screen SurfaceView on the first presentation-category display and reports that
 * surface's size changes and loss to a listener. start registers for display events on the main
 * looper, and every added, removed or changed display re-runs update. update keeps the current
 * presentation if the same display is still first, and otherwise replaces it. stop unregisters and
 * tears everything down.
 */
package org.selvevio;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class ExternalDisplay implements DisplayManager.DisplayListener {
    public interface Listener {
        void surfaceChanged(Surface surface, int width, int height);
        void surfaceLost();
    }

    private final Activity activity;
    private final Listener listener;
    private final DisplayManager displays;
    private Presentation presentation;
    private int displayId = -1;
    /**
     * surfaceLive records whether the listener currently holds a surface, so surfaceLost is
     * reported once per surface.
     */
    private boolean active, surfaceLive;

    public ExternalDisplay(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        displays = (DisplayManager)activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    public void start() {
        // Repeated start calls are ignored; without a display service nothing is registered.
        if (active || displays == null) return;
        active = true;
        displays.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
        update();
    }

    public void stop() {
        if (!active) return;
        active = false; displays.unregisterDisplayListener(this); dismiss();
    }

    private void dismiss() {
        Presentation old = presentation;
        // Fields are cleared before the old presentation is dismissed, so its surface callbacks
        // see a different presentation and do nothing.
        presentation = null; displayId = -1;
        if (surfaceLive) { surfaceLive = false; listener.surfaceLost(); }
        if (old != null) old.dismiss();
    }

    private void update() {
        if (!active) return;
        Display[] found = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        Display external = found.length == 0 ? null : found[0];
        if (external == null) { dismiss(); return; }
        // Same display still first: keep the existing surface rather than rebuilding it.
        if (presentation != null && external.getDisplayId() == displayId) return;
        dismiss();
        Presentation next = new Presentation(activity, external);
        SurfaceView view = new SurfaceView(next.getContext());
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {}
            @Override public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
                // Callbacks from a replaced presentation or after stop are ignored.
                if (presentation != next || !active) return;
                surfaceLive = true;
                listener.surfaceChanged(holder.getSurface(), w, h);
            }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                if (presentation != next || !surfaceLive) return;
                surfaceLive = false; listener.surfaceLost();
            }
        });
        next.setContentView(view);
        // presentation is set before show so the surface callbacks, which compare against it, are
        // accepted.
        presentation = next; displayId = external.getDisplayId();
        try {
            next.show();
        } catch (RuntimeException e) {
            // Showing on the external display failed; drop it instead of crashing.
            dismiss();
        }
    }

    @Override public void onDisplayAdded(int id) { update(); }
    @Override public void onDisplayRemoved(int id) { update(); }
    @Override public void onDisplayChanged(int id) { update(); }
}
