package org.caltatia.hmcl.serverclient;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.caltatia.hmcl.util.io.NetworkUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Brings the run directory's mod folder into the state declared by the bundled
 * manifest.
 *
 * <ul>
 *   <li>{@code mods}: downloaded into {@code <runDirectory>/mods} and verified
 *       against a SHA-1</li>
 *   <li>{@code remove}: deleted when present</li>
 *   <li>{@code enable}: renamed from {@code <name>.disabled} to {@code <name>}</li>
 *   <li>{@code disable}: renamed from {@code <name>} to {@code <name>.disabled}</li>
 * </ul>
 *
 * <p>A jar already present with the recorded size is not downloaded again.
 */
@NotNullByDefault
public final class RemoteMods {

    private static final String MANIFEST_RESOURCE = "/assets/server-client/mods.json";

    private static final int CONCURRENCY = 4;
    private static final String DISABLED_SUFFIX = ".disabled";

    private RemoteMods() {
    }

    /**
     * One remotely hosted jar.
     *
     * @param target jar name written into {@code mods/}
     * @param url    the download URL
     * @param sha1   expected SHA-1, hex
     * @param size   the expected size, for the cache check
     */
    private record Entry(String target, String url, String sha1, long size) {
    }

    public record Result(int downloaded, @Unmodifiable List<String> failures) {
        /** Whether every needed download succeeded. */
        public boolean isComplete() {
            return failures.isEmpty();
        }
    }

    /**
     * Brings the mod folder into the state the manifest declares —
     * deleting, downloading and switching jars as it goes.
     *
     * <p>Downloads are skipped when the folder already holds a jar of the
     * recorded size.
     *
     * <p>An entry that cannot be fetched and verified is left out, and reported
     * in {@link Result#failures}.
     *
     * @param runDirectory the launcher's run directory
     */
    public static Result install(Path runDirectory) throws IOException {
        Manifest manifest = readManifest();

        Path modsDirectory = runDirectory.resolve("mods");
        Files.createDirectories(modsDirectory);

        // Delete the mods the manifest lists as superseded.
        for (String name : manifest.remove()) {
            try {
                if (Files.deleteIfExists(modsDirectory.resolve(name)))
                    Logger.LOG.info("Removed the superseded mod " + name);
            } catch (IOException e) {
                Logger.LOG.warning("Failed to remove the superseded mod " + name + ": " + e.getMessage(), e);
            }
        }

        List<Entry> needed = new ArrayList<>();
        for (Entry entry : manifest.mods()) {
            // A jar of the wrong size is queued again even if present, so a truncated earlier
            // download is replaced.
            if (!isUpToDate(modsDirectory.resolve(entry.target()), entry)) {
                needed.add(entry);
            }
        }
        // Toggles still run when nothing needs downloading, so enable and disable lists apply on
        // every call.
        if (needed.isEmpty()) {
            applyToggles(modsDirectory, manifest.enable(), manifest.disable());
            return new Result(0, List.of());
        } else {
            Logger.LOG.info("Downloading " + needed.size() + " mod(s) the launcher does not bundle");
        }

        AtomicInteger downloaded = new AtomicInteger();
        // Worker threads append concurrently, so the list must be synchronized.
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        // The pool size is capped by the number of jobs; needed is non-empty here, so the size is
        // at least one. For example, two jobs give two threads and nine jobs give four.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(CONCURRENCY, needed.size()));
        try {
            List<Future<?>> tasks = new ArrayList<>();
            for (Entry entry : needed) {
                tasks.add(pool.submit(() -> {
                    try {
                        fetch(modsDirectory, entry);
                        // Only downloads that passed the checksum and were moved into place are
                        // counted.
                        downloaded.incrementAndGet();
                    } catch (Exception e) {
                        Logger.LOG.warning("Failed to download the mod " + entry.target(), e);
                        failures.add(entry.target());
                    }
                }));
            }

            for (Future<?> task : tasks) {
                try {
                    // Waiting on every task makes sure all downloads end before the toggles rename
                    // any files.
                    task.get();
                } catch (Exception e) {
                    // Failures inside a task are already caught and recorded, so this only logs an
                    // interrupted or cancelled wait.
                    Logger.LOG.warning("A mod download task did not finish", e);
                }
            }
        } finally {
            pool.shutdown();
        }

        // Toggles run after the downloads, so a freshly fetched jar listed under disable ends up
        // disabled.
        applyToggles(modsDirectory, manifest.enable(), manifest.disable());

        // The copy detaches the result from the synchronized list the workers wrote to.
        return new Result(downloaded.get(), List.copyOf(failures));
    }

