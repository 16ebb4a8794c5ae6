// Stand-in for the launcher core's game instance id.
package org.caltatia.hmcl.game;

public record GameInstanceID(String id) {
}
