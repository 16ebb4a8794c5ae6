// Stand-in for the launcher core's update handler: starts a downloaded build.
package org.caltatia.hmcl.upgrade;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class UpdateHandler {
    private UpdateHandler() {
    }

    /** Starts `java -jar jar args` with this JVM's java. */
    public static void startJava(Path jar, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", jar.toString()));
        command.addAll(List.of(args));
        new ProcessBuilder(command).inheritIO().start();
    }
}
