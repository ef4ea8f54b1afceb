/*
 * Stand-in for the Xposed framework's API (io.github.libxposed:api), which no registry serves:
 * only the members that the module calls. See standin.XposedFramework for the framework itself.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;

public interface XposedInterface {
    String getFrameworkName();

    String getFrameworkVersion();

    /**
     * Runs the hooker's BeforeInvocation and AfterInvocation methods around each call of origin.
     */
    void hook(Method origin, Class<? extends Hooker> hooker);

    interface Hooker {
    }

    interface BeforeHookCallback {
        Object getThisObject();

        Object[] getArgs();
    }

    interface AfterHookCallback {
        Object getThisObject();

        Object[] getArgs();
    }
}
