package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Fabric loader: the game folder and its config folder, and the entrypoints
 * that the fabric.mod.json files on the class path name.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** The host names the game folder before it loads any mod. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
    }

    /** Creates an instance of every class that a fabric.mod.json names under entrypoints.key. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonElement entrypoints = JsonParser.parseReader(reader).getAsJsonObject().get("entrypoints");
                    if (entrypoints == null || !entrypoints.getAsJsonObject().has(key)) {
                        continue;
                    }
                    for (JsonElement entry : entrypoints.getAsJsonObject().getAsJsonArray(key)) {
                        String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                        // Only a no-argument constructor is used here; the real loader also
                        // accepts Class::member references through its language adapter.
                        result.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
                    }
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to load the " + key + " entrypoints", exception);
        }
        return result;
    }
}
