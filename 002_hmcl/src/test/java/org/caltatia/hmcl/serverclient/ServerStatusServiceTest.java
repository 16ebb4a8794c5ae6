/*
 * Exercises ServerStatusService.queryAsync against a local MinecraftServer, a port with nothing
 * listening, and a socket that answers with HTTP text. It then checks that ServerClientHomeCard
 * shows the player counts and copies the server address. queryAsync returns a future, and every
 * get here gives up after 10 seconds. A Status carries online, the player counts, latency and
 * error. A refused connection fails the future, while a reply that cannot be read completes it
 * with online false.
 */
package org.caltatia.hmcl.serverclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.scene.input.Clipboard;
import javafx.scene.layout.StackPane;

import org.caltatia.hmcl.TestSupport;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.main.ServerClientHomeCard;
import org.caltatia.hmcl.util.i18n.I18n;
import org.junit.jupiter.api.Test;

import stubs.minecraftserver.MinecraftServer;

class ServerStatusServiceTest {

    @Test
    void standInServerGivesItsCountsAndALatency() throws Exception {
        // The address is built from getPort, not from the 0 passed in, so the query reaches
        // whichever port the server reports.
        try (MinecraftServer server = new MinecraftServer(0, 3, 20)) {
            ServerStatusService.Status status = ServerStatusService.queryAsync("localhost:" + server.getPort()).get(10, TimeUnit.SECONDS);
            assertTrue(status.online());
            assertEquals(3, status.onlinePlayers());
            assertEquals(20, status.maxPlayers());
            assertTrue(status.latency() >= 0 && status.error() == null);
        }
    }

    @Test
    void closedPortFailsAndGarbledReplyIsOffline() throws Exception {
        int closedPort;
        // Binding port 0 on loopback and closing the socket at once yields a port that was just
        // free and now has no listener, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // The refusal shows up as the future failing, thrown by get as ExecutionException, not as
        // an offline Status.
        assertThrows(ExecutionException.class, () -> ServerStatusService.queryAsync("localhost:" + closedPort).get(10, TimeUnit.SECONDS));

        try (ServerSocket garbled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The helper accepts one connection, writes an HTTP 400 and closes. Its exceptions are
            // dropped because the query side may close the socket first.
            Thread answer = new Thread(() -> {
                try (Socket client = garbled.accept(); OutputStream out = client.getOutputStream()) {
                    out.write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                    // the query reports what it read
                }
            });
            answer.start();
            ServerStatusService.Status status = ServerStatusService.queryAsync("localhost:" + garbled.getLocalPort()).get(10, TimeUnit.SECONDS);
            // Here the future completes normally; the unreadable reply gives online false with a
            // non-blank error.
            assertFalse(status.online());
            assertTrue(status.error() != null && !status.error().isBlank());
        }
    }

    @Test
    void cardTurnsOnlineWithTheCountsAndCopiesTheAddress() throws Exception {
        TestSupport.openWindow();
        // The fixed port 25565, the default Minecraft port, is a precondition: the test needs it
        // free on this machine.
        try (MinecraftServer server = new MinecraftServer(25565, 5, 50)) {
            // The card is added on the FX thread to the first child of the scene root, which must
            // be a StackPane for the cast to succeed.
            TestSupport.onFx(() -> ((StackPane) Controllers.getStage().getScene().getRoot().getChildrenUnmodifiable().get(0))
                    .getChildren().add(new ServerClientHomeCard()));
            // The expected text is the online message for 5 of 50 players with latency 0, with " 0
            // ms" removed. The remaining prefix then matches with startsWith whatever latency is
            // measured.
            String online = I18n.i18n("server_client.card.online", 5, 50, 0).replace(" 0 ms", "");
            TestSupport.waitUntil(() -> {
                try {
                    return TestSupport.find(javafx.scene.control.Labeled.class).stream()
                            .anyMatch(label -> label.getText() != null && label.getText().startsWith(online));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            TestSupport.press(I18n.i18n("server_client.card.copy"));
            // The clipboard gets the card's address, mc-server.example, not the localhost address
            // the server runs on.
            assertEquals("mc-server.example", TestSupport.onFx(() -> Clipboard.getSystemClipboard().getString()));
        }
    }
}
