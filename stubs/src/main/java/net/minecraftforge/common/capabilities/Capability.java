// Stand-in for Forge: net.minecraftforge.common.capabilities.Capability (only the members the mod calls).
package net.minecraftforge.common.capabilities;

public class Capability {
}
