/*
 * The host's feed list under the stand-in framework: a RecyclerView whose hooked methods go through
 * the framework, as the real framework makes every call of a hooked method do. It lies in
 * RecyclerView's package because dispatchOnScrolled is package-private.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.MotionEvent;

import java.lang.reflect.Method;

import standin.XposedFramework;

public final class HostFeedList extends RecyclerView {
    private static final Method DISPATCH_TOUCH, TOUCH, SCROLLED;

    static {
        try {
            DISPATCH_TOUCH = RecyclerView.class.getMethod("dispatchTouchEvent", MotionEvent.class);
            TOUCH = RecyclerView.class.getMethod("onTouchEvent", MotionEvent.class);
            SCROLLED = RecyclerView.class.getDeclaredMethod("dispatchOnScrolled", int.class, int.class);
        } catch (NoSuchMethodException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private final XposedFramework framework;

    public HostFeedList(Context context, XposedFramework framework) {
        super(context);
        this.framework = framework;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        return (Boolean) framework.call(DISPATCH_TOUCH, this, () -> super.dispatchTouchEvent(event), event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return (Boolean) framework.call(TOUCH, this, () -> super.onTouchEvent(event), event);
    }

    @Override void dispatchOnScrolled(int dx, int dy) {
        framework.call(SCROLLED, this, () -> {
            super.dispatchOnScrolled(dx, dy);
            return null;
        }, dx, dy);
    }
}
