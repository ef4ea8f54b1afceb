/*
 * Checks Diagnostics under Robolectric, whose ShadowLog keeps what android.util.Log writes so
 * Host.lines can read it back. It covers which events the two settings let through, how allow
 * rations each key over uptime, and how enter and leave restore a thread's context id.
 */
package com.pellarix.reweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    @Test public void eventsAreWrittenOnlyAsTheSettingsAllow() {
        // Clears this thread's context id so that the lines below carry context=0.
        Diagnostics.leave(null);
        Diagnostics.configure(false, true);
        Diagnostics.event("test", "disabled", "", true);
        Diagnostics.configure(true, false);
        Diagnostics.event("test", "plain", "", false);
        Diagnostics.event("test", "important", "a=1", true);
        Diagnostics.configure(true, true);
        Diagnostics.event("test", "detail", "", false);
        // Only two of the four events pass. The first is dropped because diagnostics are off, and
        // "plain" because it is unimportant while detailed is off.
        List<String> lines = Host.lines("test/");
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("test/important context=0 page=") && lines.get(0).endsWith(" a=1"));
        assertTrue(lines.get(1).startsWith("test/detail context=0 page="));
    }

    @Test public void allowGivesEachKeyOnceWithinItsWindow() {
        assertTrue(Diagnostics.allow("test:a", 2_000L));
        assertFalse(Diagnostics.allow("test:a", 2_000L));
        assertTrue(Diagnostics.allow("test:b", 2_000L));
        // Moving the main looper's clock on by 2000 ms makes now - last equal to the window, which
        // is not below it, so test:a is allowed again.
        Host.idle(2_000);
        assertTrue(Diagnostics.allow("test:a", 2_000L));
    }

    @Test public void enterAndLeavePutTheEarlierContextBack() {
        Diagnostics.leave(null);
        assertEquals(0, Diagnostics.context());
        Diagnostics.interaction("first");
        long first = Diagnostics.context();
        Long old = Diagnostics.enter(first + 100);
        assertEquals(first + 100, Diagnostics.context());
        Diagnostics.leave(old);
        assertEquals(first, Diagnostics.context());
        Diagnostics.leave(null);
        assertNull(Diagnostics.enter(first));
        assertEquals("none", Diagnostics.clean(null));
        assertEquals("a_b_c", Diagnostics.clean("a b\tc"));
    }
}
