// Stand-in for the launcher core's account.
package org.caltatia.hmcl.auth;

import java.util.UUID;

public abstract class Account {
    public abstract String getProfileName();

    public abstract UUID getUUID();
}
