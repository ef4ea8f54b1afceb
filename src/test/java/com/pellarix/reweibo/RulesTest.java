/*
 * Checks rules that need no Android runtime, so it runs without Robolectric. They are: how preview
 * text is cut into pages, which observers VideoRefreshRequests completes, CompatibilityPolicy's
 * parent walk and viewport rule, GestureEvidence's classification order, PerformanceMonitor's
 * frame and stall thresholds, SettingsSyncFailure's messages, and XposedHelpers.callMethod.
 */
package com.pellarix.reweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pellarix.reweibo.compat.XposedHelpers;

import org.junit.Test;

import java.io.IOException;
import java.util.Map;

public class RulesTest {
    @Test public void logPreviewPagesEndOnLineBreaksAndKeepSurrogatePairsWhole() {
        // Each line is 100 chars with its newline, so 50 lines make 5000. The pages of 40 lines
        // (4000 chars) and 10 lines show that a page ends on a line break.
        String line = "x".repeat(99) + "\n";
        LogPreviewPages pages = new LogPreviewPages(line.repeat(50));
        assertEquals(2, pages.size());
        assertEquals(line.repeat(40), pages.page(0));
        assertEquals(line.repeat(10), pages.page(1));
        assertEquals(line.repeat(50), pages.all());
        // A surrogate pair after 4095 plain chars is not split, so page 0 stops at 4095. Empty
        // text gives one placeholder line.
        assertEquals(4095, new LogPreviewPages("a".repeat(4095) + "\uD83D\uDE00").page(0).length());
        assertEquals("# no log lines matched\n", new LogPreviewPages("").page(0));
    }

    @Test public void videoRefreshRequestsCompleteObserversCreatedInsideABracketOnce() {
        VideoRefreshRequests requests = new VideoRefreshRequests();
        Object before = new Object(), nested = new Object(), inside = new Object(), after = new Object();
        // before and after lie outside the brackets. Ending the inner bracket leaves the outer
        // open, so inside still counts. Each created object completes once only.
        requests.created(before);
        Boolean outer = requests.begin();
        Boolean inner = requests.begin();
        requests.created(nested);
        requests.end(inner);
        requests.created(inside);
        requests.end(outer);
        requests.created(after);
        assertFalse(requests.complete(before));
        assertTrue(requests.complete(nested));
        assertTrue(requests.complete(inside));
        assertFalse(requests.complete(inside));
        assertFalse(requests.complete(after));
    }

    @Test public void compatibilityPolicyWalksParentsAndOwnsTheViewportWhileTouched() {
        Map<Object, Object> parents = Map.of("row", "list", "list", "root");
        // contains walks up from row through list to root. A view does not contain itself, and a
        // null ancestor contains nothing.
        assertTrue(CompatibilityPolicy.contains("root", "row", parents::get));
        assertFalse(CompatibilityPolicy.contains("row", "row", parents::get));
        assertFalse(CompatibilityPolicy.contains(null, "row", parents::get));
        assertTrue(CompatibilityPolicy.userOwnsViewport(true, 0));
        assertTrue(CompatibilityPolicy.userOwnsViewport(false, 1));
        assertFalse(CompatibilityPolicy.userOwnsViewport(false, 0));
    }

    @Test public void gestureEvidenceTakesTheFirstMatchingOutcome() {
        // With 100 against 144 the outcome is normal. With 200, the first failing check wins:
        // delivery, the boundary flag, scroll, then mutations, named by the third argument. A
        // cancelled gesture stays normal.
        assertEquals("normal", gesture(100, true, 300, 0).classify(144, false, true, true));
        assertEquals("gesture_not_delivered", gesture(200, false, 0, 0).classify(144, false, true, true));
        assertEquals("boundary", gesture(200, true, 0, 0).classify(144, true, true, true));
        assertEquals("gesture_no_scroll", gesture(200, true, 0, 0).classify(144, false, true, true));
        assertEquals("possible_anchor_pullback", gesture(200, true, 300, 1).classify(144, false, true, true));
        assertEquals("module_during_gesture", gesture(200, true, 300, 1).classify(144, false, false, true));
        assertEquals("normal", gesture(200, true, 300, 0).classify(144, false, false, true));
        GestureEvidence cancelled = gesture(200, true, 300, 1);
        cancelled.cancelled = true;
        assertEquals("normal", cancelled.classify(144, false, true, true));
    }

