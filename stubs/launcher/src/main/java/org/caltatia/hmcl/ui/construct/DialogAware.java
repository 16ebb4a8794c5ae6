// Stand-in for the launcher core's dialog content that wants to know when it is shown.
package org.caltatia.hmcl.ui.construct;

public interface DialogAware {
    default void onDialogShown() {
    }
}
