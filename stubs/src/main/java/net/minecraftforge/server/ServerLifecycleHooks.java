// Stand-in for Forge: net.minecraftforge.server.ServerLifecycleHooks (only the members the mod calls).
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
