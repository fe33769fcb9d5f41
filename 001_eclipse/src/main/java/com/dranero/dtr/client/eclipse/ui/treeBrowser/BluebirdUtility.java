package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers for the values RepositoryView keeps in the preference store.
 */
class BluebirdUtility {

    /**
     * Splits at each separator and drops empty parts, so "u1\nu2\n" gives {"u1", "u2"} and "" gives
     * an empty array. Returns null for a null string.
     */
    static String[] splitString(String value, char separator) {
        if (value == null) {
            return null;
        }
        List parts = new ArrayList();
        int start = 0;
        while (start <= value.length()) {
            int end = value.indexOf(separator, start);
            if (end < 0) {
                end = value.length();
            }
            if (end > start) {
                parts.add(value.substring(start, end));
            }
            start = end + 1;
        }
        return (String[]) parts.toArray(new String[parts.size()]);
    }
}
