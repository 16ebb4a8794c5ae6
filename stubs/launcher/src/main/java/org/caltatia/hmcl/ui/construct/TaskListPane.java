// Stand-in for the launcher core's task list: the executor's tasks and their state.
package org.caltatia.hmcl.ui.construct;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.ListView;

import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.task.TaskExecutor;
import org.caltatia.hmcl.task.TaskListener;
import org.caltatia.hmcl.util.i18n.I18n;

public final class TaskListPane extends ListView<String> {
    public void setExecutor(TaskExecutor executor) {
        Map<Task<?>, Integer> rows = new HashMap<>();
        executor.addTaskListener(new TaskListener() {
            @Override
            public void onRunning(Task<?> task) {
                if (task.getSignificance().shouldShow()) Platform.runLater(() -> {
                    rows.put(task, getItems().size());
                    getItems().add(task.getName() + " · " + I18n.i18n("task.running"));
                });
            }

            @Override
            public void onFinished(Task<?> task) {
                if (task.getSignificance().shouldShow()) Platform.runLater(() ->
                        getItems().set(rows.remove(task), task.getName() + " · " + I18n.i18n("task.done")));
            }

            @Override
            public void onStop(boolean success, TaskExecutor executor) {
                if (!success) Platform.runLater(() -> rows.forEach((task, row) ->
                        getItems().set(row, task.getName() + " · " + I18n.i18n("task.failed"))));
            }
        });
    }
}
