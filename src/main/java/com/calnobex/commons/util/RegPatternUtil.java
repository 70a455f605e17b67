/*
 * Holds a URL regex whose last character excludes trailing punctuation.
 */
package com.calnobex.commons.util;

public class RegPatternUtil {

    public static final String URL_REGEX = "(?i)\\b(?:https?|ftp)://[^\\s<>\"']*[^\\s<>\"'.,;:!?)]";

    private RegPatternUtil() {
    }
}
