package org.caltatia.hmcl.serverclient;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;

import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.caltatia.hmcl.task.FetchTask;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.task.TaskExecutor;
import org.caltatia.hmcl.task.TaskListener;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.SVG;
import org.caltatia.hmcl.ui.construct.DialogAware;
import org.caltatia.hmcl.ui.construct.DialogCloseEvent;
import org.caltatia.hmcl.ui.construct.TaskListPane;
import org.caltatia.hmcl.util.i18n.I18n;
import org.jetbrains.annotations.NotNullByDefault;

/**
 * The streamlined install dialog: a step walkthrough (environment -> download -> done) with a
 * progress bar, the current stage, and the measured download speed. It is a thin view over an
 * existing {@link TaskExecutor} handed in via {@link #setExecutor}, and reflects that chain's
 * progress back at the user in plain language. It never controls the installation itself, and it
 * closes itself a moment after the chain stops, whether it succeeded or failed.
 */
@NotNullByDefault
public final class ClientInstallPane extends JFXDialogLayout implements DialogAware {

    private final Label title = new Label(I18n.i18n("server_client.install.title"));
    private final Label subtitle = new Label(I18n.i18n("server_client.install.subtitle"));
    private final Label stage = new Label(I18n.i18n("server_client.install.stage.preparing"));
    private final Label speed = new Label();
    private final Label stepEnvironment = new Label(I18n.i18n("server_client.install.step.environment"));
    private final Label stepDownload = new Label(I18n.i18n("server_client.install.step.download"));
    private final Label stepDone = new Label(I18n.i18n("server_client.install.step.done"));
    private final ProgressBar progress = new ProgressBar();

    /** The raw task list, revealed on demand for users who want the technical detail. */
    private final TaskListPane taskList = new TaskListPane();
    private final VBox details = new VBox(taskList);
    private final JFXButton detailsButton = new JFXButton(I18n.i18n("server_client.install.details"));

    /**
     * Kept in a field so the weakly registered handler stays reachable for as long as the pane is.
     */
    private final Consumer<FetchTask.SpeedEvent> speedEventHandler;
    /**
     * Null until setExecutor is called, and getExecutor returns null before then.
     */
    private TaskExecutor executor;

    public ClientInstallPane() {
        getStyleClass().add("client-install-dialog");
        setPrefWidth(660);

        title.getStyleClass().add("client-install-title");
        subtitle.getStyleClass().add("client-install-subtitle");
        subtitle.setWrapText(true);

        Label icon = new Label();
        icon.setGraphic(SVG.DOWNLOAD.createIcon(34));
        icon.getStyleClass().add("client-install-icon");

        VBox titleBox = new VBox(4, title, subtitle);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(titleBox, Priority.ALWAYS);

        HBox headerRow = new HBox(14, icon, titleBox);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        setHeading(headerRow);

        // Step walkthrough; the first step starts active because preparing counts as its work.
        for (Label step : new Label[]{ stepEnvironment, stepDownload, stepDone }) {
            step.getStyleClass().add("client-install-step");
        }
        stepEnvironment.getStyleClass().add("client-install-step-active");
        Label arrow1 = new Label("→");
        Label arrow2 = new Label("→");
        arrow1.getStyleClass().add("client-install-step-arrow");
        arrow2.getStyleClass().add("client-install-step-arrow");
        HBox steps = new HBox(8, stepEnvironment, arrow1, stepDownload, arrow2, stepDone);
        steps.setAlignment(Pos.CENTER_LEFT);

        // The bar carries only the current stage's sub-progress and leaves the detail to the foldout.
        progress.getStyleClass().add("client-install-progress");
        // Stays indeterminate until a shown task starts running and its progress is bound to the
        // bar.
        progress.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        progress.setMaxWidth(Double.MAX_VALUE);

        stage.getStyleClass().add("client-install-stage");

        // The raw task tree, hidden by default and one click away.
        detailsButton.getStyleClass().add("client-install-details-button");
        detailsButton.setGraphic(SVG.ARROW_DROP_DOWN.createIcon(16));
        detailsButton.setOnAction(e -> toggleDetails());
        // Visibility and managed are always switched together, so the collapsed foldout takes no
        // layout space instead of leaving an empty gap.
        details.setVisible(false);
        details.setManaged(false);
        details.getStyleClass().add("client-install-details");
        taskList.setPrefHeight(170);
        taskList.setMaxHeight(170);
        taskList.getStyleClass().add("client-install-task-list");

        VBox body = new VBox(12, steps, progress, stage, detailsButton, details);
        body.setPadding(new Insets(12, 0, 0, 0));
        setBody(body);

        speed.getStyleClass().add("client-install-speed");
        Label keepOpen = new Label(I18n.i18n("server_client.install.keep_open"));
        keepOpen.getStyleClass().add("client-install-hint");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox footer = new HBox(10, speed, spacer, keepOpen);
        footer.setAlignment(Pos.CENTER_LEFT);
        setActions(footer);

        // FetchTask reports its bandwidth; show it in the footer. Weak-registered so the pane and its
        // labels are not kept alive for the whole process.
        speedEventHandler = FetchTask.SPEED_EVENT.registerWeak(event -> {
            // The speed is formatted on the reporting thread, and only the label update is posted
            // to the JavaFX thread.
            String text = I18n.formatSpeed(event.getSpeed());
            // The event may arrive from a download thread, and JavaFX nodes may only be changed on
            // the application thread.
            Platform.runLater(() -> speed.setText(text));
        });
    }

