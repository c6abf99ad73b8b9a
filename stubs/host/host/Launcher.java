// Stand-in for the Android device's home screen: runs the app under Robolectric, the host that
// replaces a device here. It starts the launcher entry named by -Dentry (default: the first one),
// prints what the screen shows and what the engine stand-in logged, and, with -Dobb=FILE, picks
// that file in the data-import screen's document picker as a user would.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(home, 0);
        ResolveInfo chosen = entries.get(0);
        for (ResolveInfo entry : entries) {
            System.out.println("launcher entry: " + entry.activityInfo.name
                    + " \"" + entry.loadLabel(RuntimeEnvironment.getApplication().getPackageManager()) + "\"");
            if (entry.activityInfo.name.endsWith(System.getProperty("entry", "\0"))) chosen = entry;
        }
        // A device's launcher sends the entry's intent and lets the system resolve an alias. Here
        // the alias is resolved to its target class by hand, and that class is built directly.
        String target = chosen.activityInfo.targetActivity != null
                ? chosen.activityInfo.targetActivity : chosen.activityInfo.name;
        Activity activity = start(Class.forName(target),
                new Intent(home).setClassName(chosen.activityInfo.packageName, chosen.activityInfo.name));
        String obb = System.getProperty("obb");
        if (obb != null && !activity.isFinishing()) {
            click(activity.getWindow().getDecorView());
            Intent picker = shadowOf(activity).getNextStartedActivity();
            System.out.println("document picker opened: " + picker.getAction() + "; picking " + obb);
            // No picker screen runs here: the result is delivered straight to the activity, as if
            // the user had chosen the file.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(obb).getAbsoluteFile())));
            for (int wait = 0; wait < 3000 && !activity.isFinishing()
                    && ShadowAlertDialog.getLatestAlertDialog() == null; wait++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            show(activity);
        }
        log();
    }

    private static Activity start(Class<?> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent)
                .setup().get();
        System.out.println("started " + intent.getComponent().getClassName());
        show(activity);
        return activity;
    }

    private static void show(Activity activity) {
        System.out.println("--- screen of " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": "
                    + shadowOf(dialog).getMessage());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            log();
            ShadowLog.clear();
            try {
                start(Class.forName(next.getComponent().getClassName()), next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]"
                    + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static boolean click(View view) {
        if (view instanceof Button) return view.performClick();
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    private static void log() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dmhost")) {
            System.out.println("engine: " + item.msg);
        }
    }
}
