/*
 * A native activity that forwards menu and layout-editor calls to one GameMenu and lets it take
 * touches first; only touches it declines reach the native code.
 */
package org.selvevio;

import android.app.NativeActivity;
import android.view.MotionEvent;

public class DrawerActivity extends NativeActivity {
    static { System.loadLibrary("dmhost"); }
    private final GameMenu gameMenu = new GameMenu(this);

    public void openLayoutEditor() { gameMenu.showLayoutEditor(); }
    public void confirmLayoutChanges() { gameMenu.confirmLayoutChanges(); }
    public void openGameMenu() { gameMenu.show(); }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        return gameMenu.touch(event) || super.dispatchTouchEvent(event);
    }
}
