// Stand-in for the launcher core's task chain: steps run in order, a failure skips the rest.
package org.caltatia.hmcl.task;

import java.util.concurrent.Executor;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;

public abstract class Task<T> {

    public enum TaskSignificance {
        MAJOR, MINOR;

        public boolean shouldShow() {
            return this == MAJOR;
        }
    }

    public interface ExceptionalRunnable {
        void run() throws Exception;
    }

    public interface ExceptionalSupplier<T> {
        T get() throws Exception;
    }

    public interface ExceptionalFunction<T, R> {
        R apply(T value) throws Exception;
    }

    public interface FinalizedCallback<T> {
        void execute(T result, Exception exception) throws Exception;
    }

    private final ReadOnlyDoubleWrapper progress = new ReadOnlyDoubleWrapper(-1);
    private TaskSignificance significance = TaskSignificance.MAJOR;
    private Executor executor = Schedulers.io();
    private String name = getClass().getName();
    private T result;

    /** The work of this step, run on its executor. */
    protected abstract void execute() throws Exception;

    /** Runs this step within the executor's run; chains override it to run their steps. */
    void run(TaskExecutor executor) throws Exception {
        executor.runOn(this.executor, this::execute);
    }

    public String getName() {
        return name;
    }

    protected Task<T> setName(String name) {
        this.name = name;
        return this;
    }

    public TaskSignificance getSignificance() {
        return significance;
    }

    Task<T> setSignificance(TaskSignificance significance) {
        this.significance = significance;
        return this;
    }

    Task<T> setExecutor(Executor executor) {
        this.executor = executor;
        return this;
    }

    public T getResult() {
        return result;
    }

    protected void setResult(T result) {
        this.result = result;
    }

    public ReadOnlyDoubleProperty progressProperty() {
        return progress.getReadOnlyProperty();
    }

    /** The property is read by the window, so it changes on the JavaFX thread. */
    protected void updateProgress(double value) {
        Platform.runLater(() -> progress.set(value));
    }

    public TaskExecutor executor() {
        return new TaskExecutor(this);
    }

    public TaskExecutor start() {
        TaskExecutor executor = executor();
        executor.start();
        return executor;
    }

    public static Task<Void> runAsync(ExceptionalRunnable action) {
        return runAsync(Schedulers.io(), action);
    }

    public static Task<Void> runAsync(Executor executor, ExceptionalRunnable action) {
        return supplyAsync(executor, () -> {
            action.run();
            return null;
        });
    }

    static <T> Task<T> supplyAsync(Executor executor, ExceptionalSupplier<T> supplier) {
        return new Task<T>() {
            @Override
            protected void execute() throws Exception {
                setResult(supplier.get());
            }
        }.setExecutor(executor);
    }

    public <U> Task<U> thenSupplyAsync(ExceptionalSupplier<U> supplier) {
        return thenComposeAsync(result -> supplyAsync(Schedulers.io(), supplier));
    }

    /** After this step, runs the task that the function makes of its result. */
    public <U> Task<U> thenComposeAsync(ExceptionalFunction<T, Task<U>> next) {
        Task<T> first = this;
        return new Task<U>() {
            @Override
            protected void execute() {
            }

            @Override
            void run(TaskExecutor executor) throws Exception {
                executor.run(first);
                Task<U> second = next.apply(first.getResult());
                executor.run(second);
                setResult(second.getResult());
            }
        }.setSignificance(TaskSignificance.MINOR);
    }

    /** Runs the callback on the given executor with this step's result or failure; a failure still fails the run. */
    public Task<Void> whenComplete(Executor callbackExecutor, FinalizedCallback<T> callback) {
        Task<T> source = this;
        return new Task<Void>() {
            @Override
            protected void execute() {
            }

            @Override
            void run(TaskExecutor executor) throws Exception {
                Exception failure = null;
                try {
                    executor.run(source);
                } catch (Exception e) {
                    failure = e;
                }
                Exception exception = failure;
                executor.runOn(callbackExecutor, () -> callback.execute(source.getResult(), exception));
                if (failure != null) throw failure;
            }
        }.setSignificance(TaskSignificance.MINOR);
    }
}
