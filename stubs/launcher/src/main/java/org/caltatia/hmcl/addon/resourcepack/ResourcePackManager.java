// Stand-in for the launcher core's resource pack manager: the packs of a run directory and the options.txt line that enables them.
package org.caltatia.hmcl.addon.resourcepack;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.caltatia.hmcl.util.io.FileUtils;

public final class ResourcePackManager {
    private static final String KEY = "resourcePacks:";

    private final Path runDirectory;
    private final List<ResourcePackFile> localFiles = new ArrayList<>();

    public ResourcePackManager(Path runDirectory) {
        this.runDirectory = runDirectory;
    }

    public Path getDirectory() {
        return runDirectory.resolve("resourcepacks");
    }

    public void refresh() throws IOException {
        localFiles.clear();
        if (!Files.isDirectory(getDirectory())) return;
        try (Stream<Path> files = Files.list(getDirectory())) {
            files.filter(file -> Files.isDirectory(file) || file.getFileName().toString().endsWith(".zip"))
                    .sorted()
                    .forEach(file -> localFiles.add(new ResourcePackFile(file.getFileName().toString())));
        }
    }

    public List<ResourcePackFile> getLocalFiles() {
        return localFiles;
    }

    public boolean isEnabled(ResourcePackFile pack) throws IOException {
        return enabledPacks().contains("\"file/" + pack.getFileNameWithExtension() + "\"");
    }

    /** Adds the packs to the end of options.txt's resourcePacks list, as the game reads it. */
    public void enableResourcePacks(List<ResourcePackFile> packs) throws IOException {
        JsonArray enabled = JsonParser.parseString(enabledPacks()).getAsJsonArray();
        for (ResourcePackFile pack : packs) enabled.add("file/" + pack.getFileNameWithExtension());
        Path options = runDirectory.resolve("options.txt");
        List<String> lines = Files.exists(options) ? new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8)) : new ArrayList<>();
        lines.removeIf(line -> line.startsWith(KEY));
        lines.add(KEY + enabled);
        FileUtils.saveSafely(options, String.join("\n", lines) + "\n");
    }

    private String enabledPacks() throws IOException {
        Path options = runDirectory.resolve("options.txt");
        if (Files.exists(options)) {
            for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
                if (line.startsWith(KEY)) return line.substring(KEY.length());
            }
        }
        return "[\"vanilla\"]";
    }
}
