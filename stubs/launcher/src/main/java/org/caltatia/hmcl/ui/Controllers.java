// Stand-in for the launcher core's window controller: the main page, dialogs over it and toasts.
package org.caltatia.hmcl.ui;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.caltatia.hmcl.ui.construct.DialogAware;
import org.caltatia.hmcl.ui.construct.DialogCloseEvent;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.caltatia.hmcl.util.i18n.I18n;

public final class Controllers {
    private static Stage stage;
    private static StackPane root;

    private Controllers() {
    }

    /** Shows the main page in the stage's window. */
    public static void initialize(Stage stage, Node mainPage) {
        Controllers.stage = stage;
        root = new StackPane(mainPage);
        stage.setScene(new Scene(root, 960, 640));
    }

    public static Stage getStage() {
        return stage;
    }

    /** Shows the content over the window, above the dialogs already shown, until it fires a DialogCloseEvent. */
    public static void dialog(Region content) {
        content.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        content.setStyle("-fx-background-color: white; -fx-padding: 16;");
        StackPane layer = new StackPane(content);
        layer.setStyle("-fx-background-color: rgba(0, 0, 0, 0.4);");
        content.addEventHandler(DialogCloseEvent.CLOSE, event -> root.getChildren().remove(layer));
        root.getChildren().add(layer);
        if (content instanceof DialogAware aware) Platform.runLater(aware::onDialogShown);
    }

    public static void dialog(String text, String title, MessageDialogPane.MessageType type) {
        dialog(new MessageDialogPane.Builder(text, title, type).build());
    }

    public static void showToast(String text) {
        Label toast = new Label(text);
        toast.setStyle("-fx-background-color: #323232; -fx-text-fill: white;");
        toast.setPadding(new Insets(8, 16, 8, 16));
        StackPane.setAlignment(toast, Pos.BOTTOM_CENTER);
        StackPane.setMargin(toast, new Insets(24));
        toast.setMouseTransparent(true);
        root.getChildren().add(toast);
        PauseTransition hide = new PauseTransition(Duration.seconds(3));
        hide.setOnFinished(event -> root.getChildren().remove(toast));
        hide.play();
    }

    /** Asks before the read-only file is backed up and overwritten; confirming runs the action. */
    public static void confirmBackupAndOverwrite(String message, Runnable overwrite) {
        dialog(new MessageDialogPane.Builder(message, I18n.i18n("button.overwrite"),
                MessageDialogPane.MessageType.WARNING).ok(overwrite).addCancel(null).build());
    }
}
