package com.dranero.dtr.client.lib.protocol.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits strings into parts.
 */
public final class Tokenizer {

    private Tokenizer() {
    }

    /**
     * Returns the non-empty parts of a string between the delimiters, e.g. "/a/b//c/" split at "/"
     * gives [a, b, c].
     */
    public static List<String> partsOf(String text, String delimiter) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(delimiter, start);
            if (end < 0) {
                end = text.length();
            }
            if (end > start) {
                parts.add(text.substring(start, end));
            }
            start = end + delimiter.length();
        }
        return parts;
    }
}
