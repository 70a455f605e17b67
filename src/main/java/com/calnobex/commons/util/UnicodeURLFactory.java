/*
 * Eagerly created singleton that builds UnicodeURL values from strings, throwing
 * MalformedURLException when java.net.URL rejects the text.
 */
package com.calnobex.commons.util;

import java.net.MalformedURLException;
import java.net.URL;

public class UnicodeURLFactory {

    private static final UnicodeURLFactory INSTANCE = new UnicodeURLFactory();

    private UnicodeURLFactory() {
    }

    public static UnicodeURLFactory getInstance() {
        return INSTANCE;
    }

    public UnicodeURL createUnicodeURL(String url) throws MalformedURLException {
        return new UnicodeURL(new URL(url));
    }
}
