// Stand-in for the jujutsucraft mod: net.mcreator.jujutsucraft.procedures.OCoolTimeCombatProcedure (only the members the mod calls).
package net.mcreator.jujutsucraft.procedures;

public class OCoolTimeCombatProcedure {
}
