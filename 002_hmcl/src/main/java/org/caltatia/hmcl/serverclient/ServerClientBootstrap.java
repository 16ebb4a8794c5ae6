/*
 * Sets up the dedicated client once. When the game repository reports it has loaded, the bootstrap
 * either reuses the instance or installs the pinned game version with a Fabric loader into an
 * isolated instance, then selects and prepares it. Preparation runs on an IO thread and applies
 * the client payload, remote mods, language, config toggles, quick play settings, bundled resource
 * pack and server list entry, each step guarded so one failure does not stop the rest. Two atomic
 * flags make start and the repository callback act at most once. The shared clientReady property
 * stays false while work is in flight and is set true once preparation ends, whether it succeeded
 * or not.
 */
package org.caltatia.hmcl.serverclient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.caltatia.hmcl.addon.resourcepack.ResourcePackFile;
import org.caltatia.hmcl.addon.resourcepack.ResourcePackManager;
import org.caltatia.hmcl.download.ComponentRemoteVersion;
import org.caltatia.hmcl.download.ComponentVersionList;
import org.caltatia.hmcl.download.DownloadProvider;
import org.caltatia.hmcl.game.GameComponentType;
import org.caltatia.hmcl.game.HMCLGameBuilder;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.game.QuickPlayType;
import org.caltatia.hmcl.setting.DownloadProviders;
import org.caltatia.hmcl.setting.GameDirectoryManager;
import org.caltatia.hmcl.setting.GameSettings;
import org.caltatia.hmcl.task.Schedulers;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.task.TaskExecutor;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.io.FileUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/// First-launch setup for the dedicated build. Waits for the game repository to load, installs
/// Minecraft 1.20.1 plus the designated Fabric loader with isolation if the instance is missing,
/// then prepares the instance. The exposed `clientReady` flag turns `true` once that is done.
@NotNullByDefault
public final class ServerClientBootstrap {

    /**
     * Set by the first start call that passes the skip check; later calls return at once, so the
     * versions listener is registered a single time.
     */
    private static final AtomicBoolean started = new AtomicBoolean();
    /**
     * Set by the first repository callback, so the install-or-finish decision runs once even if
     * the listener fires again; the retry action calls install directly and is not blocked by it.
     */
    private static final AtomicBoolean acted = new AtomicBoolean();
    /**
     * False while install or preparation is running; every path through finish ends by setting it
     * true.
     */
    private static final BooleanProperty clientReady = new SimpleBooleanProperty(false);

    private ServerClientBootstrap() {
    }

    /// Exposed so UI layers can bind their "play" affordance to the bootstrap lifecycle.
    public static ReadOnlyBooleanProperty clientReadyProperty() {
        return clientReady;
    }

    /**
     * The skip check comes before the started flag, so a skipped launch leaves the flag unset and
     * a later call evaluates the environment variable and flag file again.
     */
    public static void start() {
        if (ServerClientConfig.isSkipped()) {
            Logger.LOG.info("Client auto-setup is disabled by " + ServerClientConfig.describeSkipReason());
            return;
        }
        if (!started.compareAndSet(false, true)) return;
        // The update check is independent of the game install, so it runs alongside it.
        ClientUpdater.checkAsync();
        Logger.LOG.info("Dedicated-server client: waiting for the game repository to load");
        // Nothing further happens until the directory manager calls back with a repository;
        // onRepositoryReady does the rest.
        GameDirectoryManager.registerVersionsListener(ServerClientBootstrap::onRepositoryReady);
    }

    private static void onRepositoryReady(HMCLGameRepository repository) {
        // Only the first callback proceeds; an existing instance goes straight to finish, while a
        // missing one goes to install, which calls finish itself on success.
        if (!acted.compareAndSet(false, true)) return;
        if (repository.findInstance(ServerClientConfig.INSTANCE_ID) != null) {
            Logger.LOG.info("Minecraft " + ServerClientConfig.GAME_VERSION + " is already installed; joining directly");
            finish(repository);
        } else {
            Logger.LOG.info("Minecraft " + ServerClientConfig.GAME_VERSION + " is not installed; installing it now");
            install(repository);
        }
    }

