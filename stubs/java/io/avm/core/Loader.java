// Stand-in for an outside library that ExternalActivity starts; its real code is not part of
// this project. Its caller shows nothing more of it than this entry point, so it does nothing.
package io.avm.core;

import android.app.Activity;

public final class Loader {
    private Loader() {}

    public static void init(Activity activity) {}
}
