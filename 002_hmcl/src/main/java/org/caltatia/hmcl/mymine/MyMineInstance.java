/*
 * Loads the instance settings once, at class initialization, from the classpath resource
 * mymine-instance.properties read as UTF-8. Each key must be present and non-blank, and values are
 * trimmed. A missing resource or key, or a read error, makes initialization fail, so every later
 * use of these fields fails too.
 */
package org.caltatia.hmcl.mymine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class MyMineInstance {
    public static final String AUTH_URL;
    public static final String SERVER_NAME;
    public static final String SERVER_ADDRESS;

    static {
        Properties properties = new Properties();
        try (InputStream input = MyMineInstance.class.getResourceAsStream("/mymine-instance.properties")) {
            if (input == null) {
                throw new IllegalStateException("Missing /mymine-instance.properties");
            }
            properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }

        String authUrl = require(properties, "auth.url");
        // A trailing slash is added when absent, so "auth" becomes "auth/".
        AUTH_URL = authUrl.endsWith("/") ? authUrl : authUrl + "/";
        SERVER_NAME = require(properties, "server.name");
        SERVER_ADDRESS = require(properties, "server.address");
    }

    private MyMineInstance() {
    }

    private static String require(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("Missing MyMine instance property: " + key);
        }
        return value.trim();
    }
}
