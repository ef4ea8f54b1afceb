/*
 * Plays the Xposed framework and the host app under Robolectric: the module loaded for the host
 * package, the user's settings in the host's local copy, the Application's creation through its
 * hooked path, an activity showing the feed list, and a drag over that list.
 */
package com.pellarix.reweibo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.HostFeedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import standin.XposedFramework;

final class Host {
    final XposedFramework framework = new XposedFramework();
    /**
     * Robolectric's Application for this test. Both the settings written by start and
     * ApplicationCreated's read use its local copy, so they meet.
     */
    final Application application = RuntimeEnvironment.getApplication();

    Host() throws Exception {
        // ReWeiboModule.HOST is the package name because onPackageLoaded returns at once for any
        // other package.
        framework.load(ReWeiboModule.HOST, Host.class.getClassLoader());
    }

    /**
     * Writes the user's settings into the host's local copy, then creates the Application.
     */
    void start(boolean diagnostics, boolean detailed) throws Exception {
        // commit writes synchronously, so the values are in place before the hooked creation below
        // reads them. Calling start again rewrites them and configures Diagnostics anew.
        ModuleSettings.localCopy(application).edit()
                .putBoolean(ModuleSettings.DIAGNOSTICS.key, diagnostics)
                .putBoolean(ModuleSettings.DETAILED_DIAGNOSTICS.key, detailed).commit();
        Instrumentation instrumentation = new Instrumentation();
        // Passes through the framework with the Instrumentation method that ReWeiboModule hooks,
        // so ApplicationCreated.after gets the application as argument 0. The lambda is the
        // original call.
        framework.call(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class),
                instrumentation, () -> {
                    instrumentation.callApplicationOnCreate(application);
                    return null;
                }, application);
    }

    ActivityController<FeedActivity> show(Intent intent) {
        ActivityController<FeedActivity> controller = Robolectric.buildActivity(FeedActivity.class, intent);
        // Must be set before setup, because setup runs onCreate, which builds the HostFeedList
        // with this framework.
        controller.get().framework = framework;
        controller.setup().windowFocusChanged(true);
        // Runs whatever the activity's start posted on the loopers before the caller goes on.
        idle(0);
        return controller;
    }

    /**
     * A finger down on the list, moved up by half its height in steps, and lifted.
     */
    static void drag(Activity activity, View list) {
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // For a list 800 px high whose top is at 0, the finger goes down at 600. It moves up 80 px
        // per step to 200 and lifts there, a 400 px drag.
        float x = at[0] + list.getWidth() / 2f, from = at[1] + list.getHeight() * 0.75f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, from);
        for (int step = 1; step <= 5; step++) {
            touch(activity, down, MotionEvent.ACTION_MOVE, x, from - step * list.getHeight() * 0.1f);
        }
        touch(activity, down, MotionEvent.ACTION_UP, x, from - list.getHeight() * 0.5f);
    }

    private static void touch(Activity activity, long down, int action, float x, float y) {
        // One 16 ms frame passes before each event. Each event is then timed after the last, and
        // work posted in between runs.
        idle(16);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        // Enters at the decor view so the event reaches the list through the whole view hierarchy,
        // as a real touch would.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Lets the main looper run for that long, and the module's background thread catch up.
     */
    static void idle(long ms) {
        // Steps of at most 500 ms: idle(1200) runs 500, 500 and 200 ms, each step also draining
        // every looper. The do-while gives idle(0) one zero-length pass.
        do {
            long step = Math.min(ms, 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            ms -= step;
        } while (ms > 0);
    }

    static List<String> lines(String start) {
        // ShadowLog keeps every message logged under the module's tag. An empty prefix returns
        // them all.
        return ShadowLog.getLogsForTag(Diagnostics.TAG).stream().map(log -> log.msg)
                .filter(line -> line.startsWith(start)).collect(Collectors.toList());
    }

    /**
     * The host's feed: a list of numbered rows.
     */
    public static final class FeedActivity extends Activity {
        XposedFramework framework;
        RecyclerView list;

        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            // A HostFeedList, so the list's touch and scroll calls go through the hooked path.
            list = new HostFeedList(this, framework);
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                    TextView row = new TextView(parent.getContext());
                    // One hundred rows of 60 px make the list much longer than the screen, so a
                    // drag has room to scroll it.
                    row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
                    return new RecyclerView.ViewHolder(row) {};
                }

                @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((TextView) holder.itemView).setText("row " + position);
                }

                @Override public int getItemCount() {
                    return 100;
                }
            });
            setContentView(list);
        }
    }
}
