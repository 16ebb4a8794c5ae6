// Stand-in for the launcher core's settings file helpers.
package org.caltatia.hmcl.setting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class SettingFileUtils {
    private SettingFileUtils() {
    }

    /** Moves the file aside to a backup name beside it. */
    public static Path backupInvalidConfig(Path file) throws IOException {
        Path backup = file.resolveSibling(file.getFileName() + "." + System.currentTimeMillis() + ".bak");
        return Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
    }
}
