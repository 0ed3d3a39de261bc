package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's PlayerManager (class_3324): the online players, and broadcasts to them. */
public class class_3324 {
    private final MinecraftServer server;
    private final Map<String, class_3222> players = new LinkedHashMap<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    /** broadcast(text, overlay): to every player and the console. */
    public void method_43514(class_2561 text, boolean overlay) {
        server.output("broadcast: " + text.getString());
    }

    public class_3222 player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public void add(class_3222 player) {
        players.put(player.method_7334().getName().toLowerCase(Locale.ROOT), player);
    }
}
