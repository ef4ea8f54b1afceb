/*
 * Calls methods by name through reflection, where the module has no compile-time view of the
 * host's classes.
 */
package com.pellarix.reweibo.compat;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class XposedHelpers {
    private XposedHelpers() {
    }

    /**
     * Calls the method of that name whose parameters take the arguments, searched from the
     * object's class up its superclasses and non-public too. The called method's own exception is
     * rethrown as it is.
     */
    public static Object callMethod(Object obj, String name, Object... args) throws Throwable {
        for (Class<?> type = obj.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(name) || !accepts(method.getParameterTypes(), args)) continue;
                method.setAccessible(true);
                try {
                    return method.invoke(obj, args);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause();
                }
            }
        }
        throw new NoSuchMethodException(obj.getClass().getName() + "#" + name);
    }

    private static boolean accepts(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) return false;
        for (int i = 0; i < args.length; i++) {
            // A boxed number fits the primitive parameter that it boxes.
            Class<?> type = MethodType.methodType(parameters[i]).wrap().returnType();
            if (args[i] == null ? parameters[i].isPrimitive() : !type.isInstance(args[i])) return false;
        }
        return true;
    }
}
