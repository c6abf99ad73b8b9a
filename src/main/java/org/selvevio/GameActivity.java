/*
 * Adds a text prompt to the game activity: readKeyboard turns the UTF-8 byte arguments into
 * strings, treating null as empty, and returns the typed text as UTF-8 bytes or null. Prompts are
 * allowed only between onResume and onPause.
 */
package org.selvevio;

import java.nio.charset.StandardCharsets;

public class GameActivity extends DrawerActivity {
    private final GameKeyboard keyboard = new GameKeyboard(this);

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    public byte[] readKeyboard(byte[] title, byte[] message, byte[] hint,
            byte[] initialText, int min, int max) {
        return keyboard.read(text(title), text(message), text(hint),
                text(initialText), min, max);
    }

    @Override protected void onResume() {
        super.onResume(); keyboard.pause(false);
    }

    @Override protected void onPause() {
        keyboard.pause(true); super.onPause();
    }

    @Override protected void onDestroy() {
        keyboard.pause(true); super.onDestroy();
    }
}
