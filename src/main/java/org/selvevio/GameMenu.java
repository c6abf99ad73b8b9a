/*
 * Builds a left-edge settings drawer and a floating touch-layout toolbar in code, reading current
 * values from the native state() and layoutState() calls and sending every user change through
 * action, layoutAction or layoutChoice. touch() watches game touches for a swipe from the left
 * edge and reports it as action -2. show() moves to the UI thread, dismisses any layout editor and
 * builds the drawer from a fresh state snapshot. close() slides the panel out and dismisses it,
 * and the dismiss listener sends action -1 unless the close came from close(true). While the
 * layout editor is current, it polls layoutState every 100 ms.
 */
package org.selvevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.IntConsumer;

/** Left-edge in-game settings drawer and touch layout editor. */
final class GameMenu {
    /**
     * Opaque ARGB greys: MUTED for secondary text and chevron strokes, TEXT for labels, ACCENT for
     * values, switch thumbs and seek bar tints.
     */
    private static final int MUTED = 0xffb8b8b8, TEXT = 0xfff0f0f0, ACCENT = 0xffdedede;
    private final Activity activity;
    /**
     * Main-looper handler that runs the delayed polling in watchExport and in the layout editor's
     * refresh loop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * dialog is the drawer and editor is the layout toolbar; each is null while not shown, and
     * open() and showLayoutEditor use that as their guard against opening a second copy.
     */
    private Dialog dialog, editor;
    private LinearLayout panel;
    /**
     * closing blocks a second close() and swallows touches during the slide-out; suspended records
     * close(true) so the dismiss listener skips action -1; gameOpen and gamepadOpen keep each
     * section's expansion across drawer openings, with Gamepad expanded at first; edge stays true
     * while a touch that began near the left edge can still become an opening swipe.
     */
    private boolean closing, suspended, gameOpen, gamepadOpen = true, edge;
    private float downX, downY;

    GameMenu(Activity activity) { this.activity = activity; }

