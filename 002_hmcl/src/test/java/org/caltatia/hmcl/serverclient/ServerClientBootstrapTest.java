/*
 * Runs the whole first-launch path of the server-client bootstrap on empty .minecraft and .hmcl
 * directories, with the mod server from TestSupport running. First a skip flag makes start() leave
 * the disk untouched. Then a launch without it installs the game and prepares the instance:
 * loader, options, resource pack, mod config, launch settings, server list and mods. RUN,
 * startOnEmptyDirectories, shows and noInstallPane are shared with the failure and fallback tests.
 * shows and noInstallPane rethrow checked exceptions unchecked so they can serve as waitUntil
 * conditions.
 */
package org.caltatia.hmcl.serverclient;

import static org.caltatia.hmcl.TestSupport.find;
import static org.caltatia.hmcl.TestSupport.onFx;
import static org.caltatia.hmcl.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.caltatia.hmcl.TestSupport;
import org.caltatia.hmcl.util.i18n.I18n;
import org.junit.jupiter.api.Test;

class ServerClientBootstrapTest {
    /**
     * A relative path, resolved against the working directory, so it points into the same
     * .minecraft that startOnEmptyDirectories deletes.
     */
    static final Path RUN = Path.of(".minecraft/versions/纯粹世界客户端");

    static void startOnEmptyDirectories() throws Exception {
        TestSupport.deleteTree(Path.of(".minecraft"));
        TestSupport.deleteTree(Path.of(".hmcl"));
        TestSupport.openWindow();
    }

    @Test
    void skipSwitchThenFirstLaunchInstallsAndPreparesTheInstance() throws Exception {
        startOnEmptyDirectories();
        TestSupport.startModServer();
        // The flag's folder comes from ServerClientConfig, and createDirectories is needed because
        // .hmcl was just deleted.
        Path flag = Files.createDirectories(ServerClientConfig.getSkipFlagFile().getParent()).resolve("skip-autolaunch");
        Files.createFile(flag);
        onFx(() -> { ServerClientBootstrap.start(); return null; });
        // When the flag works nothing happens, so there is no event to wait for. A fixed
        // half-second pause gives start() time to act before checking that .minecraft was never
        // created.
        Thread.sleep(500);
        assertFalse(Files.exists(Path.of(".minecraft")));

        // With the flag gone, the same call must now run the full install.
        Files.delete(flag);
        onFx(() -> { ServerClientBootstrap.start(); return null; });
        waitUntil(() -> ServerClientBootstrap.clientReadyProperty().get());

        // 0.19.5 is the loader the client pins when the version list offers it.
        assertTrue(Files.readString(RUN.resolve("纯粹世界客户端.json")).contains("\"fabricLoader\":\"0.19.5\""));
        List<String> options = Files.readAllLines(RUN.resolve("options.txt"));
        // The expected lines come from the client pack (fov) and the bootstrap (language, and the
        // resource pack list with vanilla first and the server pack after it).
        assertTrue(options.containsAll(List.of("lang:zh_cn", "fov:70", "resourcePacks:[\"vanilla\",\"file/kpa-server-pack.zip\"]")), options::toString);
        assertTrue(Files.isRegularFile(RUN.resolve("resourcepacks/kpa-server-pack.zip")));
        assertEquals("{\"pot_toggle\":false,\"arm_toggle\":false,\"scale\":2}",
                Files.readString(RUN.resolve("config/inventoryhud.json")).replaceAll("\\s", ""));
        String settings = Files.readString(RUN.resolve("hmclversion.cfg"));
        assertTrue(settings.contains("\"quickPlay\":\"NONE\"") && settings.contains("\"quickPlayMultiplayer\":\"server.example\""), settings);
        // The format is name@ip/hidden as built by ServerClientFilesTest.entries: exactly one
        // entry, explicitly not hidden.
        assertEquals(List.of("纯粹世界客户端@server.example/0"), ServerClientFilesTest.entries(RUN.resolve("servers.dat")));
        // bad.jar fails its checksum, so every mod is switched off and the player is told.
        try (Stream<Path> mods = Files.list(RUN.resolve("mods"))) {
            assertEquals(Set.of("pack-mod.jar.disabled", "good.jar.disabled", "cached.jar.disabled"),
                    Set.copyOf(mods.map(f -> f.getFileName().toString()).toList()));
        }
        // The player is told about the switched-off mods through the pack dialog, and the install
        // pane closes afterwards.
        waitUntil(() -> shows(I18n.i18n("server_client.pack.title")));
        waitUntil(() -> noInstallPane());
    }

    static boolean shows(String text) {
        try {
            return TestSupport.shows(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean noInstallPane() {
        try {
            return find(ClientInstallPane.class).isEmpty();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
