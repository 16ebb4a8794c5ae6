// Stand-in for the launcher core's game builder: writes the instance's json; the game files come from the game's servers.
package org.caltatia.hmcl.game;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.util.io.FileUtils;

public final class HMCLGameBuilder implements AutoCloseable {
    private final HMCLGameRepository repository;
    private final GameInstanceID id;
    private final Map<GameComponentType, String> components = new EnumMap<>(GameComponentType.class);
    private boolean isolation;

    HMCLGameBuilder(HMCLGameRepository repository, GameInstanceID id) {
        this.repository = repository;
        this.id = id;
    }

    public HMCLGameBuilder component(GameComponentType type, String version) {
        components.put(type, version);
        return this;
    }

    public HMCLGameBuilder enableIsolation() {
        isolation = true;
        return this;
    }

    /** A task that writes `versions/<id>/<id>.json`: id, game version, loader, isolation. */
    public Task<?> buildAsync() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id.id());
        json.addProperty("gameVersion", components.get(GameComponentType.GAME));
        json.addProperty("fabricLoader", components.get(GameComponentType.FABRIC));
        json.addProperty("isolation", isolation);
        Path file = repository.getInstanceJson(id);
        return Task.runAsync(() -> FileUtils.saveSafely(file, json.toString()));
    }

    @Override
    public void close() {
    }
}
