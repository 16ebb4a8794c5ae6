/*
 * A home-screen card that shows the server's identity, its live status, its address with copy and
 * website buttons, and a tagline. The constructor builds the layout, links the refresh button to
 * refreshStatus and runs one query straight away. refreshStatus puts the row into a checking state
 * and starts an asynchronous status query. When the query finishes it switches back to the JavaFX
 * thread and shows either online with player counts and latency, or offline with an optional error
 * tooltip. The status dot's state lives only in its style classes: exactly one of online, offline
 * or checking at any time.
 */
package org.caltatia.hmcl.ui.main;

import com.jfoenix.controls.JFXButton;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.caltatia.hmcl.serverclient.ServerClientConfig;
import org.caltatia.hmcl.serverclient.ServerStatusService;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.SVG;
import org.caltatia.hmcl.util.i18n.I18n;
import org.jetbrains.annotations.NotNullByDefault;

@NotNullByDefault
public final class ServerClientHomeCard extends VBox {
    /**
     * One value serves as the status query target, the shown address, the copied text and the
     * website URL.
     */
    private static final String HOST = "mc-server.example";

    public ServerClientHomeCard() {
        getStyleClass().add("server-card");
        setSpacing(16);
        setAlignment(Pos.TOP_LEFT);
        setMaxWidth(470);
        // Keep the card at its preferred height.
        setMinHeight(USE_PREF_SIZE);
        setMaxHeight(USE_PREF_SIZE);
        setFillWidth(true);

        ImageView icon = new ImageView(FXUtils.newBuiltinImage("/assets/img/icon.png"));
        icon.setFitWidth(52);
        icon.setFitHeight(52);
        // Turns off the smoothing filter used when the image is scaled to 52 by 52.
        icon.setSmooth(false);

        Label name = new Label(ServerClientConfig.SERVER_DISPLAY_NAME);
        name.getStyleClass().add("server-card-title");
        Label loader = new Label(I18n.i18n("server_client.card.badge"));
        loader.getStyleClass().add("server-status-pill");
        HBox titleRow = new HBox(10, name, loader);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        Label version = new Label(I18n.i18n("server_client.card.version"));
        version.getStyleClass().add("server-card-subtitle");
        VBox identity = new VBox(4, titleRow, version);
        identity.setAlignment(Pos.CENTER_LEFT);
        HBox header = new HBox(14, icon, identity);
        header.setAlignment(Pos.CENTER_LEFT);

        Region statusDot = new Region();
        statusDot.getStyleClass().addAll("server-status-dot", "checking");
        Label statusText = new Label(I18n.i18n("server_client.card.checking"));
        statusText.getStyleClass().add("server-status-text");
        JFXButton refreshStatus = new JFXButton();
        refreshStatus.setGraphic(SVG.REFRESH.createIcon(15));
        refreshStatus.getStyleClass().add("server-card-icon-button");
        refreshStatus.setTooltip(new Tooltip(I18n.i18n("server_client.card.refresh")));
        HBox statusRow = new HBox(8, statusDot, statusText, refreshStatus);
        statusRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(statusText, Priority.ALWAYS);
        // The handler passes the same three nodes to every refresh, so each query updates this
        // card's status row.
        refreshStatus.setOnAction(event -> refreshStatus(statusDot, statusText, refreshStatus));
        // The first query starts during construction, so the status fills in without a click.
        refreshStatus(statusDot, statusText, refreshStatus);

        Label addressCaption = new Label(I18n.i18n("server_client.card.address"));
        addressCaption.getStyleClass().add("server-card-caption");
        Label address = new Label(HOST);
        address.getStyleClass().add("server-card-address");
        VBox addressBox = new VBox(2, addressCaption, address);
        // The address box takes the spare width, which keeps the copy and website buttons at the
        // right edge.
        HBox.setHgrow(addressBox, Priority.ALWAYS);
        JFXButton copy = new JFXButton(I18n.i18n("server_client.card.copy"));
        copy.setGraphic(SVG.CONTENT_COPY.createIcon(16));
        copy.getStyleClass().add("server-card-secondary-button");
        copy.setOnAction(event -> FXUtils.copyText(HOST));
        JFXButton website = new JFXButton(I18n.i18n("server_client.website"));
        website.setGraphic(SVG.PUBLIC.createIcon(16));
        website.getStyleClass().add("server-card-secondary-button");
        website.setOnAction(event -> FXUtils.openLink("https://" + HOST));
        HBox actions = new HBox(8, addressBox, copy, website);
        actions.setAlignment(Pos.CENTER_LEFT);

        Region divider = new Region();
        divider.getStyleClass().add("server-card-divider");
        Label tagline = new Label(ServerClientConfig.SERVER_TAGLINE);
        tagline.getStyleClass().add("server-card-tagline");
        tagline.setWrapText(true);

        getChildren().setAll(header, statusRow, divider, actions, tagline);
    }

    private void refreshStatus(Region statusDot, Label statusText, JFXButton refreshStatus) {
        // The state classes are removed before one is added, so a repeated refresh never leaves
        // two states on the dot.
        statusDot.getStyleClass().removeAll("online", "offline", "checking");
        statusDot.getStyleClass().add("checking");
        statusText.setText(I18n.i18n("server_client.card.checking"));
        // Clears any error tooltip left from an earlier offline result.
        statusText.setTooltip(null);
        // Disabled while a query is pending so that queries do not overlap. It is enabled again
        // once the query finishes, whatever the outcome.
        refreshStatus.setDisable(true);
        // whenComplete can run on a thread other than the JavaFX thread, so every node update is
        // wrapped in Platform.runLater.
        ServerStatusService.queryAsync(HOST).whenComplete((status, error) -> Platform.runLater(() -> {
            refreshStatus.setDisable(false);
            statusDot.getStyleClass().removeAll("online", "offline", "checking");
            // Online needs all three conditions: no exception, a non-null status and
            // status.online(). Anything else, including a null status without an error, is shown
            // as offline.
            if (error == null && status != null && status.online()) {
                statusDot.getStyleClass().add("online");
                statusText.setText(I18n.i18n("server_client.card.online", status.onlinePlayers(), status.maxPlayers(), status.latency()));
                statusText.setTooltip(null);
            } else {
                statusDot.getStyleClass().add("offline");
                statusText.setText(I18n.i18n("server_client.card.offline"));
                // The exception's message comes first, then the status's own error text. For
                // example, a timeout exception shows its message even when a status is also
                // present. A null or blank detail adds no tooltip.
                String detail = error != null ? error.getMessage() : (status == null ? null : status.error());
                if (detail != null && !detail.isBlank()) statusText.setTooltip(new Tooltip(detail));
            }
        }));
    }
}
