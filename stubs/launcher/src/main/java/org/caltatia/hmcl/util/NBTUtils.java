// Stand-in for the launcher core's NBT helpers.
package org.caltatia.hmcl.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.glavo.nbt.io.NBTCodec;
import org.glavo.nbt.tag.CompoundTag;
import org.glavo.nbt.tag.TagType;

public final class NBTUtils {
    private NBTUtils() {
    }

    /** The root compound of a gzip-compressed or plain NBT file. */
    public static CompoundTag readCompressed(Path file) throws IOException {
        try (InputStream input = new BufferedInputStream(Files.newInputStream(file))) {
            input.mark(2);
            boolean gzip = input.read() == 0x1f && input.read() == 0x8b;
            input.reset();
            return NBTCodec.of().readTag(gzip ? new GZIPInputStream(input) : input, TagType.COMPOUND);
        }
    }
}
