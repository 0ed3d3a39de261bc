package net.fabricmc.api;

/** Stand-in for Fabric's ModInitializer: the main entrypoint, called once at start. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
