/*
 * Pages are cut once in the constructor and then read by index, and all returns the unsplit text.
 */
package com.pellarix.reweibo;

import java.util.ArrayList;
import java.util.List;

/** Splits the log text into pages of at most PAGE_CHARS chars, preferring line breaks. */
final class LogPreviewPages {
    static final int PAGE_CHARS = 4096;

    private final String text;
    private final List<String> pages = new ArrayList<>();

    LogPreviewPages(String text) {
        this.text = text;
        int start = 0;
        while (start < text.length()) {
            int end = Math.min(text.length(), start + PAGE_CHARS);
            if (end < text.length()) {
                // Cut just after the last newline inside the window, so pages end on line breaks.
                int boundary = text.lastIndexOf('\n', end - 1);
                if (boundary >= start) end = boundary + 1;
                else if (Character.isHighSurrogate(text.charAt(end - 1))
                        && Character.isLowSurrogate(text.charAt(end))) end--;
            }
            pages.add(text.substring(start, end));
            start = end;
        }
        // Empty text still yields one placeholder page, so size is at least 1.
        if (pages.isEmpty()) pages.add("# no log lines matched\n");
    }

    int size() { return pages.size(); }
    String page(int index) { return pages.get(index); }
    String all() { return text; }
}
