package org.caltatia.hmcl.serverclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.util.Duration;

import org.caltatia.hmcl.EntryPoint;
import org.caltatia.hmcl.task.Schedulers;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.caltatia.hmcl.upgrade.UpdateHandler;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.io.JarUtils;
import org.caltatia.hmcl.util.io.NetworkUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the launcher on the build that has been published.
 *
 * <h3>Which build is current</h3>
 * The launcher reads {@code hmcl.build.time} from its own manifest and compares it with a published plain
 * number. The check is therefore a single integer comparison: if the published number is clearly bigger
 * than the local one, there is something to fetch.
 *
 * <h3>Skipped outside a packaged build</h3>
 * When the launcher is not running from a regular file, or its manifest carries no build time, there is
 * nothing to update and the check skips outright.
 *
 * <h3>How it replaces the running build</h3>
 * The new build is downloaded and verified, then the user is told a restart is coming. After a short
 * countdown, or earlier on confirmation, this launcher hands the file to the {@code --apply-to} machinery
 * and exits.
 */
@NotNullByDefault
public final class ClientUpdater {

    /** Below this a downloaded "build" is a truncated or error page; the real installer is far larger. */
    private static final long MINIMUM_PLAUSIBLE_SIZE = 1024 * 1024;

    /** Only a published build clearly newer than this one counts as an update. */
    private static final long VERSION_TOLERANCE_SECONDS = 300;

    /**
     * Drives both the countdown and the number shown in the dialog text, so the two always agree.
     */
    private static final int RESTART_COUNTDOWN_SECONDS = 5;

    /** Guards against applying the update twice, from the button and from the countdown. */
    private static final AtomicBoolean applied = new AtomicBoolean();

    private ClientUpdater() {
    }

    /** Runs the check in the background; never blocks the UI and never surfaces a failure to the user. */
    public static void checkAsync() {
        // The check runs on the IO scheduler and its result is discarded. Only a failure is
        // observed.
        Task.runAsync(Schedulers.io(), ClientUpdater::check)
                .whenComplete(Schedulers.javafx(), (result, exception) -> {
                    // A failed check only logs; the next launch checks again.
                    if (exception != null) {
                        Logger.LOG.warning("Failed to check for a client update", exception);
                    }
                })
                .start();
    }

    /** A check that has nothing to apply should say so and change nothing. */
    private static void check() throws IOException {
        @Nullable Path self = JarUtils.thisJarPath();
        // A null path or something other than a regular file, such as a class directory, skips the
        // check.
        if (self == null || !Files.isRegularFile(self)) {
            // Not running from a packaged file, so there is nothing to replace.
            Logger.LOG.info("Skipping the client update check: not running from an executable");
            return;
        }

        @Nullable Long localBuild = localBuildTime();
        if (localBuild == null) {
            Logger.LOG.info("Skipping the client update check: this build carries no build timestamp");
            return;
        }

        long publishedBuild = fetchPublishedBuildTime();
        // A published build at or below the local one is never fetched. For example, with a local
        // value of 1,000,000, a published 1,000,300 counts as current and 1,000,301 triggers a
        // download.
        if (publishedBuild <= localBuild + VERSION_TOLERANCE_SECONDS) {
            Logger.LOG.info("The client is up to date (build " + localBuild + ", published " + publishedBuild + ")");
            return;
        }

        Logger.LOG.info("A newer client build is published (build " + publishedBuild
                + ", this one is " + localBuild + "); downloading it");
        // The download is a temporary file. It is deleted if verification fails and kept for apply
        // if it passes.
        Path downloaded = download();
        try {
            verify(downloaded);
        } catch (IOException exception) {
            Files.deleteIfExists(downloaded);
            throw exception;
        }

        // offer shows a dialog and starts a Timeline, so it has to run on the JavaFX thread.
        Platform.runLater(() -> offer(downloaded, self));
    }

