// Stand-in for the launcher core's icons: the art is missing, so each is a blank placeholder.
package org.caltatia.hmcl.ui;

import javafx.scene.layout.Region;

public enum SVG {
    DOWNLOAD, ARROW_DROP_DOWN, PERSON, REFRESH, CONTENT_COPY, PUBLIC;

    /** A blank placeholder of that size. */
    public Region createIcon(double size) {
        Region icon = new Region();
        icon.setMinSize(size, size);
        icon.setPrefSize(size, size);
        icon.setMaxSize(size, size);
        return icon;
    }
}
