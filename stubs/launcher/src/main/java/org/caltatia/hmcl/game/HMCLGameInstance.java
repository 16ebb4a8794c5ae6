// Stand-in for the launcher core's game instance.
package org.caltatia.hmcl.game;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.caltatia.hmcl.addon.resourcepack.ResourcePackManager;
import org.caltatia.hmcl.setting.GameSettings;
import org.caltatia.hmcl.util.io.FileUtils;

public final class HMCLGameInstance {
    private final HMCLGameRepository repository;
    private final GameInstanceID id;
    private GameSettings.Instance settings;

    HMCLGameInstance(HMCLGameRepository repository, GameInstanceID id) {
        this.repository = repository;
        this.id = id;
    }

    HMCLGameRepository getRepository() {
        return repository;
    }

    public GameInstanceID getId() {
        return id;
    }

    /** `versions/<id>` when isolated, else the game directory. */
    public Path getRunDirectory() {
        try {
            boolean isolated = JsonParser.parseString(Files.readString(repository.getInstanceJson(id)))
                    .getAsJsonObject().get("isolation").getAsBoolean();
            return isolated ? repository.getInstanceDirectory(id) : repository.getBaseDirectory();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
