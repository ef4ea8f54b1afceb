/*
 * Records observers created on a thread while it is inside a begin/end bracket, so complete() can
 * later tell, at most once per observer, whether an observer came from such a bracket.
 */
package com.pellarix.reweibo;

import java.util.WeakHashMap;

final class VideoRefreshRequests {
    private final ThreadLocal<Boolean> creating = new ThreadLocal<>();
    private final WeakHashMap<Object, Boolean> observers = new WeakHashMap<>();

    /**
     * Returns the thread's prior value so that nested brackets can restore it through end().
     */
    Boolean begin() {
        Boolean previous = creating.get();
        creating.set(Boolean.TRUE);
        return previous;
    }

    void end(Boolean previous) {
        if (previous == null) {
            creating.remove();
        } else {
            creating.set(previous);
        }
    }

    synchronized void created(Object observer) {
        if (Boolean.TRUE.equals(creating.get())) {
            observers.put(observer, Boolean.TRUE);
        }
    }

    synchronized boolean complete(Object observer) {
        return observers.remove(observer) != null;
    }

    synchronized void clear() {
        observers.clear();
        creating.remove();
    }
}
