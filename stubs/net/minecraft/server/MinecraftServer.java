package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_5455;

/**
 * Stand-in for Minecraft's server: it builds its commands and fires the Fabric lifecycle, join and
 * tick events, and hands every line it shows (chat, feedback, errors, broadcasts, menus) to one
 * output.
 */
public class MinecraftServer {
    private final class_5455 registryAccess = new class_5455();
    private final class_3324 playerManager = new class_3324(this);
    private final class_2168 console = new class_2168(this, null, 4);
    private class_2170 commandManager;
    private Consumer<String> output = line -> { };

    /** getRegistryManager() */
    public class_5455 method_30611() {
        return registryAccess;
    }

    /** getCommandManager() */
    public class_2170 method_3734() {
        return commandManager;
    }

    /** getCommandSource(): the console, at level 4. */
    public class_2168 method_3739() {
        return console;
    }

    /** getPlayerManager() */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** Builds the commands (mods register theirs now), then fires server started. */
    public void start() {
        commandManager = new class_2170(registryAccess);
        // Server starting is never fired here; the game fires it before started.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /**
     * A player joins with an offline-mode UUID made from the name, so the same name is the same
     * player on every run; a name already online is returned as it is.
     */
    public class_3222 join(String name, int operatorLevel) {
        class_3222 online = playerManager.player(name);
        if (online != null) {
            return online;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_3222 player = new class_3222(this, new GameProfile(uuid, name), operatorLevel);
        playerManager.add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), null, this);
        return player;
    }

    public void tick() {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void stop() {
        // Server stopped never follows here, unlike the game.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    public void output(String line) {
        output.accept(line);
    }
}
