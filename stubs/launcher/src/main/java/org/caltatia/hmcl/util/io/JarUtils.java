// Stand-in for the launcher core's helpers about the jar it runs from.
package org.caltatia.hmcl.util.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class JarUtils {
    private JarUtils() {
    }

    /** The jar the launcher runs from (the one holding its Launcher class), or null when it runs from class folders. */
    public static Path thisJarPath() {
        try {
            Class<?> launcher = Class.forName("org.caltatia.hmcl.Launcher", false, JarUtils.class.getClassLoader());
            Path path = Path.of(launcher.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(path) ? path : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An attribute of that jar's manifest, or the default. A manifest name can't hold a dot, so a
     * dotted name is looked up with hyphens: hmcl.build.time is the attribute hmcl-build-time.
     */
    public static String getAttribute(String name, String defaultValue) {
        Path jar = thisJarPath();
        if (jar == null) return defaultValue;
        try (JarFile file = new JarFile(jar.toFile())) {
            Manifest manifest = file.getManifest();
            String value = manifest == null ? null : manifest.getMainAttributes().getValue(name.replace('.', '-'));
            return value != null ? value : defaultValue;
        } catch (IOException e) {
            return defaultValue;
        }
    }
}
