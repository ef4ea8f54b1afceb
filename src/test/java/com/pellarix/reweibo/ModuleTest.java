/*
 * Runs the module end to end in the host that Host plays. Each test loads a fresh Host, starts the
 * Application with chosen settings, acts on the feed and reads the module's lines back from the
 * log. The teardown stops PerformanceMonitor and clears GestureDiagnostics, so neither monitor nor
 * gesture state reaches the next test. The cases cover diagnostics off, pages across a stop and
 * restart of the monitor, a stall cut short by a pause, the environment line, an opened activity's
 * created line, and the gesture line.
 */
package com.pellarix.reweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.LinearLayoutManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/**
 * The module's jobs as the stand-in framework starts them in the host.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    private Host host;

    @Before public void load() throws Exception {
        host = new Host();
    }

    @After public void stop() {
        PerformanceMonitor.stop();
        GestureDiagnostics.clear();
    }

    @Test public void withDiagnosticsOffNothingIsLogged() throws Exception {
        // Detailed is on but diagnostics are off, so even important events must be dropped.
        host.start(false, true);
        ActivityController<Host.FeedActivity> feed = host.show(new Intent());
        Host.drag(feed.get(), feed.get().list);
        Host.idle(6_000);
        assertEquals(List.of(), Host.lines(""));
    }

    @Test public void monitorLogsPagesUntilStoppedAndRestoresAResumedActivity() throws Exception {
        host.start(true, false);
        ActivityController<Host.FeedActivity> feed = host.show(new Intent());
        feed.pause();
        assertEquals(1, Host.lines("ui/resumed").size());
        assertEquals(1, Host.lines("ui/paused").size());
        PerformanceMonitor.stop();
        // Lines logged after stop. Resuming and idling six seconds must add none to this count.
        int logged = Host.lines("").size();
        feed.resume();
        Host.idle(6_000);
        assertEquals(logged, Host.lines("").size());
        PerformanceMonitor.start(host.application);
        // The activity is already resumed when the monitor starts again. restoreActivity is what
        // brings ui/resumed to two, and the later pause is then seen too.
        PerformanceMonitor.restoreActivity(feed.get());
        assertEquals(2, Host.lines("ui/resumed").size());
        feed.pause().stop().destroy();
        assertEquals(2, Host.lines("ui/paused").size());
    }

    @Test public void aStallThatAPauseCutsShortIsNotReportedAsRecoveredAfterResume() throws Exception {
        host.start(true, false);
        ActivityController<Host.FeedActivity> feed = host.show(new Intent());
        // Advances the clock 1000 and then 2000 ms while only the other loopers run. The main
        // thread looks stuck, and exactly one main_stall line is expected.
        for (long ms : new long[] {1_000, 2_000}) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
            for (Looper looper : ShadowLooper.getAllLoopers()) if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        assertEquals(1, Host.lines("performance/main_stall").size());
        feed.pause();
        // The long pause interrupts the stall. After resuming, no main_recovered line may appear
        // for it.
        Host.idle(60_000);
        feed.resume();
        Host.idle(2_000);
        assertEquals(List.of(), Host.lines("performance/main_recovered"));
    }

    @Test public void environmentNamesTheFrameworkThatLoadedTheModule() throws Exception {
        host.start(true, false);
        Host.idle(0);
        // The framework name and version are the ones XposedBridge reports from the framework that
        // loaded the module.
        assertTrue(Host.lines("session/environment").get(0).endsWith(" sdk=35 pid=0 framework=StandIn framework_version=1.0"));
    }

    @Test public void openingAnActivityLogsItsIntentAsANewInteraction() throws Exception {
        host.start(true, false);
        host.show(new Intent("com.weico.OPEN", Uri.parse("sinaweibo://detail")));
        String created = Host.lines("ui/created").get(0);
        assertTrue(created.endsWith("$FeedActivity action=com.weico.OPEN has_data=true flags=0"));
        // A context other than 0 shows that the created event was written inside a new
        // interaction.
        assertFalse(created.startsWith("ui/created context=0 "));
    }

    @Test public void aDragGivesOneGestureLineInDetailedModeOnly() throws Exception {
        host.start(true, true);
        ActivityController<Host.FeedActivity> feed = host.show(new Intent());
        Host.drag(feed.get(), feed.get().list);
        Host.idle(1_000);
        // The first visible row after the drag. It must be above 0 and appear as end_position in
        // the gesture line.
        int end = ((LinearLayoutManager) feed.get().list.getLayoutManager()).findFirstVisibleItemPosition();
        List<String> gestures = Host.lines("gesture/");
        assertEquals(1, gestures.size());
        assertTrue(end > 0);
        assertTrue(gestures.get(0).startsWith("gesture/normal "));
        assertTrue(gestures.get(0).contains(" delivered=true "));
        assertTrue(gestures.get(0).contains(" start_position=0 end_position=" + end + " "));
        // Starting again with detailed off reconfigures Diagnostics through the hooked creation.
        // The second drag then adds no gesture line, and the count stays at one.
        host.start(true, false);
        Host.drag(feed.get(), feed.get().list);
        Host.idle(1_000);
        assertEquals(1, Host.lines("gesture/").size());
    }
}
