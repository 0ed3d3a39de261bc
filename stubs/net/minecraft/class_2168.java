package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command, a player or the
 * console, at a permission level. Its feedback and errors go to the server's output; a silent
 * copy shows none.
 */
public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;
    private final boolean silent;

    public class_2168(MinecraftServer server, class_3222 player, int level) {
        this(server, player, level, false);
    }

    private class_2168(MinecraftServer server, class_3222 player, int level, boolean silent) {
        this.server = server;
        this.player = player;
        this.level = level;
        this.silent = silent;
    }

    /** getPlayerOrThrow() */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    /** sendFeedback(text, broadcastToOps) */
    public void method_9226(Supplier<class_2561> text, boolean broadcastToOps) {
        if (!silent) {
            // broadcastToOps is ignored here; in the game, true also copies the line to online
            // operators.
            server.output("feedback → " + method_9214() + ": " + text.get().getString());
        }
    }

    /** sendError(text) */
    public void method_9213(class_2561 text) {
        if (!silent) {
            server.output("error → " + method_9214() + ": " + text.getString());
        }
    }

    /** getName() */
    public String method_9214() {
        return player == null ? "Server" : player.method_7334().getName();
    }

    /** getServer() */
    public MinecraftServer method_9211() {
        return server;
    }

    /** hasPermissionLevel(level) */
    public boolean method_9259(int level) {
        return this.level >= level;
    }

    /** withSilent() */
    public class_2168 method_9217() {
        return new class_2168(server, player, level, true);
    }

    /** withLevel(level) */
    public class_2168 method_9206(int level) {
        return new class_2168(server, player, level, silent);
    }
}
