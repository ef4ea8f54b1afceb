/*
 * Stand-in for the Xposed framework's API (io.github.libxposed:api), which no registry serves:
 * marks the static method of a hooker that runs before the hooked method.
 */
package io.github.libxposed.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BeforeInvocation {
}
