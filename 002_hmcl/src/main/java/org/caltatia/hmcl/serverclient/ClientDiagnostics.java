/*
 * Builds a plain-text failure report. It draws on fixed game, loader and instance values from
 * ServerClientConfig, the launcher build time read from the jar's attributes, the OS and Java from
 * system properties, and the failure's full stack trace.
 */
package org.caltatia.hmcl.serverclient;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.caltatia.hmcl.util.io.JarUtils;
import org.jetbrains.annotations.NotNullByDefault;

/// A plain-text report of a failed install, for the player to hand to support.
@NotNullByDefault
public final class ClientDiagnostics {
    private ClientDiagnostics() {
    }

    public static String report(Throwable failure) {
        StringWriter trace = new StringWriter();
        // The trace is printed into a StringWriter so it can be appended to the report as text,
        // causes included.
        failure.printStackTrace(new PrintWriter(trace));
        // Each setting takes one line, and the trace comes last because it spans many lines.
        return "Server client diagnostics\n"
                + "Game version: " + ServerClientConfig.GAME_VERSION + "\n"
                + "Fabric loader: " + ServerClientConfig.FABRIC_LOADER_VERSION + "\n"
                + "Instance: " + ServerClientConfig.INSTANCE_ID.id() + "\n"
                + "Launcher build time: " + JarUtils.getAttribute("hmcl.build.time", "unknown") + "\n"
                + "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")\n"
                + "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n"
                + "Failure:\n" + trace;
    }
}
