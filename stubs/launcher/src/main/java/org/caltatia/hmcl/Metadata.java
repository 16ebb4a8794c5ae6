// Stand-in for the launcher core's metadata.
package org.caltatia.hmcl;

import java.nio.file.Path;

public final class Metadata {
    /** The launcher's own state: `.hmcl` under the working directory. */
    public static final Path HMCL_LOCAL_HOME = Path.of(".hmcl").toAbsolutePath();

    private Metadata() {
    }
}
