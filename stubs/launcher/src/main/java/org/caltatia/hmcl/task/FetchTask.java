// Stand-in for the launcher core's download task: transfers bytes and reports their speed.
package org.caltatia.hmcl.task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class FetchTask<T> extends Task<T> {

    public static final EventManager<SpeedEvent> SPEED_EVENT = new EventManager<>();

    public static final class SpeedEvent {
        private final long speed;

        SpeedEvent(long speed) {
            this.speed = speed;
        }

        /** Bytes a second. */
        public long getSpeed() {
            return speed;
        }
    }

    public static final class EventManager<E> {
        private final List<WeakReference<Consumer<E>>> handlers = new CopyOnWriteArrayList<>();

        /** Held weakly: the caller keeps the returned consumer for as long as it listens. */
        public Consumer<E> registerWeak(Consumer<E> handler) {
            handlers.add(new WeakReference<>(handler));
            return handler;
        }

        void fireEvent(E event) {
            for (WeakReference<Consumer<E>> reference : handlers) {
                Consumer<E> handler = reference.get();
                if (handler == null) handlers.remove(reference);
                else handler.accept(event);
            }
        }
    }

    private final URL url;

    protected FetchTask(URL url) {
        this.url = url;
        setName(url.toString());
    }

    /** Makes the result of the fetched bytes. */
    protected abstract T parse(byte[] data) throws Exception;

    @Override
    protected void execute() throws Exception {
        URLConnection connection = url.openConnection();
        long length = connection.getContentLengthLong();
        long start = System.nanoTime();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) >= 0; ) {
                bytes.write(buffer, 0, read);
                if (length > 0) updateProgress((double) bytes.size() / length);
            }
        } catch (IOException e) {
            throw new IOException("Failed to fetch " + url + ": " + e.getMessage(), e);
        }
        long nanos = Math.max(System.nanoTime() - start, 1);
        SPEED_EVENT.fireEvent(new SpeedEvent(bytes.size() * 1_000_000_000L / nanos));
        setResult(parse(bytes.toByteArray()));
    }
}
