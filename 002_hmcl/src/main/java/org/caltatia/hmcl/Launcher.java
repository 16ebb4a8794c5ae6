/*
 * Builds the launcher's only window, a page with the server card above a Play button, and hands it
 * to Controllers before showing it. After the window is up it starts the client bootstrap. For an
 * offline-only server with no accounts yet, it also opens the offline account dialog. The Play
 * button stays disabled until the bootstrap reports the client ready, and pressing it only logs
 * the instance and account it would start.
 */
package org.caltatia.hmcl;

import com.jfoenix.controls.JFXButton;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.serverclient.ServerClientBootstrap;
import org.caltatia.hmcl.serverclient.ServerClientConfig;
import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.account.OfflineAccountPane;
import org.caltatia.hmcl.ui.main.ServerClientHomeCard;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;

/// The main window: the server card and a Play button that waits for the client to be ready.
public final class Launcher extends Application {

    @Override
    public void start(Stage stage) {
        JFXButton play = new JFXButton(I18n.i18n("server_client.play"));
        play.getStyleClass().add("play-button");
        // Bound rather than set once: the button follows clientReadyProperty and turns on as soon
        // as it becomes true.
        play.disableProperty().bind(ServerClientBootstrap.clientReadyProperty().not());
        // The game itself is not part of this launcher part: the button says what it would start.
        play.setOnAction(event -> {
            Account account = Accounts.getSelectedAccount();
            // A null selected account is logged as no account instead of being dereferenced.
            Logger.LOG.info("Would start " + ServerClientConfig.INSTANCE_ID.id() + " as "
                    + (account == null ? "no account" : account.getProfileName()));
        });

        VBox page = new VBox(24, new ServerClientHomeCard(), play);
        page.setAlignment(Pos.CENTER);
        page.setPadding(new Insets(32));
        Controllers.initialize(stage, page);
        stage.setTitle(ServerClientConfig.SERVER_DISPLAY_NAME);
        stage.getIcons().add(FXUtils.newBuiltinImage("/assets/img/icon.png"));
        stage.show();

        // Started only after the window is shown.
        ServerClientBootstrap.start();
        // The dialog opens only when the server allows offline play alone and no account exists
        // yet.
        if (ServerClientConfig.isOfflineOnly() && Accounts.getAccounts().isEmpty()) {
            Controllers.dialog(new OfflineAccountPane());
        }
    }
}
