// Stand-in for Create's catnip mutable vertex mesh.
package net.createmod.catnip.render;

import java.nio.ByteBuffer;

import net.minecraft.class_287;

public class MutableTemplateMesh {
    private final int[] data;
    private final int vertexCount;

    /** Copies each vertex of the built buffer, whatever the stride of its format. */
    public MutableTemplateMesh(class_287.class_7433 built) {
        vertexCount = built.vertexCount();
        data = new int[vertexCount * TemplateMesh.INTS_PER_VERTEX];
        ByteBuffer buffer = built.vertexBuffer();
        int stride = built.format().getVertexSize();
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            for (int i = 0; i < TemplateMesh.INTS_PER_VERTEX; i++) {
                data[vertex * TemplateMesh.INTS_PER_VERTEX + i] = buffer.getInt(vertex * stride + i * Integer.BYTES);
            }
        }
    }

    public TemplateMesh toImmutable() {
        return new TemplateMesh(data.clone(), vertexCount);
    }
}
