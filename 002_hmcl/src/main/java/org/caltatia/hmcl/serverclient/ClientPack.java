package org.caltatia.hmcl.serverclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import kala.compress.archivers.zip.ZipArchiveEntry;
import kala.compress.archivers.zip.ZipArchiveReader;

import org.caltatia.hmcl.util.io.CompressingUtils;
import org.caltatia.hmcl.util.io.NetworkUtils;
import org.caltatia.hmcl.util.io.Unzipper;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Installs the streamlined client payload into an instance.
 * <ul>
 *   <li><b>It adds, never removes.</b> We deploy {@code mods/}, {@code config/} and {@code options.txt} from
 *       the pack and merge them into whatever the instance already has. We never delete the user's own
 *       files.</li>
 *   <li><b>Where the payload comes from.</b> A configured download is preferred, a previously cached download
 *       is the fallback when fetching fails, and otherwise the pack bundled inside the launcher is extracted
 *       to a temporary file.</li>
 * </ul>
 * The unzip itself reuses {@link Unzipper} rather than a second hand-rolled extractor.
 */
@NotNullByDefault
public final class ClientPack {

    /** Directory inside the archive that holds the client mods. */
    private static final String MODS_DIRECTORY = "mods";
    /** Directory inside the archive that holds mod configuration. */
    private static final String CONFIG_DIRECTORY = "config";
    /** The single top-level game option file we pre-seed. */
    private static final String OPTIONS_FILE = "options.txt";

    /**
     * Static utility with no instances.
     */
    private ClientPack() {
    }

    /** What an install did, for the caller to show a toast and warn about anything untidy. */
    public record Result(int written, @Unmodifiable List<String> failures) {
        /**
         * A result can be incomplete and still report files written before the failure.
         */
        public boolean isComplete() {
            return failures.isEmpty();
        }
    }

    /**
     * Installs the pack into {@code runDirectory}.
     *
     * @param alsoProvidedMods file names of mods installed separately; they are listed here so the
     *                         unpacked-mod warning does not flag them
     * @throws IOException if no payload can be obtained
     */
    public static Result install(Path runDirectory, Collection<String> alsoProvidedMods) throws IOException {
        // The payload is a download, the cached copy or a temporary bundled copy. Only the last
        // one is deleted in the finally block.
        Payload payload = obtainArchive();
        try {
            // The set holds normalized file entries only, with directories left out. It must stay
            // mutable for the additions below.
            Set<String> packed = readEntryNames(payload.archive());
            // The "mods/" prefix makes these names match normalized entries, so
            // warnAboutUnpackedMods finds them.
            alsoProvidedMods.forEach(name -> packed.add(MODS_DIRECTORY + "/" + name));

            // An AtomicInteger because the filter lambda cannot assign a captured local. It counts
            // files only, never directories.
            AtomicInteger written = new AtomicInteger();
            try {
                // Replacement is enabled so changed mods can overwrite. shouldWrite still keeps
                // existing configs from being touched.
                new Unzipper(payload.archive(), runDirectory)
                        .setReplaceExistentFile(true)
                        .setFilter((zipEntry, entryPath, relativePath) -> {
                            boolean accept = shouldWrite(zipEntry, entryPath, relativePath);
                            if (accept && !zipEntry.isDirectory()) {
                                written.incrementAndGet();
                            }
                            return accept;
                        })
                        .unzip();
            } catch (IOException exception) {
                // Files written before the failure stay; report it rather than abort.
                Logger.LOG.warning("Failed part way through installing the client payload", exception);
                // getMessage may be null, and String.valueOf turns that into "null" rather than
                // failing.
                return new Result(written.get(), List.of(String.valueOf(exception.getMessage())));
            }

            // Runs only after a complete unzip.
            warnAboutUnpackedMods(runDirectory, packed);
            return new Result(written.get(), List.of());
        } finally {
            // The cache file is never deleted here, so a later failed download can still fall back
            // to it.
            if (payload.temporary()) {
                try {
                    Files.deleteIfExists(payload.archive());
                } catch (IOException exception) {
                    Logger.LOG.warning("Failed to delete the temporary client payload: " + payload.archive(), exception);
                }
            }
        }
    }

    /** Where the archive to install from is, and whether the caller owns deleting it. */
    private record Payload(Path archive, boolean temporary) {
    }

    /**
     * Decides whether one archive entry is written to disk.
     * <ul>
     *   <li>Directories are created only under {@code mods/} or {@code config/}.</li>
     *   <li>A mod extracts when it is missing, its archive size is unknown, or its size differs from the
     *       archive - this deploys an update but leaves a same-size local mod alone.</li>
     *   <li>Config files and {@code options.txt} extract <b>only when absent</b>: a file the user already
     *       has is never overwritten.</li>
     * </ul>
     */
    private static boolean shouldWrite(ZipArchiveEntry entry, Path destFile, String relativePath) throws IOException {
        if (entry.isDirectory()) {
            String directory = normalizeEntryPath(relativePath);
            return isModPath(directory) || isConfigPath(directory);
        }

        String path = normalizeEntryPath(relativePath);
        if (isModPath(path)) {
            // A size of -1 means the archive does not record it, so the mod is written. For
            // example, a local 2048-byte jar against a 4096-byte entry is replaced, but two
            // 2048-byte files are kept even if their contents differ.
            return !Files.isRegularFile(destFile) || entry.getSize() < 0 || Files.size(destFile) != entry.getSize();
        }
        if (isConfigPath(path) || OPTIONS_FILE.equals(path)) {
            // Uses exists rather than isRegularFile, so even a directory at that path blocks the
            // write.
            return !Files.exists(destFile);
        }
        // Every other top-level entry is skipped.
        return false;
    }

