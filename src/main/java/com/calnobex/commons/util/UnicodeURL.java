/*
 * Wraps a java.net.URL and exposes it only through its string form.
 */
package com.calnobex.commons.util;

import java.net.URL;

public class UnicodeURL {

    private final URL url;

    public UnicodeURL(URL url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
