/*
 * Tests DataImportActivity, which imports an .obb expansion file picked through the document
 * picker. pick presses the import button and checks that request code 40 with ACTION_OPEN_DOCUMENT
 * was started, then returns the file's URI as the result. A matching file disables the button and
 * makes Back do nothing until the import ends; the activity then finishes, starts GameActivity and
 * writes a marker. A changed or shortened file shows a failure dialog, re-enables the button and
 * writes no marker. LaunchTest.obbInfo supplies the file name and the values expected in the
 * engine log.
 */
package org.selvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DataImportTest {
    /**
     * Created on the first pick and reused afterwards, so one test can pick several files on the
     * same screen.
     */
    private DataImportActivity screen;
    private Button button;

    /** Opens the import screen, presses its button and picks file in the document picker. */
    private void pick(File file) {
        if (screen == null) {
            screen = Robolectric.buildActivity(DataImportActivity.class,
                    new Intent(Intent.ACTION_MAIN)).setup().get();
            button = (Button) Host.text(screen.getWindow().getDecorView(),
                    "Import game data (.obb)");
        }
        // The button must be enabled before each pick; after a failed import this proves it came
        // back.
        assertTrue(button.isEnabled());
        button.performClick();
        ShadowActivity.IntentForResult picker =
                shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(40, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
    }

    @Test
    public void importingTheExpansionFileStartsTheGame() throws Exception {
        // info[0] is the stub's file name. info[1] must be the marker's first line, and info[2]
        // appears both in the extract call and as the count of bytes read.
        String[] info = LaunchTest.obbInfo();
        pick(new File("stubs", info[0]));
        // The button stays disabled while the import runs.
        assertFalse(button.isEnabled());
        screen.onBackPressed();
        assertFalse("Back is ignored while the import runs", screen.isFinishing());
        // The activity finishes by itself once the background import succeeds.
        Host.await(screen::isFinishing);
        assertEquals(GameActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(info[1], Files.readAllLines(LaunchTest.marker().toPath()).get(0));
        assertTrue(Host.engine().get(0).startsWith("extract("));
        assertTrue(Host.engine().get(0).endsWith(info[1] + ", " + info[2] + ") read "
                + info[2] + " bytes: true"));
    }

    @Test
    public void aWrongOrShortFileShowsTheFailureAndTheButtonWorksAgain() throws Exception {
        // Two bad inputs are tried: the same length with one bit flipped in the middle byte, and
        // the good content minus its last byte.
        byte[] good = Files.readAllBytes(new File("stubs", LaunchTest.obbInfo()[0]).toPath());
        byte[] other = good.clone();
        other[other.length / 2] ^= 1;
        for (byte[] content : new byte[][] {other, Arrays.copyOf(good, good.length - 1)}) {
            File file = File.createTempFile("picked", ".obb");
            Files.write(file.toPath(), content);
            pick(file);
            // The failure dialog appears only after the background work ends, so the main looper
            // is run until it shows.
            Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("The file does not match this game version, is incomplete or cannot be "
                    + "read.", shadowOf(failure).getMessage().toString());
            failure.dismiss();
            // Clears the latest dialog so the next iteration waits for a fresh failure and not
            // this one.
            ShadowAlertDialog.reset();
            assertTrue(button.isEnabled());
            assertFalse(screen.isFinishing());
            assertFalse(LaunchTest.marker().exists());
        }
        // Each bad file produced exactly one extract call, reporting the bytes it read (full
        // length, then one less) and false.
        assertEquals(2, Host.engine().size());
        assertTrue(Host.engine().get(0).endsWith(" read " + good.length + " bytes: false"));
        assertTrue(Host.engine().get(1).endsWith(" read " + (good.length - 1) + " bytes: false"));
    }
}
