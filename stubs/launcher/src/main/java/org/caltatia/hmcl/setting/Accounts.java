// Stand-in for the launcher core's accounts: offline accounts and the selection, saved in .hmcl/accounts.json.
package org.caltatia.hmcl.setting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.auth.offline.OfflineAccountFactory;
import org.caltatia.hmcl.util.io.FileUtils;
import org.caltatia.hmcl.util.logging.Logger;

public final class Accounts {
    public static final OfflineAccountFactory FACTORY_OFFLINE = new OfflineAccountFactory();

    private static final ObservableList<Account> accounts = FXCollections.observableArrayList();
    private static Account selectedAccount;

    static {
        load();
        accounts.addListener((javafx.collections.ListChangeListener<Account>) change -> {
            try {
                save();
            } catch (IOException e) {
                Logger.LOG.warning("Failed to save the accounts", e);
            }
        });
    }

    private Accounts() {
    }

    public static Path getAccountsFile() {
        return Metadata.HMCL_LOCAL_HOME.resolve("accounts.json");
    }

    public static ObservableList<Account> getAccounts() {
        return accounts;
    }

    public static Account getSelectedAccount() {
        return selectedAccount;
    }

    /** Selects the account and saves; a failed save is thrown. */
    public static void setSelectedAccount(Account account) {
        selectedAccount = account;
        try {
            save();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether the account file exists and can't be written, or is marked read-only (which root could still write). */
    public static boolean isAccountFilesReadOnly(Account account) {
        Path file = getAccountsFile();
        try {
            return Files.exists(file) && (!Files.isWritable(file)
                    || !Files.getPosixFilePermissions(file).contains(PosixFilePermission.OWNER_WRITE));
        } catch (IOException | UnsupportedOperationException e) {
            return false;
        }
    }

    /** Backs the account file up, then writes it anew. */
    public static void forceOverwriteAccountFiles(Account account) throws IOException {
        if (Files.exists(getAccountsFile())) SettingFileUtils.backupInvalidConfig(getAccountsFile());
        save();
    }

    private static void save() throws IOException {
        JsonArray list = new JsonArray();
        for (Account account : accounts) {
            JsonObject json = new JsonObject();
            json.addProperty("type", "offline");
            json.addProperty("username", account.getProfileName());
            json.addProperty("uuid", account.getUUID().toString());
            json.addProperty("selected", account == selectedAccount);
            list.add(json);
        }
        FileUtils.saveSafely(getAccountsFile(), list.toString());
    }

    private static void load() {
        if (!Files.isRegularFile(getAccountsFile())) return;
        try {
            for (JsonElement element : JsonParser.parseString(Files.readString(getAccountsFile())).getAsJsonArray()) {
                JsonObject json = element.getAsJsonObject();
                Account account = FACTORY_OFFLINE.create(json.get("username").getAsString(),
                        UUID.fromString(json.get("uuid").getAsString()));
                accounts.add(account);
                if (json.get("selected").getAsBoolean()) selectedAccount = account;
            }
        } catch (Exception e) {
            Logger.LOG.warning("Failed to read the accounts", e);
        }
    }
}
