/*
 * Sets up a fixed launcher profile and installs a NeoForge modpack version into it from a remote
 * server manifest, either on first start or when the installed version lacks NeoForge. schedule
 * runs on the JavaFX thread: it finds or creates the profile, selects it, and waits for the
 * version repository to load. continueSetup then compares the stored setup-complete flag with an
 * analysis of the installed version, and either selects that version or reinstalls it.
 * startInstall fetches the manifest in the background, runs the modpack install task, refreshes
 * the versions, selects the new version, copies servers.dat and only then sets the flag. A
 * volatile installing flag stops a second install from starting while one is running.
 */
package org.caltatia.hmcl.integration;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javafx.application.Platform;

import org.caltatia.hmcl.download.LibraryAnalyzer;
import org.caltatia.hmcl.game.ModpackHelper;
import org.caltatia.hmcl.game.Version;
import org.caltatia.hmcl.mod.Modpack;
import org.caltatia.hmcl.mod.server.ServerModpackManifest;
import org.caltatia.hmcl.setting.ConfigHolder;
import org.caltatia.hmcl.setting.Profile;
import org.caltatia.hmcl.setting.Profiles;
import org.caltatia.hmcl.setting.VersionSetting;
import org.caltatia.hmcl.task.FileDownloadTask;
import org.caltatia.hmcl.task.Schedulers;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.util.gson.JsonUtils;
import org.caltatia.hmcl.util.io.HttpRequest;
import org.caltatia.hmcl.util.logging.Logger;

/**
 * Holds only static state and static helpers, and the private constructor blocks instances, so
 * every call shares the installing flag and the fixed profile, version and paths below.
 */
public final class DarkStarAutoInstaller {

    /**
     * ensureProfile matches this name exactly, so changing it makes the next run create a second
     * profile instead of reusing the old one.
     */
    private static final String PROFILE_NAME = "Духовный Остров";
    /**
     * The modpack is installed under this id, and the same id is later checked, analysed, removed
     * and selected.
     */
    private static final String VERSION_ID = "darkstar-neoforge-1.21.1";
    /**
     * A relative path; when it is still relative, ensureServersDat resolves it against the parent
     * of the repository base directory.
     */
    private static final Path GAME_DIR = Path.of(".minecraft-darkstar");

    /**
     * The manifest is fetched again on every install, and its content builds both the Modpack and
     * the install task.
     */
    private static final String MANIFEST_URL = "https://modpack-host.example/modpack/server-manifest.json";

    /**
     * Set on the calling thread before the background task starts, and cleared either in the
     * JavaFX completion callback or in the background catch. volatile makes the cross-thread
     * writes visible.
     */
    private static volatile boolean installing = false;

    private DarkStarAutoInstaller() {}

    /**
     * Platform.runLater lets callers on any thread use this, while the profile list and selection
     * are only touched on the JavaFX thread.
     */
    public static void schedule() {
        Platform.runLater(() -> {
            Profile profile = ensureProfile();

            // Убеждаемся, что профиль выбран
            if (Profiles.getSelectedProfile() != profile) {
                Profiles.setSelectedProfile(profile);
            }

            // continueSetup relies on hasVersion and getVersion, which need a loaded repository,
            // so setup is deferred until loading finishes.
            ensureRepositoryReady(profile, () -> continueSetup(profile));
        });
    }

    /**
     * Runs onReady at once if the repository is loaded, otherwise after an async refresh on the
     * JavaFX thread. A failed refresh is only logged and onReady still runs, so setup may see no
     * version and fall through to a fresh install.
     */
    private static void ensureRepositoryReady(Profile profile, Runnable onReady) {
        if (profile.getRepository().isLoaded()) {
            onReady.run();
            return;
        }

        profile.getRepository().refreshVersionsAsync()
                .whenComplete(Schedulers.javafx(), (unused, exception) -> {
                    if (exception != null) {
                        Logger.LOG.warning("Failed to refresh versions before DarkStar auto install", exception);
                    }
                    onReady.run();
                }).start();
    }

