/*
 * Checks that ClientUpdater.checkAsync, run from class folders rather than an executable, skips
 * the update check and logs so to standard output.
 */
package org.caltatia.hmcl.serverclient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.caltatia.hmcl.TestSupport;
import org.junit.jupiter.api.Test;

class ClientUpdaterTest {
    @Test
    void skipsWhenRunFromClassFolders() throws Exception {
        TestSupport.openWindow();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Standard output is swapped for a buffer so the log line can be polled, and the finally
        // block restores it even on timeout.
        System.setOut(new PrintStream(log, true));
        try {
            ClientUpdater.checkAsync();
            TestSupport.waitUntil(() -> log.toString().contains("Skipping the client update check: not running from an executable"));
        } finally {
            System.setOut(console);
        }
    }
}
