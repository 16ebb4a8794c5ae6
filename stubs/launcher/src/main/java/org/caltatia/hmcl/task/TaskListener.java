// Stand-in for the launcher core's task listener.
package org.caltatia.hmcl.task;

public interface TaskListener {
    default void onStart() {
    }

    default void onRunning(Task<?> task) {
    }

    default void onFinished(Task<?> task) {
    }

    default void onStop(boolean success, TaskExecutor executor) {
    }
}