    private static GestureEvidence gesture(float finger, boolean delivered, int scroll, int mutations) {
        // The finger goes down at 1000, moves up by finger, then comes back half of it. The scroll
        // is passed as a negative dy.
        GestureEvidence evidence = new GestureEvidence();
        evidence.reset(1000);
        evidence.move(1000 - finger);
        evidence.move(1000 - finger / 2);
        evidence.delivered = delivered;
        evidence.scroll(-scroll);
        evidence.mutations = mutations;
        return evidence;
    }

    @Test public void performanceMonitorCountsSlowFramesAndSamplesLongStalls() {
        // For an interval of 16,666,667 the slow-frame boundary lies between 25,000,000, which is
        // not slow, and 25,000,001, which is.
        assertTrue(PerformanceMonitor.isSlowFrame(25_000_001L, 16_666_667L));
        assertFalse(PerformanceMonitor.isSlowFrame(25_000_000L, 16_666_667L));
        // Sampled at 1500 with the other arguments 0 and 5000. Not sampled at 999, when the second
        // is 3, or when the third drops to 1999.
        assertTrue(PerformanceMonitor.shouldSampleStall(1_500, 0, 5_000));
        assertFalse(PerformanceMonitor.shouldSampleStall(999, 0, 5_000));
        assertFalse(PerformanceMonitor.shouldSampleStall(1_500, 3, 5_000));
        assertFalse(PerformanceMonitor.shouldSampleStall(1_500, 0, 1_999));
    }

    @Test public void settingsSyncFailureNamesTheSettingAndExplainsTheCause() {
        // The title comes from ModuleSettings.titleFor, followed by the key. An unknown key fills
        // both places because titleFor returns it unchanged.
        String message = SettingsSyncFailure.message(ModuleSettings.DETAILED_DIAGNOSTICS.key, new SecurityException());
        assertTrue(message.startsWith("未能同步设置：详细诊断日志（detailed_diagnostics）。"));
        assertTrue(message.contains("模块设置服务拒绝了访问"));
        assertTrue(SettingsSyncFailure.message("unknown_key", null).startsWith("未能同步设置：unknown_key（unknown_key）"));
        // explain looks into a wrapped cause. An unknown-URI IllegalArgumentException inside a
        // RuntimeException gets the no-access text. Other errors end with their class name, and
        // null with the text for an unconfirmed write.
        assertTrue(SettingsSyncFailure.explain(new RuntimeException(new IllegalArgumentException("Unknown URI content://x")))
                .startsWith("微博轻享版无法访问 ReWeibo 设置服务"));
        assertTrue(SettingsSyncFailure.explain(new IllegalStateException("boom")).endsWith("错误类型：IllegalStateException"));
        assertTrue(SettingsSyncFailure.explain(null).endsWith("错误类型：服务未确认写入"));
    }

    /**
     * twice is private and fail package-private, so callMethod reaches them from Derived only
     * through its superclass walk and setAccessible.
     */
    static class Base {
        private int twice(int value) {
            return value * 2;
        }

        void fail() throws IOException {
            throw new IOException("own");
        }
    }

    static class Derived extends Base {
    }

    @Test public void callMethodReachesInheritedNonPublicMethodsAndRethrowsTheirOwnException() throws Throwable {
        // The boxed 21 matches the int parameter through accepts. fail's IOException comes out as
        // itself, not wrapped in an InvocationTargetException.
        assertEquals(42, XposedHelpers.callMethod(new Derived(), "twice", 21));
        assertEquals("own", assertThrows(IOException.class, () -> XposedHelpers.callMethod(new Derived(), "fail")).getMessage());
    }
}