    private static boolean isModPath(String path) {
        return path.startsWith(MODS_DIRECTORY + "/");
    }

    private static boolean isConfigPath(String path) {
        return path.startsWith(CONFIG_DIRECTORY + "/");
    }

    /** Canonicalizes an entry path to forward slashes without leading slashes. */
    private static String normalizeEntryPath(String raw) {
        // For example, "\mods\a.jar" becomes "mods/a.jar" and "//config/x" becomes "config/x".
        return raw.replace('\\', '/').replaceAll("^/+", "");
    }

    private static Set<String> readEntryNames(Path archive) throws IOException {
        Set<String> names = new HashSet<>();
        try (ZipArchiveReader zip = CompressingUtils.openZipFileWithPossibleEncoding(archive, StandardCharsets.UTF_8)) {
            for (ZipArchiveEntry entry : zip.getEntries()) {
                if (!entry.isDirectory()) {
                    names.add(normalizeEntryPath(entry.getName()));
                }
            }
        }
        return names;
    }

    /**
     * Logs the enabled mod files in the instance that the payload does not provide, since such a mod
     * may make the server reject the client.
     */
    private static void warnAboutUnpackedMods(Path runDirectory, Set<String> packed) {
        Path modsDirectory = runDirectory.resolve(MODS_DIRECTORY);
        if (!Files.isDirectory(modsDirectory)) {
            return;
        }
        List<String> extra = new ArrayList<>();
        try (Stream<Path> stream = Files.list(modsDirectory)) {
            // Only the top level of mods/ is listed, not subdirectories. Names ending in
            // ".disabled" are never reported.
            stream.filter(Files::isRegularFile)
                    .map(file -> file.getFileName().toString())
                    .filter(name -> !name.endsWith(".disabled"))
                    .filter(name -> !packed.contains(MODS_DIRECTORY + "/" + name))
                    .forEach(extra::add);
        } catch (IOException exception) {
            Logger.LOG.warning("Failed to list the instance's mods directory", exception);
            // A listing failure only logs, and the install result is unaffected.
            return;
        }
        if (!extra.isEmpty()) {
            Logger.LOG.warning("The instance has " + extra.size() + " mod file(s) the client payload does not provide; "
                    + "they may make the server reject this client: " + extra);
        }
    }

    /**
     * Prefers a freshly downloaded copy, keeps the previous download as a fallback for a failed fetch,
     * and otherwise uses the bundled copy.
     */
    private static Payload obtainArchive() throws IOException {
        // A blank URL means no configured download, so the bundled copy is used straight away.
        String url = ServerClientConfig.PACK_URL;
        if (!url.isBlank()) {
            Path cache = ServerClientConfig.getPackCacheFile();
            try {
                Logger.LOG.info("Downloading the client payload from " + url);
                download(url, cache);
                return new Payload(cache, false);
            } catch (Exception exception) {
                // The cache only ever receives a file that passed the zip check, because download
                // moves the file there last.
                if (Files.isRegularFile(cache)) {
                    Logger.LOG.warning("Failed to download the client payload; using the cached copy at " + cache,
                            exception);
                    return new Payload(cache, false);
                }
                Logger.LOG.warning("Failed to download the client payload; falling back to the bundled copy",
                        exception);
            }
        }
        // Marked temporary so install deletes it afterwards.
        return new Payload(extractBundledToTemporaryFile(), true);
    }

    /** Copies the bundled payload out of the jar so the unzipper can work on a plain file. */
    private static Path extractBundledToTemporaryFile() throws IOException {
        Path temporary = Files.createTempFile("hmcl-client-pack", ".zip");
        try {
            try (InputStream input = ClientPack.class.getResourceAsStream(ServerClientConfig.PACK_RESOURCE)) {
                if (input == null) {
                    throw new IOException(
                            "The client payload is missing from the launcher jar: " + ServerClientConfig.PACK_RESOURCE);
                }
                Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
            }
            return temporary;
        } catch (IOException exception) {
            // Removes the temporary file when the resource is missing or the copy fails.
            Files.deleteIfExists(temporary);
            throw exception;
        }
    }

    private static void download(String url, Path target) throws IOException {
        // The path is made absolute so a relative cache path still yields a directory to create.
        @Nullable Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        // Write to a temporary sibling and move only on success, so a torn
        // download never leaves a truncated zip sitting at the path a later launch would open.
        Path partial = Files.createTempFile(parent, "pack", ".part");
        try {
            HttpURLConnection connection = NetworkUtils.createHttpConnection(url);
            try {
                connection.connect();
                int code = connection.getResponseCode();
                // Any 2xx passes, e.g. 200 or 204. A 301 or 404 throws.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                try (InputStream input = connection.getInputStream();
                     OutputStream output = Files.newOutputStream(partial,
                             StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE)) {
                    input.transferTo(output);
                }
            } finally {
                connection.disconnect();
            }

            if (!isZipArchive(partial)) {
                throw new IOException("The downloaded file is not a zip archive: " + url);
            }
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the partial file is gone, so this only cleans up after a
            // failure.
            Files.deleteIfExists(partial);
        }
    }

    /** A zip starts with the two-byte magic {@code PK}; checking it rejects an HTML error page up front. */
    private static boolean isZipArchive(Path file) {
        try (InputStream input = Files.newInputStream(file)) {
            byte[] magic = input.readNBytes(2);
            // An empty or one-byte file gives fewer than two bytes and counts as not a zip.
            return magic.length == 2 && magic[0] == 'P' && magic[1] == 'K';
        } catch (IOException exception) {
            Logger.LOG.warning("Failed to inspect the downloaded payload: " + file, exception);
            return false;
        }
    }
}
