package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric's ServerLifecycleEvents: server started and server stopping. */
public final class ServerLifecycleEvents {
    /**
     * Fabric also offers server starting and stopped events, which this stub lacks.
     */
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(listeners -> server -> listeners.forEach(listener -> listener.onServerStarted(server)));
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(listeners -> server -> listeners.forEach(listener -> listener.onServerStopping(server)));

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }
}
