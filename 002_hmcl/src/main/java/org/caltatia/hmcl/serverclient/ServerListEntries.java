/*
 * Makes sure a server list file holds an entry for a given address and name, writing the file only
 * when something changes. ensureEntry reads the existing NBT root, backs up an unreadable file and
 * starts from an empty root, then finds or creates the compound list under servers. It either
 * updates the first entry with a matching ip or appends a new one. A file that starts with the
 * gzip header counts as a change, so a matching entry still leads to a rewrite through
 * writeServerList.
 */
package org.caltatia.hmcl.serverclient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.glavo.nbt.io.NBTCodec;
import org.glavo.nbt.tag.CompoundTag;
import org.glavo.nbt.tag.ListTag;
import org.glavo.nbt.tag.Tag;
import org.glavo.nbt.tag.TagType;
import org.caltatia.hmcl.setting.SettingFileUtils;
import org.caltatia.hmcl.util.NBTUtils;
import org.caltatia.hmcl.util.io.FileUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

@NotNullByDefault
public final class ServerListEntries {
    private ServerListEntries() {
    }

    /**
     * Returns false without writing when the entry already matches in a plain file, or when the
     * servers tag holds a non-empty list of another type; returns true after every write.
     */
    public static boolean ensureEntry(Path serverListFile, String address, String name)
            throws IOException {
        @Nullable CompoundTag root = readServerList(serverListFile);
        if (root == null) {
            // A missing file also yields null, but only an existing unreadable file is backed up
            // before starting from an empty root.
            if (Files.isRegularFile(serverListFile)) {
                Logger.LOG.warning("The existing server list is unreadable; backing it up: " + serverListFile);
                SettingFileUtils.backupInvalidConfig(serverListFile);
            }
            root = new CompoundTag();
        }

        // True forces a rewrite below even when the matching entry needs no update; an IO error
        // while reading the header counts as not compressed.
        boolean rewriteUncompressedFile = Files.isRegularFile(serverListFile)
                && isGzipCompressed(serverListFile);
        @Nullable ListTag<CompoundTag> servers = getOrCreateServerEntries(root);
        if (servers == null) {
            Logger.LOG.warning("Refusing to modify an unrecognized server list: " + serverListFile);
            return false;
        }
        // Only the first compound entry with an equal ip is handled; the method returns from
        // inside the loop, so later duplicates are left as they are.
        for (Tag tag : servers) {
            if (tag instanceof CompoundTag existing
                    && address.equals(existing.getStringOrNull("ip"))) {
                boolean changed = false;
                // Example: an entry with hidden set to 1, the same name and a plain file gets
                // changed set only through visibility, so the file is written and the method
                // returns true.
                boolean visibilityChanged = existing.getByteOrElse("hidden", (byte) 0) != 0;
                if (visibilityChanged) {
                    existing.addByte("hidden", (byte) 0);
                    changed = true;
                }
                boolean nameChanged = !name.equals(existing.getStringOrNull("name"));
                if (nameChanged) {
                    existing.addString("name", name);
                    changed = true;
                }
                // Example: in a gzip file whose entry is already visible and named, changed still
                // becomes true here, so the file is written back.
                changed |= rewriteUncompressedFile;
                if (!changed) {
                    return false;
                }
                if (rewriteUncompressedFile) {
                    Logger.LOG.info("Rewriting the server list as plain NBT so Minecraft can read it: "
                            + serverListFile);
                }
                if (visibilityChanged) {
                    Logger.LOG.info("Making the server list entry for " + address + " visible");
                }
                if (nameChanged) {
                    Logger.LOG.info("Naming the server list entry for " + address + " " + name);
                }
                writeServerList(serverListFile, root);
                return true;
            }
        }

        // No match: a new entry with name, ip, acceptTextures 0 and hidden 0 is appended to the
        // end of the list and the file is written.
        CompoundTag entry = new CompoundTag();
        entry.addString("name", name);
        entry.addString("ip", address);
        entry.addByte("acceptTextures", (byte) 0);
        // Keep the entry visible in the multiplayer list.
        entry.addByte("hidden", (byte) 0);
        servers.addTag(entry);

        writeServerList(serverListFile, root);
        return true;
    }

    private static void writeServerList(Path serverListFile, CompoundTag root) throws IOException {
        byte[] raw = NBTCodec.of().writeTagToByteArray(root);
        FileUtils.saveSafely(serverListFile, os -> os.write(raw));
    }

    /**
     * Compares the first two bytes with the gzip magic numbers 0x1f 0x8b; a file shorter than two
     * bytes or an IO error gives false.
     */
    private static boolean isGzipCompressed(Path file) {
        try (InputStream stream = Files.newInputStream(file)) {
            byte[] header = stream.readNBytes(2);
            return header.length == 2 && header[0] == (byte) 0x1f && header[1] == (byte) 0x8b;
        } catch (IOException e) {
            Logger.LOG.warning("Failed to inspect the server list header: " + file, e);
            return false;
        }
    }

    /**
     * Returns null both for a missing file and for any read failure; ensureEntry tells the two
     * apart by checking whether the file exists.
     */
    private static @Nullable CompoundTag readServerList(Path serverListFile) {
        if (!Files.isRegularFile(serverListFile)) return null;
        try {
            return NBTUtils.readCompressed(serverListFile);
        } catch (Exception e) {
            Logger.LOG.warning("Failed to read the server list: " + serverListFile, e);
            return null;
        }
    }

    /**
     * An existing compound list is returned as is, an empty list of another element type is
     * retyped, and a non-empty list of another type gives null so the caller leaves the file
     * alone. When the key is absent or holds a non-list tag, a new compound list is added under
     * it.
     */
    private static @Nullable ListTag<CompoundTag> getOrCreateServerEntries(CompoundTag root) {
        @Nullable Tag existing = root.get("servers");
        if (existing instanceof ListTag<?> rawList) {
            @SuppressWarnings("unchecked")
            ListTag<CompoundTag> list = (ListTag<CompoundTag>) rawList;
            if (list.getElementType() == TagType.COMPOUND) {
                return list;
            }
            if (list.size() == 0) {
                // An empty list can safely take the compound element type.
                list.setElementType(TagType.COMPOUND);
                return list;
            }
            return null;
        }
        ListTag<CompoundTag> servers = new ListTag<>(TagType.COMPOUND);
        root.addTag("servers", servers);
        return servers;
    }
}
