/*
 * What the Xposed framework that loaded the module reports of itself.
 */
package com.pellarix.reweibo.compat;

import io.github.libxposed.api.XposedInterface;

public final class XposedBridge {
    private static volatile XposedInterface framework;

    private XposedBridge() {
    }

    /**
     * Called by the module's entry with the framework that loaded it.
     */
    public static void attach(XposedInterface loaded) {
        framework = loaded;
    }

    public static String frameworkName() {
        return framework == null ? "none" : framework.getFrameworkName();
    }

    public static String frameworkVersion() {
        return framework == null ? "none" : framework.getFrameworkVersion();
    }
}
