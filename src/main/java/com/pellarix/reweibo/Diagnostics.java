/*
 * The module's log. Every event becomes one line for android.util.Log under one tag: category/name,
 * then the calling thread's context id and the last page, then the details. Events are dropped
 * while diagnostics are off, and those marked unimportant unless detailed diagnostics are on. A
 * context id groups the events of one interaction; a thread can re-enter an earlier one.
 */
package com.pellarix.reweibo;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class Diagnostics {
    static final String TAG = "ReWeibo";
    private static volatile boolean enabled;
    private static volatile boolean detailed;
    private static volatile String page = "none";
    private static final ThreadLocal<Long> context = new ThreadLocal<>();
    private static final AtomicLong interactions = new AtomicLong();
    private static final AtomicLong written = new AtomicLong();
    private static final AtomicLong suppressed = new AtomicLong();
    /**
     * Uptime at which each key was last allowed.
     */
    private static final Map<String, Long> allowed = new HashMap<>();

    private Diagnostics() {
    }

    /**
     * Takes the two diagnostics settings as the start read them.
     */
    static void configure(boolean enabled, boolean detailed) {
        Diagnostics.enabled = enabled;
        Diagnostics.detailed = detailed;
    }

    static boolean enabled() {
        return enabled;
    }

    static boolean detailed() {
        return detailed;
    }

    static long context() {
        Long id = context.get();
        return id == null ? 0 : id;
    }

    static void interaction(String name) {
        context.set(interactions.incrementAndGet());
    }

    static Long enter(long id) {
        Long old = context.get();
        context.set(id);
        return old;
    }

    static void leave(Long old) {
        if (old == null) context.remove();
        else context.set(old);
    }

    static boolean allow(String key, long ms) {
        long now = SystemClock.uptimeMillis();
        synchronized (allowed) {
            Long last = allowed.get(key);
            if (last != null && now - last < ms) {
                suppressed.incrementAndGet();
                return false;
            }
            allowed.put(key, now);
            return true;
        }
    }

    static void event(String category, String name, String details, boolean important) {
        if (!enabled) return;
        if (!important && !detailed) {
            suppressed.incrementAndGet();
            return;
        }
        Log.i(TAG, category + "/" + name + " context=" + context() + " page=" + page + " " + details);
        written.incrementAndGet();
    }

    static void page(String page, String state) {
        Diagnostics.page = clean(page);
        event("ui", state, "activity=" + Diagnostics.page, true);
    }

    static String clean(String value) {
        return value == null ? "none" : value.replaceAll("\\s", "_");
    }

    static String status() {
        return "lines_written=" + written.get() + " lines_suppressed=" + suppressed.get();
    }
}
