package org.caltatia.hmcl.serverclient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import org.caltatia.hmcl.util.io.FileUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;

/**
 * Rewrites top-level booleans of a small JSON file, keeping the other
 * properties of the document.
 */
@NotNullByDefault
public final class JsonConfig {

    /**
     * Pretty printing keeps the rewritten file readable for people who edit it by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private JsonConfig() {
    }

    /**
     * Sets every {@code keys} entry to {@code value}, in one pass and one write.
     *
     * @return whether the file was rewritten, which is {@code false} when it is
     * absent or unreadable as a JSON object, or when every key already held
     * {@code value}.
     */
    public static boolean setBooleans(Path file, Collection<String> keys, boolean value) throws IOException {
        if (!Files.isRegularFile(file))
            return false;

        JsonElement parsed;
        try {
            // Any parse failure, including empty or truncated text, surfaces as a runtime
            // exception and leaves the file untouched.
            parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            Logger.LOG.warning("Configuration is not valid JSON, leaving it alone: " + file, e);
            return false;
        }

        // A top-level array or primitive has no properties to set, so such a file is reported as
        // unchanged.
        if (!parsed.isJsonObject()) {
            Logger.LOG.warning("Configuration is not a JSON object, leaving it alone: " + file);
            return false;
        }

        JsonObject root = parsed.getAsJsonObject();
        boolean changed = false;
        for (String key : keys) {
            JsonElement existing = root.get(key);
            // A key holding a string "true", a number or a nested value counts as different and is
            // overwritten with a real boolean.
            if (existing == null || !existing.isJsonPrimitive() || !existing.getAsJsonPrimitive().isBoolean() || existing.getAsBoolean() != value) {
                root.addProperty(key, value);
                changed = true;
            }
        }
        // Nothing is written when every key already matches, so an empty key collection never
        // touches the file.
        if (!changed)
            return false;

        // Other top-level properties survive because the whole parsed object is written back, not
        // just the touched keys.
        FileUtils.saveSafely(file, GSON.toJson(root));
        return true;
    }
}
