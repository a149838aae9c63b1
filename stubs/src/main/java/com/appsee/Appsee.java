/* Stand-in for Appsee (an analytics service, not rebuilt): starting it is written to the log. */
package com.appsee;

import android.util.Log;

public final class Appsee {
    private Appsee() {
    }

    public static void start() {
        Log.i("Appsee", "session started");
    }
}
