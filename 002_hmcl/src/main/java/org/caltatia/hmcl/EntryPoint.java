package org.caltatia.hmcl;

import javafx.application.Application;

/// The jar's main class. With JavaFX on the class path, a class that extends Application can't
/// be the main class itself, so this one launches [Launcher].
public final class EntryPoint {
    private EntryPoint() {
    }

    public static void main(String[] args) {
        // Does not return until the JavaFX application has exited.
        Application.launch(Launcher.class, args);
    }

    public static void exit(int exitCode) {
        System.exit(exitCode);
    }
}
