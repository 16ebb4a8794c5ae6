// Stand-in for the launcher core's zip extractor.
package org.caltatia.hmcl.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kala.compress.archivers.zip.ZipArchiveEntry;
import kala.compress.archivers.zip.ZipArchiveReader;

public final class Unzipper {
    public interface Filter {
        boolean accept(ZipArchiveEntry entry, Path destPath, String relativePath) throws IOException;
    }

    private final Path zip;
    private final Path dest;
    private boolean replaceExistentFile;
    private Filter filter = (entry, destPath, relativePath) -> true;

    public Unzipper(Path zip, Path dest) {
        this.zip = zip;
        this.dest = dest;
    }

    public Unzipper setReplaceExistentFile(boolean replaceExistentFile) {
        this.replaceExistentFile = replaceExistentFile;
        return this;
    }

    public Unzipper setFilter(Filter filter) {
        this.filter = filter;
        return this;
    }

    /** Extracts every entry the filter accepts. */
    public void unzip() throws IOException {
        Files.createDirectories(dest);
        try (ZipArchiveReader reader = CompressingUtils.openZipFileWithPossibleEncoding(zip, StandardCharsets.UTF_8)) {
            for (ZipArchiveEntry entry : reader.getEntries()) {
                String relativePath = entry.getName();
                Path destPath = dest.resolve(relativePath);
                if (!filter.accept(entry, destPath, relativePath)) continue;
                if (entry.isDirectory()) {
                    Files.createDirectories(destPath);
                } else if (replaceExistentFile || !Files.exists(destPath)) {
                    Files.createDirectories(destPath.getParent());
                    try (InputStream input = reader.getInputStream(entry)) {
                        Files.copy(input, destPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
