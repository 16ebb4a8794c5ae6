// Replacement for the NBT library org.glavo.nbt (not served by Maven Central): a number, string or array tag.
package org.glavo.nbt.tag;

public final class ValueTag extends Tag {
    private final TagType type;
    /** Byte, Short, Integer, Long, Float, Double, String, byte[], int[] or long[], by type. */
    private final Object value;

    public ValueTag(TagType type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public TagType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public ValueTag clone() {
        return switch (type) {
            case BYTE_ARRAY -> new ValueTag(type, ((byte[]) value).clone());
            case INT_ARRAY -> new ValueTag(type, ((int[]) value).clone());
            case LONG_ARRAY -> new ValueTag(type, ((long[]) value).clone());
            default -> new ValueTag(type, value);
        };
    }
}