    /**
     * Builds one task chain that resolves the pinned game version and loader, builds the isolated
     * instance and on success hands over to finish; the chain is started only after its progress
     * pane is shown.
     */
    private static void install(HMCLGameRepository repository) {
        // Hold the play button until the instance is fully prepared, not merely downloaded.
        clientReady.set(false);
        // The provider is fetched on each call, so a retry from the failure dialog asks for it
        // again.
        DownloadProvider downloadProvider = DownloadProviders.getDownloadProvider();
        ComponentVersionList<?> gameVersionList = downloadProvider.getVersionList(GameComponentType.GAME);
        ComponentVersionList<?> fabricVersionList = downloadProvider.getVersionList(GameComponentType.FABRIC);

        // Step order: refresh the game list, find the entry whose game version equals the pin or
        // fail with IOException, load the loader list for that version, pick a loader, then build.
        // The matched game entry only serves as a presence check; the next step uses the pinned
        // version string.
        var task = gameVersionList.refreshAsync("")
                .thenSupplyAsync(() -> gameVersionList.getVersions("").stream()
                        .filter(v -> ServerClientConfig.GAME_VERSION.equals(v.getGameVersion()))
                        .findFirst()
                        .orElseThrow(() -> new IOException("Minecraft " + ServerClientConfig.GAME_VERSION
                                + " is missing from the remote version list")))
                .thenComposeAsync(game -> fabricVersionList.loadAsync(ServerClientConfig.GAME_VERSION))
                .thenSupplyAsync(() -> resolveFabricLoaderVersion(fabricVersionList))
                .thenComposeAsync(loaderVersion -> {
                    try (HMCLGameBuilder builder = repository.getDependency()
                            .newGameBuilder(ServerClientConfig.INSTANCE_ID)) {
                        return builder
                                .component(GameComponentType.GAME, ServerClientConfig.GAME_VERSION)
                                .component(GameComponentType.FABRIC, loaderVersion)
                                .enableIsolation()
                                .buildAsync();
                    }
                })
                .whenComplete(Schedulers.javafx(), (result, exception) -> {
                    // Runs on the JavaFX scheduler: success continues into finish, cancellation is
                    // only logged, and any other failure is logged and shown in a warning dialog.
                    if (exception == null) {
                        finish(repository);
                    } else if (exception instanceof CancellationException) {
                        Logger.LOG.info("Minecraft " + ServerClientConfig.GAME_VERSION + " installation was cancelled");
                    } else {
                        Logger.LOG.warning("Failed to install Minecraft "
                                + ServerClientConfig.GAME_VERSION, exception);
                        // Offer a path forward rather than leaving a dead progress dialog on
                        // screen if the installation falls over.
                        String message = DownloadProviders.localizeErrorMessage(exception);
                        // The dialog offers copying a diagnostics report built from the exception,
                        // a retry that rebuilds and restarts the whole chain with the same
                        // repository, and a plain cancel; clientReady stays false on this path.
                        Controllers.dialog(new MessageDialogPane.Builder(
                                message,
                                I18n.i18n("install.failed"),
                                MessageDialogPane.MessageType.WARNING)
                                .addAction(I18n.i18n("server_client.install.copy_diagnostics"),
                                        () -> FXUtils.copyText(ClientDiagnostics.report(exception)))
                                .addAction(I18n.i18n("server_client.install.retry"), () -> install(repository))
                                .addCancel(null)
                                .build());
                    }
                });
        // The pane is given the executor and shown before start, so it is attached before any task
        // in the chain runs.
        TaskExecutor executor = task.executor();
        ClientInstallPane dialog = new ClientInstallPane();
        dialog.setExecutor(executor);
        Controllers.dialog(dialog);
        executor.start();
    }

    /**
     * Returns the pinned loader version if the list for the pinned game version offers it,
     * otherwise a fallback; with no loaders at all it throws, which fails the install chain.
     */
    private static String resolveFabricLoaderVersion(ComponentVersionList<?> fabricVersionList) throws IOException {
        // The entries are sorted further down, so they are first put into a mutable list.
        List<ComponentRemoteVersion> versions = new ArrayList<>(fabricVersionList.getVersions(ServerClientConfig.GAME_VERSION));
        if (versions.isEmpty()) {
            throw new IOException("No Fabric loader is offered for Minecraft " + ServerClientConfig.GAME_VERSION);
        }
        for (ComponentRemoteVersion version : versions) {
            if (ServerClientConfig.FABRIC_LOADER_VERSION.equals(version.getSelfVersion())) {
                return version.getSelfVersion();
            }
        }
        // The fallback is the first entry after sorting by the versions' natural order. For
        // example, if the pin is absent and three loaders are offered, whichever compares smallest
        // is used and the warning names it.
        versions.sort(Comparator.naturalOrder());
        String fallback = versions.get(0).getSelfVersion();
        Logger.LOG.warning("Fabric loader " + ServerClientConfig.FABRIC_LOADER_VERSION
                + " is not offered for Minecraft " + ServerClientConfig.GAME_VERSION
                + "; falling back to " + fallback);
        return fallback;
    }

