package net.minecraft;

import com.mojang.authlib.GameProfile;

import eu.pb4.sgui.api.gui.SimpleGui;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's ServerPlayerEntity (class_3222): a player on the stand-in server with
 * an operator level, their command source and their open menu.
 */
public class class_3222 {
    private final MinecraftServer server;
    private final GameProfile profile;
    private final int permissionLevel;
    private final class_2168 commandSource;
    private SimpleGui openMenu;

    public class_3222(MinecraftServer server, GameProfile profile, int permissionLevel) {
        this.server = server;
        this.profile = profile;
        this.permissionLevel = permissionLevel;
        this.commandSource = new class_2168(server, this, permissionLevel);
    }

    /** getUuid() */
    public UUID method_5667() {
        return profile.getId();
    }

    /** getGameProfile() */
    public GameProfile method_7334() {
        return profile;
    }

    /** sendMessage(text): a chat line to this player. */
    public void method_43496(class_2561 text) {
        server.output("chat → " + profile.getName() + ": " + text.getString());
    }

    /** getServer() */
    public MinecraftServer method_5682() {
        return server;
    }

    /** hasPermissionLevel(level) */
    public boolean method_5687(int level) {
        return permissionLevel >= level;
    }

    /** getRegistryManager() */
    public class_5455 method_56673() {
        return server.method_30611();
    }

    public class_2168 commandSource() {
        return commandSource;
    }

    public SimpleGui openMenu() {
        return openMenu;
    }

    public void setOpenMenu(SimpleGui menu) {
        this.openMenu = menu;
    }
}
