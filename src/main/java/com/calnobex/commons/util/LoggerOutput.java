/*
 * A PrintStream that buffers written bytes until a newline and passes each finished line, decoded
 * as UTF-8 with a trailing carriage return removed, to the handler.
 */
package com.calnobex.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

public class LoggerOutput extends PrintStream {

    public LoggerOutput(Function<String, ?> lineHandler) {
        super(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                // Bytes after the last newline stay buffered and are never handed over.
                if (b == '\n') {
                    String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
                    lineHandler.apply(s.endsWith("\r") ? s.substring(0, s.length() - 1) : s);
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true);
    }
}