    /**
     * Looks the instance up again rather than relying on the install result, selects it, then
     * prepares it on an IO thread; clientReady ends true on every path out of this method.
     */
    private static void finish(HMCLGameRepository repository) {
        @Nullable HMCLGameInstance instance = repository.findInstance(ServerClientConfig.INSTANCE_ID);
        // Without the instance there is nothing to prepare, but the flag is still released so the
        // play button is not held forever.
        if (instance == null) {
            Logger.LOG.warning("Minecraft " + ServerClientConfig.GAME_VERSION
                    + " is still missing after installation; skipping client preparation");
            clientReady.set(true);
            return;
        }
        // Mark the instance as the selected one.
        try {
            // A rejected selection is logged and preparation continues regardless.
            repository.setSelectedInstance(instance);
        } catch (IllegalArgumentException e) {
            Logger.LOG.warning("Failed to select the client instance", e);
        }
        // Only declare the launcher ready once the instance is fully prepared, so a player cannot
        // race a half-prepared directory.
        clientReady.set(false);
        // The completion callback runs on the JavaFX scheduler, where the finally block releases
        // the ready flag even if the callback itself fails.
        Task.runAsync(Schedulers.io(), () -> prepare(instance))
                .whenComplete(Schedulers.javafx(), (result, exception) -> {
                    try {
                        // Prep failures are logged rather than thrown, and the ready flag is set
                        // either way so the play button does not stick.
                        if (exception != null) {
                            Logger.LOG.warning("Failed to prepare the client instance", exception);
                        }
                    } finally {
                        clientReady.set(true);
                    }
                })
                .start();
    }

    /// Brings the instance to the dedicated profile: installs the client payload and the remote
    /// mods, then sets the game language, config tweaks, quick play, the bundled resource pack
    /// and the server list entry. Runs on an IO thread.
    private static void prepare(HMCLGameInstance instance) {
        // The payload is told which mods the remote list provides.
        @Unmodifiable List<String> downloadedMods;
        // If the provided-names lookup fails, the payload is installed with an empty list instead
        // of aborting preparation.
        try {
            downloadedMods = List.copyOf(RemoteMods.providedFileNames());
        } catch (Exception e) {
            Logger.LOG.warning("Failed to read the mod download list", e);
            downloadedMods = List.of();
        }
        // Collects failure descriptions from both the payload and the mod download; the check
        // below runs only after both have been tried.
        List<String> incomplete = new ArrayList<>();
        try {
            ClientPack.Result result = ClientPack.install(instance.getRunDirectory(), downloadedMods);
            if (result.isComplete()) {
                Logger.LOG.info("Client payload is up to date (" + result.written() + " file(s) written)");
            } else {
                Logger.LOG.warning("Client payload is incomplete: " + result.failures());
                incomplete.addAll(result.failures());
            }
        } catch (Exception e) {
            Logger.LOG.warning("Failed to install the client payload", e);
            // A thrown exception is recorded by its toString, so it counts as incomplete just like
            // a partial result.
            incomplete.add(e.toString());
        }
        try {
            RemoteMods.Result result = RemoteMods.install(instance.getRunDirectory());
            if (result.isComplete()) {
                Logger.LOG.info("Client mods are up to date (" + result.downloaded() + " downloaded)");
            } else {
                Logger.LOG.warning("Some client mods could not be downloaded: " + result.failures());
                incomplete.addAll(result.failures());
            }
        } catch (Exception e) {
            Logger.LOG.warning("Failed to download the client's mods", e);
            incomplete.add(e.toString());
        }
        // Example: one mod failing to download puts one entry in the list, which is enough to call
        // disableAll on the mods directory and show a single warning dialog.
        if (!incomplete.isEmpty()) {
            disableAllMods(instance);
            reportIncompleteClient(incomplete);
        }
        // The remaining steps are independent; each has its own try, so a failure is logged and
        // the next step still runs.
        try {
            ensureGameLanguage(instance);
        } catch (Exception e) {
            Logger.LOG.warning("Failed to set the in-game language", e);
        }
        try {
            disableInventoryHudOverlay(instance);
        } catch (Exception e) {
            Logger.LOG.warning("Failed to disable the inventory HUD overlay", e);
        }
        try {
            disableQuickPlay(instance);
        } catch (Exception e) {
            Logger.LOG.warning("Failed to disable quick play", e);
        }
        try {
            installBundledResourcePack(instance);
        } catch (Exception e) {
            Logger.LOG.warning("Failed to enable the bundled resource pack", e);
        }
        try {
            installServerListEntry(instance);
        } catch (Exception e) {
            Logger.LOG.warning("Failed to add the server to the multiplayer list", e);
        }
    }

