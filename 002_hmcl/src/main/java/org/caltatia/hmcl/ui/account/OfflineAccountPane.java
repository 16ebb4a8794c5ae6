/*
 * A dialog that collects a player name, checks it on every keystroke and, on confirm, builds an
 * offline account, puts it into the account list and selects it. Each text change runs validate,
 * which enables or disables the create button and sets the error label. The create button, or
 * Enter in the field, runs createAccount. That method either finishes through complete directly
 * or, when the account files are read-only, waits for the backup-and-overwrite confirmation to
 * call complete. Every failure goes to fail, and the creating flag blocks a second submission
 * while one is in progress.
 */
package org.caltatia.hmcl.ui.account;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTextField;

import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.caltatia.hmcl.auth.offline.OfflineAccount;
import org.caltatia.hmcl.auth.offline.OfflineAccountFactory;
import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.SVG;
import org.caltatia.hmcl.ui.construct.DialogAware;
import org.caltatia.hmcl.ui.construct.DialogCloseEvent;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;

@NotNullByDefault
public final class OfflineAccountPane extends JFXDialogLayout implements DialogAware {
    /**
     * Applied to the trimmed text: 2 to 16 characters, none of them whitespace or control
     * characters. "ab" and "Steve_01" match, while "a", "a b" and any 17-character name do not.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[^\\s\\p{Cntrl}]{2,16}$");

    private final JFXTextField username = new JFXTextField();
    private final Label error = new Label();
    private final JFXButton create = new JFXButton(I18n.i18n("server_client.account.create"));

    /**
     * Set just before the account is built. It is cleared by fail and after the read-only
     * confirmation is handed off, and it is left set on success because the dialog then closes.
     */
    private boolean creating;

    public OfflineAccountPane() {
        getStyleClass().add("offline-account-dialog");
        setHeading(new Label(I18n.i18n("server_client.account.title")));
        setPrefWidth(520);

        error.getStyleClass().add("offline-account-error");
        error.setWrapText(true);
        error.setMaxWidth(320);

        username.setPromptText(I18n.i18n("server_client.account.name.prompt"));
        username.getStyleClass().add("offline-account-field");
        username.textProperty().addListener((observable, oldValue, newValue) -> validate());

        Label subtitle = new Label(I18n.i18n("server_client.account.subtitle"));
        subtitle.getStyleClass().add("offline-account-subtitle");
        subtitle.setWrapText(true);

        StackPane avatar = new StackPane(SVG.PERSON.createIcon(28));
        avatar.getStyleClass().add("offline-account-avatar");

        VBox heading = new VBox(4, subtitle);
        heading.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(heading, Priority.ALWAYS);

        HBox intro = new HBox(14, avatar, heading);
        intro.setAlignment(Pos.CENTER_LEFT);

        Label nameCaption = new Label(I18n.i18n("server_client.account.name"));
        nameCaption.getStyleClass().add("offline-account-caption");

        Label hint = new Label(I18n.i18n("server_client.account.hint"));
        hint.getStyleClass().add("offline-account-hint");

        Label note = new Label(I18n.i18n("server_client.account.note"));
        note.getStyleClass().add("offline-account-note");
        note.setWrapText(true);

        VBox body = new VBox(10, intro, nameCaption, username, hint, note);
        body.setPadding(new Insets(12, 0, 0, 0));
        setBody(body);

        JFXButton cancel = new JFXButton(I18n.i18n("button.cancel"));
        cancel.getStyleClass().add("dialog-cancel");
        cancel.setOnAction(event -> fireEvent(new DialogCloseEvent()));

        create.getStyleClass().add("dialog-accept");
        create.setOnAction(event -> createAccount());
        // Enter goes through create.fire(), so the disabled state of the button also decides
        // whether Enter submits.
        username.setOnAction(event -> create.fire());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actions = new HBox(8, cancel, create);
        actions.setAlignment(Pos.CENTER_RIGHT);
        setActions(error, spacer, actions);

        // Sets the starting state: the empty field leaves the button disabled with no error shown.
        validate();
    }

    /**
     * Null text counts as empty. An empty name disables the button but clears the error, so a
     * fresh or cleared field shows no message. Only a non-empty name that fails the pattern shows
     * the invalid-name text.
     */
    private void validate() {
        String name = username.getText() == null ? "" : username.getText().trim();
        boolean valid = USERNAME_PATTERN.matcher(name).matches();
        create.setDisable(!valid);
        if (name.isEmpty()) {
            error.setText("");
        } else if (!valid) {
            error.setText(I18n.i18n("server_client.account.invalid"));
        } else {
            error.setText("");
        }
    }

    private void createAccount() {
        String name = username.getText().trim();
        // The name is checked again here because this method runs on the action itself. A failing
        // name only refreshes the button and message.
        if (!USERNAME_PATTERN.matcher(name).matches()) {
            validate();
            return;
        }
        // A second click or Enter while a creation is under way is ignored.
        if (creating) return;
        creating = true;
        try {
            // The UUID is taken from the name through the factory, not generated at random.
            OfflineAccount account = Accounts.FACTORY_OFFLINE.create(name, OfflineAccountFactory.getUUIDFromUserName(name));
            if (Accounts.isAccountFilesReadOnly(account)) {
                // With read-only account files, saving waits for the user's choice. The callback
                // forces the overwrite and then completes, and any exception it raises goes to
                // fail.
                Controllers.confirmBackupAndOverwrite(I18n.i18n("account.storage.read_only"), () -> {
                    try {
                        Accounts.forceOverwriteAccountFiles(account);
                        complete(account);
                    } catch (Exception e) {
                        fail(e);
                    }
                });
                // The flag is cleared once the confirmation has been shown, not when its callback
                // runs.
                creating = false;
            } else {
                complete(account);
            }
        } catch (Exception exception) {
            fail(exception);
        }
    }

    private void fail(Exception exception) {
        Logger.LOG.warning("Failed to save the offline account", exception);
        creating = false;
        error.setText(I18n.i18n("server_client.account.failed"));
    }

    /**
     * Looks for an offline account with the same profile name and replaces it in place, so it
     * keeps its position. For example, a match at index 2 is removed and the new account is added
     * back at 2; with no match the account is appended. The account is then selected, a toast is
     * shown and the dialog closes. Any exception goes to fail.
     */
    private void complete(OfflineAccount account) {
        try {
            int existing = -1;
            for (int i = 0; i < Accounts.getAccounts().size(); i++) {
                if (Accounts.getAccounts().get(i) instanceof OfflineAccount offline
                        && account.getProfileName().equals(offline.getProfileName())) {
                    existing = i;
                    break;
                }
            }
            if (existing >= 0) {
                Accounts.getAccounts().remove(existing);
                Accounts.getAccounts().add(existing, account);
            } else {
                Accounts.getAccounts().add(account);
            }
            Accounts.setSelectedAccount(account);
            Controllers.showToast(I18n.i18n("server_client.account.created", account.getProfileName()));
            fireEvent(new DialogCloseEvent());
        } catch (Exception exception) {
            fail(exception);
        }
    }

    @Override
    public void onDialogShown() {
        // The field takes focus each time the dialog appears, so the user can type at once.
        username.requestFocus();
    }
}
