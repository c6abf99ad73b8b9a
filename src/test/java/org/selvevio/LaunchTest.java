/*
 * Robolectric tests of the app's launcher entries, each of which opens the data-import screen.
 * That screen either stays open or starts a game activity and finishes, depending on whether
 * expansion data is ready. The data counts as ready when a marker in the external files folder
 * holds the digest from obb-info.txt, or when the named expansion file exists in the OBB folder.
 * The helpers read that asset, locate the marker and drive one launch, so each test only arranges
 * the files and checks what was started.
 */
package org.selvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** The three lines of assets/obb-info.txt: expansion file name, digest, byte count. */
    static String[] obbInfo() throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(RuntimeEnvironment
                .getApplication().getAssets().open("obb-info.txt"), StandardCharsets.US_ASCII))) {
            // The three readLine calls run in order, so index 0 is the file name, 1 the digest and
            // 2 the byte count; a missing line comes back as null.
            return new String[] {reader.readLine(), reader.readLine(), reader.readLine()};
        }
    }

    static File marker() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ".obb-ready");
    }

    /** Starts one launcher entry as the home screen does; returns what it started, or null. */
    private static Intent launch(ResolveInfo entry) {
        // The intent names the entry's own component, so an alias entry arrives under its alias
        // name even though the screen is always built as DataImportActivity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        DataImportActivity screen =
                Robolectric.buildActivity(DataImportActivity.class, intent).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Handing off and finishing must go together: a screen that starts the game must finish,
        // and one that stays must start nothing.
        assertEquals(next != null, screen.isFinishing());
        return next;
    }

    private static List<ResolveInfo> entries() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("org.selvevio");
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(home, 0);
        // Exactly two entries are expected: DataImportActivity itself and one alias of it.
        assertEquals(2, entries.size());
        return entries;
    }

    @Test
    public void eachLauncherEntryStartsItsGameActivityOnceDataIsReady() throws Exception {
        // The marker holds the current digest plus a newline, which makes the data count as ready
        // for every entry below.
        Files.write(marker().toPath(), (obbInfo()[1] + "\n").getBytes(StandardCharsets.US_ASCII));
        for (ResolveInfo entry : entries()) {
            Intent next = launch(entry);
            // The entry not named DataImportActivity is the alias, and it leads to
            // KeyboardExternalActivity instead of GameActivity.
            boolean alias = !entry.activityInfo.name.equals(DataImportActivity.class.getName());
            Class<? extends DrawerActivity> game =
                    alias ? KeyboardExternalActivity.class : GameActivity.class;
            assertEquals(game.getName(), next.getComponent().getClassName());
            // Running the full lifecycle checks that the game activity can be created, paused and
            // destroyed under Robolectric.
            Robolectric.buildActivity(game, next).setup().pause().stop().destroy();
        }
    }

    @Test
    public void importScreenStaysUntilTheDataIsReady() throws Exception {
        ResolveInfo entry = entries().get(0);
        // There is no marker and no OBB file yet, so nothing is started.
        assertNull(launch(entry));
        // A marker of another version's data does not count.
        Files.write(marker().toPath(), "0\n".getBytes(StandardCharsets.US_ASCII));
        assertNull(launch(entry));
        // A readable expansion file in the OBB folder does. The host makes that folder.
        File obb = new File(ShadowEnvironment.addExternalDir("sdcard"), "Android/obb/org.selvevio");
        assertTrue(obb.mkdirs());
        // This checks that the app's OBB folder is the one just made, so the file created next
        // lands where the app looks.
        assertEquals(obb, RuntimeEnvironment.getApplication().getObbDir());
        // An empty file with the expected name is enough to launch here.
        assertTrue(new File(obb, obbInfo()[0]).createNewFile());
        assertNotNull(launch(entry));
    }

    @Test
    @Config(qualifiers = "fr")
    public void importScreenSpeaksFrenchUnderAFrenchLocale() {
        // A bare ACTION_MAIN intent with no component still keeps the screen open, because no data
        // is ready.
        DataImportActivity screen = Robolectric.buildActivity(DataImportActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        assertFalse(screen.isFinishing());
        assertNotNull(Host.text(screen.getWindow().getDecorView(), "Importer les données (.obb)"));
    }
}
