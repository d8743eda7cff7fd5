package com.android.browser;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Stand-in for the browser history calls that Android dropped from android.provider.Browser in
 * API 23. Each acts through the given ContentResolver on the browser's store (BrowserProvider).
 */
public class Browser {

    public static final Uri HISTORY_URI = Uri.parse("content://browser/history");
    public static final Uri SEARCHES_URI = Uri.parse("content://browser/searches");

    public static void clearHistory(ContentResolver cr) {
        cr.delete(HISTORY_URI, null, null);
    }

    /** Deletes the history rows whose date lies from begin, inclusive, to end, non-inclusive, in ms. */
    public static void deleteHistoryTimeFrame(ContentResolver cr, long begin, long end) {
        cr.delete(HISTORY_URI, "date >= ? AND date < ?",
            new String[] { String.valueOf(begin), String.valueOf(end) });
    }

    public static void clearSearches(ContentResolver cr) {
        cr.delete(SEARCHES_URI, null, null);
    }
}
