/*
 * Static string helpers for emptiness checks, repetition, line splitting and collecting regex
 * matches.
 */
package com.calnobex.commons.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    public static final String UTF_8_ENC = "UTF-8";
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(Integer value) {
        // Zero counts as empty, like null.
        return value == null || value == 0;
    }

    /**
     * A count of zero or less gives an empty string.
     */
    public static String createMonoString(int count, String s) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < count; i++) {
            res.append(s);
        }
        return res.toString();
    }

    public static List<String> splitLines(String text) {
        // Accepts CRLF, CR and LF; split drops trailing empty strings, so "a\nb\n\n" gives [a, b].
        return Arrays.asList(text.split("\r\n|\r|\n"));
    }

    public static List<String> find(String text, String regex) {
        List<String> res = new ArrayList<>();
        // The regex is compiled anew on every call.
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            res.add(matcher.group());
        }
        return res;
    }
}
