/*
 * Static text encoders for the protocol code. encodePath and decodePath convert between raw paths
 * and their percent-encoded UTF-8 form, encodeXml escapes markup characters, and toHexString
 * prints bytes as hex. encodePath and encodeXml allocate a buffer only at the first character that
 * needs changing, and return the input string itself when none does.
 */
package com.dranero.dtr.client.lib.protocol.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encodes paths for URLs and text for XML.
 */
public final class Encoder {

    /**
     * Upper-case digits for percent escapes; toHexString uses its own lower-case table.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Encoder() {
    }

    /**
     * Percent-encodes a path (UTF-8): letters, digits, "/" and the characters
     * - . _ ~ ! $ &amp; ' ( ) * + , ; = : @ stay as they are, everything else (including "%")
     * becomes %XX with upper-case hex digits. Example: "/a b/\u00e4" gives "/a%20b/%C3%A4".
     */
    public static String encodePath(String path) {
        if (path == null) {
            return null;
        }
        StringBuffer encoded = null;
        int length = path.length();
        for (int i = 0; i < length; i++) {
            char c = path.charAt(i);
            if (isPathChar(c)) {
                if (encoded != null) {
                    encoded.append(c);
                }
                continue;
            }
            if (encoded == null) {
                // Created at the first character to encode, and first filled with the untouched
                // prefix.
                encoded = new StringBuffer(length + 16);
                encoded.append(path, 0, i);
            }
            int end = i + 1;
            // A high surrogate followed by a low one is encoded as one code point, giving four
            // UTF-8 bytes and four escapes.
            if (Character.isHighSurrogate(c) && end < length && Character.isLowSurrogate(path.charAt(end))) {
                end++;
            }
            byte[] bytes = path.substring(i, end).getBytes(StandardCharsets.UTF_8);
            for (int j = 0; j < bytes.length; j++) {
                // Masking after the shift strips the sign extension of negative bytes. For 0xC3,
                // which is -61 as a byte, -61 >> 4 is -4, and -4 & 0xf is 12, the digit C.
                encoded.append('%').append(HEX[(bytes[j] >> 4) & 0xf]).append(HEX[bytes[j] & 0xf]);
            }
            // Skips the low surrogate consumed above; the loop's i++ then moves past it.
            i = end - 1;
        }
        return encoded == null ? path : encoded.toString();
    }

    /**
     * Decodes %XX sequences (UTF-8) of an encoded path or href; an invalid sequence stays as it is.
     */
    public static String decodePath(String href) {
        // Without a "%" there is nothing to decode, and the same string is returned.
        if (href == null || href.indexOf('%') < 0) {
            return href;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(href.length());
        int length = href.length();
        for (int i = 0; i < length; i++) {
            char c = href.charAt(i);
            // Needs two more characters after the "%". At the end of the string, or with non-hex
            // characters such as "%zz", the "%" is kept as a plain character.
            if (c == '%' && i + 2 < length) {
                int high = Character.digit(href.charAt(i + 1), 16);
                int low = Character.digit(href.charAt(i + 2), 16);
                if (high >= 0 && low >= 0) {
                    bytes.write((high << 4) | low);
                    i += 2;
                    continue;
                }
            }
            // Characters that are not escapes are turned back into UTF-8 bytes so that they sit in
            // the same byte stream as the decoded ones; a high surrogate takes the next char with
            // it.
            byte[] plain = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            if (Character.isHighSurrogate(c) && i + 1 < length) {
                plain = href.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                i++;
            }
            bytes.write(plain, 0, plain.length);
        }
        // The collected bytes are decoded as UTF-8 in one go, so "%C3%A4" becomes the bytes C3 A4
        // and then a single "ä".
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Escapes &amp; &lt; &gt; " and ' for XML text and attribute values. */
    public static String encodeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer encoded = null;
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            String replacement;
            switch (c) {
                case '&': replacement = "&amp;"; break;
                case '<': replacement = "&lt;"; break;
                case '>': replacement = "&gt;"; break;
                case '"': replacement = "&quot;"; break;
                case '\'': replacement = "&apos;"; break;
                default: replacement = null;
            }
            if (replacement == null) {
                if (encoded != null) {
                    encoded.append(c);
                }
            } else {
                if (encoded == null) {
                    encoded = new StringBuffer(length + 16);
                    encoded.append(value, 0, i);
                }
                encoded.append(replacement);
            }
        }
        return encoded == null ? value : encoded.toString();
    }

    /** Writes bytes as lower-case hex digits, two per byte. */
    public static String toHexString(byte[] bytes) {
        // The result has two characters per byte; for example, bytes 0x0F and 0xA0 give "0fa0".
        char[] lower = "0123456789abcdef".toCharArray();
        StringBuffer hex = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            hex.append(lower[(bytes[i] >> 4) & 0xf]).append(lower[bytes[i] & 0xf]);
        }
        return hex.toString();
    }

    private static boolean isPathChar(char c) {
        if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
            return true;
        }
        // "%" is not in this list, so an existing escape is encoded again: "%20" becomes "%2520".
        return "/-._~!$&'()*+,;=:@".indexOf(c) >= 0;
    }
}
