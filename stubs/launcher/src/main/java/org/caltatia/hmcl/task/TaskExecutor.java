// Stand-in for the launcher core's task executor: runs a chain on a background thread and tells its listeners.
package org.caltatia.hmcl.task;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public final class TaskExecutor {
    private final Task<?> task;
    private final List<TaskListener> listeners = new CopyOnWriteArrayList<>();

    TaskExecutor(Task<?> task) {
        this.task = task;
    }

    public void addTaskListener(TaskListener listener) {
        listeners.add(listener);
    }

    public void start() {
        listeners.forEach(TaskListener::onStart);
        Schedulers.io().execute(() -> {
            boolean success = false;
            try {
                run(task);
                success = true;
            } catch (Exception e) {
                // the chain's whenComplete has been told
            }
            for (TaskListener listener : listeners) listener.onStop(success, this);
        });
    }

    void run(Task<?> step) throws Exception {
        listeners.forEach(listener -> listener.onRunning(step));
        step.run(this);
        listeners.forEach(listener -> listener.onFinished(step));
    }

    /** Runs the action on the executor and waits for it; its failure is thrown here. */
    void runOn(Executor executor, Task.ExceptionalRunnable action) throws Exception {
        try {
            CompletableFuture.runAsync(() -> {
                try {
                    action.run();
                } catch (Exception e) {
                    throw new CompletionFailure(e);
                }
            }, executor).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof CompletionFailure failure) throw (Exception) failure.getCause();
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    private static final class CompletionFailure extends RuntimeException {
        CompletionFailure(Exception cause) {
            super(cause);
        }
    }
}