    /// The fallback for an incomplete client: the whole mod set is shut off rather than letting
    /// a dependency go missing.
    private static void disableAllMods(HMCLGameInstance instance) {
        try {
            // Targets the mods folder under the run directory; the returned count only goes into
            // the log.
            int disabled = RemoteMods.disableAll(instance.getRunDirectory().resolve("mods"));
            Logger.LOG.warning("The mod set is incomplete; switched off " + disabled
                    + " mod(s), so the game will start in a near-vanilla state");
        } catch (Exception e) {
            Logger.LOG.warning("Failed to switch the mods off", e);
        }
    }

    /// Logs the files that could not be installed and tells the player the client is incomplete.
    private static void reportIncompleteClient(@Unmodifiable List<String> failures) {
        Logger.LOG.warning("Client files that could not be installed: " + failures);
        // prepare runs on an IO thread, so the dialog is posted to the JavaFX thread with
        // runLater.
        Platform.runLater(() -> Controllers.dialog(
                I18n.i18n("server_client.pack.incomplete"),
                I18n.i18n("server_client.pack.title"),
                MessageDialogPane.MessageType.WARNING));
    }

    private static void reportClientFailure(Throwable exception) {
        // Falls back to toString when the exception carries no message, so the dialog text never
        // shows a null message.
        String message = exception.getMessage() != null ? exception.getMessage() : exception.toString();
        Platform.runLater(() -> Controllers.dialog(
                I18n.i18n("server_client.pack.failed") + "\n\n" + message,
                I18n.i18n("server_client.pack.title"),
                MessageDialogPane.MessageType.WARNING));
    }

    /// Sets the game language in the instance's `options.txt`.
    private static void ensureGameLanguage(HMCLGameInstance instance) throws IOException {
        // The info line is logged only when set returns true.
        Path options = instance.getRunDirectory().resolve("options.txt");
        if (InstanceOptions.set(options,
                ServerClientConfig.GAME_LANGUAGE_KEY, ServerClientConfig.GAME_LANGUAGE_VALUE)) {
            Logger.LOG.info("Set the in-game language to " + ServerClientConfig.GAME_LANGUAGE_VALUE);
        }
    }

    /// Switches off the Inventory HUD+ potion and equipment overlays.
    private static void disableInventoryHudOverlay(HMCLGameInstance instance) throws IOException {
        // The config path is relative to the run directory; the listed toggles are forced to
        // false, and the info line follows only a true result.
        Path config = instance.getRunDirectory().resolve(ServerClientConfig.INVENTORY_HUD_CONFIG_FILE_NAME);
        if (JsonConfig.setBooleans(config, ServerClientConfig.INVENTORY_HUD_DISABLED_TOGGLES, false)) {
            Logger.LOG.info("Switched off the Inventory HUD+ potion and equipment overlays");
        }
    }

