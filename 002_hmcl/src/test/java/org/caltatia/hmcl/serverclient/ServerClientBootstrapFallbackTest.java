/*
 * Checks that when the list offers only loaders 0.16.14 and 0.18.1 for game 1.20.1, and not the
 * pinned 0.19.5 the main bootstrap test expects, the client still becomes ready. The newest
 * offered loader, 0.18.1, is written into the instance JSON, because 18 beats 16 in the second
 * dotted part.
 */
package org.caltatia.hmcl.serverclient;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.caltatia.hmcl.TestSupport;
import org.junit.jupiter.api.Test;

class ServerClientBootstrapFallbackTest {
    @Test
    void newestOfferedLoaderIsTakenWhenThePinnedOneIsNotOffered() throws Exception {
        ServerClientBootstrapTest.startOnEmptyDirectories();
        ServerClientBootstrapFailureTest.useVersionList("{\"gameVersion\":\"1.20.1\",\"version\":\"1.20.1\"}",
                "{\"gameVersion\":\"1.20.1\",\"version\":\"0.16.14\"},{\"gameVersion\":\"1.20.1\",\"version\":\"0.18.1\"}");
        TestSupport.onFx(() -> { ServerClientBootstrap.start(); return null; });
        TestSupport.waitUntil(() -> ServerClientBootstrap.clientReadyProperty().get());
        assertTrue(Files.readString(ServerClientBootstrapTest.RUN.resolve("纯粹世界客户端.json"))
                .contains("\"fabricLoader\":\"0.18.1\""));
    }
}
