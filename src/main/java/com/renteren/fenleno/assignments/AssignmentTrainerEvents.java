/*
 * Turns tagged entities into assignment trainers: an entity with an "assignment_giver:" tag is a
 * trainer, and the text after that prefix is its giver id. When a player interacts with one using
 * the main hand and an empty held stack, the trainer's optional "trainer_faction:" and
 * "trainer_grade:" tags are checked against the player's own tags, faction first, and only if both
 * pass is AssignmentUI.openAssignmentsFor called with the giver id. The attack, damage and
 * knockback handlers use the same tag lookup to cancel all three for trainers. All state is read
 * from entity tags; the class stores none of its own.
 */
package com.renteren.fenleno.assignments;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fenleno")
public class AssignmentTrainerEvents {

    private static final String TAG_PREFIX = "assignment_giver:";
    /**
     * Each prefix is stripped and the rest of the tag is the value, so
     * "trainer_faction:faction_sorcerer" yields "faction_sorcerer", which the player must then
     * carry as a whole tag.
     */
    private static final String TRAINER_FACTION_PREFIX = "trainer_faction:";
    private static final String TRAINER_GRADE_PREFIX    = "trainer_grade:";

    // Ordered ascending so player-vs-trainer check can compare indices
    private static final String[] GRADE_ORDER = {
        "grade_grade5",
        "grade_grade4",
        "grade_grade3",
        "grade_semi2",
        "grade_grade2",
        "grade_semi1",
        "grade_grade1",
        "grade_specialgrade"
    };

    /**
     * Returns the text after the first giver tag the loop reaches, or null when there is none;
     * with several giver tags, whichever the iteration meets first wins.
     */
    private static String getGiverId(Entity entity) {
        Set<String> tags = entity.m_19880_();
        for (String tag : tags) {
            if (tag.startsWith(TAG_PREFIX)) {
                return tag.substring(TAG_PREFIX.length());
            }
        }
        return null;
    }

    private static boolean isTrainer(Entity entity) {
        // A bare "assignment_giver:" tag gives an empty, non-null id, so that entity still counts
        // as a trainer.
        return getGiverId(entity) != null;
    }

    private static String getRequiredFaction(Entity trainer) {
        for (String tag : trainer.m_19880_()) {
            if (tag.startsWith(TRAINER_FACTION_PREFIX)) {
                return tag.substring(TRAINER_FACTION_PREFIX.length());
            }
        }
        return null;
    }

    private static String getRequiredGrade(Entity trainer) {
        for (String tag : trainer.m_19880_()) {
            if (tag.startsWith(TRAINER_GRADE_PREFIX)) {
                return tag.substring(TRAINER_GRADE_PREFIX.length());
            }
        }
        return null;
    }

    /** Returns the index of a grade tag in GRADE_ORDER, or -1 if not found. */
    private static int gradeIndex(String gradeTag) {
        // The index is the grade's rank in GRADE_ORDER, from grade_grade5 at 0 up to
        // grade_specialgrade at 7; a null or unlisted tag gives -1.
        if (gradeTag == null) return -1;
        for (int i = 0; i < GRADE_ORDER.length; i++) {
            if (GRADE_ORDER[i].equals(gradeTag)) return i;
        }
        return -1;
    }

    /**
     * Returns the player's highest grade tag string, or null if they have none.
     * Iterates from highest index down so the first match is the best grade.
     */
    private static String getPlayerHighestGrade(ServerPlayer player) {
        // Walks from the top rank down, so a player tagged grade_grade3 and grade_grade2 gets
        // grade_grade2 (index 4), not grade_grade3 (index 2).
        for (int i = GRADE_ORDER.length - 1; i >= 0; i--) {
            String tag = GRADE_ORDER[i];
            if (player.m_19880_().contains(tag)) return tag;
        }
        return null;
    }

    /** Returns true if the player's highest grade is >= requiredGrade. Null/not-found required = pass. */
    private static boolean hasGradeAtLeast(ServerPlayer player, String requiredGrade) {
        int reqIdx = gradeIndex(requiredGrade);
        // A trainer tagged "trainer_grade:" followed by any value not in GRADE_ORDER sets no
        // effective requirement and lets everyone through.
        if (reqIdx < 0) return true; // no valid grade requirement - allow

        String playerGrade = getPlayerHighestGrade(player);
        if (playerGrade == null) return false; // player has no grade

        int playerIdx = gradeIndex(playerGrade);
        if (playerIdx < 0) return false;

        // Example: required grade_semi2 is index 3; a player whose best grade is grade_grade2
        // (index 4) passes, and one with only grade_grade3 (index 2) fails.
        return playerIdx >= reqIdx;
    }

    private static String prettyFaction(String factionTag) {
        if (factionTag == null) return "Unknown";
        return switch (factionTag) {
            case "faction_sorcerer"    -> "Sorcerer";
            case "faction_curse"       -> "Curse";
            case "faction_curseuser" -> "Curse User";
            // Faction tags not in the switch are returned unchanged.
            default                    -> factionTag;
        };
    }

    private static String prettyGrade(String gradeTag) {
        if (gradeTag == null) return "Unknown grade";
        return switch (gradeTag) {
            case "grade_grade5"        -> "Grade 5";
            case "grade_grade4"        -> "Grade 4";
            case "grade_grade3"        -> "Grade 3";
            case "grade_semi2"         -> "Semi-Grade 2";
            case "grade_grade2"        -> "Grade 2";
            case "grade_semi1"         -> "Semi-Grade 1";
            case "grade_specialgrade"  -> "Special Grade";
            // Grade tags not in the switch are returned unchanged.
            default                    -> gradeTag;
        };
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteractSpecific event) {
        Entity target = event.getTarget();
        Player player = event.getEntity();
        InteractionHand hand = event.getHand();

        if (player.m_9236_().m_5776_()) return;

        // Disallow offhand triggers
        if (hand != InteractionHand.MAIN_HAND) return;

        if (!(player instanceof ServerPlayer sp)) return;

        // Disallow using this mechanic while holding any item
        if (!player.m_21205_().m_41619_()) return;

        String giverId = getGiverId(target);
        // Entities without a giver tag return here without cancelling, so the normal interaction
        // goes ahead.
        if (giverId == null) return;

        String requiredFaction = getRequiredFaction(target);
        String requiredGrade   = getRequiredGrade(target);

        // Faction check: player must carry the matching tag
        if (requiredFaction != null && !sp.m_19880_().contains(requiredFaction)) {
            // A failed faction check cancels with FAIL and sends no message, so the grade check
            // never runs for that player.
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
            return;
        }

        // Grade check: player's highest grade must be >= required grade
        if (requiredGrade != null && !hasGradeAtLeast(sp, requiredGrade)) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
            return;
        }

        // Reached only when both checks pass or the trainer has no requirement tags; the event is
        // cancelled afterwards with CONSUME so no other interaction handling follows.
        AssignmentUI.openAssignmentsFor(sp, giverId);

        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        if (!isTrainer(entity)) return;
        // Cancelling the attack event stops the hit before it reaches the damage stage.
        event.setCanceled(true); // entirely cancel attack
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (!isTrainer(entity)) return;
        // Extra safety: force 0 damage and cancel
        event.setAmount(0.0f);
        // The amount is set to zero as well as cancelling, so a listener that still reads the
        // amount sees no damage.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLivingKnockback(LivingKnockBackEvent event) {
        LivingEntity entity = event.getEntity();
        if (!isTrainer(entity)) return;
        event.setCanceled(true);
        // Strength is zeroed alongside the cancel, so the knockback comes to nothing either way.
        event.setStrength(0.0f);
    }
}
