// Stand-in for the launcher core's offline account factory.
package org.caltatia.hmcl.auth.offline;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class OfflineAccountFactory {
    public OfflineAccount create(String username, UUID uuid) {
        return new OfflineAccount(username, uuid);
    }

    /** Minecraft's offline convention: the name-based UUID of "OfflinePlayer:" and the name. */
    public static UUID getUUIDFromUserName(String username) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }
}
