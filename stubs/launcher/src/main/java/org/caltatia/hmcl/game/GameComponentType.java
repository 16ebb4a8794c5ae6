// Stand-in for the launcher core's game component types.
package org.caltatia.hmcl.game;

public enum GameComponentType {
    GAME, FABRIC
}