    /**
     * Converts dp to pixels and rounds; for example, at density 2.75 dp(20) is 55 px.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /** Create a styled piece of text for menu rows and controls. */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        view.setGravity(Gravity.CENTER_VERTICAL); return view;
    }

    /** Create a consistently spaced horizontal row. */
    private LinearLayout row() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The 52 dp minimum height keeps each row a comfortable touch target even when its content
        // is short.
        row.setPadding(dp(20), dp(5), dp(20), dp(5));
        row.setMinimumHeight(dp(52)); return row;
    }

    /** Add a setting's left-aligned text label. */
    private void label(LinearLayout row, String value) {
        // Zero width with weight 1 makes the label fill the spare width, which pushes the row's
        // control to the right edge.
        row.addView(text(value, 16, TEXT), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /** Apply the shared touch-ripple background and keyboard focusability. */
    private void clickable(View view) {
        // The white mask only limits the ripple to the view's bounds; with null content, nothing
        // but the 20%-white ripple is drawn.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), null, new ColorDrawable(0xffffffff)));
        view.setFocusable(true);
    }

    /** Add a labelled accent-colored switch. */
    private void toggle(LinearLayout parent, String label, int id, boolean checked) {
        LinearLayout row = row(); label(row, label);
        // The checked state is set before the listener is attached on the next lines, so building
        // the row sends no action.
        Switch toggle = new Switch(activity); toggle.setChecked(checked); toggle.setContentDescription(label);
        // ColorStateList uses the first matching state set, so the checked entry must come first
        // and the empty set catches every other state.
        int[][] states = {{android.R.attr.state_checked}, {}};
        toggle.setThumbTintList(new ColorStateList(states, new int[]{ACCENT, 0xffa8a8a8}));
        toggle.setTrackTintList(new ColorStateList(states, new int[]{0xff777777, 0xff3b3b3b}));
        // Sends action(id, 1) when switched on and action(id, 0) when switched off.
        row.addView(toggle); toggle.setOnCheckedChangeListener((view, state) -> action(id, state ? 1 : 0));
        // A tap on the row flips the switch, which fires the same listener, so row taps and switch
        // taps take one path.
        clickable(row); row.setOnClickListener(view -> toggle.setChecked(!toggle.isChecked())); parent.addView(row);
    }

    /** Add a labelled button row and return its value text for later updates. */
    private TextView command(LinearLayout parent, String label, String value, Runnable onClick) {
        // The value text sits after the weighted label, so it is placed at the right end of the
        // row.
        LinearLayout row = row(); label(row, label); TextView valueView = text(value, 14, ACCENT); row.addView(valueView);
        clickable(row); row.setOnClickListener(view -> onClick.run()); parent.addView(row); return valueView;
    }

    /** Drawn chevron directional button.  */
    private final class Chevron extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Strokes are 2 dp wide in the muted grey.
         */
        Chevron() { super(activity); paint.setColor(MUTED); paint.setStrokeWidth(dp(2)); }
        @Override protected void onDraw(Canvas canvas) {
            // Draws a right-pointing chevron 8 dp tall and 2 dp wide around the centre; rotating
            // the view by 180 makes it point left and by 90 makes it point down.
            float centerX = getWidth() / 2f, centerY = getHeight() / 2f, size = dp(4); float padding = size / 2;
            canvas.drawLine(centerX - padding, centerY - size, centerX + padding, centerY, paint);
            canvas.drawLine(centerX + padding, centerY, centerX - padding, centerY + size, paint);
        }
    }

    /** Add a two-sided cycling selector; callers enforce any side effects. */
    private void choice(LinearLayout parent, String label, String[] values, int current, boolean enabled, IntConsumer changed) {
        // The left arrow is the same chevron turned 180 degrees.
        LinearLayout row = row(); label(row, label); Chevron leftArrow = new Chevron(); leftArrow.setRotation(180);
        leftArrow.setContentDescription(label + ": previous"); TextView value =
                text(values[current], 14, ACCENT); value.setGravity(Gravity.CENTER);
        // A polite live region makes accessibility services announce the new value after each
        // step.
        value.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Chevron rightArrow = new Chevron(); rightArrow.setContentDescription(label + ": next");
        row.addView(leftArrow, new LinearLayout.LayoutParams(dp(48), dp(48))); row.addView(value, new LinearLayout.LayoutParams(dp(76), dp(48)));
        // The index lives in a one-element array so the click lambda can change it.
        row.addView(rightArrow, new LinearLayout.LayoutParams(dp(48), dp(48))); final int[] index = {current};
        // Stepping left adds length - 1 instead of subtracting 1, which keeps the modulo from
        // going negative; with five values, going left from 0 gives (0 + 4) % 5 = 4.
        View.OnClickListener cycle = view -> { index[0] = (index[0] + (view == leftArrow ? values.length - 1 : 1)) % values.length;
            // The callback gets the new index before the visible text changes.
            changed.accept(index[0]); value.setText(values[index[0]]); };
        // Disabled arrows ignore taps, and the whole row is drawn at 45% opacity.
        for (View arrow : new View[]{leftArrow, rightArrow}) { clickable(arrow); arrow.setOnClickListener(cycle); arrow.setEnabled(enabled); }
        row.setAlpha(enabled ? 1 : .45f); parent.addView(row);
    }

    /** Add a collapsible Gamepad/Game section and return its content container. */
    private LinearLayout section(LinearLayout parent, String title, boolean open, boolean gamepad) {
        LinearLayout row = row(); TextView header = text(title, 21, TEXT);
        header.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        row.addView(header, new LinearLayout.LayoutParams(0, dp(48), 1));
        Chevron chevron = new Chevron(); row.addView(chevron, new LinearLayout.LayoutParams(dp(24), dp(24)));
        // Being focusable in touch mode lets the requestFocus call in the click handler take focus
        // on a touch.
        chevron.setRotation(open ? 90 : 0); clickable(row); row.setFocusableInTouchMode(true); parent.addView(row);
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        content.setVisibility(open ? View.VISIBLE : View.GONE); parent.addView(content);
        // The new state is worked out from the current visibility and saved to the matching field,
        // so the next open() restores it.
        row.setOnClickListener(view -> { row.requestFocus(); boolean expand = content.getVisibility() != View.VISIBLE;
            if (gamepad) gamepadOpen = expand; else gameOpen = expand;
            // The delayed transition on the parent animates the rows below as the content appears
            // or disappears, over the same 160 ms as the chevron rotation.
            TransitionManager.beginDelayedTransition(parent, new AutoTransition().setDuration(160));
            content.setVisibility(expand ? View.VISIBLE : View.GONE);
            chevron.animate().rotation(expand ? 90 : 0).setDuration(160).start(); });
        View divider = new View(activity); divider.setBackgroundColor(0x33777777);
        // -1 is MATCH_PARENT, so the 1 dp divider spans the full width.
        parent.addView(divider, new LinearLayout.LayoutParams(-1, dp(1))); return content;
    }

    /**
     * Dismissing and clearing editor first means the drawer never opens over the toolbar, and the
     * toolbar's poller stops because its owner no longer matches editor.
     */
    void show() { activity.runOnUiThread(() -> { if (editor != null) { editor.dismiss(); editor = null; } open(); }); }

    /** Build and display the in-game settings drawer. */
    private void open() {
        // Does nothing if a drawer already exists or the activity is finishing.
        if (dialog != null || activity.isFinishing()) return;
        // Resets both flags so leftovers from a previous drawer's close cannot affect this one.
        closing = false; suspended = false;
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen) {
            private float startX, startY;
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                // A right-to-left swipe anywhere cancels the gesture and closes
                // the drawer; while closing, all touches are consumed.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX(); startY = event.getY();
                }
                // A leftward move of more than 72 dp with less than 48 dp vertical drift counts as
                // a close swipe.
                if (!closing && event.getActionMasked() == MotionEvent.ACTION_MOVE
                        && event.getX() - startX < -dp(72)
                        && Math.abs(event.getY() - startY) < dp(48)) {
                    // A synthetic cancel goes to the content first so a pressed row or dragged
                    // seek bar drops the gesture before the drawer closes.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel); cancel.recycle();
                    close(false); return true;
                }
                return closing || super.dispatchTouchEvent(event);
            }
        }; Window window = dialog.getWindow(); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window stays non-focusable until after dialog.show() (see the clearFlags call after
        // show) and takes the activity's system UI flags, so those flags are in place before the
        // dialog gains focus.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        FrameLayout root = new FrameLayout(activity); root.setBackgroundColor(Color.TRANSPARENT);
        // Taps on the transparent area beside the panel close the drawer; the panel is clickable
        // so its own taps are consumed and never reach root.
        root.setOnClickListener(view -> close(false)); panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL); panel.setBackground(new DrawerFade()); panel.setClickable(true);
        // The width is the smaller of 420 dp and the screen width minus 40 dp; on a 360 dp wide
        // screen that is 320 dp.
        panel.setElevation(0); int panelWidth = Math.min(dp(420), activity.getResources().getDisplayMetrics().widthPixels - dp(40));
        root.addView(panel, new FrameLayout.LayoutParams(panelWidth, -1, Gravity.LEFT));
        // The 40 dp right padding keeps rows out of the rightmost strip, where DrawerFade fades to
        // clear.
        ScrollView scroll = new ScrollView(activity); scroll.setPadding(0, 0, dp(40), 0); scroll.setClipToPadding(false);
        scroll.setFillViewport(true); panel.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        LinearLayout column = new LinearLayout(activity); column.setPadding(0, dp(16), 0, dp(24));
        // One snapshot feeds every control below, each reading its own index; the selector
        // callbacks and watchExport call state() again to get live values.
        column.setOrientation(LinearLayout.VERTICAL); scroll.addView(column); int[] state = state();
        LinearLayout overlay = section(column, "Gamepad", gamepadOpen, true);
        toggle(overlay, "Show gamepad", 0, state[0] != 0);
        LinearLayout opacityRow = row(); label(opacityRow, "Opacity"); TextView percent = text(state[5] + "%", 14, MUTED);
        opacityRow.addView(percent); overlay.addView(opacityRow); SeekBar opacity = new SeekBar(activity);
        // The bar runs from 0 to 60 and is offset by 20, so opacity spans 20% to 80%; a stored 55%
        // becomes progress 35.
        opacity.setMax(60); opacity.setProgress(state[5] - 20); opacity.setContentDescription("Gamepad opacity");
        opacity.setProgressTintList(ColorStateList.valueOf(ACCENT)); opacity.setThumbTintList(ColorStateList.valueOf(ACCENT));
        LinearLayout.LayoutParams seekLayout = new LinearLayout.LayoutParams(-1, dp(48));
        seekLayout.setMargins(dp(16), -dp(8), dp(16), 0); overlay.addView(opacity, seekLayout);
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // Only user drags send the value during movement, and releasing the bar sends the
                // final value once more.
                percent.setText((value + 20) + "%"); if (user) action(1, value + 20); }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) { action(1, bar.getProgress() + 20); }
        });
        // close(true) marks the drawer as suspended, so the dismiss listener does not also send
        // action -1 after action 2.
        command(overlay, "Edit layout", "Edit", () -> { action(2, 0); close(true); });
        toggle(overlay, "Rumble", 3, state[1] != 0);
        // A fresh state() read means action 8 is sent only when the chosen index differs from the
        // native value; the call itself carries no index.
        choice(overlay, "Face buttons", new String[]{"Position", "Label"}, state[4], true, position -> {
            if (state()[4] != position) action(8, 0); });

        LinearLayout game = section(column, "Game", gameOpen, false);
        toggle(game, "Show FPS", 4, state[2] != 0);
        toggle(game, "V-Sync", 13, state[10] != 0);
        // Like the face-button selector, this sends action 5 without a value, and only when the
        // chosen mode differs from the live native value.
        choice(game, "Mode", new String[]{"Handheld", "Docked"}, state[3], true, mode -> {
            if (state()[3] != mode) action(5, 0); });
        // Heights paired by index with the labels below, where 0 stands for Native; a stored value
        // not in the table selects the last entry, and 900 selects index 2.
        int[] resolutions = {540, 720, 900, 1080, 0}; int resolution = resolutions.length - 1;
        for (int i = 0; i < resolutions.length; i++) if (resolutions[i] == state[6]) resolution = i;
        // The selector is enabled only when state[7] is nonzero, and the same flag chooses the
        // note shown below it; each pick sends action 12 with the height from the table.
        choice(game, "Resolution", new String[]{"540p", "720p", "900p", "1080p", "Native"}, resolution, state[7] != 0,
                selected -> action(12, resolutions[selected])); TextView note = text(state[7] == 0 ?
                "Resolution is managed by this game" : "Restart the game to apply", 12, MUTED);
        note.setPadding(dp(20), 0, dp(20), dp(12)); game.addView(note);
        // After starting the export, watchExport polls until it finishes, then shows the note.
        command(game, "Export save", "Export", () -> { action(6, 0); watchExport(); });
        command(game, "Import save", "Import", () -> { action(7, 0); close(true); });
        // The audio output row is added only when state[9] is nonzero.
        if (state[9] != 0) command(game, "Audio output", "Select", () -> action(9, 0));
        dialog.setContentView(root);
        // Back, Escape, gamepad B, Mode and Menu are consumed on both down and up, so neither
        // event reaches the activity, but the drawer closes only on key up; other keys return
        // false and pass through.
        dialog.setOnKeyListener((prompt, key, event) -> { if (key != KeyEvent.KEYCODE_BACK && key != KeyEvent.KEYCODE_ESCAPE &&
                key != KeyEvent.KEYCODE_BUTTON_B && key != KeyEvent.KEYCODE_BUTTON_MODE && key != KeyEvent.KEYCODE_MENU) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) close(false); return true; });
        // Clearing the fields lets the next show() build a new drawer; action -1 is sent unless
        // close(true) set suspended.
        dialog.setOnDismissListener(prompt -> { dialog = null; panel = null; if (!suspended) action(-1, 0); });
        dialog.show(); window.setLayout(-1, -1); window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The panel starts one full width off-screen and slides in while the root fades in, both
        // over 220 ms.
        panel.setTranslationX(-panelWidth); root.setAlpha(0); root.animate().alpha(1).setDuration(220).start();
        panel.animate().translationX(0).setInterpolator(new DecelerateInterpolator()).setDuration(220).start();
    }

    /** Show the native export note once the export is no longer in progress. */
    private void watchExport() {
        // Polls every 400 ms while state()[8] is 1, and stops without a toast if the drawer has
        // gone away in the meantime.
        if (dialog == null) return; if (state()[8] == 1) { handler.postDelayed(this::watchExport, 400); return; }
        Toast.makeText(activity, exportNote(), Toast.LENGTH_LONG).show();
    }

    /** Present the touch layout editor's buttons with snap and visibility toggles. */
    void showLayoutEditor() {
        // Only one editor can exist; a second request while it is shown does nothing.
        activity.runOnUiThread(() -> { if (editor != null) return; editor = new Dialog(activity,
                android.R.style.Theme_Material_Dialog_NoActionBar); LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setPadding(dp(8), dp(4), dp(8), dp(4)); GradientDrawable background = new GradientDrawable();
            background.setColor(0xf5080808); background.setCornerRadius(dp(12)); column.setBackground(background);
            LinearLayout buttons = new LinearLayout(activity);
            column.addView(buttons);
            // Each button sends its own index to layoutAction: 0 for "-", 1 for "+", 2 Reset, 3
            // Cancel, 4 Save, and Save alone is drawn in the accent color.
            String[] labels = {"-", "+", "Reset", "Cancel", "Save"}; for (int i = 0; i < labels.length; i++) {
                Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
                button.setText(labels[i]); button.setTextColor(i == labels.length - 1 ? ACCENT : TEXT); button.setTextSize(14); button.setAllCaps(false);
                button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(0, 0, 0, 0);
                // The two size buttons get weight 0.55, against 1 for the others.
                buttons.addView(button, new LinearLayout.LayoutParams(0, dp(48), i < 2 ? .55f : 1)); clickable(button);
                button.setContentDescription(i == 0 ? "Smaller buttons" : i == 1 ? "Larger buttons" : labels[i]);
                int index = i; button.setOnClickListener(view -> layoutAction(index)); }
            LinearLayout extras = new LinearLayout(activity); extras.setGravity(Gravity.CENTER_VERTICAL); column.addView(extras);
            Switch grid = new Switch(activity); grid.setText("Grid"); grid.setContentDescription("Snap to grid"); grid.setTextSize(14); grid.setTextColor(TEXT);
            grid.setThumbTintList(ColorStateList.valueOf(ACCENT)); grid.setTrackTintList(new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}}, new int[]{0xff777777, 0xff333333}));
            extras.addView(grid, new LinearLayout.LayoutParams(0, dp(40), 1)); grid.setOnCheckedChangeListener(
                    (view, enabled) -> { if (((layoutState() & 4) != 0) != enabled) layoutAction(5); });
            Button hide = new Button(activity, null, android.R.attr.borderlessButtonStyle); hide.setTextColor(ACCENT); hide.setTextSize(12);
            hide.setMinWidth(0); hide.setMinimumWidth(0); hide.setPadding(0, 0, 0, 0); hide.setAllCaps(false);
            clickable(hide); extras.addView(hide); hide.setOnClickListener(view -> layoutAction(6));
            // On screens at least 560 dp wide, grid and hide move into the button row at indices 3
            // and 4, giving -, +, Reset, Grid, Hide, Cancel, Save, and the second row is dropped.
            boolean wide = activity.getResources().getDisplayMetrics().widthPixels >= dp(560); if (wide) {
                column.removeView(extras); extras.removeView(grid); extras.removeView(hide);
                buttons.addView(grid, 3, new LinearLayout.LayoutParams(dp(96), dp(48)));
                buttons.addView(hide, 4, new LinearLayout.LayoutParams(dp(56), dp(48)));
            } editor.setCancelable(false); editor.setCanceledOnTouchOutside(false); editor.setContentView(column);
            Window window = editor.getWindow(); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Not focusable and not touch-modal, with no dimming, so touches outside the toolbar
            // reach the window underneath.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            // The width is the smaller of 528 dp (wide) or 410 dp and the screen width minus 32
            // dp, and the toolbar sits 52 dp below the top.
            editor.show(); window.setLayout(Math.min(dp(wide ? 528 : 410), activity.getResources().getDisplayMetrics().widthPixels - dp(32)),
                    WindowManager.LayoutParams.WRAP_CONTENT); WindowManager.LayoutParams parameters = window.getAttributes();
            // The captured owner lets the poller stop once editor is replaced or cleared.
            parameters.y = dp(52); window.setAttributes(parameters); final Dialog owner = editor; new Runnable() {
                // state starts at -1 so the first poll updates the views unless layoutState itself
                // returns -1.
                int state = -1; @Override public void run() { if (editor != owner) return; int current = layoutState();
                    // The views change only when the native bits change: bit 4 sets the grid
                    // switch, bit 8 picks Show or Hide, and bit 0x40000 enables the hide button.
                    if (current != state) { state = current; grid.setChecked((current & 4) != 0);
                        hide.setText((current & 8) != 0 ? "Show" : "Hide");
                        hide.setEnabled((current & 0x40000) != 0); }
                    // run() is called once right away, and then it reposts itself every 100 ms.
                    handler.postDelayed(this, 100); } }.run(); });
    }

    /** Let the native editor ask the user whether to keep layout changes. */
    void confirmLayoutChanges() {
        // Save sends layoutChoice(1), Discard sends 2, and both Keep editing and cancelling the
        // dialog send 0.
        activity.runOnUiThread(() -> { AlertDialog dialog = new AlertDialog.Builder(activity,
                    android.R.style.Theme_Material_Dialog_Alert).setTitle("Save layout changes?")
                    .setMessage("Keep your new button positions and sizes?")
                    .setPositiveButton("Save", (prompt, which) -> layoutChoice(1))
                    .setNegativeButton("Discard", (prompt, which) -> layoutChoice(2))
                    .setNeutralButton("Keep editing", (prompt, which) -> layoutChoice(0))
                    .setOnCancelListener(prompt -> layoutChoice(0)).create();
                // The same non-focusable-until-shown order as the drawer, with the activity's
                // system UI flags copied before show().
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
                // The dialog's buttons exist only once it is shown, so they are colored in the
                // show listener.
                dialog.setOnShowListener(prompt -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ACCENT);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(MUTED);
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(TEXT); }); dialog.show();
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); });
    }

    void close(boolean keepEmulatorRunning) {
        // Does nothing without a drawer or while one is already closing; suspended is read later
        // by the dismiss listener.
        if (dialog == null || closing) return; closing = true; suspended = keepEmulatorRunning;
        // The panel slides left by its own width over 200 ms, and the dismiss at the end checks
        // for null in case the drawer was dismissed during the animation.
        panel.animate().translationX(-panel.getWidth()).setInterpolator(new DecelerateInterpolator())
                .setDuration(200).withEndAction(() -> { if (dialog != null) dialog.dismiss(); }).start();
        // The whole window fades out alongside the slide.
        dialog.getWindow().getDecorView().animate().alpha(0).setDuration(200).start();
    }

    /** Open the drawer when a left-to-right swipe starts at the left screen edge. */
    boolean touch(MotionEvent event) {
        // A touch counts as an edge start only if it goes down within 24 dp of the left side.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { edge = event.getX() < dp(24); downX = event.getX(); downY = event.getY(); }
        // A rightward move of more than 48 dp with less than 48 dp vertical drift reports action
        // -2 once, and clearing edge stops it repeating during the same gesture.
        if (edge && event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getX() - downX > dp(48)
                && Math.abs(event.getY() - downY) < dp(48)) { edge = false; action(-2, 0); return true; }
        // Lifting or cancelling ends the candidate swipe, and the method returns false for every
        // event it does not claim.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP) edge = false;
        return false;
    }

    /** Fades from opaque black at the left edge to clear at the right edge. */
    private static final class DrawerFade extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        /**
         * The gradient uses absolute coordinates, so it is rebuilt whenever the bounds change:
         * almost opaque until about 64% of the width, then falling quickly to fully clear at the
         * right edge.
         */
        @Override protected void onBoundsChange(Rect bounds) {
            paint.setShader(new LinearGradient(bounds.left, 0, bounds.right, 0, new int[]{
                0xff000000, 0xfc000000, 0xf4000000, 0xd8000000, 0x70000000, 0x00000000
            }, new float[]{0f, .35f, .64f, .78f, .9f, 1f}, Shader.TileMode.CLAMP));
        }
        @Override public void draw(Canvas canvas) { canvas.drawRect(getBounds(), paint); }
        @Override public void setAlpha(int value) { paint.setAlpha(value); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        /**
         * Reports translucent because most of the gradient is partly transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Native calls: state() gives the drawer's indexed values, action sends drawer events,
     * layoutAction and layoutState drive the layout editor, exportNote gives the toast text, and
     * layoutChoice answers the save prompt.
     */
    private static native int[] state();
    private static native void action(int id, int value);
    private static native void layoutAction(int action);
    private static native int layoutState();
    private static native String exportNote();
    private static native void layoutChoice(int choice);
}
