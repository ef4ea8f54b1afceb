/*
 * Stand-in for the Xposed framework, which this machine lacks. Like the framework, it creates the
 * module's entry named in META-INF/xposed/java_init.list for a package in scope.list, keeps the
 * hooks that the module asks for, and runs a hooked method's before and after callbacks around the
 * original. It cannot rewrite a method in place, so the host hands each call of a hooked method to
 * call(), with the original as a Supplier.
 */
package standin;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface.ModuleLoadedParam;
import io.github.libxposed.api.XposedModuleInterface.PackageLoadedParam;
import io.github.libxposed.api.annotations.AfterInvocation;
import io.github.libxposed.api.annotations.BeforeInvocation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class XposedFramework implements XposedInterface {
    private final Map<Method, List<Class<?>>> hooks = new HashMap<>();

    @Override public String getFrameworkName() {
        return "StandIn";
    }

    @Override public String getFrameworkVersion() {
        return "1.0";
    }

    @Override public void hook(Method origin, Class<? extends Hooker> hooker) {
        hooks.computeIfAbsent(origin, method -> new ArrayList<>()).add(hooker);
    }

    /**
     * Loads the module into the process of packageName, whose classes classLoader holds.
     */
    public void load(String packageName, ClassLoader classLoader) throws ReflectiveOperationException, IOException {
        if (!list(classLoader, "scope.list").contains(packageName)) return;
        for (String entry : list(classLoader, "java_init.list")) {
            XposedModule module = (XposedModule) classLoader.loadClass(entry)
                    .getConstructor(XposedInterface.class, ModuleLoadedParam.class)
                    .newInstance(this, new ModuleLoadedParam() {});
            module.onPackageLoaded(new PackageLoadedParam() {
                @Override public String getPackageName() {
                    return packageName;
                }

                @Override public ClassLoader getClassLoader() {
                    return classLoader;
                }
            });
        }
    }

    /**
     * A call of method on thisObject with args, whose original work is original.
     */
    public Object call(Method method, Object thisObject, Supplier<?> original, Object... args) {
        List<Class<?>> hookers = hooks.getOrDefault(method, List.of());
        Callback callback = new Callback(thisObject, args);
        for (Class<?> hooker : hookers) run(hooker, BeforeInvocation.class, callback);
        Object result = original.get();
        for (Class<?> hooker : hookers) run(hooker, AfterInvocation.class, callback);
        return result;
    }

    private static void run(Class<?> hooker, Class<? extends Annotation> when, Callback callback) {
        for (Method method : hooker.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(when)) continue;
            method.setAccessible(true);
            try {
                method.invoke(null, callback);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    private static List<String> list(ClassLoader classLoader, String name) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                classLoader.getResourceAsStream("META-INF/xposed/" + name), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isBlank()) lines.add(line.trim());
            }
        }
        return lines;
    }

    private static final class Callback implements BeforeHookCallback, AfterHookCallback {
        private final Object thisObject;
        private final Object[] args;

        Callback(Object thisObject, Object[] args) {
            this.thisObject = thisObject;
            this.args = args;
        }

        @Override public Object getThisObject() {
            return thisObject;
        }

        @Override public Object[] getArgs() {
            return args;
        }
    }
}
