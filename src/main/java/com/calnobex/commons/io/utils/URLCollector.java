/*
 * Collects every href value from an HTML string as a URL, resolving relative links against an
 * optional base, and later filters them by scheme.
 */
package com.calnobex.commons.io.utils;

import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.commons.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLCollector {

    public static final int URL_TYPE_HTTP = 1;

    /**
     * Group 1 holds a double-quoted value, group 2 a single-quoted one, group 3 an unquoted one
     * ending at whitespace or '>'.
     */
    private static final Pattern HREF_PATTERN = Pattern.compile("(?i)\\bhref\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private final List<URL> urls = new ArrayList<>();

    public URLCollector(UnicodeURL base, String html) throws InterruptedException {
        Matcher matcher = HREF_PATTERN.matcher(html);
        while (matcher.find()) {
            Util.checkInterrupted();
            String link = matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            // Only the &amp; entity is decoded; other entities stay as written.
            link = link.trim().replace("&amp;", "&");
            try {
                urls.add(base == null ? new URL(link) : new URL(new URL(base.toString()), link));
            } catch (MalformedURLException ignored) {
            }
        }
    }

    public List<UnicodeURL> getUrls(int type) {
        List<UnicodeURL> res = new ArrayList<>();
        for (URL url : urls) {
            String protocol = url.getProtocol();
            if (type == URL_TYPE_HTTP && (protocol.equals("http") || protocol.equals("https"))) {
                res.add(new UnicodeURL(url));
            }
        }
        return res;
    }
}
