// Stand-in for the launcher core's remote version of a game component.
package org.caltatia.hmcl.download;

public final class ComponentRemoteVersion implements Comparable<ComponentRemoteVersion> {
    private final String gameVersion;
    private final String selfVersion;

    public ComponentRemoteVersion(String gameVersion, String selfVersion) {
        this.gameVersion = gameVersion;
        this.selfVersion = selfVersion;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public String getSelfVersion() {
        return selfVersion;
    }

    /** Newest first: dotted numbers compared part by part, the higher one before. */
    @Override
    public int compareTo(ComponentRemoteVersion other) {
        String[] mine = selfVersion.split("[.+-]");
        String[] theirs = other.selfVersion.split("[.+-]");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            String a = i < mine.length ? mine[i] : "0";
            String b = i < theirs.length ? theirs[i] : "0";
            int order = a.matches("\\d+") && b.matches("\\d+")
                    ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b);
            if (order != 0) return -order;
        }
        return 0;
    }
}
