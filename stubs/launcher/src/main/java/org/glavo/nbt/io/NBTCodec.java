// Replacement for the NBT library org.glavo.nbt (not served by Maven Central): big-endian NBT reading and writing.
package org.glavo.nbt.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.glavo.nbt.tag.CompoundTag;
import org.glavo.nbt.tag.ListTag;
import org.glavo.nbt.tag.Tag;
import org.glavo.nbt.tag.TagType;
import org.glavo.nbt.tag.ValueTag;

public final class NBTCodec {
    private static final NBTCodec INSTANCE = new NBTCodec();

    private NBTCodec() {
    }

    public static NBTCodec of() {
        return INSTANCE;
    }

    /** Reads the named root tag of an uncompressed file, which must be of the expected type. */
    public <T extends Tag> T readTag(Path file, TagType expected) throws IOException {
        try (InputStream input = new BufferedInputStream(Files.newInputStream(file))) {
            return readTag(input, expected);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Tag> T readTag(InputStream input, TagType expected) throws IOException {
        DataInputStream data = new DataInputStream(input);
        TagType type = TagType.of(data.readUnsignedByte());
        if (type != expected) throw new IOException("Expected a " + expected + " root tag but found " + type);
        data.readUTF();
        return (T) readPayload(data, type);
    }

    public void writeTag(OutputStream output, Tag tag) throws IOException {
        DataOutputStream data = new DataOutputStream(output);
        data.writeByte(tag.getType().id());
        data.writeUTF("");
        writePayload(data, tag);
        data.flush();
    }

    public byte[] writeTagToByteArray(Tag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeTag(bytes, tag);
        return bytes.toByteArray();
    }

    private static Tag readPayload(DataInput in, TagType type) throws IOException {
        switch (type) {
            case COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (TagType child; (child = TagType.of(in.readUnsignedByte())) != TagType.END; ) {
                    String name = in.readUTF();
                    compound.addTag(name, readPayload(in, child));
                }
                return compound;
            }
            case LIST -> {
                ListTag<Tag> list = new ListTag<>(TagType.of(in.readUnsignedByte()));
                int length = in.readInt();
                for (int i = 0; i < length; i++) list.addTag(readPayload(in, list.getElementType()));
                return list;
            }
            case END -> throw new IOException("An end tag has no payload");
            default -> {
                return new ValueTag(type, switch (type) {
                    case BYTE -> in.readByte();
                    case SHORT -> in.readShort();
                    case INT -> in.readInt();
                    case LONG -> in.readLong();
                    case FLOAT -> in.readFloat();
                    case DOUBLE -> in.readDouble();
                    case STRING -> in.readUTF();
                    case BYTE_ARRAY -> {
                        byte[] array = new byte[in.readInt()];
                        in.readFully(array);
                        yield array;
                    }
                    case INT_ARRAY -> {
                        int[] array = new int[in.readInt()];
                        for (int i = 0; i < array.length; i++) array[i] = in.readInt();
                        yield array;
                    }
                    default -> {
                        long[] array = new long[in.readInt()];
                        for (int i = 0; i < array.length; i++) array[i] = in.readLong();
                        yield array;
                    }
                });
            }
        }
    }

    private static void writePayload(DataOutput out, Tag tag) throws IOException {
        if (tag instanceof CompoundTag compound) {
            for (Map.Entry<String, Tag> entry : compound.getTags().entrySet()) {
                out.writeByte(entry.getValue().getType().id());
                out.writeUTF(entry.getKey());
                writePayload(out, entry.getValue());
            }
            out.writeByte(TagType.END.id());
        } else if (tag instanceof ListTag<?> list) {
            out.writeByte(list.getElementType().id());
            out.writeInt(list.size());
            for (Tag element : list) writePayload(out, element);
        } else {
            Object value = ((ValueTag) tag).getValue();
            switch (tag.getType()) {
                case BYTE -> out.writeByte((Byte) value);
                case SHORT -> out.writeShort((Short) value);
                case INT -> out.writeInt((Integer) value);
                case LONG -> out.writeLong((Long) value);
                case FLOAT -> out.writeFloat((Float) value);
                case DOUBLE -> out.writeDouble((Double) value);
                case STRING -> out.writeUTF((String) value);
                case BYTE_ARRAY -> {
                    out.writeInt(((byte[]) value).length);
                    out.write((byte[]) value);
                }
                case INT_ARRAY -> {
                    out.writeInt(((int[]) value).length);
                    for (int i : (int[]) value) out.writeInt(i);
                }
                default -> {
                    out.writeInt(((long[]) value).length);
                    for (long l : (long[]) value) out.writeLong(l);
                }
            }
        }
    }
}
