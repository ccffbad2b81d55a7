// Stand-in for the jujutsucraft mod: net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects (only the members the mod calls).
package net.mcreator.jujutsucraft.init;

public class JujutsucraftModMobEffects {
}
