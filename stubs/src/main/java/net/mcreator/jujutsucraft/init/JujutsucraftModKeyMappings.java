// Stand-in for the jujutsucraft mod: net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings (only the members the mod calls).
package net.mcreator.jujutsucraft.init;

public class JujutsucraftModKeyMappings {
}