    /**
     * Enables the {@code enable} jars and disables the {@code disable} ones.
     */
    private static void applyToggles(Path modsDirectory, List<String> enable, List<String> disable) {
        // Disabled first, so a mod listed on both sides ends up enabled.
        for (String name : disable) {
            toggle(modsDirectory, name, false);
        }

        for (String name : enable) {
            toggle(modsDirectory, name, true);
        }
    }

    private static void toggle(Path modsDirectory, String name, boolean active) {
        Path enabledFile = modsDirectory.resolve(name);
        Path disabledFile = modsDirectory.resolve(name + DISABLED_SUFFIX);
        if (active) {
            // An existing enabled jar is never overwritten by its disabled copy; the stale
            // disabled file is left in place.
            if (Files.isRegularFile(enabledFile) || !Files.isRegularFile(disabledFile))
                return; // already enabled, or no disabled copy to enable

            move(disabledFile, enabledFile, "Enabled the mod " + name);
        } else {
            // A mod that is already disabled or absent is skipped, so repeating the call is
            // harmless.
            if (!Files.isRegularFile(enabledFile))
                return;

            move(enabledFile, disabledFile, "Disabled the mod " + name);
        }
    }

    private static void move(Path from, Path to, String message) {
        try {
            // REPLACE_EXISTING lets a newer file replace an older copy under the target name.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
            Logger.LOG.info(message);
        } catch (IOException e) {
            Logger.LOG.warning("Failed to toggle the mod " + from.getFileName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Switches off every jar in {@code modsDirectory}, by renaming each to carry
     * {@link #DISABLED_SUFFIX}.
     *
     * @return the number of jars switched off
     */
    public static int disableAll(Path modsDirectory) throws IOException {
        if (!Files.isDirectory(modsDirectory))
            return 0;

        int switchedOff = 0;
        // Only names ending in .jar are matched, so files already carrying the suffix are not
        // renamed twice.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDirectory, "*.jar")) {
            for (Path file : stream) {
                try {
                    // The suffix is appended to the full name, so a.jar becomes a.jar.disabled,
                    // matching what toggle expects.
                    Files.move(file, file.resolveSibling(file.getFileName() + DISABLED_SUFFIX), StandardCopyOption.REPLACE_EXISTING);
                    switchedOff++;
                } catch (IOException e) {
                    Logger.LOG.warning("Failed to switch off " + file.getFileName() + ": " + e.getMessage(), e);
                }
            }
        }
        return switchedOff;
    }

    /**
     * The names of the jars the manifest's {@code mods} entries put into the
     * mod folder.
     *
     * @throws IOException when the manifest cannot be read
     */
    public static Set<String> providedFileNames() throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (Entry entry : readManifest().mods()) {
            names.add(entry.target());
        }
        return names;
    }

    private record Manifest(
            @Unmodifiable List<Entry> mods,
            @Unmodifiable List<String> remove,
            @Unmodifiable List<String> enable,
            @Unmodifiable List<String> disable) {
    }

    /**
     * Streams one jar to a temp file in the mod folder, verifies its SHA-1,
     * and moves it into place.
     */
    private static void fetch(Path modsDirectory, Entry entry) throws IOException {
        Path target = modsDirectory.resolve(entry.target());
        // The temp file sits in the mod folder so the final move stays on one file system; its
        // .part suffix keeps it from matching the *.jar pattern.
        Path partial = Files.createTempFile(modsDirectory, "mod", ".part");

        try {
            HttpURLConnection connection = NetworkUtils.createHttpConnection(entry.url());
            try {
                connection.connect();
                int code = connection.getResponseCode();
                // Any status outside 200–299, including redirects that were not followed, counts
                // as a failure.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + entry.url());
                }
                try (InputStream input = connection.getInputStream();
                     OutputStream output = Files.newOutputStream(partial, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE)) {
                    input.transferTo(output);
                }
            } finally {
                connection.disconnect();
            }

            String actual = sha1(partial);
            // The hex comparison ignores case, so the manifest may list digests in upper case.
            if (!entry.sha1().equalsIgnoreCase(actual)) {
                throw new IOException("Checksum mismatch for " + entry.target()
                        + ": expected " + entry.sha1() + " but downloaded " + actual);
            }

            // The target is replaced only after verification, so a failed download never replaces
            // a working jar.
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);

            // Drop a stale disabled copy of the freshly downloaded jar.
            try {
                // Without this, a later enable would find a disabled copy beside the new jar, or
                // the old one could resurface.
                Files.deleteIfExists(modsDirectory.resolve(entry.target() + DISABLED_SUFFIX));
            } catch (IOException e) {
                Logger.LOG.warning("Failed to remove the stale disabled copy of " + entry.target(), e);
            }
            Logger.LOG.info("Downloaded " + entry.target());
        } finally {
            // After a successful move the temp file no longer exists and this does nothing; on
            // failure it removes the partial file.
            Files.deleteIfExists(partial);
        }
    }

