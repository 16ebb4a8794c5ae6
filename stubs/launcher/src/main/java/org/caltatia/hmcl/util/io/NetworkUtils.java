// Stand-in for the launcher core's network helpers.
package org.caltatia.hmcl.util.io;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static HttpURLConnection createHttpConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        return connection;
    }
}