    /**
     * Cases: flag set, version present with NeoForge → select and stop. Version present without
     * NeoForge → remove it (and clear the flag if it was set) and install. Flag unset, version
     * present with NeoForge → select and set the flag. No version → install whatever the flag
     * says. An error while checking falls through to install.
     */
    private static void continueSetup(Profile profile) {
        Logger.LOG.info("DarkStarAutoInstaller: continueSetup called for profile: " + profile.getName());

        // Убеждаемся, что профиль выбран
        if (Profiles.getSelectedProfile() != profile) {
            Profiles.setSelectedProfile(profile);
        }

        // Runs before the install decision, so servers.dat is handled even when the version is
        // already present and no install follows.
        ensureServersDat(profile);

        boolean setupComplete = ConfigHolder.config().isDarkStarSetupComplete();
        boolean versionExists = profile.getRepository().hasVersion(VERSION_ID);

        Logger.LOG.info("DarkStarAutoInstaller: setupComplete=" + setupComplete + ", versionExists=" + versionExists);

        if (setupComplete && versionExists) {
            // Проверяем, что версия установлена с NeoForge
            try {
                Version version = profile.getRepository().getVersion(VERSION_ID);
                // Passing null as the second argument is kept as is; the check below looks only
                // for the "neoforge" library.
                LibraryAnalyzer analyzer = LibraryAnalyzer.analyze(version, null);
                if (analyzer.has("neoforge")) {
                    // Версия с NeoForge уже установлена
                    Logger.LOG.info("DarkStar version with NeoForge already installed, selecting it");
                    profile.setSelectedVersion(VERSION_ID);
                    return;
                } else {
                    // Версия существует, но это не NeoForge - удаляем и переустанавливаем
                    Logger.LOG.info("Removing vanilla version " + VERSION_ID + " to reinstall with NeoForge");
                    profile.getRepository().removeVersionFromDisk(VERSION_ID);
                    // Clearing the flag means a reinstall that later fails is not taken as
                    // complete on the next start.
                    ConfigHolder.config().setDarkStarSetupComplete(false);
                }
            } catch (Exception ex) {
                Logger.LOG.warning("Failed to check version for NeoForge, proceeding with installation", ex);
                // При ошибке переустанавливаем
                ConfigHolder.config().setDarkStarSetupComplete(false);
            }
        } else if (versionExists) {
            // Версия существует, но запись еще не обновлена
            try {
                Version version = profile.getRepository().getVersion(VERSION_ID);
                LibraryAnalyzer analyzer = LibraryAnalyzer.analyze(version, null);
                if (analyzer.has("neoforge")) {
                    Logger.LOG.info("Version with NeoForge exists, marking setup as complete");
                    profile.setSelectedVersion(VERSION_ID);
                    // Brings the flag in line with a version that is already on disk with
                    // NeoForge, so the next start takes the first branch.
                    ConfigHolder.config().setDarkStarSetupComplete(true);
                    return;
                } else {
                    // Версия существует, но это не NeoForge - удаляем и переустанавливаем
                    Logger.LOG.info("Removing vanilla version " + VERSION_ID + " to reinstall with NeoForge");
                    profile.getRepository().removeVersionFromDisk(VERSION_ID);
                }
            } catch (Exception ex) {
                Logger.LOG.warning("Failed to check version for NeoForge, proceeding with installation", ex);
            }
        }

        // Устанавливаем через Modpack install task
        Logger.LOG.info("DarkStarAutoInstaller: Starting installation");
        // Reached for every case that did not return above; startInstall removes the version again
        // if it still exists.
        startInstall(profile);
    }

    /**
     * A profile that already exists gets its game dir and relative-path setting reset on each
     * call; otherwise a new profile is added to the shared list.
     */
    private static Profile ensureProfile() {
        for (Profile profile : Profiles.getProfiles()) {
            if (PROFILE_NAME.equals(profile.getName())) {
                profile.setGameDir(GAME_DIR);
                profile.setUseRelativePath(true);
                return profile;
            }
        }

        Profile profile = new Profile(PROFILE_NAME, GAME_DIR, new VersionSetting(), null, true);
        Profiles.getProfiles().add(profile);
        return profile;
    }

