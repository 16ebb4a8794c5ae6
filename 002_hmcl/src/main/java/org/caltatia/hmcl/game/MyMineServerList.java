/*
 * Adds the configured server to the game's multiplayer list in a run directory once. ensure reads
 * servers.dat as NBT, or starts a new root, and checks whether any entry already has the same
 * normalized address. If none does, it writes a new list with this server first and the old
 * entries after it. The marker is written only after a pass that completes, so a failure is logged
 * instead of thrown and the next call tries again.
 */
package org.caltatia.hmcl.game;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import org.glavo.nbt.io.NBTCodec;
import org.glavo.nbt.tag.CompoundTag;
import org.glavo.nbt.tag.ListTag;
import org.glavo.nbt.tag.Tag;
import org.glavo.nbt.tag.TagType;
import org.caltatia.hmcl.mymine.MyMineInstance;
import org.caltatia.hmcl.util.io.FileUtils;
import org.caltatia.hmcl.util.logging.Logger;

final class MyMineServerList {
    /**
     * These come from MyMineInstance's static fields, so initializing this class also runs that
     * class's property loading.
     */
    static final String SERVER_NAME = MyMineInstance.SERVER_NAME;
    static final String SERVER_ADDRESS = MyMineInstance.SERVER_ADDRESS;
    static final String MARKER_FILE = ".mymine-server-list-v1";

    private MyMineServerList() {
    }

    static void ensure(Path runDirectory) {
        // The marker makes sure the server is only added once, so a user can remove it afterwards
        Path marker = runDirectory.resolve(MARKER_FILE);
        if (Files.isRegularFile(marker)) {
            return;
        }

        Path serversFile = runDirectory.resolve("servers.dat");
        try {
            Files.createDirectories(runDirectory);
            CompoundTag root;
            ListTag<CompoundTag> servers;
            boolean changed = false;

            if (Files.isRegularFile(serversFile)) {
                root = NBTCodec.of().readTag(serversFile, TagType.COMPOUND);
                Tag serversTag = root.get("servers");
                // A file without a "servers" tag gets an empty list, which the server is then
                // added to below.
                if (serversTag == null) {
                    servers = new ListTag<>(TagType.COMPOUND);
                    root.addTag("servers", servers);
                    changed = true;
                } else if (serversTag instanceof ListTag<?> rawServers
                        && (rawServers.isEmpty() || rawServers.getElementType() == TagType.COMPOUND)) {
                    @SuppressWarnings("unchecked")
                    ListTag<CompoundTag> typedServers = (ListTag<CompoundTag>) rawServers;
                    servers = typedServers;
                } else {
                    Logger.LOG.warning("Not modifying malformed Minecraft server list: " + serversFile);
                    return;
                }
            } else {
                root = new CompoundTag();
                servers = new ListTag<>(TagType.COMPOUND);
                root.addTag("servers", servers);
                changed = true;
            }

            // Addresses are compared after normalization, so an existing "Host" entry matches a
            // configured "host:25565" and nothing is added.
            if (!containsAddress(servers, SERVER_ADDRESS)) {
                // Put the server first, keeping the existing entries after it
                ListTag<CompoundTag> merged = new ListTag<>(TagType.COMPOUND);
                merged.addTag(new CompoundTag()
                        .addString("name", SERVER_NAME)
                        .addString("ip", SERVER_ADDRESS));
                for (CompoundTag server : servers) {
                    merged.addTag(server.clone());
                }
                root.addTag("servers", merged);
                changed = true;
            }

            // changed stays false only when a well-formed existing list already holds the address;
            // then the file is not rewritten.
            if (changed) {
                FileUtils.saveSafely(serversFile, output -> NBTCodec.of().writeTag(output, root));
            }
            Files.writeString(marker, SERVER_ADDRESS, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        } catch (Exception e) {
            Logger.LOG.warning("Failed to add MyMine to Minecraft multiplayer list", e);
        }
    }

    /**
     * Entries without an "ip" string normalize to "", which never matches, because the configured
     * address is required to be non-blank.
     */
    private static boolean containsAddress(ListTag<CompoundTag> servers, String address) {
        String target = normalizeAddress(address);
        for (CompoundTag server : servers) {
            if (target.equals(normalizeAddress(server.getStringOrDefault("ip", "")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowercasing uses the root locale so results don't depend on the system language. For
     * example, " Host " becomes "host:25565", "host:1234" is kept as is, and any colon counts as a
     * port.
     */
    static String normalizeAddress(String address) {
        String normalized = address.trim().toLowerCase(Locale.ROOT);
        // Addresses without a port use the default Minecraft port
        if (!normalized.isEmpty() && normalized.indexOf(':') < 0) {
            normalized += ":25565";
        }
        return normalized;
    }
}
