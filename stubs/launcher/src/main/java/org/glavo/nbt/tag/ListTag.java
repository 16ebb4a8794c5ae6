// Replacement for the NBT library org.glavo.nbt (not served by Maven Central): a list of tags of one type.
package org.glavo.nbt.tag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ListTag<T extends Tag> extends Tag implements Iterable<T> {
    private TagType elementType;
    private final List<T> tags = new ArrayList<>();

    public ListTag(TagType elementType) {
        this.elementType = elementType;
    }

    @Override
    public TagType getType() {
        return TagType.LIST;
    }

    public TagType getElementType() {
        return elementType;
    }

    public void setElementType(TagType elementType) {
        if (!tags.isEmpty()) throw new IllegalStateException("The list is not empty");
        this.elementType = elementType;
    }

    public ListTag<T> addTag(T tag) {
        if (tag.getType() != elementType) {
            throw new IllegalArgumentException("A " + elementType + " list can't hold a " + tag.getType());
        }
        tags.add(tag);
        return this;
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return tags.iterator();
    }

    @Override
    @SuppressWarnings("unchecked")
    public ListTag<T> clone() {
        ListTag<T> copy = new ListTag<>(elementType);
        tags.forEach(tag -> copy.addTag((T) tag.clone()));
        return copy;
    }
}
