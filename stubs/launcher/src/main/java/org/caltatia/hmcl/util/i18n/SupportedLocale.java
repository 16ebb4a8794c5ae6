// Stand-in for the launcher core's supported locales.
package org.caltatia.hmcl.util.i18n;

import java.util.Locale;

public final class SupportedLocale {
    private final Locale locale;

    private SupportedLocale(Locale locale) {
        this.locale = locale;
    }

    public static SupportedLocale getLocale(Locale locale) {
        return new SupportedLocale(locale);
    }
}
