package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;
import net.minecraft.class_5455;

/** Stand-in for Fabric's CommandRegistrationCallback: fired when the server builds its commands. */
@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess, environment) -> listeners.forEach(listener -> listener.register(dispatcher, registryAccess, environment)));

    /**
     * environment is a String here; Fabric passes a CommandManager.RegistrationEnvironment.
     */
    void register(CommandDispatcher<class_2168> dispatcher, class_5455 registryAccess, String environment);
}
