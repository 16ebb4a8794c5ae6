// Replacement for the NBT library org.glavo.nbt (not served by Maven Central): a tag.
package org.glavo.nbt.tag;

public abstract class Tag implements Cloneable {
    public abstract TagType getType();

    @Override
    public abstract Tag clone();
}
