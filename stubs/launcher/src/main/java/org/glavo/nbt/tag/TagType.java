// Replacement for the NBT library org.glavo.nbt (not served by Maven Central): the tag types.
package org.glavo.nbt.tag;

public enum TagType {
    END, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, BYTE_ARRAY, STRING, LIST, COMPOUND, INT_ARRAY, LONG_ARRAY;

    /** The type byte of this tag type in the binary format. */
    public byte id() {
        return (byte) ordinal();
    }

    public static TagType of(int id) {
        if (id < 0 || id >= values().length) throw new IllegalArgumentException("Unknown NBT tag type " + id);
        return values()[id];
    }
}
