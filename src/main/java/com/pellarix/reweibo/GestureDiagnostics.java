/*
 * Records one touch gesture at a time on a scrolling list view and logs a classified summary
 * through Diagnostics. begin snapshots the first visible position and its top and resets the
 * shared GestureEvidence; touch, delivered, scroll and mutation then feed it while observing is
 * set. Pointer-down or cancel finishes at once, while up schedules finish one second later behind
 * a generation token, so a later clear makes that callback do nothing. finish compares the end
 * position with the start, classifies, logs and clears. All state is static, and enabled()
 * confines most entry points to the main looper.
 */
package com.pellarix.reweibo;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pellarix.reweibo.compat.XposedHelpers;

import java.lang.ref.WeakReference;

final class GestureDiagnostics {
    private static final GestureEvidence evidence = new GestureEvidence();
    /**
     * Weak, so an observed view can still be collected; a collected target makes finish discard
     * the gesture.
     */
    private static WeakReference<Object> target = new WeakReference<>(null);
    private static long started;
    /**
     * Running gesture count, reported in each log line.
     */
    private static long gesture;
    private static float threshold;
    /**
     * Diagnostics context captured at begin and re-entered while the delayed summary is logged.
     */
    private static long parent;
    private static Runnable pending;
    private static int startPosition;
    private static int startTop;
    private static final int[] location = new int[2];
    /**
     * Bumped by each up and by clear; a scheduled finish runs only if its token still matches.
     */
    private static int generation;
    /**
     * True from begin until the finger lifts; observing stays true after that until finish, so
     * fling scrolls and mutations in the following second still count.
     */
    private static boolean active;
    private static boolean observing;
    private static String lastMutation = "none";
    private static int lastTarget = -1;

    private GestureDiagnostics() {
    }

    static boolean enabled() {
        return Diagnostics.enabled() && Looper.myLooper() == Looper.getMainLooper();
    }

    static void begin(Object list, MotionEvent e) {
        // Ignored unless the view is shown and focused and the raw touch falls inside its
        // on-screen rectangle.
        if (!enabled() || !(list instanceof View) || !((View) list).isShown()
                || !((View) list).hasWindowFocus()) return;
        View v = (View) list;
        v.getLocationOnScreen(location);
        if (e.getRawX() < location[0] || e.getRawX() > location[0] + v.getWidth()
                || e.getRawY() < location[1] || e.getRawY() > location[1] + v.getHeight()) return;
        // Closes any gesture still being observed before its state is overwritten.
        finish();
        target = new WeakReference<>(list);
        evidence.reset(e.getRawY());
        // 48 dp in pixels; at density 3 this is 144 px.
        threshold = 48f * v.getResources().getDisplayMetrics().density;
        started = SystemClock.uptimeMillis();
        parent = Diagnostics.context();
        gesture++;
        startPosition = position(list);
        startTop = top(list, startPosition);
        lastMutation = "none";
        lastTarget = -1;
        active = true;
        observing = true;
    }

    static void touch(MotionEvent e) {
        if (!enabled() || !active) return;
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) evidence.move(e.getRawY());
        else if (action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_CANCEL) {
            // Marking cancelled makes classify return normal.
            evidence.cancelled = true;
            finish();
        } else if (action == MotionEvent.ACTION_UP) {
            active = false;
            // Pre-increment so this token differs from every earlier one.
            final int token = ++generation;
            HotReloadRuntime.postDelayed(pending = () -> {
                if (token == generation) finish();
            }, 1000L);
        }
    }

    static void delivered(Object list) {
        if (enabled() && observing && target.get() == list) evidence.delivered = true;
    }

    static void scroll(Object list, int dy) {
        if (enabled() && observing && target.get() == list) evidence.scroll(dy);
    }

    static void mutation(String type, int position) {
        if (!enabled() || !observing) return;
        evidence.mutations++;
        lastMutation = type;
        lastTarget = position;
    }

    static void mutation(Object host, String type, int position) {
        // Matches by identity with the current target only.
        if (target.get() == host) mutation(type, position);
    }

    static void clear() {
        // Cancels the delayed finish, and the generation bump neutralises a callback already
        // queued.
        HotReloadRuntime.removeCallbacks(pending);
        pending = null;
        generation++;
        observing = false;
        active = false;
        target.clear();
    }

    private static void finish() {
        // Makes repeat calls harmless once clear has run.
        if (!observing) return;
        Object list = target.get();
        // A hidden or collected view is discarded without logging.
        if (!(list instanceof View) || !((View) list).isShown()) {
            clear();
            return;
        }
        int end = position(list);
        int endTop = top(list, end);
        // -1 and Integer.MIN_VALUE are the unknown sentinels from position and top.
        boolean known = startPosition >= 0 && end >= 0
                && startTop != Integer.MIN_VALUE && endTop != Integer.MIN_VALUE;
        // Same first item with its top within 2 px, e.g. 10 then 12; the long cast keeps the
        // subtraction from overflowing at the MIN_VALUE sentinel.
        boolean samePosition = end == startPosition && Math.abs((long) endTop - startTop) <= 2;
        // A finger moving up (smaller y) drags content toward later items, so direction 1 checks
        // whether the bottom edge is reached.
        boolean down = evidence.lastY < evidence.startY;
        boolean boundary = !((View) list).canScrollVertically(down ? 1 : -1);
        String outcome = evidence.classify(threshold, boundary, samePosition, known);
        boolean lowSignal = outcome.equals("normal") || outcome.equals("boundary");
        // normal and boundary are logged only in detailed mode; each outcome is also gated by
        // Diagnostics.allow on its own key with 2000 ms.
        if ((!lowSignal || Diagnostics.detailed())
                && Diagnostics.allow("gesture:" + outcome, 2000L)) {
            Long old = Diagnostics.enter(parent);
            try {
                Diagnostics.event("gesture", outcome,
                        "gesture=" + gesture + " start_uptime_ms=" + started
                                + " duration_ms=" + (SystemClock.uptimeMillis() - started)
                                + " moves=" + evidence.moves
                                + " finger_px=" + (int) evidence.distance
                                + " delivered=" + evidence.delivered
                                + " scroll_px=" + evidence.travel
                                + " scroll_events=" + evidence.scrolls
                                + " start_position=" + startPosition
                                + " end_position=" + end + " start_top=" + startTop
                                + " end_top=" + endTop + " boundary=" + boundary
                        + " cancelled=" + evidence.cancelled
                        + " mutations=" + evidence.mutations
                        + " last_mutation=" + lastMutation
                        + " requested_position=" + lastTarget
                        + " evidence=correlation_not_proof", true);
            } finally {
                // In finally so the earlier context comes back even if logging throws.
                Diagnostics.leave(old);
            }
        }
        clear();
    }

    private static int position(Object list) {
        try {
            // Reflective layout manager lookup; any failure, such as a manager without this
            // method, yields -1.
            return (Integer) XposedHelpers.callMethod(
                    XposedHelpers.callMethod(list, "getLayoutManager"),
                    "findFirstVisibleItemPosition");
        } catch (Throwable t) {
            return -1;
        }
    }

    private static int top(Object list, int position) {
        // Integer.MIN_VALUE marks an unknown top: no position, no laid-out view, or a failed call.
        if (position < 0) return Integer.MIN_VALUE;
        try {
            View v = (View) XposedHelpers.callMethod(
                    XposedHelpers.callMethod(list, "getLayoutManager"),
                    "findViewByPosition", position);
            return v == null ? Integer.MIN_VALUE : v.getTop();
        } catch (Throwable t) {
            return Integer.MIN_VALUE;
        }
    }
}
