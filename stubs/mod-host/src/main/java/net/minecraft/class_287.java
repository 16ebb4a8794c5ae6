// Stand-in for Minecraft's buffer builder (intermediary name class_287).
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds vertex data in a heap byte stream and hands out a copy when finished, whereas Minecraft's
 * buffer builder writes vertices into natively allocated memory.
 */
public class class_287 {
    private final class_293 field_1565;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int vertexCount;

    public class_287(class_293 format) {
        this.field_1565 = format;
    }

    /** Appends one vertex in the block layout. */
    public class_287 vertex(float x, float y, float z, int color, float u, float v, int light, int normal) {
        ByteBuffer vertex = ByteBuffer.allocate(field_1565.getVertexSize()).order(ByteOrder.nativeOrder());
        vertex.putFloat(x).putFloat(y).putFloat(z).putInt(color).putFloat(u).putFloat(v).putInt(light).putInt(normal);
        bytes.writeBytes(vertex.array());
        vertexCount++;
        return this;
    }

    /** Ends building and returns the built buffer. */
    public class_7433 method_1326() {
        ByteBuffer data = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.nativeOrder());
        bytes.reset();
        int count = vertexCount;
        vertexCount = 0;
        return new class_7433(data, count, field_1565);
    }

    /** The built buffer: vertex bytes, vertex count and format. */
    public static final class class_7433 {
        private final ByteBuffer vertexBuffer;
        private final int vertexCount;
        private final class_293 format;

        public class_7433(ByteBuffer vertexBuffer, int vertexCount, class_293 format) {
            this.vertexBuffer = vertexBuffer;
            this.vertexCount = vertexCount;
            this.format = format;
        }

        public ByteBuffer vertexBuffer() {
            return vertexBuffer;
        }

        public int vertexCount() {
            return vertexCount;
        }

        public class_293 format() {
            return format;
        }
    }
}
