// Stand-in for the launcher core's theme colour.
package org.caltatia.hmcl.theme;

import javafx.scene.paint.Color;

public final class ThemeColor {
    private final Color color;

    private ThemeColor(Color color) {
        this.color = color;
    }

    /** The parsed colour, or null when the text is unreadable. */
    public static ThemeColor of(String text) {
        try {
            return new ThemeColor(Color.web(text));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
