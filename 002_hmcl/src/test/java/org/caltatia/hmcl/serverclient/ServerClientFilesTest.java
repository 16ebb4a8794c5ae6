/*
 * Unit tests for the file helpers the server client applies to an instance. They cover the entry
 * in the NBT servers.dat, boolean keys in a JSON config, key:value lines in options.txt, the
 * bundled client pack, and the remote mod folder sync. Each test works in its own JUnit temporary
 * directory. The public helpers serverList and entries build and read server lists.
 * ServerClientBootstrapTest also uses entries to read a real instance's servers.dat.
 */
package org.caltatia.hmcl.serverclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.caltatia.hmcl.TestSupport;
import org.caltatia.hmcl.util.NBTUtils;
import org.glavo.nbt.io.NBTCodec;
import org.glavo.nbt.tag.CompoundTag;
import org.glavo.nbt.tag.ListTag;
import org.glavo.nbt.tag.TagType;
import org.glavo.nbt.tag.ValueTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServerClientFilesTest {
    /**
     * JUnit injects a new directory for each test method and deletes it afterwards, so the tests
     * do not see each other's files.
     */
    @TempDir
    Path dir;

    /**
     * Builds uncompressed NBT: a root compound whose "servers" list holds the given compounds in
     * order. With no arguments it gives an empty compound-typed list.
     */
    public static byte[] serverList(CompoundTag... entries) throws IOException {
        ListTag<CompoundTag> servers = new ListTag<>(TagType.COMPOUND);
        for (CompoundTag entry : entries) servers.addTag(entry);
        return NBTCodec.of().writeTagToByteArray(new CompoundTag().addTag("servers", servers));
    }

    @SuppressWarnings("unchecked")
    public static List<String> entries(Path file) throws IOException {
        List<String> result = new ArrayList<>();
        for (CompoundTag entry : (ListTag<CompoundTag>) NBTUtils.readCompressed(file).get("servers")) {
            result.add(entry.getStringOrNull("name") + "@" + entry.getStringOrNull("ip") + "/" + entry.getByteOrElse("hidden", (byte) 9));
        }
        return result;
    }

    @Test
    void serverListEntryIsAppendedOrRenamedAndUnhidden() throws IOException {
        Path file = dir.resolve("servers.dat");
        Files.write(file, serverList(new CompoundTag().addString("name", "Mine").addString("ip", "mine.example")));
        // The true result reports a write. A server whose ip is not listed is appended after the
        // existing entries, with hidden set to 0.
        assertTrue(ServerListEntries.ensureEntry(file, "server.example", "Ours"));
        assertEquals(List.of("Mine@mine.example/9", "Ours@server.example/0"), entries(file));

        // An entry with the same ip but another name and hidden=1 is renamed and unhidden in place
        // rather than duplicated, so the list keeps one entry.
        Files.write(file, serverList(new CompoundTag().addString("name", "Old").addString("ip", "server.example").addByte("hidden", (byte) 1)));
        assertTrue(ServerListEntries.ensureEntry(file, "server.example", "Ours"));
        assertEquals(List.of("Ours@server.example/0"), entries(file));
        // A second call finds the entry already right and writes nothing, so it returns false.
        assertFalse(ServerListEntries.ensureEntry(file, "server.example", "Ours"));
    }

    @Test
    void gzipServerListIsRewrittenPlain() throws IOException {
        Path file = dir.resolve("servers.dat");
        // The gzip stream is closed by try-with-resources before toByteArray, which writes the
        // gzip trailer; without that the bytes would be truncated.
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(serverList(new CompoundTag().addString("name", "Ours").addString("ip", "server.example").addByte("hidden", (byte) 0)));
        }
        Files.write(file, gzip.toByteArray());
        // The entry is already correct, yet the call returns true, because the file is rewritten
        // uncompressed. Plain NBT starts with the root tag's type id, which is what the next
        // assertion checks in place of the gzip magic bytes.
        assertTrue(ServerListEntries.ensureEntry(file, "server.example", "Ours"));
        assertEquals(TagType.COMPOUND.id(), Files.readAllBytes(file)[0]);
        assertEquals(List.of("Ours@server.example/0"), entries(file));
    }

    @Test
    void unreadableServerListIsBackedUpAndNonCompoundListRefused() throws IOException {
        Path file = dir.resolve("servers.dat");
        // Text that is not NBT is kept as exactly one .bak file beside the original, and a fresh
        // list holding only the wanted entry replaces it.
        Files.writeString(file, "not nbt");
        assertTrue(ServerListEntries.ensureEntry(file, "server.example", "Ours"));
        assertEquals(List.of("Ours@server.example/0"), entries(file));
        try (Stream<Path> files = Files.list(dir)) {
            assertEquals(1, files.filter(f -> f.getFileName().toString().endsWith(".bak")).count());
        }

        // A "servers" list typed as strings is refused: the call returns false and the file's
        // bytes stay identical.
        ListTag<ValueTag> strings = new ListTag<>(TagType.STRING);
        strings.addTag(new ValueTag(TagType.STRING, "x"));
        byte[] odd = NBTCodec.of().writeTagToByteArray(new CompoundTag().addTag("servers", strings));
        Files.write(file, odd);
        assertFalse(ServerListEntries.ensureEntry(file, "server.example", "Ours"));
        assertArrayEquals(odd, Files.readAllBytes(file));
    }

    @Test
    void jsonBooleansAreSetKeepingOtherPropertiesAndOddFilesLeftAlone() throws IOException {
        Path file = dir.resolve("config.json");
        // arm_toggle holds the string "false", not a boolean, so it still counts as needing a
        // change. scale is kept. Whitespace is stripped before comparing because the output
        // formatting is not fixed.
        Files.writeString(file, "{\"pot_toggle\": true, \"arm_toggle\": \"false\", \"scale\": 2}");
        assertTrue(JsonConfig.setBooleans(file, List.of("pot_toggle", "arm_toggle"), false));
        assertEquals("{\"pot_toggle\":false,\"arm_toggle\":false,\"scale\":2}", Files.readString(file).replaceAll("\\s", ""));
        // Both keys already hold boolean false, so nothing is written.
        assertFalse(JsonConfig.setBooleans(file, List.of("pot_toggle", "arm_toggle"), false));

        // Invalid JSON and a valid array that is not an object are both left byte for byte as they
        // were, with false returned.
        for (String odd : List.of("{broken", "[true]")) {
            Files.writeString(file, odd);
            assertFalse(JsonConfig.setBooleans(file, List.of("pot_toggle"), false));
            assertEquals(odd, Files.readString(file));
        }
    }

    @Test
    void instanceOptionsSetKeepsOtherLinesAndCreatesTheFile() throws IOException {
        Path file = dir.resolve("options.txt");
        // A missing file is created holding the single line with a trailing newline.
        assertTrue(InstanceOptions.set(file, "lang", "zh_cn"));
        assertEquals("lang:zh_cn\n", Files.readString(file));

        // Only the line whose key is exactly lang is replaced. language:x shares the prefix but
        // stays, so matching is on the key plus the colon, and line order is kept.
        Files.writeString(file, "fov:70\nlang:en_us\nlanguage:x\n");
        assertTrue(InstanceOptions.set(file, "lang", "zh_cn"));
        assertEquals("fov:70\nlang:zh_cn\nlanguage:x\n", Files.readString(file));
        assertFalse(InstanceOptions.set(file, "lang", "zh_cn"));
    }

    @Test
    void clientPackWritesModsWhenMissingOrResizedAndConfigOnlyWhenAbsent() throws IOException {
        // The first install into an empty directory writes three files: pack-mod.jar,
        // inventoryhud.json and options.txt. It creates no saves folder.
        ClientPack.Result first = ClientPack.install(dir, List.of());
        assertTrue(first.isComplete());
        assertEquals(3, first.written());
        assertEquals("pack-mod", Files.readString(dir.resolve("mods/pack-mod.jar")));
        assertTrue(Files.readString(dir.resolve("config/inventoryhud.json")).contains("pot_toggle"));
        assertEquals("lang:en_us\nfov:70\n", Files.readString(dir.resolve("options.txt")));
        assertFalse(Files.exists(dir.resolve("saves")));

        // "old" is 3 bytes against the pack's 8-byte "pack-mod", so the size mismatch gets the mod
        // rewritten. The changed config and options already exist and are left alone, giving
        // written()==1.
        Files.writeString(dir.resolve("mods/pack-mod.jar"), "old");
        Files.writeString(dir.resolve("config/inventoryhud.json"), "mine");
        Files.writeString(dir.resolve("options.txt"), "mine");
        assertEquals(1, ClientPack.install(dir, List.of()).written());
        assertEquals("pack-mod", Files.readString(dir.resolve("mods/pack-mod.jar")));
        assertEquals("mine", Files.readString(dir.resolve("config/inventoryhud.json")));
        assertEquals("mine", Files.readString(dir.resolve("options.txt")));

        // "same-len" is also 8 bytes, so the size check sees the mod as current and keeps the
        // altered content: mods are compared by size, not by bytes.
        Files.writeString(dir.resolve("mods/pack-mod.jar"), "same-len");
        assertEquals(0, ClientPack.install(dir, List.of()).written());
        assertEquals("same-len", Files.readString(dir.resolve("mods/pack-mod.jar")));
    }

    @Test
    void remoteModsDownloadCheckToggleAndKeepCachedJars() throws IOException {
        // The returned map counts requests per file. A name with no key was never requested.
        Map<String, AtomicInteger> requests = TestSupport.startModServer();
        Path mods = Files.createDirectories(dir.resolve("mods"));
        // The four seeded files show how install treats each kind: old.jar is not provided and
        // gets removed, off.jar.disabled gets switched on, on.jar gets switched off, and
        // cached.jar is kept, as the expected set below shows.
        Files.writeString(mods.resolve("old.jar"), "old");
        Files.writeString(mods.resolve("off.jar.disabled"), "off");
        Files.writeString(mods.resolve("on.jar"), "on");
        Files.writeString(mods.resolve("cached.jar"), "CACHED");

        RemoteMods.Result result = RemoteMods.install(dir);
        // Only good.jar is fetched. bad.jar is reported as a failure and does not end up in the
        // folder. cached.jar keeps its own content and is never requested.
        assertEquals(1, result.downloaded());
        assertEquals(List.of("bad.jar"), result.failures());
        assertEquals("good", Files.readString(mods.resolve("good.jar")));
        assertEquals("CACHED", Files.readString(mods.resolve("cached.jar")));
        assertNull(requests.get("cached"));
        try (Stream<Path> files = Files.list(mods)) {
            assertEquals(Set.of("good.jar", "cached.jar", "off.jar", "on.jar.disabled"),
                    Set.copyOf(files.map(f -> f.getFileName().toString()).toList()));
        }

        // disableAll renames the three enabled jars (good, cached, off) to .disabled and returns
        // that count. on.jar.disabled is already off and is not counted.
        assertEquals(3, RemoteMods.disableAll(mods));
        assertFalse(Files.exists(mods.resolve("good.jar")));
        assertTrue(Files.exists(mods.resolve("good.jar.disabled")));
        // The provided set still lists bad.jar even though its download failed.
        assertEquals(Set.of("good.jar", "bad.jar", "cached.jar"), RemoteMods.providedFileNames());
    }
}