    /**
     * Order of fallbacks: keep an existing file in the game dir, else copy the one from the
     * version's overrides, else download it. All exceptions are logged and swallowed so setup
     * carries on.
     */
    private static void ensureServersDat(Profile profile) {
        try {
            Path gameDir;
            // When the version is installed, its run directory is used, falling back to the
            // version root if that lookup throws; otherwise the profile game dir is used.
            if (profile.getRepository().hasVersion(VERSION_ID)) {
                try {
                    gameDir = profile.getRepository().getRunDirectory(VERSION_ID);
                } catch (Exception ex) {
                    Logger.LOG.warning("Failed to get run directory, using version root", ex);
                    gameDir = profile.getRepository().getVersionRoot(VERSION_ID);
                }
            } else {
                gameDir = profile.getGameDir();
                // Example: with base directory /a/.minecraft-darkstar, the parent /a resolves
                // ".minecraft-darkstar" to /a/.minecraft-darkstar.
                if (!gameDir.isAbsolute()) {
                    gameDir = profile.getRepository().getBaseDirectory()
                            .getParent().resolve(gameDir).normalize();
                }
            }

            Path serversDatInGame = gameDir.resolve("servers.dat");
            
            Logger.LOG.info("Game directory: " + gameDir);
            Logger.LOG.info("servers.dat path: " + serversDatInGame);

            // A file already in the game dir is never overwritten here, including one the player
            // has changed.
            if (Files.exists(serversDatInGame)) {
                // Файл уже существует, не перезаписываем
                Logger.LOG.info("servers.dat already exists in game directory: " + serversDatInGame);
                return;
            }

            // Если версия установлена, проверяем servers.dat в папке версии
            if (profile.getRepository().hasVersion(VERSION_ID)) {
                Path versionRoot = profile.getRepository().getVersionRoot(VERSION_ID);
                Path serversDatInVersion = versionRoot.resolve("overrides/servers.dat");
                if (Files.exists(serversDatInVersion)) {
                    // Копируем из папки версии
                    Files.createDirectories(serversDatInGame.getParent());
                    // REPLACE_EXISTING only matters if the file appears between the exists check
                    // above and this copy.
                    Files.copy(serversDatInVersion, serversDatInGame, StandardCopyOption.REPLACE_EXISTING);
                    Logger.LOG.info("Copied servers.dat from version directory: " + serversDatInGame);
                    return;
                }
            }

            // Если файла нет, скачиваем его
            try {
                // Пробуем скачать servers.dat с сервера
                String serversDatUrl = "https://modpack-host.example/modpack/overrides/servers.dat";
                Files.createDirectories(serversDatInGame.getParent());
                
                // Скачиваем файл напрямую
                Task<?> downloadTask = new FileDownloadTask(
                        URI.create(serversDatUrl),
                        serversDatInGame);
                // The download runs asynchronously, so this method returns before it ends. A
                // failure is only logged, and nothing retries until ensureServersDat is called
                // again.
                downloadTask.whenComplete(Schedulers.javafx(), e -> {
                    if (e == null) {
                        Logger.LOG.info("Downloaded servers.dat from server: " + serversDatInGame);
                    } else {
                        Logger.LOG.warning("Failed to download servers.dat from server", e);
                    }
                }).start();
            } catch (Exception ex) {
                Logger.LOG.warning("Failed to download servers.dat", ex);
            }
        } catch (Exception ex) {
            Logger.LOG.warning("Failed to ensure servers.dat", ex);
        }
    }

