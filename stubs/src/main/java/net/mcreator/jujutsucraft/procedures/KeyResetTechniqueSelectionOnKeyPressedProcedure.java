// Stand-in for the jujutsucraft mod (procedure a Mixin of the mod targets): only the members the mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;

public class KeyResetTechniqueSelectionOnKeyPressedProcedure {
    public static void execute(Entity entity) {
    }
}
