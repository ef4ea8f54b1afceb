/*
 * Runs the module's delayed work on the host's main looper.
 */
package com.pellarix.reweibo;

import android.os.Handler;
import android.os.Looper;

final class HotReloadRuntime {
    private static final Handler main = new Handler(Looper.getMainLooper());

    private HotReloadRuntime() {
    }

    static void postDelayed(Runnable runnable, long delayMs) {
        main.postDelayed(runnable, delayMs);
    }

    static void removeCallbacks(Runnable runnable) {
        if (runnable != null) main.removeCallbacks(runnable);
    }
}
