/*
 * Watches the host app's foreground activity and reports main-thread stalls, frame timing, heap
 * use and process history as Diagnostics events. A background HandlerThread runs a one-second
 * tick. Each tick either posts an acknowledgement to the main looper or, if the last one is still
 * unanswered, treats the main thread as stalled and samples its stack. Frame metrics from the
 * resumed activity's window are delivered on the same background handler and collected into a
 * window that is flushed every five seconds or on pause. Lifecycle callbacks choose the listened
 * window and set the foreground flag, and stop() unregisters everything and quits the thread.
 */
package com.pellarix.reweibo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.FrameMetrics;
import android.view.Window;

import com.pellarix.reweibo.compat.XposedBridge;

import java.lang.ref.WeakReference;

final class PerformanceMonitor implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /**
     * Read and written only inside the synchronized static methods below.
     */
    private static PerformanceMonitor instance;
    private final Application application;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Handler background;
    private final HandlerThread thread = new HandlerThread("ReWeibo-performance",
            android.os.Process.THREAD_PRIORITY_BACKGROUND);
    private volatile String currentPage = "none";
    private volatile boolean foreground;
    private volatile boolean closed;
    private volatile boolean heartbeatPending;
    /**
     * The default budget of 16,666,667 ns is one frame at 60 Hz; onActivityResumed replaces it
     * using the display's refresh rate.
     */
    private volatile long heartbeatSent, resumedAt, frameBudgetNs = 16_666_667L;
    /**
     * These counters are touched only on the background thread: by the frame listener registered
     * with that handler, by tick, and by work posted there from the lifecycle callbacks.
     */
    private long windowStarted, lastSampleAt, frames, slowFrames, longestFrameNs, metricsLost, memoryAt;
    private int stallSamples;
    /**
     * Held weakly so that these references alone do not keep a finished activity or its window
     * reachable.
     */
    private WeakReference<Window> window = new WeakReference<>(null);
    private WeakReference<Activity> current = new WeakReference<>(null);
    /**
     * Runs on the main looper, so clearing the flag proves the main thread got through its queue
     * up to this heartbeat.
     */
    private final Runnable acknowledgement = () -> heartbeatPending = false;
    /**
     * The dropped argument counts reports the system discarded and is summed into metrics_lost.
     * FIRST_DRAW_FRAME equal to 1 marks a window's first drawn frame, which is logged with the
     * time elapsed since resume.
     */
    private final Window.OnFrameMetricsAvailableListener metrics = (owner, data, dropped) -> {
        if (closed || !foreground) return;
        long total = data.getMetric(FrameMetrics.TOTAL_DURATION);
        frames++;
        if (isSlowFrame(total, frameBudgetNs)) slowFrames++;
        longestFrameNs = Math.max(longestFrameNs, total);
        metricsLost += Math.max(0, dropped);
        if (data.getMetric(FrameMetrics.FIRST_DRAW_FRAME) == 1) Diagnostics.event("ui", "first_frame",
                "activity=" + currentPage + " frame_ms=" + total / 1_000_000L +
                        " since_resume_ms=" + (SystemClock.uptimeMillis() - resumedAt), true);
    };
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            long now = SystemClock.uptimeMillis();
            if (foreground) {
                if (heartbeatPending) {
                    long delay = now - heartbeatSent;
                    // Example: the heartbeat is still pending after 1,500 ms, no samples have been
                    // taken yet, and lastSampleAt is far back. The stack is sampled. At most three
                    // samples are taken per stall, at least 2 s apart.
                    if (shouldSampleStall(delay, stallSamples, now - lastSampleAt)) {
                        stallSamples++; lastSampleAt = now;
                        StringBuilder stack = new StringBuilder();
                        // Only the top 24 frames of the main thread are kept.
                        StackTraceElement[] trace = Looper.getMainLooper().getThread().getStackTrace();
                        for (int i = 0; i < Math.min(trace.length, 24); i++) stack.append(trace[i]).append(" <- ");
                        Diagnostics.event("performance", "main_stall",
                                "delay_ms=" + delay + " sample=" + stallSamples +
                                        " activity=" + currentPage + " stack=" + stack, true);
                    }
                } else {
                    // The heartbeat was acknowledged. A recovery event is emitted only if this
                    // stall was sampled, and the delay is measured from when that heartbeat was
                    // sent.
                    if (stallSamples > 0) Diagnostics.event("performance", "main_recovered",
                            "delay_ms=" + (now - heartbeatSent) + " samples=" + stallSamples, true);
                    // Starts a new heartbeat round. The next tick sees heartbeatPending still true
                    // only if the main thread has not run acknowledgement by then.
                    stallSamples = 0; heartbeatSent = now; heartbeatPending = true;
                    main.post(acknowledgement);
                }
                if (now - windowStarted >= 5_000L) reportFrames(now);
                // Heap is reported every 30 s. The final argument is true only when usage exceeds
                // four fifths of the maximum: with a 512 MiB max, that means above 429,496,729
                // bytes.
                if (now - memoryAt >= 30_000L) {
                    memoryAt = now;
                    Runtime runtime = Runtime.getRuntime();
                    long used = runtime.totalMemory() - runtime.freeMemory();
                    Diagnostics.event("performance", "heap", "used_bytes=" + used +
                            " max_bytes=" + runtime.maxMemory(),
                            used > runtime.maxMemory() * 4 / 5);
                    Diagnostics.event("logger", "health", Diagnostics.status(), true);
                }
            }
            // Reschedules even while in the background so ticking continues. It stops only through
            // the closed check or close() removing the callbacks.
            background.postDelayed(this, 1_000L);
        }
    };

    private PerformanceMonitor(Application application) {
        this.application = application;
        // The thread must be started before getLooper() returns its looper for the background
        // handler.
        thread.start(); background = new Handler(thread.getLooper());
        application.registerActivityLifecycleCallbacks(this);
        application.registerComponentCallbacks(this);
        background.post(this::startupEvidence);
        background.postDelayed(tick, 1_000L);
    }

    static synchronized void start(Context context) {
        // Idempotent: a second call while running does nothing, and no monitor is created when
        // diagnostics are disabled or no Application can be obtained from the context.
        if (instance != null || context == null || !Diagnostics.enabled()) return;
        Application application = context.getApplicationContext() instanceof Application
                ? (Application) context.getApplicationContext() : null;
        if (application == null) return;
        instance = new PerformanceMonitor(application);
    }

    static synchronized void stop() {
        if (instance == null) return;
        instance.close();
        instance = null;
    }

    /**
     * Replays the resume handling for an activity that was already in the foreground when the
     * monitor started, and skips activities that are finishing.
     */
    static synchronized void restoreActivity(Activity activity) {
        if (instance == null || activity == null || activity.isFinishing()) return;
        instance.onActivityResumed(activity);
    }

    private void reportFrames(long now) {
        // Emits only when some frame was slow or detailed diagnostics are on, but always resets
        // the window so the next report covers only new frames.
        if (slowFrames > 0 || Diagnostics.detailed()) Diagnostics.event("performance", "frames",
                "window_ms=" + (now - windowStarted) + " frames=" + frames +
                        " slow_frames=" + slowFrames + " max_frame_ms=" + longestFrameNs / 1_000_000L +
                        " metrics_lost=" + metricsLost + " budget_us=" + frameBudgetNs / 1_000L, true);
        windowStarted = now; frames = slowFrames = longestFrameNs = metricsLost = 0;
    }

    static boolean isSlowFrame(long frameNanoseconds, long budgetNanoseconds) {
        // Slow means over 1.5 budgets in integer math: 16,666,667 * 3 / 2 = 25,000,000 ns at 60
        // Hz.
        return frameNanoseconds > budgetNanoseconds * 3 / 2;
    }

    private void startupEvidence() {
        // The two try blocks are independent, so a failure while reading package versions does not
        // suppress the exit-reason report.
        try {
            Diagnostics.event("session", "environment", "target=" + packageVersion(application.getPackageName()) +
                    " module_version=" + packageVersion("com.pellarix.reweibo") +
                    " sdk=" + Build.VERSION.SDK_INT + " pid=" + android.os.Process.myPid() +
                    " framework=" + XposedBridge.frameworkName() +
                    " framework_version=" + XposedBridge.frameworkVersion(), true);
        } catch (Exception exception) {
            Diagnostics.event("session", "environment_unavailable", exception.getClass().getName(), true);
        }
        try {
            // Historical exit reasons exist only from API 30. Up to five recent exits are read,
            // and any older than 86,400,000 ms (24 h) are skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
            ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(
                    application.getPackageName(), 0, 5)) {
                if (System.currentTimeMillis() - exit.getTimestamp() > 24L * 60L * 60L * 1_000L) continue;
                Diagnostics.event("process", "previous_exit",
                        "timestamp=" + exit.getTimestamp() + " pid=" + exit.getPid() +
                                " reason=" + exit.getReason() + " status=" + exit.getStatus() +
                                " importance=" + exit.getImportance() + " pss_kb=" + exit.getPss() +
                                " rss_kb=" + exit.getRss(), true);
            }
        } catch (Exception exception) {
            Diagnostics.event("session", "evidence_unavailable", exception.getClass().getName(), true);
        }
    }

    private String packageVersion(String packageName) {
        try {
            return application.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception exception) {
            Diagnostics.event("session", "package_unavailable",
                    "package=" + packageName + " reason=" + exception.getClass().getSimpleName(), true);
            return "unavailable";
        }
    }

    static void intent(Activity activity, Intent intent, String name) {
        if (!Diagnostics.enabled()) return;
        Diagnostics.interaction(name);
        // With a null intent, this logs action none, has_data false and flags 0.
        Diagnostics.event("ui", name, "activity=" + activity.getClass().getName() +
                " action=" + (intent == null ? "none" : Diagnostics.clean(intent.getAction())) +
                " has_data=" + (intent != null && intent.getData() != null) +
                " flags=" + (intent == null ? 0 : intent.getFlags()), true);
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {
        intent(activity, activity.getIntent(), "created");
    }

    @Override public void onActivityStarted(Activity activity) {}

    @Override public void onActivityResumed(Activity activity) {
        // The previous window is detached first so that the shared listener is attached to at most
        // one window.
        detachWindow();
        current = new WeakReference<>(activity); currentPage = activity.getClass().getName(); resumedAt = SystemClock.uptimeMillis();
        Diagnostics.page(currentPage, "resumed"); foreground = true;
        try {
            float refresh = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
            // Refresh is clamped to at least 30 Hz, so the budget never exceeds about 33,333,333
            // ns. At 120 Hz it is about 8,333,333 ns.
            frameBudgetNs = (long) (1_000_000_000f / Math.max(30f, refresh));
            Window decor = activity.getWindow();
            decor.addOnFrameMetricsAvailableListener(metrics, background);
            window = new WeakReference<>(decor);
        } catch (RuntimeException exception) {
            Diagnostics.event("performance", "frame_metrics_unavailable", exception.getClass().getName(), true);
        }
        // Posted rather than done here so that the counters are reset on the thread that updates
        // them.
        background.post(() -> { windowStarted = SystemClock.uptimeMillis(); frames = slowFrames = longestFrameNs = metricsLost = 0; });
    }

    @Override public void onActivityPaused(Activity activity) {
        GestureDiagnostics.clear();
        // Pauses of any activity other than the tracked one are ignored after clearing gestures.
        if (current.get() != activity) return;
        Diagnostics.page(activity.getClass().getName(), "paused"); foreground = false; current.clear();
        // Dropping the pending heartbeat and its stall samples keeps time spent in the background
        // from being reported as a stall or a recovery on the next foreground tick.
        main.removeCallbacks(acknowledgement); heartbeatPending = false; detachWindow();
        background.post(() -> { stallSamples = 0; reportFrames(SystemClock.uptimeMillis()); });
    }

    @Override public void onActivityStopped(Activity activity) {}

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

    @Override public void onActivityDestroyed(Activity activity) {
        // An activity destroyed while still tracked, that is without a pause, goes through pause
        // handling first, so its window is detached and its frames are flushed.
        if (current.get() == activity) {
            onActivityPaused(activity);
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {}

    @Override public void onLowMemory() { Diagnostics.event("performance", "low_memory", "", true); }

    @Override public void onTrimMemory(int level) {
        Diagnostics.event("performance", "trim_memory", "level=" + level, true);
    }

    private void detachWindow() {
        Window old = window.get();
        if (old != null) {
            try { old.removeOnFrameMetricsAvailableListener(metrics); }
            catch (RuntimeException exception) {
                Diagnostics.event("performance", "frame_detach_error", exception.getClass().getName(), true);
            }
        }
        window.clear();
    }

    private void close() {
        // closed is set first so that a listener call or tick already queued returns early.
        // quitSafely then lets the looper finish messages already due.
        closed = true; foreground = false; application.unregisterActivityLifecycleCallbacks(this);
        application.unregisterComponentCallbacks(this); detachWindow();
        main.removeCallbacks(acknowledgement); background.removeCallbacksAndMessages(null);
        thread.quitSafely();
    }

    static boolean shouldSampleStall(long delay, int samples, long sinceLastSample) {
        // Example: (1500, 0, 5000) samples; (800, 0, 5000) does not, because the delay is under 1
        // s; (1500, 3, 5000) does not, because three samples were already taken.
        return delay >= 1_000L && samples < 3 && sinceLastSample >= 2_000L;
    }
}