    /**
     * Attaches the executor running the install chain and starts reflecting its progress.
     */
    public void setExecutor(TaskExecutor executor) {
        this.executor = executor;
        // Each call adds another listener, so a pane is meant to receive one executor.
        taskList.setExecutor(executor);
        executor.addTaskListener(new TaskListener() {
            @Override
            public void onStart() {
                // Listener callbacks may run on executor threads, so every UI change here goes
                // through runLater.
                Platform.runLater(() -> {
                    stage.setText(I18n.i18n("server_client.install.stage.preparing"));
                    progress.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                });
            }

            @Override
            public void onRunning(Task<?> node) {
                // Only tasks meant to be shown advance the walkthrough.
                if (!node.getSignificance().shouldShow()) {
                    return;
                }
                Platform.runLater(() -> {
                    // This repeats for every shown task. That is harmless because markStep first
                    // clears both state classes.
                    markStep(stepEnvironment, "client-install-step-done");
                    markStep(stepDownload, "client-install-step-active");
                    stage.setText(I18n.i18n("server_client.install.stage.downloading"));
                    // Mirror the current task's progress onto the bar, replacing the binding of
                    // the previous one so a later stage takes over cleanly.
                    progress.progressProperty().unbind();
                    progress.progressProperty().bind(node.progressProperty());
                });
            }

            @Override
            public void onFinished(Task<?> node) {
                Platform.runLater(() -> {
                    // The property has to be unbound before setProgress, because setting a bound
                    // property throws.
                    progress.progressProperty().unbind();
                    progress.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                });
            }

            @Override
            public void onStop(boolean success, TaskExecutor executor) {
                Platform.runLater(() -> {
                    // On failure, the bar keeps the last value it showed. On success it is set to
                    // full below.
                    progress.progressProperty().unbind();
                    if (success) {
                        markStep(stepDownload, "client-install-step-done");
                        markStep(stepDone, "client-install-step-done");
                        title.setText(I18n.i18n("server_client.install.done.title"));
                        subtitle.setText(I18n.i18n("server_client.install.done.subtitle"));
                        stage.setText(I18n.i18n("server_client.install.done.stage"));
                        progress.setProgress(1);
                        speed.setText("");
                        Controllers.showToast(I18n.i18n("server_client.install.done.toast"));
                    } else {
                        title.setText(I18n.i18n("server_client.install.failed.title"));
                        subtitle.setText(I18n.i18n("server_client.install.failed.subtitle"));
                        stage.setText(I18n.i18n("server_client.install.failed.stage"));
                    }
                    // Leave a beat either way so the final state can be read before the dialog closes.
                    PauseTransition close = new PauseTransition(Duration.millis(success ? 900 : 1400));
                    close.setOnFinished(e -> fireEvent(new DialogCloseEvent()));
                    close.play();
                });
            }
        });
    }

    private static void markStep(Label step, String state) {
        // Clearing both states first keeps exactly one state class on a step, so "active" and
        // "done" never apply together.
        step.getStyleClass().removeAll("client-install-step-active", "client-install-step-done");
        step.getStyleClass().add(state);
    }

    private void toggleDetails() {
        // The foldout's visibility is the only record of whether details are shown.
        boolean show = !details.isVisible();
        details.setVisible(show);
        details.setManaged(show);
        // Only the text flips between the show and hide labels. The arrow graphic stays the same.
        detailsButton.setText(I18n.i18n(show ? "server_client.install.details.hide" : "server_client.install.details"));
    }

    /** The executor driving the install. */
    public TaskExecutor getExecutor() {
        return executor;
    }
}