    private static void startInstall(Profile profile) {
        // A second call while an install is in progress returns without doing anything.
        if (installing) {
            return;
        }

        installing = true;

        // Удаляем существующую версию, если она есть, чтобы переустановить через Modpack
        if (profile.getRepository().hasVersion(VERSION_ID)) {
            try {
                Logger.LOG.info("Removing existing version " + VERSION_ID + " before installing modpack with NeoForge");
                profile.getRepository().removeVersionFromDisk(VERSION_ID);
            } catch (Exception ex) {
                Logger.LOG.warning("Failed to remove existing version before install", ex);
            }
        }

        // The network fetch, parsing and task building happen off the JavaFX thread.
        Task.runAsync(() -> {
            // Скачиваем server-manifest.json
            try {
                String json = HttpRequest.GET(MANIFEST_URL).getString();
                // The null check turns a null parse result into an IOException handled by the
                // catch below, which clears installing.
                ServerModpackManifest manifest = JsonUtils.fromNonNullJson(json, ServerModpackManifest.class);
                if (manifest == null) {
                    throw new IOException("Unable to parse server-manifest.json");
                }

                // Конвертируем манифест в Modpack
                Logger.LOG.info("Installing modpack with NeoForge from manifest");
                // The null argument to toModpack is kept as is; the resulting Modpack is passed
                // with the manifest to ModpackHelper.
                Modpack modpack = manifest.toModpack(null);
                
                // Устанавливаем modpack под VERSION_ID через ModpackHelper.getInstallTask
                Task<?> installTask = ModpackHelper.getInstallTask(
                        profile,
                        manifest,
                        VERSION_ID,
                        modpack
                );

                // Runs on the JavaFX thread. installing is cleared before the outcome is checked,
                // so a later call can start a new install after either success or failure.
                installTask.whenComplete(Schedulers.javafx(), e -> {
                    installing = false;

                    if (e == null) {
                        Logger.LOG.info("DarkStarAutoInstaller: Install task completed successfully");
                        // Обновляем версии, чтобы новая версия появилась в списке
                        profile.getRepository().refreshVersionsAsync()
                                .whenComplete(Schedulers.javafx(), (unused, exception) -> {
                                    if (exception != null) {
                                        Logger.LOG.warning("Failed to refresh versions after DarkStar install", exception);
                                    }
                                    Logger.LOG.info("DarkStarAutoInstaller: Versions refreshed");
                                    
                                    // Убеждаемся, что профиль выбран
                                    if (Profiles.getSelectedProfile() != profile) {
                                        Profiles.setSelectedProfile(profile);
                                    }
                                    
                                    // Теперь версия должна быть установлена
                                    if (profile.getRepository().hasVersion(VERSION_ID)) {
                                        Logger.LOG.info("DarkStarAutoInstaller: Version " + VERSION_ID + " found, selecting it");
                                        profile.setSelectedVersion(VERSION_ID);
                                        
                                        // Копируем servers.dat в папку игры
                                        try {
                                            Path versionRoot = profile.getRepository().getVersionRoot(VERSION_ID);
                                            Path serversDatInVersion = versionRoot.resolve("overrides/servers.dat");
                                            // Unlike ensureServersDat, this copy overwrites any
                                            // servers.dat already in the run directory with the
                                            // one from the version's overrides.
                                            Path gameDir = profile.getRepository().getRunDirectory(VERSION_ID);
                                            Path serversDatInGame = gameDir.resolve("servers.dat");
                                            
                                            Logger.LOG.info("Game directory for version " + VERSION_ID + ": " + gameDir);
                                            Logger.LOG.info("servers.dat target: " + serversDatInGame);
                                            
                                            if (Files.exists(serversDatInVersion)) {
                                                Files.createDirectories(serversDatInGame.getParent());
                                                Files.copy(serversDatInVersion, serversDatInGame, StandardCopyOption.REPLACE_EXISTING);
                                                Logger.LOG.info("Copied servers.dat to game directory: " + serversDatInGame);
                                            } else {
                                                Logger.LOG.warning("servers.dat not found in version directory: " + serversDatInVersion);
                                            }
                                        } catch (Exception ex) {
                                            Logger.LOG.warning("Failed to copy servers.dat to game directory", ex);
                                        }
                                        
                                        // Сохраняем флаг успешной установки только после проверки наличия версии
                                        ConfigHolder.config().setDarkStarSetupComplete(true);
                                        Logger.LOG.info("DarkStar modpack installed automatically. Version: " + VERSION_ID);
                                    } else {
                                        Logger.LOG.warning("DarkStar modpack installed but version " + VERSION_ID + " not found in repository.");
                                    }
                                }).start();
                    } else {
                        // При ошибке не сохраняем флаг setupComplete, чтобы можно было попробовать еще раз
                        Logger.LOG.warning("Failed to install DarkStar modpack automatically", e);
                        Logger.LOG.warning("Exception details: " + e.getMessage(), e);
                    }
                }).start();

            } catch (Exception ex) {
                // Catches failures in fetching or parsing the manifest and in building the install
                // task. No completion callback was attached in those cases, so installing must be
                // cleared here.
                installing = false;
                Logger.LOG.warning("Failed to download DarkStar server modpack manifest", ex);
            }
        }).start();
    }
}
