/*
 * Tests how KeyboardExternalActivity uses an external display. Adding a display gives the engine a
 * surface and shows a pad dialog on the phone, and removing it cancels touch, clears the surface
 * and resets audio. At the default SDK level the pad is "OriginalPad", which forwards raw touches
 * and draws overlay and menu images fetched from the engine. When the activity is built at SDK
 * level R the pad is "Pad", which maps touch regions to a button mask and stick values. The last
 * test checks how OverlayTheme.read filters a tab-separated theme by layout id.
 */
package org.selvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExternalActivityTest {
    /**
     * Sends one single-pointer touch at (x, y) and returns whether the view consumed it.
     */
    private static boolean touch(View pad, int action, float x, float y) {
        return pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A complete Back press: key down, then key up.
     */
    private static void back(Dialog pad) {
        pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theDisplayGetsTheGameAndItsLossReleasesThePadSurfaceAndAudio() throws Exception {
        Robolectric.buildActivity(KeyboardExternalActivity.class).setup();
        // No pad exists before an external display is added.
        assertNull(Host.phonePad());
        int display = Host.addExternalDisplay();
        assertTrue(Host.engine().contains("externalSurface(surface)"));
        assertNotNull(Host.phonePad());
        // Records the log size so that exactly the calls caused by the removal can be compared.
        int before = Host.engine().size();
        ShadowDisplayManager.removeDisplay(display);
        Host.idle(0);
        assertNull(Host.phonePad());
        Host.await(() -> Host.engine().contains("externalAudio(0)"));
        // Removing the display logs, in this order: touch action 3 (MotionEvent.ACTION_CANCEL) at
        // 0,0, a null surface, then audio device 0.
        assertEquals(List.of("externalTouch(3, 0.0, 0.0)", "externalSurface(null)",
                "externalAudio(0)"), Host.engine().subList(before, Host.engine().size()));
    }

    @Test
    public void theThemedPadDrawsTheEngineStateAndHandsItInput() throws Exception {
        // Both the tablet and phone layouts of the bundled theme must cover 16 distinct controls.
        for (String id : new String[] {"tablet", "phone"}) {
            Set<String> controls = new HashSet<>();
            for (OverlayTheme.Sprite sprite : OverlayTheme.read(new InputStreamReader(
                    RuntimeEnvironment.getApplication().getAssets().open("overlay/theme.tsv"),
                    StandardCharsets.UTF_8), id).sprites) {
                controls.add(sprite.control);
            }
            assertEquals(16, controls.size());
        }
        Robolectric.buildActivity(KeyboardExternalActivity.class).setup();
        Host.addExternalDisplay();
        Dialog dialog = Host.phonePad();
        View pad = Host.content(dialog);
        // At the default SDK level the activity builds the themed pad.
        assertEquals("OriginalPad", pad.getClass().getSimpleName());
        assertTrue(touch(pad, MotionEvent.ACTION_DOWN, 10, 20));
        // The themed pad forwards the raw action (0 is ACTION_DOWN) and the raw coordinates.
        assertEquals("externalTouch(0, 10.0, 20.0)", Host.last(0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(),
                Bitmap.Config.ARGB_8888));
        // Drawing requests the overlay at the pad's size in pixels.
        pad.draw(canvas);
        assertTrue(Host.engine().contains(
                "externalOverlay(" + pad.getWidth() + ", " + pad.getHeight() + ")"));
        back(dialog);
        // Back is sent as an input with an empty mask and the menu flag set.
        assertEquals("externalInput(0x0, 0, 0, 0, 0, true)", Host.last(0));
        pad.draw(canvas);
        // While the menu is up, a draw fetches menu pixels sized to the pad. After the touch is
        // lifted, the next draw ends with externalMenuState().
        assertTrue(Host.last(0).startsWith("externalMenuPixels(" + pad.getWidth()));
        touch(pad, MotionEvent.ACTION_UP, 10, 20);
        pad.draw(canvas);
        assertEquals("externalMenuState()", Host.last(0));
        KeyEvent key = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0,
                0, 0, 0, InputDevice.SOURCE_GAMEPAD);
        assertTrue(dialog.dispatchKeyEvent(key));
        // Gamepad keys pressed on the dialog reach the engine as keycode and action: 96 is
        // KEYCODE_BUTTON_A and 0 is ACTION_DOWN.
        assertEquals("externalControllerKey(96, 0)", Host.last(0));
        MotionEvent motion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
        motion.setSource(InputDevice.SOURCE_JOYSTICK);
        assertTrue(dialog.dispatchGenericMotionEvent(motion));
        assertTrue(Host.last(0).startsWith("externalControllerMotion("));
    }

    @Test
    public void theDrawnPadSendsTheWholePadState() throws Exception {
        // SDK_INT is lowered to R only while the activity is built, so it chooses the drawn pad.
        // finally restores the level even if setup throws, so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            Robolectric.buildActivity(KeyboardExternalActivity.class).setup();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT",
                    Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        Host.addExternalDisplay();
        Dialog dialog = Host.phonePad();
        View pad = Host.content(dialog);
        assertEquals("Pad", pad.getClass().getSimpleName());
        float width = pad.getWidth(), height = pad.getHeight();
        // range is 10.56% of the pad's shorter side, and the moves below are fractions or
        // multiples of it.
        float range = Math.min(width, height) * 0.1056f;
        touch(pad, MotionEvent.ACTION_DOWN, 0.88f * width, 0.62f * height);
        // A touch at 88% of the width and 62% of the height presses A, which is bit 0x1 of the
        // mask.
        assertEquals("A", "externalInput(0x1, 0, 0, 0, 0, false)", Host.last(0));
        touch(pad, MotionEvent.ACTION_UP, 0.88f * width, 0.62f * height);
        assertEquals("externalInput(0x0, 0, 0, 0, 0, false)", Host.last(0));
        touch(pad, MotionEvent.ACTION_DOWN, 0.25f * width, 0.76f * height);
        touch(pad, MotionEvent.ACTION_MOVE, 0.25f * width + range / 2, 0.76f * height + range / 2);
        // Half a range down and right from the d-pad point sets mask 0xc000, two direction bits at
        // once.
        assertEquals("down and right", "externalInput(0xc000, 0, 0, 0, 0, false)",
                Host.last(0));
        touch(pad, MotionEvent.ACTION_UP, 0.25f * width, 0.76f * height);
        touch(pad, MotionEvent.ACTION_DOWN, 0.11f * width, 0.57f * height);
        touch(pad, MotionEvent.ACTION_MOVE, 0.11f * width + 2 * range, 0.57f * height);
        // Two ranges to the right is past the stick's reach, so x saturates at 32767 and the mask
        // stays empty.
        assertEquals("left stick right", "externalInput(0x0, 32767, 0, 0, 0, false)",
                Host.last(0));
        touch(pad, MotionEvent.ACTION_UP, 0.11f * width, 0.57f * height);
        touch(pad, MotionEvent.ACTION_DOWN, 0.5f * width, 0.1f * height);
        // A top-centre touch sends the menu flag. Another call follows it, so the test reads
        // Host.last(1).
        assertEquals("MENU", "externalInput(0x0, 0, 0, 0, 0, true)", Host.last(1));
        touch(pad, MotionEvent.ACTION_UP, 0.5f * width, 0.1f * height);
        back(dialog);
        assertEquals("Back", "externalInput(0x0, 0, 0, 0, 0, true)", Host.last(0));
        // A touch at mid-width, 27% of the height, opens the picker titled "Audio output".
        touch(pad, MotionEvent.ACTION_DOWN, 0.5f * width, 0.27f * height);
        Host.idle(0);
        assertEquals("Audio output",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void anOverlayThemeKeepsOnlyItsOwnLinesAndNeedsItsLayout() throws Exception {
        // An alpha line, one layout line for "phone" and two sprite lines are given; each sprite
        // line carries its layout id in the second field. read keeps alpha, the design height from
        // the matching layout, and only the sprites with that id.
        String lines = "alpha\t0.5\n"
                + "layout\tphone\t1280\t720\tatlas.png\t0.5\t40\n"
                + "sprite\tphone\ta\t-\tidle\t0\t0\t64\t64\t-64\t-64\n"
                + "sprite\ttablet\tb\t-\tidle\t64\t0\t64\t64\t-64\t-64\n";
        OverlayTheme phone = OverlayTheme.read(new StringReader(lines), "phone");
        assertEquals(0.5f, phone.alpha, 0);
        assertEquals(720, phone.designHeight, 0);
        assertEquals(1, phone.sprites.size());
        assertEquals("a", phone.sprites.get(0).control);
        // "tablet" has a sprite but no layout line, and "PHONE" differs from "phone" only in case.
        // Both throw IOException naming the id, so a layout line is required and ids must match
        // exactly.
        for (String id : new String[] {"tablet", "PHONE"}) {
            try {
                OverlayTheme.read(new StringReader(lines), id);
                fail(id);
            } catch (IOException expected) {
                assertEquals("Missing overlay theme layout: " + id, expected.getMessage());
            }
        }
    }
}
