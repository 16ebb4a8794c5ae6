package org.caltatia.hmcl.serverclient;

import static org.caltatia.hmcl.TestSupport.onFx;
import static org.caltatia.hmcl.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.caltatia.hmcl.TestSupport;
import org.caltatia.hmcl.download.DownloadProvider;
import org.caltatia.hmcl.util.i18n.I18n;
import org.junit.jupiter.api.Test;

class ServerClientBootstrapFailureTest {

    static void useVersionList(String game, String fabric) throws Exception {
        Path file = Files.writeString(Files.createTempFile("versions", ".json"),
                "{\"game\":[" + game + "],\"fabric\":[" + fabric + "]}");
        System.setProperty(DownloadProvider.VERSION_LIST_PROPERTY, file.toString());
    }

    @Test
    void missingGameVersionFailsThenRetryFallsBackToTheNewestLoader() throws Exception {
        ServerClientBootstrapTest.startOnEmptyDirectories();
        useVersionList("{\"gameVersion\":\"1.20\",\"version\":\"1.20\"}", "");
        onFx(() -> { ServerClientBootstrap.start(); return null; });
        waitUntil(() -> ServerClientBootstrapTest.shows(I18n.i18n("install.failed")));
        assertFalse(ServerClientBootstrap.clientReadyProperty().get());
        assertFalse(Files.exists(ServerClientBootstrapTest.RUN));

        useVersionList("{\"gameVersion\":\"1.20.1\",\"version\":\"1.20.1\"}",
                "{\"gameVersion\":\"1.20.1\",\"version\":\"0.16.14\"},{\"gameVersion\":\"1.20.1\",\"version\":\"0.18.1\"}");
        TestSupport.press(I18n.i18n("server_client.install.retry"));
        waitUntil(() -> ServerClientBootstrap.clientReadyProperty().get());
        assertTrue(Files.readString(ServerClientBootstrapTest.RUN.resolve("纯粹世界客户端.json"))
                .contains("\"fabricLoader\":\"0.18.1\""));
    }
}
