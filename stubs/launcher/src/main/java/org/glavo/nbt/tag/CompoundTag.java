// Replacement for the NBT library org.glavo.nbt (not served by Maven Central): a compound of named tags.
package org.glavo.nbt.tag;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag extends Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public TagType getType() {
        return TagType.COMPOUND;
    }

    public Tag get(String name) {
        return tags.get(name);
    }

    public Map<String, Tag> getTags() {
        return tags;
    }

    public CompoundTag addTag(String name, Tag tag) {
        tags.put(name, tag);
        return this;
    }

    public CompoundTag addString(String name, String value) {
        return addTag(name, new ValueTag(TagType.STRING, value));
    }

    public CompoundTag addByte(String name, byte value) {
        return addTag(name, new ValueTag(TagType.BYTE, value));
    }

    public String getStringOrNull(String name) {
        return tags.get(name) instanceof ValueTag tag && tag.getType() == TagType.STRING ? (String) tag.getValue() : null;
    }

    public String getStringOrDefault(String name, String defaultValue) {
        String value = getStringOrNull(name);
        return value != null ? value : defaultValue;
    }

    public byte getByteOrElse(String name, byte defaultValue) {
        return tags.get(name) instanceof ValueTag tag && tag.getType() == TagType.BYTE ? (Byte) tag.getValue() : defaultValue;
    }

    @Override
    public CompoundTag clone() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((name, tag) -> copy.addTag(name, tag.clone()));
        return copy;
    }
}
