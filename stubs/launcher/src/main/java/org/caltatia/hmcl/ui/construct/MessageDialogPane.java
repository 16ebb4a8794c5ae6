// Stand-in for the launcher core's message dialog.
package org.caltatia.hmcl.ui.construct;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;

import org.caltatia.hmcl.util.i18n.I18n;

public final class MessageDialogPane extends JFXDialogLayout {
    public enum MessageType {
        INFO, WARNING, ERROR
    }

    private MessageDialogPane(String text, String title, List<JFXButton> buttons) {
        setHeading(new Label(title));
        Label body = new Label(text);
        body.setWrapText(true);
        body.setMaxWidth(480);
        setBody(body);
        setActions(new ArrayList<>(buttons));
    }

    public static final class Builder {
        private final String text;
        private final String title;
        private final List<JFXButton> buttons = new ArrayList<>();
        private final List<Runnable> actions = new ArrayList<>();

        public Builder(String text, String title, MessageType type) {
            this.text = text;
            this.title = title;
        }

        public Builder ok(Runnable action) {
            return addAction(I18n.i18n("button.ok"), action);
        }

        /** A button that runs the action, then closes the dialog. */
        public Builder addAction(String label, Runnable action) {
            buttons.add(new JFXButton(label));
            actions.add(action);
            return this;
        }

        public Builder addCancel(Runnable action) {
            return addAction(I18n.i18n("button.cancel"), action);
        }

        public MessageDialogPane build() {
            if (buttons.isEmpty()) ok(null);
            MessageDialogPane pane = new MessageDialogPane(text, title, buttons);
            for (int i = 0; i < buttons.size(); i++) {
                Runnable action = actions.get(i);
                buttons.get(i).setOnAction(event -> {
                    if (action != null) action.run();
                    pane.fireEvent(new DialogCloseEvent());
                });
            }
            return pane;
        }
    }
}