    /**
     * Whether the jar already in {@code mods/} has the recorded size.
     *
     * <p>Size is compared rather than the SHA-1, so present jars are not
     * re-hashed on every call.
     */
    private static boolean isUpToDate(Path file, Entry entry) {
        try {
            // A missing file or a size mismatch means a download; equal size with different
            // content is not caught here.
            return Files.isRegularFile(file) && Files.size(file) == entry.size();
        } catch (IOException e) {
            Logger.LOG.warning("Failed to inspect the mod " + file, e);
            return false;
        }
    }

    private static String sha1(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-1 is unavailable in this JVM", e);
        }

        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // A read of zero bytes keeps looping; only -1 ends the stream.
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }

        StringBuilder hex = new StringBuilder(40);
        for (byte value : digest.digest()) {
            // Each byte becomes two lower-case hex digits, high nibble first; for example, 0x0A
            // becomes "0a", giving 40 characters for SHA-1.
            hex.append(Character.forDigit((value >> 4) & 0xF, 16));
            hex.append(Character.forDigit(value & 0xF, 16));
        }
        return hex.toString();
    }

    private static Manifest readManifest() throws IOException {
        String text;
        try (InputStream input = RemoteMods.class.getResourceAsStream(MANIFEST_RESOURCE)) {
            if (input == null) {
                throw new IOException("The mod download list is missing from the launcher jar: " + MANIFEST_RESOURCE);
            }
            text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }

        List<Entry> entries = new ArrayList<>();
        List<String> remove = new ArrayList<>();
        List<String> enable = new ArrayList<>();
        List<String> disable = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            // The mods array and each entry's four fields are required; a missing one throws and
            // is reported as a malformed manifest.
            for (JsonElement element : root.getAsJsonArray("mods")) {
                JsonObject entry = element.getAsJsonObject();
                entries.add(new Entry(
                        entry.get("target").getAsString(),
                        entry.get("url").getAsString(),
                        entry.get("sha1").getAsString(),
                        entry.get("size").getAsLong()));
            }
            // The remove array is optional; a missing or non-array value leaves the list empty.
            JsonElement removeElement = root.get("remove");
            if (removeElement != null && removeElement.isJsonArray()) {
                for (JsonElement element : removeElement.getAsJsonArray()) {
                    remove.add(element.getAsString());
                }
            }
            readNameArray(root, "enable", enable);
            readNameArray(root, "disable", disable);
        } catch (RuntimeException e) {
            throw new IOException("The mod download list is malformed: " + MANIFEST_RESOURCE, e);
        }
        // The lists are copied so the manifest cannot change after it is read.
        return new Manifest(List.copyOf(entries), List.copyOf(remove), List.copyOf(enable), List.copyOf(disable));
    }

    /**
     * Merges the optional top-level jar-name array at {@code key} into {@code
     * target}. Unlike {@code mods}, this array is ignored when absent.
     */
    private static void readNameArray(JsonObject root, String key, List<String> target) {
        @Nullable JsonElement element = root.get(key);
        // A value that is not an array is ignored just like an absent one, though non-string items
        // inside an array still throw.
        if (element == null || !element.isJsonArray()) return;
        for (JsonElement item : element.getAsJsonArray())
            target.add(item.getAsString());
    }
}
