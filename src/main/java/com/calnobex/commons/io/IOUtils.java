/*
 * Stream helpers; load reads an input stream to its end in 8 KB chunks and decodes the collected
 * bytes as UTF-8.
 */
package com.calnobex.commons.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOUtils {

    private IOUtils() {
    }

    public static String load(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoding once at the end keeps multi-byte characters split across chunks intact; the
        // stream is left open.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
