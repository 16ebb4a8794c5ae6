// Stand-in for the launcher core's game instance.
package org.caltatia.hmcl.game;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.caltatia.hmcl.addon.resourcepack.ResourcePackManager;
import org.caltatia.hmcl.setting.GameSettings;
import org.caltatia.hmcl.util.io.FileUtils;

public final class HMCLGameInstance {
    private final HMCLGameRepository repository;
    private final GameInstanceID id;
    private final Path runDirectory;
    private GameSettings.Instance settings;

    /** Reads the instance's json once: `versions/<id>` is the run directory when isolated, else the game directory. */
    HMCLGameInstance(HMCLGameRepository repository, GameInstanceID id) throws IOException {
        this.repository = repository;
        this.id = id;
        boolean isolated = JsonParser.parseString(Files.readString(repository.getInstanceJson(id)))
                .getAsJsonObject().get("isolation").getAsBoolean();
        this.runDirectory = isolated ? repository.getInstanceDirectory(id) : repository.getBaseDirectory();
    }

    HMCLGameRepository getRepository() {
        return repository;
    }

    public GameInstanceID getId() {
        return id;
    }

    public Path getRunDirectory() {
        return runDirectory;
    }

    public Path getSettingsFile() {
        return repository.getInstanceDirectory(id).resolve("hmclversion.cfg");
    }

    public boolean isSettingsReadOnly() {
        return Files.exists(getSettingsFile()) && !Files.isWritable(getSettingsFile());
    }

    public GameSettings.Instance getSettingsOrCreate() throws IOException {
        if (settings == null) {
            settings = Files.isRegularFile(getSettingsFile())
                    ? GameSettings.Instance.fromJson(Files.readString(getSettingsFile())) : new GameSettings.Instance();
        }
        return settings;
    }

    public void saveSettingsSync() throws IOException {
        FileUtils.saveSafely(getSettingsFile(), getSettingsOrCreate().toJson());
    }

    public ResourcePackManager getResourcePackManager() {
        return new ResourcePackManager(getRunDirectory());
    }
}
