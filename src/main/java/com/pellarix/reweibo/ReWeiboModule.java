/*
 * The module's entry, which the Xposed framework creates in the host's process (named in
 * META-INF/xposed/java_init.list). In the host package it hooks the creation of the Application,
 * where the settings are read and PerformanceMonitor starts, and the touch and scroll paths of the
 * host's feed list, which feed GestureDiagnostics.
 */
package com.pellarix.reweibo;

import android.app.Application;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.MotionEvent;

import com.pellarix.reweibo.compat.XposedBridge;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.annotations.AfterInvocation;
import io.github.libxposed.api.annotations.BeforeInvocation;

public final class ReWeiboModule extends XposedModule {
    static final String HOST = "com.weico.international";
    /**
     * The host's RecyclerView class; dispatchTouchEvent is hooked where ViewGroup declares it, so
     * the touch hooker keeps to instances of this class.
     */
    private static volatile Class<?> list;

    public ReWeiboModule(XposedInterface base, ModuleLoadedParam param) {
        super(base, param);
        XposedBridge.attach(this);
    }

    @Override public void onPackageLoaded(PackageLoadedParam param) {
        if (!HOST.equals(param.getPackageName())) return;
        try {
            hook(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class), ApplicationCreated.class);
            Class<?> recyclerView = param.getClassLoader().loadClass("androidx.recyclerview.widget.RecyclerView");
            hook(recyclerView.getMethod("dispatchTouchEvent", MotionEvent.class), Touch.class);
            hook(recyclerView.getMethod("onTouchEvent", MotionEvent.class), Delivered.class);
            hook(recyclerView.getDeclaredMethod("dispatchOnScrolled", int.class, int.class), Scrolled.class);
            list = recyclerView;
        } catch (ReflectiveOperationException exception) {
            Log.w(Diagnostics.TAG, "hook_unavailable " + exception);
        }
    }

    static final class ApplicationCreated implements Hooker {
        @AfterInvocation static void after(AfterHookCallback callback) {
            Application application = (Application) callback.getArgs()[0];
            SharedPreferences localCopy = ModuleSettings.localCopy(application);
            Diagnostics.configure(ModuleSettings.DIAGNOSTICS.read(localCopy),
                    ModuleSettings.DETAILED_DIAGNOSTICS.read(localCopy));
            PerformanceMonitor.start(application);
        }
    }

    static final class Touch implements Hooker {
        @BeforeInvocation static void before(BeforeHookCallback callback) {
            Object view = callback.getThisObject();
            if (!list.isInstance(view)) return;
            MotionEvent event = (MotionEvent) callback.getArgs()[0];
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) GestureDiagnostics.begin(view, event);
            else GestureDiagnostics.touch(event);
        }
    }

    static final class Delivered implements Hooker {
        @BeforeInvocation static void before(BeforeHookCallback callback) {
            GestureDiagnostics.delivered(callback.getThisObject());
        }
    }

    static final class Scrolled implements Hooker {
        @BeforeInvocation static void before(BeforeHookCallback callback) {
            GestureDiagnostics.scroll(callback.getThisObject(), (Integer) callback.getArgs()[1]);
        }
    }
}
