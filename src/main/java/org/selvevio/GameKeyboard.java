/*
 * Shows a blocking single-line text prompt for a background thread. read posts the dialog build to
 * the UI thread, then waits on a latch that the dialog's dismiss listener, or any early exit,
 * counts down; only the OK button stores the entered text. pause, driven by the activity
 * lifecycle, refuses new prompts while paused and dismisses an open one, which releases the
 * waiting thread with a null result.
 */
package org.selvevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

final class GameKeyboard {
    private static final class Request {
        final CountDownLatch done = new CountDownLatch(1);
        byte[] result;
    }

    private final Activity activity;
    private AlertDialog dialog;
    /**
     * Starts paused, so prompts are refused until the first resume.
     */
    private boolean paused = true;

    GameKeyboard(Activity activity) { this.activity = activity; }

    void pause(boolean paused) {
        this.paused = paused;
        if (paused && dialog != null) dialog.dismiss();
    }

    byte[] read(String title, String message, String hint, String initialText,
            int minimumLength, int maximumLength) {
        // On the main thread, waiting on the latch would block the very thread that must show the
        // dialog, so null is returned at once.
        if (Looper.myLooper() == Looper.getMainLooper()) return null;
        // A non-positive maximum means the cap of 1002, and larger values are clamped to it: 5000
        // becomes 1002 and 0 becomes 1002.
        final int maximum = maximumLength > 0
                ? Math.min(maximumLength, 1002) : 1002;
        final int minimum = Math.max(0, minimumLength);
        // For example, minimum 10 with maximum 5 can never be met, so null is returned without a
        // dialog.
        if (minimum > maximum) return null;
        Request request = new Request();
        activity.runOnUiThread(() -> {
            // Only one prompt may be open at a time; a second concurrent read returns null.
            if (paused || dialog != null || activity.isFinishing() || activity.isDestroyed()) {
                request.done.countDown();
                return;
            }
            try {
                EditText field = new EditText(activity);
                field.setSingleLine(true);
                field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
                field.setHint(hint);
                field.setText(initialText);
                field.setSelection(field.length());

                // Only OK sets result; cancel, back or an outside tap dismiss the dialog with
                // result still null.
                AlertDialog input = new AlertDialog.Builder(activity)
                        .setTitle(title.isEmpty() ? "Input" : title)
                        .setMessage(message.isEmpty() ? null : message)
                        .setView(field)
                        .setPositiveButton(android.R.string.ok, (prompt, which) ->
                                request.result = field.getText().toString()
                                        .getBytes(StandardCharsets.UTF_8))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                input.setOnDismissListener(prompt -> {
                    // The identity check keeps the dismissal of an older dialog from clearing a
                    // newer one.
                    if (dialog == input) dialog = null;
                    request.done.countDown();
                });
                dialog = input;
                input.show();
                input.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                // OK stays disabled until the text reaches the minimum length, and is rechecked on
                // every edit.
                Runnable validate = () -> input.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(field.length() >= minimum);
                validate.run();
                field.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence value, int start, int count,
                            int after) {}
                    @Override public void onTextChanged(CharSequence value, int start, int before,
                            int count) {
                        validate.run();
                    }
                    @Override public void afterTextChanged(Editable value) {}
                });
                field.setOnEditorActionListener((view, action, event) -> {
                    if (action != EditorInfo.IME_ACTION_DONE) return false;
                    // Done on the soft keyboard acts like OK only when the length is enough; the
                    // event is consumed either way.
                    if (field.length() >= minimum)
                        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                });
                field.requestFocus();
            } catch (RuntimeException error) {
                // Building or showing the dialog failed; release the waiting caller.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                request.done.countDown();
            }
        });
        boolean interrupted = false;
        // Interrupts do not end the wait; the flag is restored after the latch opens.
        while (true) {
            try {
                request.done.await();
                break;
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        return request.result;
    }
}
