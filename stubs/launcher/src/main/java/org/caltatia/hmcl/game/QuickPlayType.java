// Stand-in for the launcher core's quick play types.
package org.caltatia.hmcl.game;

public enum QuickPlayType {
    NONE
}
