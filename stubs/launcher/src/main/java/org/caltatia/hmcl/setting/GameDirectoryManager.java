// Stand-in for the launcher core's game directory manager: `.minecraft` under the working directory.
package org.caltatia.hmcl.setting;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.task.Schedulers;
import org.caltatia.hmcl.util.logging.Logger;

public final class GameDirectoryManager {
    private GameDirectoryManager() {
    }

    public static Path getGameDirectory() {
        return Path.of(".minecraft").toAbsolutePath();
    }

    /** Calls back on the JavaFX thread once the game directory has been scanned. */
    public static void registerVersionsListener(Consumer<HMCLGameRepository> listener) {
        Schedulers.io().execute(() -> {
            HMCLGameRepository repository = new HMCLGameRepository(getGameDirectory());
            try {
                Files.createDirectories(getGameDirectory().resolve("versions"));
            } catch (Exception e) {
                Logger.LOG.warning("Failed to create the game directory", e);
            }
            Platform.runLater(() -> listener.accept(repository));
        });
    }
}
