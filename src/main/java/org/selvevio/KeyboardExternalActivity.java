/*
 * Activity that hosts a GameKeyboard: readKeyboard turns UTF-8 byte arrays into strings for
 * keyboard.read, and the lifecycle callbacks pause the keyboard whenever the activity is not in
 * the foreground.
 */
package org.selvevio;

import java.nio.charset.StandardCharsets;

public final class KeyboardExternalActivity extends ExternalActivity {
    private final GameKeyboard keyboard = new GameKeyboard(this);

    private static String text(byte[] bytes) {
        // Null input becomes an empty string.
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    public byte[] readKeyboard(byte[] initial, byte[] message,
            byte[] okText, byte[] cancelText, int maximumLength, int utf8Mode) {
        // Only message, initial and maximumLength are passed on; the other arguments to
        // keyboard.read are fixed.
        return keyboard.read("", text(message), "", text(initial), 0, maximumLength);
    }

    @Override protected void onResume() { super.onResume(); keyboard.pause(false); }
    /**
     * The keyboard is paused before the activity's own pause and destroy steps run.
     */
    @Override protected void onPause() { keyboard.pause(true); super.onPause(); }
    @Override protected void onDestroy() { keyboard.pause(true); super.onDestroy(); }
}
