// Stand-in for the launcher core's download provider: the version lists of the game's and the loader's servers.
package org.caltatia.hmcl.download;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import org.caltatia.hmcl.game.GameComponentType;

public final class DownloadProvider {
    /** Names a version list file to read instead of the one in this stand-in. */
    public static final String VERSION_LIST_PROPERTY = "hmcl.versionlist.file";

    private final Map<GameComponentType, ComponentVersionList<?>> lists = new EnumMap<>(GameComponentType.class);

    public DownloadProvider() {
        String file = System.getProperty(VERSION_LIST_PROPERTY);
        URL source;
        try {
            source = file != null ? Path.of(file).toUri().toURL() : DownloadProvider.class.getResource("/version-lists.json");
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(file, e);
        }
        for (GameComponentType type : GameComponentType.values()) {
            lists.put(type, new ComponentVersionList<>(type.name().toLowerCase(), source));
        }
    }

    public ComponentVersionList<?> getVersionList(GameComponentType type) {
        return lists.get(type);
    }
}
