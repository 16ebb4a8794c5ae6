// Stand-in for the launcher core's translations: /assets/lang/I18N.properties, shipped by the launcher part.
package org.caltatia.hmcl.util.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class I18n {
    private static final Properties TEXTS = new Properties();

    static {
        try (InputStream input = I18n.class.getResourceAsStream("/assets/lang/I18N.properties")) {
            if (input != null) TEXTS.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private I18n() {
    }

    /** The text of the key, formatted with the arguments; the key itself when there is none. */
    public static String i18n(String key, Object... args) {
        String text = TEXTS.getProperty(key);
        return text == null ? key : String.format(text, args);
    }

    public static String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1024) return bytesPerSecond + " B/s";
        if (bytesPerSecond < 1024 * 1024) return String.format("%.1f KiB/s", bytesPerSecond / 1024.0);
        return String.format("%.1f MiB/s", bytesPerSecond / (1024.0 * 1024));
    }
}
