// Stand-in for the launcher core's offline account.
package org.caltatia.hmcl.auth.offline;

import java.util.UUID;

import org.caltatia.hmcl.auth.Account;

public final class OfflineAccount extends Account {
    private final String username;
    private final UUID uuid;

    OfflineAccount(String username, UUID uuid) {
        this.username = username;
        this.uuid = uuid;
    }

    @Override
    public String getProfileName() {
        return username;
    }

    @Override
    public UUID getUUID() {
        return uuid;
    }
}
