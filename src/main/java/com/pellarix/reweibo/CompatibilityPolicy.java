/*
 * Holds two static checks: an ancestor walk driven by a caller-supplied parent function, and a
 * test of whether the user is moving the viewport.
 */
package com.pellarix.reweibo;

import java.util.function.Function;

final class CompatibilityPolicy {
    private CompatibilityPolicy() {
    }

    /**
     * Follows parentOf upward from node; true once ancestor is reached, false at a null parent.
     */
    static boolean contains(Object ancestor, Object node, Function<Object, Object> parentOf) {
        if (ancestor == null || node == null) {
            return false;
        }
        // Only parents are compared, never node itself, so passing the same object as ancestor and
        // node returns false once its chain reaches null.
        Object current = node;
        do {
            current = parentOf.apply(current);
            if (current == null) {
                return false;
            }
            if (current == ancestor) {
                return true;
            }
        } while (true);
    }

    /**
     * True while scrolling physically, or whenever the pointer count is anything but zero.
     */
    static boolean userOwnsViewport(boolean physicallyScrolling, int activePointers) {
        return physicallyScrolling || activePointers != 0;
    }
}