    /// Overrides the instance's quick play settings: quick play is switched off and the
    /// multiplayer target is set to the server address.
    private static void disableQuickPlay(HMCLGameInstance instance) throws IOException {
        // Nothing is changed for read-only settings or when settings cannot be created; both cases
        // only warn.
        if (instance.isSettingsReadOnly()) {
            Logger.LOG.warning("Instance settings are read-only; the quick play target will not be persisted");
            return;
        }
        GameSettings.@Nullable Instance settings = instance.getSettingsOrCreate();
        if (settings == null) {
            Logger.LOG.warning("Instance settings could not be created; the quick play target will not be persisted");
            return;
        }
        // Both keys are marked as overridden before their values are set, and the save follows all
        // four writes so it persists them together.
        settings.getOverrideProperties().add("quickPlay");
        settings.getOverrideProperties().add("quickPlayMultiplayer");
        settings.quickPlayProperty().setValue(QuickPlayType.NONE);
        settings.quickPlayMultiplayerProperty().setValue(ServerClientConfig.SERVER_ADDRESS);
        // Synchronous: this already runs on an IO thread.
        instance.saveSettingsSync();
        Logger.LOG.info("Quick play disabled; the server list entry points at "
                + ServerClientConfig.SERVER_ADDRESS);
    }

    /// Copies the bundled pack into the instance's resource pack directory and enables it. The
    /// copy is skipped when a file of the same length is already in place. Enabling goes through
    /// the resource pack manager.
    private static void installBundledResourcePack(HMCLGameInstance instance) throws IOException {
        // The whole pack is read into memory first; a missing classpath resource throws before
        // anything on disk is touched.
        byte[] bundled = readBundledResourcePack();
        ResourcePackManager manager = instance.getResourcePackManager();
        Path directory = manager.getDirectory();
        Path target = directory.resolve(ServerClientConfig.RESOURCE_PACK_FILE_NAME);

        // Defaults to copying, so a failure while inspecting the existing file leads to an
        // overwrite rather than a skip. Example: an existing 1000-byte file and a 1200-byte bundle
        // differ in size, so the file is replaced.
        boolean needsCopy = true;
        try {
            needsCopy = !Files.isRegularFile(target) || Files.size(target) != bundled.length;
        } catch (IOException e) {
            Logger.LOG.warning("Failed to inspect the existing resource pack: " + target, e);
        }
        if (needsCopy) {
            Files.createDirectories(directory);
            FileUtils.saveSafely(target, os -> os.write(bundled));
        }

        // The manager is refreshed after writing so the lookup below can see a freshly copied
        // file.
        manager.refresh();
        // Matched by file name with extension; if the manager does not list it, the method warns
        // and returns without enabling anything.
        @Nullable ResourcePackFile pack = manager.getLocalFiles().stream()
                .filter(p -> ServerClientConfig.RESOURCE_PACK_FILE_NAME.equals(p.getFileNameWithExtension()))
                .findFirst()
                .orElse(null);
        if (pack == null) {
            Logger.LOG.warning("The bundled resource pack was written but was not recognized: " + target);
            return;
        }
        // Enabling is skipped when the pack is already active, so repeated runs neither re-enable
        // it nor log again.
        if (!manager.isEnabled(pack)) {
            manager.enableResourcePacks(List.of(pack));
            Logger.LOG.info("Enabled the bundled resource pack: "
                    + ServerClientConfig.RESOURCE_PACK_FILE_NAME);
        }
    }

    private static byte[] readBundledResourcePack() throws IOException {
        // The resource path starts with a slash, so it is resolved from the classpath root rather
        // than this class's package.
        try (InputStream in = ServerClientBootstrap.class.getResourceAsStream(
                ServerClientConfig.RESOURCE_PACK_RESOURCE)) {
            if (in == null) {
                throw new IOException("The bundled resource pack is missing from the launcher jar: "
                        + ServerClientConfig.RESOURCE_PACK_RESOURCE);
            }
            return in.readAllBytes();
        }
    }

    /// Adds the server card to `servers.dat`. Existing entries are preserved so the player's own
    /// bookmarks are not wiped; only the one matching [ServerClientConfig#SERVER_ADDRESS] is ever
    /// added or updated.
    private static void installServerListEntry(HMCLGameInstance instance) throws IOException {
        // ensureEntry returns true only when it wrote the file, so later launches with the entry
        // already present, visible and named log nothing.
        Path serversDat = instance.getRunDirectory().resolve(ServerClientConfig.SERVER_LIST_FILE_NAME);
        if (ServerListEntries.ensureEntry(serversDat,
                ServerClientConfig.SERVER_ADDRESS, ServerClientConfig.SERVER_LIST_ENTRY_NAME)) {
            Logger.LOG.info("Added " + ServerClientConfig.SERVER_ADDRESS + " to the multiplayer server list");
        }
    }

}
