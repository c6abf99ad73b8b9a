/*
 * Tests readKeyboard in GameActivity and KeyboardExternalActivity. The call shows a text prompt,
 * blocks its caller until a button is pressed, and returns the text as UTF-8 bytes, or null on
 * Cancel. Because it blocks, ask runs it on a new thread and waits for the dialog. answer clicks a
 * button, runs the main looper and collects the result with a timeout. The two activities take
 * their text arguments in different positions, as each test's expectations show.
 */
package org.selvevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameKeyboardTest {
    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Calls readKeyboard from another thread, as the engine does, and waits for its prompt. */
    private static FutureTask<byte[]> ask(Callable<byte[]> call) throws Exception {
        // Clears any earlier dialog so the wait below sees only this call's prompt.
        ShadowAlertDialog.reset();
        FutureTask<byte[]> task = new FutureTask<>(call);
        new Thread(task).start();
        // The call waits on the main thread's prompt, so it runs on its own thread while this
        // thread keeps running the looper.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return task;
    }

    private static EditText field(AlertDialog prompt) {
        return (EditText) Host.find(prompt.getWindow().getDecorView(),
                view -> view instanceof EditText);
    }

    private static byte[] answer(FutureTask<byte[]> task, int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle(0);
        // The five-second limit turns a lost answer into a failure rather than a hang.
        return task.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void gameActivityReturnsTheTypedTextOrNullOnCancel() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        FutureTask<byte[]> task = ask(() -> game.readKeyboard(utf8("Name"), utf8("Who?"),
                utf8("hint"), utf8(""), 0, 20));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Name", shadowOf(prompt).getTitle().toString());
        // Non-ASCII text checks that the answer survives the round trip through UTF-8.
        field(prompt).setText("Zoë 東京");
        assertArrayEquals(utf8("Zoë 東京"), answer(task, AlertDialog.BUTTON_POSITIVE));
        // Null title, message and hint are accepted, and Cancel yields null.
        task = ask(() -> game.readKeyboard(null, null, null, utf8("x"), 0, 0));
        assertNull(answer(task, AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void okStaysDisabledBelowTheMinimum() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // "ab" is the initial text and 3 the minimum length. Two characters keep OK disabled, and
        // appending "c" reaches 3 and enables it.
        FutureTask<byte[]> task = ask(() -> game.readKeyboard(null, null, null, utf8("ab"), 3, 8));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(prompt.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        field(prompt).append("c");
        assertTrue(prompt.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertArrayEquals(utf8("abc"), answer(task, AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void aCallOnTheMainThreadOrWhilePausedReturnsNull() throws Exception {
        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class).setup();
        // On the main thread the call returns null at once rather than blocking there.
        assertNull(controller.get().readKeyboard(null, null, null, null, 0, 0));
        // Once the activity is paused, a call from another thread also returns null and shows no
        // prompt.
        controller.pause();
        FutureTask<byte[]> task = new FutureTask<>(
                () -> controller.get().readKeyboard(null, null, null, null, 0, 0));
        new Thread(task).start();
        Host.await(task::isDone);
        assertNull(task.get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void externalActivityOpensThePromptWithTheInitialTextAndMaximum() throws Exception {
        KeyboardExternalActivity external =
                Robolectric.buildActivity(KeyboardExternalActivity.class).setup().get();
        FutureTask<byte[]> task = ask(() -> external.readKeyboard(utf8("Ada"),
                utf8("Your name"), utf8("Done"), utf8("Back"), 8, 1));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = field(prompt);
        assertEquals("Ada", field.getText().toString());
        assertEquals("Your name", shadowOf(prompt).getMessage().toString());
        assertTrue(prompt.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        field.setText("Ada Lovelace");
        assertEquals("Ada Love", field.getText().toString());
        assertArrayEquals(utf8("Ada Love"), answer(task, AlertDialog.BUTTON_POSITIVE));
    }
}
