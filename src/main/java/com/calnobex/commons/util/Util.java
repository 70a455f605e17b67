/*
 * Static helpers for interrupt checks, draining byte counts and URL ordering.
 */
package com.calnobex.commons.util;

import java.io.IOException;
import java.io.InputStream;

public class Util {

    private Util() {
    }

    public static void checkInterrupted() throws InterruptedException {
        // isInterrupted leaves the flag set, so later checks also throw.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    public static int countBytes(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        int count = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            count += read;
        }
        return count;
    }

    public static int compare(UnicodeURL first, UnicodeURL second) {
        return first.toString().compareTo(second.toString());
    }
}
