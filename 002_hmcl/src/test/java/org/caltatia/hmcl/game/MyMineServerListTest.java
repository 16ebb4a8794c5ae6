/*
 * Tests MyMineServerList.ensure on a temporary run directory. It checks that the configured server
 * goes to the front of servers.dat once, with a marker file left behind. It checks that, with the
 * marker present, a deleted list is not recreated. It also checks that a list already holding the
 * server stays byte for byte the same, and that a servers tag of the wrong element type is left
 * untouched.
 */
package org.caltatia.hmcl.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.caltatia.hmcl.serverclient.ServerClientFilesTest;
import org.glavo.nbt.io.NBTCodec;
import org.glavo.nbt.tag.CompoundTag;
import org.glavo.nbt.tag.ListTag;
import org.glavo.nbt.tag.TagType;
import org.glavo.nbt.tag.ValueTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyMineServerListTest {
    @TempDir
    Path dir;

    @Test
    void configuredServerGoesFirstOncePerRunDirectory() throws Exception {
        Path file = dir.resolve("servers.dat");
        Files.write(file, ServerClientFilesTest.serverList(new CompoundTag().addString("name", "Mine").addString("ip", "mine.example")));
        MyMineServerList.ensure(dir);
        // The configured entry is now first, and the existing entry keeps its place after it.
        assertEquals(List.of("MyMine@play.mymine.example/9", "Mine@mine.example/9"), ServerClientFilesTest.entries(file));
        assertTrue(Files.isRegularFile(dir.resolve(MyMineServerList.MARKER_FILE)));

        // With the marker in place the second ensure does nothing, even though servers.dat is
        // gone.
        Files.delete(file);
        MyMineServerList.ensure(dir);
        assertFalse(Files.exists(file));
    }

    @Test
    void listThatHasTheServerIsNotWrittenAndMalformedListIsLeftAlone() throws Exception {
        Path file = dir.resolve("servers.dat");
        // A leading space, upper case and the explicit port 25565 in the stored ip still count as
        // the configured server, so nothing is written.
        byte[] has = ServerClientFilesTest.serverList(new CompoundTag().addString("ip", " PLAY.mymine.example:25565"));
        Files.write(file, has);
        MyMineServerList.ensure(dir);
        assertArrayEquals(has, Files.readAllBytes(file));

        // The marker is removed so that the next ensure examines the file again.
        Files.delete(dir.resolve(MyMineServerList.MARKER_FILE));
        ListTag<ValueTag> strings = new ListTag<>(TagType.STRING);
        strings.addTag(new ValueTag(TagType.STRING, "x"));
        // A servers list of strings rather than compounds; ensure must leave these bytes
        // unchanged.
        byte[] odd = NBTCodec.of().writeTagToByteArray(new CompoundTag().addTag("servers", strings));
        Files.write(file, odd);
        MyMineServerList.ensure(dir);
        assertArrayEquals(odd, Files.readAllBytes(file));
    }
}
