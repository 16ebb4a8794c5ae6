package org.caltatia.hmcl.serverclient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.game.GameInstanceID;
import org.caltatia.hmcl.theme.ThemeColor;
import org.caltatia.hmcl.util.i18n.SupportedLocale;
import org.caltatia.hmcl.util.io.JarUtils;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/// Central constants for the dedicated-server-client build.
@NotNullByDefault
public final class ServerClientConfig {

    /// Minecraft version pinned by the client pack.
    public static final String GAME_VERSION = "1.20.1";

    /// Instance identifier under which the pack installs itself so other pages can locate it.
    public static final GameInstanceID INSTANCE_ID = new GameInstanceID("纯粹世界客户端");

    /// Fabric loader version pinned by the default pack. The launcher prefers this exact loader
    /// and otherwise falls back to another version the provider offers for the game.
    public static final String FABRIC_LOADER_VERSION = "0.19.5";

    /// Pack server address, added to `servers.dat` and used as the quick play multiplayer target.
    public static final String SERVER_ADDRESS = "server.example";

    /// Pack server display name surfaced to the player alongside the address.
    public static final String SERVER_DISPLAY_NAME = "纯粹世界";

    /// One-line description surfaced alongside the server card.
    public static final String SERVER_TAGLINE = "生存 · 地牢 · 淬炼 · 欢迎回家";

    /// Classpath location of the bundled resource pack that is enabled on the pack instance so
    /// the player does not have to enable it by hand.
    public static final String RESOURCE_PACK_RESOURCE = "/assets/server-client/kpa-server-pack.zip";

    /// File name the bundled resource pack is installed as inside the resource pack directory.
    public static final String RESOURCE_PACK_FILE_NAME = "kpa-server-pack.zip";

    /// `servers.dat` lives under each instance root; the bootstrap adds the pack server entry to
    /// it. Written as uncompressed NBT so Minecraft's server list reads it directly.
    public static final String SERVER_LIST_FILE_NAME = "servers.dat";

    /// Label used for the injected server-list entry.
    public static final String SERVER_LIST_ENTRY_NAME = "纯粹世界客户端";

    /// Classpath location of the client payload bundle.
    public static final String PACK_RESOURCE = "/assets/server-client/pack.zip";

    /**
     * Kept empty in this build.
     */
    public static final String PACK_URL = "";

    /// File name of the cached payload bundle.
    public static final String PACK_CACHE_FILE_NAME = "pack.zip";

    /// Inventory HUD+ config file, relative to the run directory. The listed toggles are its
    /// potion and equipment overlays, which the bootstrap switches off.
    public static final String INVENTORY_HUD_CONFIG_FILE_NAME = "config/inventoryhud.json";

    /**
     * These keys are set to false in the Inventory HUD+ config file named above.
     */
    public static final @Unmodifiable List<String> INVENTORY_HUD_DISABLED_TOGGLES =
            List.of("pot_toggle", "arm_toggle");

    /// `options.txt` key and value for the game language.
    public static final String GAME_LANGUAGE_KEY = "lang";
    public static final String GAME_LANGUAGE_VALUE = "zh_cn";

    /// Brand accent color.
    public static final ThemeColor BRAND_COLOR = Objects.requireNonNull(ThemeColor.of("#4CAF50"));

    /// URL of the client update download.
    public static final String UPDATE_URL = "https://server.example/client.exe";

    /// URL of the client version file.
    public static final String UPDATE_VERSION_URL = "https://server.example/client.version";

    /// Official website of the server.
    public static final String OFFICIAL_WEBSITE = "https://server.example";

    /// Escape hatch for environments that want the pack disabled without rebuilding the bundle.
    /// Accepts either an env var or a flag file under the launcher's local home so non-CLI
    /// launches are covered.
    public static final String SKIP_ENV_VAR = "HMCL_SERVER_CLIENT_SKIP";
    public static final String SKIP_DIRECTORY_NAME = "server-client";
    public static final String SKIP_FLAG_FILE_NAME = "skip-autolaunch";

    /// Default locale baked into the pack.
    public static final SupportedLocale DEFAULT_LOCALE = SupportedLocale.getLocale(Locale.forLanguageTag("zh-Hans"));

    private ServerClientConfig() {
    }

    /// Full path to the flag file that disables pack auto-setup.
    public static Path getSkipFlagFile() {
        return Metadata.HMCL_LOCAL_HOME.resolve(SKIP_DIRECTORY_NAME).resolve(SKIP_FLAG_FILE_NAME);
    }

    /// Cache location for the payload bundle.
    public static Path getPackCacheFile() {
        return Metadata.HMCL_LOCAL_HOME.resolve(SKIP_DIRECTORY_NAME).resolve(PACK_CACHE_FILE_NAME);
    }

    /// True when the pack is active and the build carries no Microsoft auth id.
    public static boolean isOfflineOnly() {
        // A blank or absent manifest attribute counts as no auth id.
        return !isSkipped() && JarUtils.getAttribute("hmcl.microsoft.auth.id", "").isBlank();
    }

    /// True if the pack has been explicitly disabled by the environment or a local flag file.
    public static boolean isSkipped() {
        // A truthy environment variable takes precedence; otherwise only a regular flag file
        // counts, and a directory of that name does not.
        @Nullable String env = System.getenv(SKIP_ENV_VAR);
        if (env != null && isTruthy(env)) return true;
        return Files.isRegularFile(getSkipFlagFile());
    }

    /// Human-readable explanation of why [#isSkipped()] returned `true`, for diagnostic logs.
    public static String describeSkipReason() {
        // Checks the environment first, matching isSkipped(). When neither check holds, it still
        // returns the flag file path.
        @Nullable String env = System.getenv(SKIP_ENV_VAR);
        if (env != null && isTruthy(env)) return SKIP_ENV_VAR + "=" + env;
        return getSkipFlagFile().toString();
    }

    /**
     * Blank, "0", "false", "no" and "off" (case-insensitive, after trimming) are false; any other
     * value, such as "1" or "yes", is true.
     */
    private static boolean isTruthy(String value) {
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return false;
        return !"0".equals(trimmed) && !"false".equalsIgnoreCase(trimmed)
                && !"no".equalsIgnoreCase(trimmed) && !"off".equalsIgnoreCase(trimmed);
    }
}
