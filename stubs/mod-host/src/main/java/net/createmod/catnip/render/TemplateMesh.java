// Stand-in for Create's catnip immutable vertex mesh.
package net.createmod.catnip.render;

public class TemplateMesh {
    /** Ints per vertex: x, y, z, colour, u, v, light, normal. */
    static final int INTS_PER_VERTEX = 8;

    private final int[] data;
    private final int vertexCount;

    public TemplateMesh(int[] data, int vertexCount) {
        this.data = data;
        this.vertexCount = vertexCount;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public float x(int index) {
        return Float.intBitsToFloat(data[index * INTS_PER_VERTEX]);
    }

    public float y(int index) {
        return Float.intBitsToFloat(data[index * INTS_PER_VERTEX + 1]);
    }

    public float z(int index) {
        return Float.intBitsToFloat(data[index * INTS_PER_VERTEX + 2]);
    }

    public int color(int index) {
        return data[index * INTS_PER_VERTEX + 3];
    }
}
