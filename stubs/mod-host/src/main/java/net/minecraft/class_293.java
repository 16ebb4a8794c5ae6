// Stand-in for Minecraft's vertex format (intermediary name class_293).
package net.minecraft;

public class class_293 {
    /** The block format: x, y, z floats; colour int; u, v floats; light int; normal int. */
    public static final class_293 BLOCK = new class_293(32);

    private final int vertexSize;

    public class_293(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    /** Bytes per vertex. */
    public int getVertexSize() {
        return vertexSize;
    }
}
