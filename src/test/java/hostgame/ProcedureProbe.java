/*
 * Calls each listed procedure of the other mod once with the host game's player, then uses
 * reflection to count the handler methods merged into each of those classes and into LivingEntity.
 * It returns the counts as space-separated "SimpleName=count" pairs. The calls and the count are
 * independent, except that a failing call stops get() before any counting happens.
 */
package hostgame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTickProcedure;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyResetTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyResetTechniqueSelectionOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.OCoolTimeCombatProcedure;
import net.mcreator.jujutsucraft.procedures.OCoolTimeProcedure;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Runs inside the game: calls every Mixin-targeted procedure (a player without a custom technique) and counts the Mixin handlers merged into each. */
public class ProcedureProbe implements Supplier<String> {
    @Override
    public String get() {
        // The player supplies both the entity and its server level, and every coordinate passed
        // below is zero.
        ServerPlayer p = GameMain.player();
        ServerLevel l = p.m_284548_();
        // Calls run in this fixed order; an exception from any of them propagates out of get() and
        // no counts are returned.
        StartCursedTechniqueProcedure.execute(l, 0, 0, 0, p);
        CursedTechniqueOnPotionActiveTickProcedure.execute(l, 0, 0, 0, p);
        KeyChangeTechniqueOnKeyPressedProcedure.execute(l, 0, 0, 0, p);
        KeyResetTechniqueOnKeyPressedProcedure.execute(l, 0, 0, 0, p);
        KeyResetTechniqueSelectionOnKeyPressedProcedure.execute(p);
        OCoolTimeProcedure.execute(p);
        OCoolTimeCombatProcedure.execute(p);
        TechniqueDecideProcedure.execute(p, false, false, 0, 0, 0, "");
        // Mixin merges each @Inject handler into its target as a method named handler$...; count them per class.
        List<String> applied = new ArrayList<>();
        // The order of this list fixes the order of the pairs in the result.
        for (Class<?> c : List.of(StartCursedTechniqueProcedure.class, CursedTechniqueOnPotionActiveTickProcedure.class,
                KeyChangeTechniqueOnKeyPressedProcedure.class, KeyResetTechniqueOnKeyPressedProcedure.class,
                KeyResetTechniqueSelectionOnKeyPressedProcedure.class, OCoolTimeProcedure.class, OCoolTimeCombatProcedure.class,
                TechniqueDecideProcedure.class, LivingEntity.class)) {
            // getDeclaredMethods sees only methods declared on the class itself, not inherited
            // ones, so a count of zero means no handler was merged into that exact class.
            long handlers = Arrays.stream(c.getDeclaredMethods()).filter(m -> m.getName().startsWith("handler$")).count();
            applied.add(c.getSimpleName() + "=" + handlers);
        }
        return String.join(" ", applied);
    }
}
