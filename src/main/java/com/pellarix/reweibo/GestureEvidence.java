/*
 * Accumulates one gesture's finger and scroll figures and maps them to an outcome label; reset
 * must precede each gesture.
 */
package com.pellarix.reweibo;

final class GestureEvidence {
    float startY;
    float lastY;
    float distance;
    long travel;
    int mutations;
    int scrolls;
    int moves;
    boolean cancelled;
    boolean delivered;

    void reset(float startY) {
        this.lastY = this.startY = startY;
        distance = 0;
        travel = mutations = scrolls = moves = 0;
        cancelled = delivered = false;
    }

    void move(float y) {
        lastY = y;
        // Keeps the largest displacement, not the final one: moving 100 px then back to 20 keeps
        // 100.
        distance = Math.max(distance, Math.abs(y - startY));
        moves++;
    }

    void scroll(int dy) {
        // Summing absolute values stops opposite scrolls from cancelling out.
        travel += Math.abs((long) dy);
        if (dy != 0) scrolls++;
    }

    String classify(float threshold, boolean boundary, boolean sameEdge,
                    boolean reliablePosition) {
        // Checks run in order and the first match wins.
        if (cancelled || distance < threshold || moves < 2) return "normal";
        if (!delivered) return "gesture_not_delivered";
        if (travel == 0 && sameEdge && reliablePosition)
            return boundary ? "boundary" : "gesture_no_scroll";
        // E.g. threshold 144, travel 300, one mutation, same position: pullback.
        if (mutations > 0 && travel >= threshold && sameEdge && reliablePosition)
            return "possible_anchor_pullback";
        if (mutations > 0) return "module_during_gesture";
        return "normal";
    }
}
