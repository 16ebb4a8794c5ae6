// Stand-in for the launcher core's version list of a game component, read from the version servers' stand-in.
package org.caltatia.hmcl.download;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.caltatia.hmcl.task.FetchTask;
import org.caltatia.hmcl.task.Task;

public final class ComponentVersionList<T extends ComponentRemoteVersion> {
    private final String component;
    private final URL source;
    private volatile List<ComponentRemoteVersion> versions;

    ComponentVersionList(String component, URL source) {
        this.component = component;
        this.source = source;
    }

    /** Fetches the list anew. */
    public Task<?> refreshAsync(String gameVersion) {
        return new FetchTask<List<ComponentRemoteVersion>>(source) {
            @Override
            protected List<ComponentRemoteVersion> parse(byte[] data) {
                List<ComponentRemoteVersion> parsed = new ArrayList<>();
                JsonObject root = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement element : root.getAsJsonArray(component)) {
                    JsonObject version = element.getAsJsonObject();
                    parsed.add(new ComponentRemoteVersion(version.get("gameVersion").getAsString(),
                            version.get("version").getAsString()));
                }
                versions = parsed;
                return parsed;
            }
        };
    }

    /** Fetches the list unless it has been fetched already. */
    public Task<?> loadAsync(String gameVersion) {
        return versions != null ? Task.runAsync(() -> { }) : refreshAsync(gameVersion);
    }

    /** The fetched versions for that game version; every one for an empty game version. */
    @SuppressWarnings("unchecked")
    public Collection<T> getVersions(String gameVersion) {
        List<T> matching = new ArrayList<>();
        for (ComponentRemoteVersion version : versions == null ? List.<ComponentRemoteVersion>of() : versions) {
            if (gameVersion.isEmpty() || gameVersion.equals(version.getGameVersion())) matching.add((T) version);
        }
        return matching;
    }
}