    /** Tells the user a restart is coming, and restarts on its own behalf if they do nothing. */
    private static void offer(Path downloaded, Path self) {
        var builder = new MessageDialogPane.Builder(
                I18n.i18n("server_client.update.restart", String.valueOf(RESTART_COUNTDOWN_SECONDS)),
                I18n.i18n("server_client.update.title"),
                MessageDialogPane.MessageType.INFO);
        // Both the OK button and the countdown call apply. The applied flag turns the second call
        // into a no-op.
        builder.ok(() -> apply(downloaded, self));
        Controllers.dialog(builder.build());
        // Restart automatically once the countdown runs out unless the user confirmed earlier.
        Timeline countdown = new Timeline(new KeyFrame(Duration.seconds(RESTART_COUNTDOWN_SECONDS),
                event -> apply(downloaded, self)));
        countdown.play();
    }

    private static void apply(Path downloaded, Path self) {
        // Only the first caller gets past this. The flag stays set after a failed start, so this
        // process does not retry.
        if (!applied.compareAndSet(false, true)) {
            return;
        }
        try {
            // Hand the downloaded build to the --apply-to entry, then exit so it can replace this one.
            UpdateHandler.startJava(downloaded, "--apply-to", self.toString());
        } catch (IOException exception) {
            Logger.LOG.warning("Failed to start the client updater", exception);
            Controllers.dialog(I18n.i18n("server_client.update.failed"),
                    I18n.i18n("server_client.update.title"), MessageDialogPane.MessageType.ERROR);
            // Returns without exiting, so the current build keeps running.
            return;
        }
        // Exits only after the new process has been started.
        EntryPoint.exit(0);
    }

    /** The build this launcher was compiled from, or {@code null} if the manifest does not say. */
    private static @Nullable Long localBuildTime() {
        @Nullable String raw = JarUtils.getAttribute("hmcl.build.time", null);
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // Trimmed so surrounding whitespace in the manifest still parses.
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException exception) {
            // A build we cannot read is not a reason to force an update on somebody.
            Logger.LOG.warning("Ignoring an unreadable build timestamp: " + raw);
            return null;
        }
    }

    private static long fetchPublishedBuildTime() throws IOException {
        HttpURLConnection connection = NetworkUtils.createHttpConnection("https://updates.example/client.version");
        try {
            connection.connect();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for https://updates.example/client.version");
            }
            String text;
            try (InputStream input = connection.getInputStream()) {
                // Trimmed so a trailing newline in the published text does not break parsing.
                text = new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException exception) {
                throw new IOException("The published version is not a number: " + text, exception);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Path download() throws IOException {
        Path target = Files.createTempFile("server-client-update-", ".exe");
        HttpURLConnection connection = NetworkUtils.createHttpConnection("https://updates.example/client.exe");
        try {
            connection.connect();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for https://updates.example/client.exe");
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = Files.newOutputStream(target,
                         StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE)) {
                input.transferTo(output);
            }
        } finally {
            connection.disconnect();
        }

        // The limit is 1,048,576 bytes. Anything smaller is deleted before it is rejected.
        if (Files.size(target) < MINIMUM_PLAUSIBLE_SIZE) {
            Files.deleteIfExists(target);
            throw new IOException("The published file is implausibly small");
        }
        return target;
    }

    /**
     * Two cheap checks rather than trusting the transfer and hoping:
     * it is a PE executable, and it actually carries this launcher's classes - i.e. it is not some other
     * build that happened to be uploaded.
     */
    private static void verify(Path file) throws IOException {
        byte[] magic = new byte[2];
        try (InputStream input = Files.newInputStream(file)) {
            if (input.read(magic) != 2 || magic[0] != 'M' || magic[1] != 'Z') {
                throw new IOException("The published file is not a Windows executable");
            }
        }
        // The file has to open as a zip as well as being an executable, and it must contain the
        // launcher class.
        try (ZipFile zip = new ZipFile(file.toFile())) {
            if (zip.getEntry("org/caltatia/hmcl/Launcher.class") == null) {
                throw new IOException("The published executable does not contain this launcher");
            }
        } catch (IOException exception) {
            throw new IOException("The published executable is not a readable launcher build", exception);
        }
    }
}
