/*
 * Gates the game behind a one-time import of its expansion data. On create it reads the game
 * activity's class name from meta-data and the expected file name, hex digest and size from a
 * bundled asset. It launches the game at once if there is no asset, if a ready marker holds the
 * same digest, or if the file already sits in the OBB directory. Otherwise the user picks a file,
 * and a worker thread hands its descriptor to native extract, which reports progress through
 * importProgress.
 */
package org.selvevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class DataImportActivity extends Activity {
    static { System.loadLibrary("dmhost"); }
    /**
     * busy is true from the moment a pick is accepted until the worker succeeds or fails; it
     * blocks a second import and the back button.
     */
    private boolean french, busy;
    private ProgressBar progress;
    private TextView status;
    private Button select;
    private String gameActivity, expansionName, digest;
    /**
     * Expected data size from the asset; it must be positive and is compared with free space
     * before extracting.
     */
    private long bytes;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        french = Locale.getDefault().getLanguage().equals("fr");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = (int)(24*getResources().getDisplayMetrics().density);
        root.setPadding(pad,pad,pad,pad);
        root.setBackgroundColor(Color.rgb(8,8,8));
        status = new TextView(this);
        status.setTextColor(Color.WHITE); status.setTextSize(18);
        root.addView(status);
        progress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new LinearLayout.LayoutParams(-1, pad*2));
        select = new Button(this);
        select.setText(fr("Importer les données (.obb)", "Import game data (.obb)"));
        root.addView(select);
        select.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            // Request code 40 is matched in onActivityResult, which ignores any other code.
            startActivityForResult(intent, 40);
        });
        setContentView(root);
        try {
            gameActivity = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA)
                    .metaData.getString("nx2a.game_activity");
            // Every exception in this block ends in failure with its message, leaving the picker
            // usable instead of closing the screen.
            if (gameActivity == null) throw new IOException("Missing game activity");
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    getAssets().open("obb-info.txt"), StandardCharsets.US_ASCII))) {
                // The asset holds three lines: a file name starting with main., a lowercase
                // 64-digit hex digest, and the byte count; a missing or non-numeric third line
                // makes parseLong throw, which also ends in failure.
                expansionName = r.readLine(); digest = r.readLine();
                bytes = Long.parseLong(r.readLine());
                if (expansionName == null || !expansionName.startsWith("main.")
                        || digest == null || !digest.matches("[0-9a-f]{64}") || bytes <= 0)
                    throw new IOException("Invalid data metadata");
            } catch (FileNotFoundException e) {
                // With no asset bundled there is nothing to import, so the game starts directly.
                launch(); return;
            }
            File dir = getExternalFilesDir(null);
            if (dir == null) throw new IOException("Storage unavailable");
            File ready = new File(dir, ".obb-ready");
            if (ready.isFile()) {
                try (BufferedReader r = new BufferedReader(new FileReader(ready))) {
                    // The marker's first line must equal the expected digest; any other marker
                    // content falls through to the import prompt.
                    if (digest.equals(r.readLine())) { launch(); return; }
                }
            }
            // A readable file of the expected name in the OBB directory also counts as ready.
            File legacy = new File(getObbDir(), expansionName);
            if (legacy.isFile() && legacy.canRead()) { launch(); return; }
            status.setText(fr("Extrayez le ZIP, puis sélectionnez son fichier OBB. "
                            + "Gardez le jeu ouvert pendant la préparation.",
                    "Extract the ZIP, then select its OBB file. "
                            + "Keep the game open while preparing data."));
        } catch (Exception e) { failure(e.getMessage()); }
    }

    private String fr(String fr, String en) { return french ? fr : en; }

    private void launch() {
        // finish removes this screen, so going back from the game does not return here.
        startActivity(new Intent().setClassName(this, gameActivity)); finish();
    }

    /**
     * Called from the native extraction thread, so the view update is posted to the UI thread; the
     * first call also ends the indeterminate spinner.
     */
    public void importProgress(int value) {
        runOnUiThread(() -> { progress.setIndeterminate(false); progress.setProgress(value); });
    }

    /**
     * Must run on the UI thread; it clears busy and the keep-screen-on flag so another file can be
     * picked, and a null detail shows a generic message.
     */
    private void failure(String detail) {
        busy = false; select.setEnabled(true); progress.setIndeterminate(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        status.setText(fr("Import impossible. Vérifiez le fichier OBB et l’espace "
                        + "disponible, puis réessayez.",
                "Import failed. Check the OBB file and available storage, then retry."));
        new AlertDialog.Builder(this).setTitle(fr("Import des données", "Game data import"))
                .setMessage(detail == null ? fr("Fichier inaccessible ou invalide.",
                        "File inaccessible or invalid.") : detail)
                .setPositiveButton("OK", null).show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores cancelled picks, other request codes and any pick arriving while an import runs.
        if (request != 40 || result != RESULT_OK || data == null || data.getData() == null
                || busy) return;
        busy = true; select.setEnabled(false); progress.setIndeterminate(true);
        status.setText(fr("Vérification et préparation des données…",
                "Checking and preparing game data…"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Uri uri = data.getData();
        new Thread(() -> {
            try (ParcelFileDescriptor fd = getContentResolver()
                    .openFileDescriptor(uri, "r")) {
                if (fd == null) throw new IOException("Cannot open selected file");
                File dir = getExternalFilesDir(null);
                if (dir == null) throw new IOException("Storage unavailable");
                // Free space must cover the expected size; for an expected 500 MB, 499 MB usable
                // fails before any extraction.
                if (dir.getUsableSpace() < bytes)
                    throw new IOException(fr("Espace libre insuffisant.",
                            "Not enough free storage."));
                // extract gets the target directory, the raw descriptor, the digest, the size and
                // this activity for progress calls; false becomes the mismatch message.
                if (!extract(dir.getAbsolutePath(), fd.getFd(), digest, bytes,
                        DataImportActivity.this))
                    throw new IOException(fr("Le fichier ne correspond pas à cette version "
                                    + "du jeu, est incomplet ou ne peut pas être lu.",
                            "The file does not match this game version, is incomplete "
                                    + "or cannot be read."));
                // Both outcomes are posted back to the UI thread because launch and failure touch
                // views.
                runOnUiThread(() -> { busy = false; launch(); });
            } catch (Exception e) {
                runOnUiThread(() -> failure(e.getMessage()));
            }
        }, "GameDataImport").start();
    }

    private static native boolean extract(String directory, int fd, String digest, long bytes,
            DataImportActivity owner);

    /**
     * Back is ignored while an import runs, so the activity stays alive for the worker's
     * callbacks.
     */
    @Override public void onBackPressed() { if (!busy) super.onBackPressed(); }
}
