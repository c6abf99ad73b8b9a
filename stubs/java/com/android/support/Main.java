// Stand-in for an outside library that ExternalActivity starts; its real code is not part of
// this project. Its caller shows nothing more of it than this entry point, so it does nothing.
package com.android.support;

import android.app.Activity;

public final class Main {
    private Main() {}

    public static void Start(Activity activity) {}
}
