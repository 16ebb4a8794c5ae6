/*
 * Shared helpers for the launcher tests. They start JavaFX and open a window through Controllers,
 * run code on the FX thread and wait for its result, and poll for conditions. They also walk the
 * window's scene graph for nodes, labels and buttons, delete directory trees, and serve a local
 * HTTP mod server. Scene lookups read Controllers.getStage(), so openWindow or the launcher must
 * have initialized Controllers before find, press or shows are called.
 */
package org.caltatia.hmcl;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.caltatia.hmcl.ui.Controllers;

/** JavaFX, window and mod server helpers for the launcher part's tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts JavaFX once and opens the launcher window with an empty main page. */
    public static void openWindow() throws Exception {
        // Platform.startup throws IllegalStateException once the toolkit is running, so every call
        // after the first in a JVM lands in the catch.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test of this JVM
        }
        // Keeps the FX runtime alive when a test's windows close, so later tests in the same JVM
        // can still use it.
        Platform.setImplicitExit(false);
        // The Stage and Controllers.initialize need the FX thread; onFx also makes this call wait
        // until the window is shown.
        onFx(() -> {
            Stage stage = new Stage();
            Controllers.initialize(stage, new StackPane());
            stage.show();
            return null;
        });
    }

    /**
     * Queues the action with Platform.runLater and blocks the caller until it finishes. Any
     * Throwable, including failed assertions, resurfaces from get wrapped in an
     * ExecutionException, and a stuck FX thread ends in a TimeoutException after 30 seconds.
     */
    public static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /**
     * Polls every 50 ms on the calling thread and fails the test once 30 seconds pass without the
     * condition holding.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("Timed out waiting");
            Thread.sleep(50);
        }
    }

    /** The nodes of that type in the window, dialogs included. */
    public static <T extends Node> List<T> find(Class<T> type) throws Exception {
        return onFx(() -> {
            List<T> found = new ArrayList<>();
            // The walk is depth-first from the scene root, parents before children.
            collect(Controllers.getStage().getScene().getRoot(), type, found);
            return found;
        });
    }

    private static <T extends Node> void collect(Node node, Class<T> type, List<T> found) {
        if (type.isInstance(node)) found.add(type.cast(node));
        if (node instanceof Parent parent) parent.getChildrenUnmodifiable().forEach(child -> collect(child, type, found));
    }

    /** Fires the button with this text in the window. */
    public static void press(String text) throws Exception {
        onFx(() -> {
            List<ButtonBase> buttons = new ArrayList<>();
            collect(Controllers.getStage().getScene().getRoot(), ButtonBase.class, buttons);
            // reduce((a, b) -> b) fires the last match in the depth-first walk. With no match,
            // orElseThrow throws, and onFx surfaces that as an ExecutionException.
            buttons.stream().filter(b -> text.equals(b.getText())).reduce((a, b) -> b).orElseThrow().fire();
            return null;
        });
    }

    public static boolean shows(String text) throws Exception {
        // Matches the whole text exactly, over every Labeled, buttons included.
        return find(Labeled.class).stream().anyMatch(label -> text.equals(label.getText()));
    }

    public static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            // Reverse order puts each path before its parent directory, since a directory can only
            // be deleted once it is empty.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }

    /** Serves /NAME.jar as the bytes of NAME on the port the test manifest names, counting requests. */
    public static Map<String, AtomicInteger> startModServer() throws IOException {
        Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        server.createContext("/", exchange -> {
            // Strips a leading slash and a trailing .jar, so /alpha.jar becomes alpha and the body
            // is the UTF-8 bytes of alpha.
            String name = exchange.getRequestURI().getPath().replaceAll("^/|\\.jar$", "");
            // A concurrent map because the server's thread updates counts while the test thread
            // reads them.
            requests.computeIfAbsent(name, key -> new AtomicInteger()).incrementAndGet();
            byte[] body = name.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return requests;
    }
}
