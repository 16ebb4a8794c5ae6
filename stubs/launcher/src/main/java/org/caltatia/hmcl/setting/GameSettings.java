// Stand-in for the launcher core's game settings.
package org.caltatia.hmcl.setting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.caltatia.hmcl.game.QuickPlayType;

public final class GameSettings {
    private GameSettings() {
    }

    /** One instance's settings; the names in the override set take precedence over the global ones. */
    public static final class Instance {
        private final Set<String> overrideProperties = new LinkedHashSet<>();
        private final ObjectProperty<QuickPlayType> quickPlay = new SimpleObjectProperty<>();
        private final StringProperty quickPlayMultiplayer = new SimpleStringProperty();

        public Set<String> getOverrideProperties() {
            return overrideProperties;
        }

        public ObjectProperty<QuickPlayType> quickPlayProperty() {
            return quickPlay;
        }

        public StringProperty quickPlayMultiplayerProperty() {
            return quickPlayMultiplayer;
        }

        public String toJson() {
            JsonObject json = new JsonObject();
            json.add("overrideProperties", new Gson().toJsonTree(overrideProperties));
            if (quickPlay.get() != null) json.addProperty("quickPlay", quickPlay.get().name());
            json.addProperty("quickPlayMultiplayer", quickPlayMultiplayer.get());
            return json.toString();
        }

        public static Instance fromJson(String text) {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            Instance instance = new Instance();
            if (json.has("overrideProperties")) {
                for (JsonElement name : json.getAsJsonArray("overrideProperties")) instance.overrideProperties.add(name.getAsString());
            }
            if (json.has("quickPlay")) instance.quickPlay.set(QuickPlayType.valueOf(json.get("quickPlay").getAsString()));
            if (json.has("quickPlayMultiplayer") && !json.get("quickPlayMultiplayer").isJsonNull()) {
                instance.quickPlayMultiplayer.set(json.get("quickPlayMultiplayer").getAsString());
            }
            return instance;
        }
    }
}
