/*
 * Tests GameActivity's in-game drawer, opened by openGameMenu or by a swipe from the left edge.
 * The drawer shows engine state and sends changes and commands as action(code, 0) calls. Closing
 * it resumes the engine with action(-1, 0); Edit layout and Import save close it without that
 * call. It also covers the layout editor's codes and the confirm prompt's choices. Each test
 * starts a fresh activity, drawer() opens the menu with its Game section expanded, and calls are
 * checked by counting exact lines in the engine log.
 */
package org.selvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {
    private GameActivity game;

    @Before
    public void start() {
        // A fresh activity per test keeps the engine log and drawer state from leaking between
        // tests.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** The drawer, as the engine opens it, with its Game section expanded. */
    private Dialog drawer() {
        game.openGameMenu();
        Dialog drawer = ShadowDialog.getLatestDialog();
        assertTrue(drawer.isShowing());
        // Host.row finds only visible views, so a missing "Show FPS" row means the Game section is
        // collapsed. Its header is clicked only then.
        if (Host.row(drawer, "Show FPS") == null) Host.row(drawer, "Game").performClick();
        return drawer;
    }

    private static boolean checked(Dialog drawer, String label) {
        // In a toggle row, child 0 holds the label and child 1 the Switch.
        return ((Switch) ((ViewGroup) Host.row(drawer, label)).getChildAt(1)).isChecked();
    }

    private static int count(String call) {
        return Collections.frequency(Host.engine(), call);
    }

    @Test
    public void aSwipeFromTheLeftEdgeAsksTheEngineForTheMenu() {
        // A touch starting 5 px from the left edge and moving right is consumed and asks for the
        // menu with action(-2, 0). One starting at 60 px is not consumed and sends nothing, so the
        // log holds a single call.
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 200));
        assertTrue(game.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 210)));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 210));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 200));
        assertFalse(game.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 210)));
        assertEquals(List.of("action(-2, 0)"), Host.engine());
    }

    @Test
    public void theDrawerShowsTheEngineStateAndSendsChanges() {
        Dialog drawer = drawer();
        // These labels reflect the engine state, for example opacity 50%, Handheld mode and 720p
        // resolution.
        for (String text : new String[] {"Gamepad", "Opacity", "50%", "Edit layout", "Face buttons",
                "Position", "Game", "Mode", "Handheld", "Resolution", "720p",
                "Restart the game to apply", "Export save", "Import save"}) {
            assertNotNull(text, Host.row(drawer, text));
        }
        assertNull("Audio output needs state[9]", Host.row(drawer, "Audio output"));
        assertTrue(checked(drawer, "Show gamepad") && checked(drawer, "Rumble")
                && checked(drawer, "V-Sync") && !checked(drawer, "Show FPS"));
        Host.row(drawer, "Show gamepad").performClick();
        ((ViewGroup) Host.row(drawer, "Handheld")).getChildAt(3).performClick();
        assertNotNull(Host.row(drawer, "Docked"));
        assertTrue(Host.engine().containsAll(List.of("action(0, 0)", "action(5, 0)")));
        // After Back and 500 ms for the close, reopening shows the changed state rather than the
        // initial one.
        drawer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle(500);
        drawer = drawer();
        assertFalse(checked(drawer, "Show gamepad"));
        assertNotNull(Host.row(drawer, "Docked"));
    }

    @Test
    public void theDrawerClosesAndResumesTheEngine() {
        List<Runnable> closers = new ArrayList<>();
        // Each key is consumed on key down without closing the drawer; it closes on key up.
        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE,
                KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_MODE, KeyEvent.KEYCODE_MENU}) {
            closers.add(() -> {
                Dialog drawer = ShadowDialog.getLatestDialog();
                assertTrue(drawer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
                assertTrue(drawer.isShowing());
                drawer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            });
        }
        // A leftward swipe across the drawer closes it.
        closers.add(() -> {
            Dialog drawer = ShadowDialog.getLatestDialog();
            drawer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 250, 100));
            drawer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 110));
        });
        // Clicking the dialog's content view also closes it.
        closers.add(() -> Host.content(ShadowDialog.getLatestDialog()).performClick());
        for (Runnable close : closers) {
            Dialog drawer = drawer();
            close.run();
            Host.idle(500);
            assertFalse(drawer.isShowing());
        }
        // Each of the seven ways of closing resumes the engine exactly once.
        assertEquals(closers.size(), count("action(-1, 0)"));
        Host.row(drawer(), "Import save").performClick();
        Host.idle(500);
        assertEquals(1, count("action(7, 0)"));
        assertEquals("Import save keeps the engine suspended", closers.size(),
                count("action(-1, 0)"));
    }

    @Test
    public void exportSaveToastsTheEngineNoteOnceTheExportEnds() {
        // Export sends action 6, but the toast with the engine's note appears only after the
        // looper advances, not at once.
        Host.row(drawer(), "Export save").performClick();
        assertEquals(1, count("action(6, 0)"));
        assertNull(ShadowToast.getLatestToast());
        Host.idle(400);
        assertEquals("Save exported. Exports done: 1.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editLayoutSuspendsTheGameAndTheEditorSendsItsCodes() {
        Dialog drawer = drawer();
        Host.row(drawer, "Edit layout").performClick();
        Host.idle(500);
        assertFalse(drawer.isShowing());
        // Edit layout closes the drawer with action 2 and sends no resume.
        assertEquals("action(2, 0)", Host.last(0));
        assertEquals(0, count("action(-1, 0)"));
        game.openLayoutEditor();
        Dialog editor = ShadowDialog.getLatestDialog();
        View panel = editor.getWindow().getDecorView();
        Switch grid = (Switch) Host.text(panel, "Grid");
        TextView hide = Host.text(panel, "Hide");
        // At first Hide is enabled and Grid is off.
        assertTrue(hide.isEnabled() && !grid.isChecked());
        grid.performClick();
        hide.performClick();
        Host.idle(100);
        assertTrue(grid.isChecked());
        assertEquals("Show", hide.getText().toString());
        // Tracing the clicks gives Grid 5, Hide 6, "-" 0, "+" 1, Reset 2, Cancel 3 and Save 4,
        // which is the expected list below.
        for (String label : new String[] {"-", "+", "Reset"}) Host.text(panel, label).performClick();
        Host.idle(100);
        // After Reset the toggle reads Hide again.
        assertEquals("Hide", hide.getText().toString());
        Host.text(panel, "Cancel").performClick();
        Host.idle(100);
        assertFalse("no control is selected once editing ends", hide.isEnabled());
        Host.text(panel, "Save").performClick();
        List<String> sent = new ArrayList<>();
        for (String call : Host.engine()) if (call.startsWith("layoutAction")) sent.add(call);
        assertEquals(List.of("layoutAction(5)", "layoutAction(6)", "layoutAction(0)",
                "layoutAction(1)", "layoutAction(2)", "layoutAction(3)", "layoutAction(4)"), sent);
    }

    @Test
    public void theConfirmPromptAnswersWithTheChoice() {
        // 0 stands for cancelling the prompt. Positive answers 1, negative 2, and both neutral and
        // cancel answer 0.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL, 0}) {
            game.confirmLayoutChanges();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            if (button == 0) prompt.cancel(); else prompt.getButton(button).performClick();
            Host.idle(0);
        }
        assertEquals(List.of("layoutChoice(1)", "layoutChoice(2)", "layoutChoice(0)",
                "layoutChoice(0)"), Host.engine());
    }
}
