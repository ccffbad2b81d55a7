// Stand-in for the jujutsucraft mod: net.mcreator.jujutsucraft.network.JujutsucraftModVariables (only the members the mod calls).
package net.mcreator.jujutsucraft.network;

public class JujutsucraftModVariables {
}
