// Stand-in for the launcher core's game repository: the instances under a game directory.
package org.caltatia.hmcl.game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class HMCLGameRepository {
    private final Path baseDirectory;
    private HMCLGameInstance selectedInstance;

    public HMCLGameRepository(Path baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    public Path getBaseDirectory() {
        return baseDirectory;
    }

    Path getInstanceDirectory(GameInstanceID id) {
        return baseDirectory.resolve("versions").resolve(id.id());
    }

    Path getInstanceJson(GameInstanceID id) {
        return getInstanceDirectory(id).resolve(id.id() + ".json");
    }

    /** The instance whose `versions/<id>/<id>.json` exists, else null. */
    public HMCLGameInstance findInstance(GameInstanceID id) {
        if (!Files.isRegularFile(getInstanceJson(id))) return null;
        try {
            return new HMCLGameInstance(this, id);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void setSelectedInstance(HMCLGameInstance instance) {
        if (instance.getRepository() != this) {
            throw new IllegalArgumentException("The instance belongs to another repository: " + instance.getId());
        }
        selectedInstance = instance;
    }

    public Dependency getDependency() {
        return new Dependency();
    }

    public final class Dependency {
        public HMCLGameBuilder newGameBuilder(GameInstanceID id) {
            return new HMCLGameBuilder(HMCLGameRepository.this, id);
        }
    }
}
