// Stand-in for the launcher core's JavaFX helpers.
package org.caltatia.hmcl.ui;

import java.awt.Desktop;
import java.net.URI;

import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.caltatia.hmcl.task.Schedulers;
import org.caltatia.hmcl.util.logging.Logger;

public final class FXUtils {
    private FXUtils() {
    }

    /** Puts the text on the system clipboard. */
    public static void copyText(String text) {
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
    }

    /** Opens the link in the desktop's browser. */
    public static void openLink(String link) {
        Schedulers.io().execute(() -> {
            try {
                Desktop.getDesktop().browse(URI.create(link));
            } catch (Exception | Error e) {
                Logger.LOG.warning("Failed to open " + link + ": " + e);
            }
        });
    }

    public static Image newBuiltinImage(String path) {
        return new Image(FXUtils.class.getResource(path).toExternalForm());
    }
}
