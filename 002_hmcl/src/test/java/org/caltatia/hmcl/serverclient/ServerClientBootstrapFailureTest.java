/*
 * Drives the server-client bootstrap against a version list whose only game entry is 1.20 and
 * checks that the run ends on the install-failed dialog with no ready client and no instance
 * directory. It also checks that the dialog's retry and copy-diagnostics buttons work. The static
 * useVersionList helper writes a temporary version list and points the download provider's system
 * property at it. The fallback test reuses it. The property is JVM-wide and is never cleared here,
 * so it stays set for later tests in the same JVM.
 */
package org.caltatia.hmcl.serverclient;

import static org.caltatia.hmcl.TestSupport.onFx;
import static org.caltatia.hmcl.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.input.Clipboard;

import org.caltatia.hmcl.TestSupport;
import org.caltatia.hmcl.download.DownloadProvider;
import org.caltatia.hmcl.util.i18n.I18n;
import org.junit.jupiter.api.Test;

class ServerClientBootstrapFailureTest {

    /**
     * Both arguments are spliced verbatim between brackets, so each must be zero or more
     * comma-separated JSON objects with gameVersion and version. An empty string gives an empty
     * array, as for fabric below.
     */
    static void useVersionList(String game, String fabric) throws Exception {
        Path file = Files.writeString(Files.createTempFile("versions", ".json"),
                "{\"game\":[" + game + "],\"fabric\":[" + fabric + "]}");
        // DownloadProvider reads this property in its constructor, so only providers built after
        // this call see the file.
        System.setProperty(DownloadProvider.VERSION_LIST_PROPERTY, file.toString());
    }

    @Test
    void missingGameVersionEndsInTheFailureDialogWhoseRetryAndDiagnosticsWork() throws Exception {
        // Both directories are wiped first, so nothing installed by an earlier test can satisfy
        // the bootstrap.
        ServerClientBootstrapTest.startOnEmptyDirectories();
        // The report below names 1.20.1 as the wanted game version, and only 1.20 is offered, so
        // the lookup fails; the fabric list is empty.
        useVersionList("{\"gameVersion\":\"1.20\",\"version\":\"1.20\"}", "");
        onFx(() -> { ServerClientBootstrap.start(); return null; });
        // start() returns before the install finishes, so the outcome is polled.
        waitUntil(() -> ServerClientBootstrapTest.shows(I18n.i18n("install.failed")));
        assertFalse(ServerClientBootstrap.clientReadyProperty().get());

        TestSupport.press(I18n.i18n("server_client.install.retry"));
        // Requiring both that the install pane has closed and that the failure text shows means
        // the retried run has finished, not just that the old dialog is still up.
        waitUntil(() -> ServerClientBootstrapTest.noInstallPane() && ServerClientBootstrapTest.shows(I18n.i18n("install.failed")));
        TestSupport.press(I18n.i18n("server_client.install.copy_diagnostics"));
        // JavaFX only allows the system clipboard to be used on the FX application thread, hence
        // onFx.
        String report = onFx(() -> Clipboard.getSystemClipboard().getString());
        assertTrue(report.contains("Game version: 1.20.1") && report.contains("missing from the remote version list"), report);
        assertFalse(ServerClientBootstrap.clientReadyProperty().get());
        assertFalse(Files.exists(ServerClientBootstrapTest.RUN));
    }
}
