/*
 * Stand-in for the Xposed framework's API (io.github.libxposed:api), which no registry serves:
 * the base of a module's entry, which hands the module's calls on to the framework.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private final XposedInterface base;

    public XposedModule(XposedInterface base, ModuleLoadedParam param) {
        this.base = base;
    }

    @Override public String getFrameworkName() {
        return base.getFrameworkName();
    }

    @Override public String getFrameworkVersion() {
        return base.getFrameworkVersion();
    }

    @Override public void hook(Method origin, Class<? extends Hooker> hooker) {
        base.hook(origin, hooker);
    }
}
