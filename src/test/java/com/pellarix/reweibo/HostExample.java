/*
 * The host example: under Robolectric it plays the Xposed framework and the host app 微博轻享版 with
 * diagnostics and detailed diagnostics on, opens the feed, drags over the list, and prints the
 * module's log lines. README names the command that runs it; it is not one of the tests.
 */
package com.pellarix.reweibo;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test public void run() throws Exception {
        Host host = new Host();
        host.start(true, true);
        ActivityController<Host.FeedActivity> feed = host.show(new Intent(Intent.ACTION_MAIN));
        Host.drag(feed.get(), feed.get().list);
        Host.idle(6_000);
        feed.pause().stop().destroy();
        Host.idle(0);
        Host.lines("").forEach(line -> System.out.println(Diagnostics.TAG + " " + line));
        PerformanceMonitor.stop();
    }
}
