// Stand-in for the launcher core's event that closes the dialog it is fired from.
package org.caltatia.hmcl.ui.construct;

import javafx.event.Event;
import javafx.event.EventType;

public final class DialogCloseEvent extends Event {
    public static final EventType<DialogCloseEvent> CLOSE = new EventType<>(Event.ANY, "DIALOG_CLOSE");

    public DialogCloseEvent() {
        super(CLOSE);
    }
}
