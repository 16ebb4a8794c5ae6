// Stand-in for the launcher core's schedulers.
package org.caltatia.hmcl.task;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;

public final class Schedulers {
    private static final ExecutorService IO = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "io");
        thread.setDaemon(true);
        return thread;
    });

    private Schedulers() {
    }

    public static Executor io() {
        return IO;
    }

    public static Executor javafx() {
        return Platform::runLater;
    }
}
