// Stand-in for the launcher core's file helpers.
package org.caltatia.hmcl.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class FileUtils {
    private FileUtils() {
    }

    public interface IOConsumer<T> {
        void accept(T value) throws IOException;
    }

    public static void saveSafely(Path file, String text) throws IOException {
        saveSafely(file, output -> output.write(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Writes a temporary sibling, then moves it over the target. */
    public static void saveSafely(Path file, IOConsumer<OutputStream> writer) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path temporary = Files.createTempFile(parent, file.getFileName().toString(), ".tmp");
        try {
            try (OutputStream output = Files.newOutputStream(temporary)) {
                writer.accept(output);
            }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
