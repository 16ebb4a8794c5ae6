package org.caltatia.hmcl.serverclient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.caltatia.hmcl.util.io.FileUtils;
import org.jetbrains.annotations.NotNullByDefault;

/// Edits the game's `options.txt`: one `key:value` a line.
@NotNullByDefault
public final class InstanceOptions {
    private InstanceOptions() {
    }

    /// Sets the key, keeping every other line in its order; creates the file when absent.
    /// Returns whether the file was written.
    public static boolean set(Path optionsTxt, String key, String value) throws IOException {
        // A missing path, or one that is not a regular file, starts from an empty list.
        List<String> lines = Files.isRegularFile(optionsTxt)
                ? new ArrayList<>(Files.readAllLines(optionsTxt, StandardCharsets.UTF_8)) : new ArrayList<>();
        String line = key + ":" + value;
        int index = -1;
        // The first matching line wins. Any later line with the same key is left unchanged.
        for (int i = 0; i < lines.size() && index < 0; i++) {
            // The colon is part of the prefix, so key "fov" does not match "fovEffectScale:0.5".
            if (lines.get(i).startsWith(key + ":")) index = i;
        }
        // An identical line means no write, and the method returns false.
        if (index >= 0 && lines.get(index).equals(line)) return false;
        if (index >= 0) lines.set(index, line);
        else lines.add(line);
        // Lines are joined with "\n" and the file ends with one, so any CRLF line ends come back
        // as LF.
        FileUtils.saveSafely(optionsTxt, String.join("\n", lines) + "\n");
        return true;
    }
}
