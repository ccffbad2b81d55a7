// Stand-in for the jujutsucraft mod: net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure (only the members the mod calls).
package net.mcreator.jujutsucraft.procedures;

public class StartCursedTechniqueProcedure {
}
