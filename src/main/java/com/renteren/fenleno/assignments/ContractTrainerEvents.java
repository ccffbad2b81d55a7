/*
 * Decides what happens when a player clicks a trainer entity, and makes trainer entities immune to
 * attacks, damage and knockback. Trainers are recognised only by string tags on the entity: a flag
 * tag or an id-carrying prefix tag marks the kind, and optional trainer_faction: and
 * trainer_grade: tags set requirements that the player's own tags must meet. The interact handler
 * checks faction first, then grade, and only then opens the contract or assignment screen. It
 * cancels the event so the normal interaction does not also run. Grade comparisons depend only on
 * a tag's position in GRADE_ORDER.
 */
package com.renteren.fenleno.assignments;

import net.minecraft.network.chat.Component;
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

/**
 * Registered on the Forge event bus for the "fenleno" mod. Every handler is static.
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class ContractTrainerEvents {

    /**
     * Prefix tags carry an id: the text after the prefix is the trainer or giver id handed to the
     * UI, e.g. "contract_giver:north" yields "north".
     */
    private static final String ASSIGNMENT_TAG_PREFIX = "assignment_giver:";
    private static final String CONTRACT_TAG_PREFIX = "contract_giver:";
    /**
     * Flag tags mark the trainer kind without an id; a flag-only entity passes isAnyTrainer but
     * opens nothing on click and is not protected by isTrainer.
     */
    private static final String ASSIGNMENT_TRAINER_FLAG_TAG = "assignment_trainer";
    private static final String CONTRACT_TRAINER_FLAG_TAG = "contract_trainer";

    /**
     * Requirement tags: the faction value must appear verbatim among the player's tags, while the
     * grade value is ranked through GRADE_ORDER.
     */
    private static final String TRAINER_FACTION_PREFIX = "trainer_faction:";
    private static final String TRAINER_GRADE_PREFIX = "trainer_grade:";

    /**
     * Ordered lowest to highest, so the array index is the rank: "grade_semi2" (3) outranks
     * "grade_grade3" (2) but not "grade_grade2" (4). ContractUI keeps its own copy, which must
     * stay in the same order.
     */
    private static final String[] GRADE_ORDER = {
            "grade_grade5",
            "grade_grade4",
            "grade_grade3",
            "grade_semi2",
            "grade_grade2",
            "grade_semi1",
            "grade_grade1",
            "grade_specialgrade",
    };

    private static boolean hasTagStartingWith(Entity entity, String prefix) {
        for (String tag : entity.m_19880_()) {
            if (tag.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Returns the text after the first matching tag in the tag set's iteration order, so with
     * several matching tags the winner depends on that order. A tag equal to the bare prefix
     * yields "", which callers treat as missing.
     */
    private static String getIdFromPrefix(Entity entity, String prefix) {
        for (String tag : entity.m_19880_()) {
            if (tag.startsWith(prefix)) {
                return tag.substring(prefix.length());
            }
        }
        return null;
    }

    private static boolean isContractTrainer(Entity entity) {
        var tags = entity.m_19880_();
        return tags.contains(CONTRACT_TRAINER_FLAG_TAG)
                || hasTagStartingWith(entity, CONTRACT_TAG_PREFIX);
    }

    private static boolean isAssignmentTrainer(Entity entity) {
        var tags = entity.m_19880_();
        return tags.contains(ASSIGNMENT_TRAINER_FLAG_TAG)
                || hasTagStartingWith(entity, ASSIGNMENT_TAG_PREFIX);
    }

    /**
     * An entity tagged as both kinds is handled as a contract trainer on click, because
     * onEntityInteract tests the contract kind first.
     */
    private static boolean isAnyTrainer(Entity entity) {
        return isContractTrainer(entity) || isAssignmentTrainer(entity);
    }

    /**
     * Same lookup as getIdFromPrefix with a fixed prefix; null when the trainer has no faction
     * requirement.
     */
    private static String getRequiredFaction(Entity entity) {
        for (String tag : entity.m_19880_()) {
            if (tag.startsWith(TRAINER_FACTION_PREFIX)) {
                return tag.substring(TRAINER_FACTION_PREFIX.length());
            }
        }
        return null;
    }

    private static String getRequiredGrade(Entity entity) {
        for (String tag : entity.m_19880_()) {
            if (tag.startsWith(TRAINER_GRADE_PREFIX)) {
                return tag.substring(TRAINER_GRADE_PREFIX.length());
            }
        }
        return null;
    }

    /**
     * Returns -1 for null or for any tag not listed in GRADE_ORDER, and callers read -1 as "no
     * known grade".
     */
    private static int gradeIndex(String gradeTag) {
        if (gradeTag == null) return -1;
        for (int i = 0; i < GRADE_ORDER.length; i++) {
            if (GRADE_ORDER[i].equals(gradeTag)) return i;
        }
        return -1;
    }

    private static String getPlayerHighestGrade(net.minecraft.server.level.ServerPlayer player) {
        // Search from highest tier down so we return the player's top/best grade.
        for (int i = GRADE_ORDER.length - 1; i >= 0; i--) {
            String tag = GRADE_ORDER[i];
            // A player holding several grade tags is ranked by the highest one only.
            if (player.m_19880_().contains(tag)) return tag;
        }
        return null;
    }

    /**
     * Example: required "grade_grade3" (index 2) with a player holding "grade_semi2" (index 3)
     * passes, while a player holding only "grade_grade4" (index 1) fails. An unrecognised required
     * grade lets everyone through.
     */
    private static boolean hasGradeAtLeast(net.minecraft.server.level.ServerPlayer player, String requiredGrade) {
        int req = gradeIndex(requiredGrade);
        if (req < 0) return true; // no/unknown grade requirement => allow

        String playerGrade = getPlayerHighestGrade(player);
        // A player without any grade tag fails every recognised grade requirement.
        if (playerGrade == null) return false;

        int playerIdx = gradeIndex(playerGrade);
        if (playerIdx < 0) return false;

        return playerIdx >= req;
    }

    /**
     * Turns known faction tags into readable names for the refusal message; an unknown tag is
     * shown raw.
     */
    private static String prettyFaction(String factionTag) {
        if (factionTag == null) return "Unknown";
        return switch (factionTag) {
            case "faction_sorcerer" -> "Sorcerer";
            case "faction_curse" -> "Curse";
            case "faction_curseuser" -> "Curse User";
            default -> factionTag;
        };
    }

    /**
     * Readable grade names for the refusal message, following the same fall-through-to-raw rule as
     * prettyFaction.
     */
    private static String prettyGrade(String gradeTag) {
        if (gradeTag == null) return "Unknown grade";
        return switch (gradeTag) {
            case "grade_grade5" -> "Grade 5";
            case "grade_grade4" -> "Grade 4";
            case "grade_grade3" -> "Grade 3";
            case "grade_semi2" -> "Semi-Grade 2";
            case "grade_grade2" -> "Grade 2";
            case "grade_semi1" -> "Semi-Grade 1";
            case "grade_grade1" -> "Grade 1";
            case "grade_specialgrade" -> "Special Grade";
            default -> gradeTag;
        };
    }

    /**
     * Runs for every entity click, but acts only on trainers. The faction gate comes first, then
     * the grade gate, and the screen opens only if both pass.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        Player player = event.getEntity();
        InteractionHand hand = event.getHand();

        if (player.m_9236_().m_5776_()) return; // server only
        if (hand != InteractionHand.MAIN_HAND) return; // main hand only

        // The server-player type is needed for the grade lookup and for the UI calls below.
        if (!(player instanceof net.minecraft.server.level.ServerPlayer serverPlayer)) return;

        // Non-trainers return here without touching the event, so their normal interaction is
        // unchanged.
        if (!isAnyTrainer(target)) return;

        // Check faction/grade gates before opening UI
        String requiredFaction = getRequiredFaction(target);
        String requiredGrade = getRequiredGrade(target);

        // Example: a trainer tagged "trainer_faction:faction_curse" requires the player tag
        // "faction_curse"; otherwise the player is told "Only Curses can use this trainer."
        if (requiredFaction != null && !requiredFaction.isEmpty()) {
            if (!serverPlayer.m_19880_().contains(requiredFaction)) {
                serverPlayer.m_213846_(Component.m_237113_("Only " + prettyFaction(requiredFaction) + "s can use this trainer.")
                        .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
                // FAIL plus cancellation stops the click from doing anything else once the request
                // is refused.
                event.setCancellationResult(InteractionResult.FAIL);
                event.setCanceled(true);
                return;
            }
        }

        // An empty grade value skips this check, and an unknown one passes inside hasGradeAtLeast.
        if (requiredGrade != null && !requiredGrade.isEmpty()) {
            if (!hasGradeAtLeast(serverPlayer, requiredGrade)) {
                serverPlayer.m_213846_(Component.m_237113_("You must be at least " + prettyGrade(requiredGrade) + " to use this trainer.")
                        .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
                event.setCancellationResult(InteractionResult.FAIL);
                event.setCanceled(true);
                return;
            }
        }

        // Open appropriate UI
        if (isContractTrainer(target)) {
            // Only the contract prefix is consulted here, so a contract trainer marked only by its
            // flag tag has no id.
            String trainerId = getIdFromPrefix(target, CONTRACT_TAG_PREFIX);
            // With no id the handler returns without cancelling, so the vanilla interaction still
            // runs.
            if (trainerId == null || trainerId.isEmpty()) return;
            // A null pool key is passed on to ContractManager's visibility lookup unchanged.
            ContractUI.openContractsFor(serverPlayer, trainerId, null);
        } else {
            String giverId = getIdFromPrefix(target, ASSIGNMENT_TAG_PREFIX);
            if (giverId == null || giverId.isEmpty()) return;
            AssignmentUI.openAssignmentsFor(serverPlayer, giverId);
        }

        // CONSUME marks the click as handled once a screen has been opened.
        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    /**
     * Stricter than isAnyTrainer: an id prefix tag must be present, and a bare-prefix tag still
     * counts because it yields "" rather than null. Flag-only trainers stay vulnerable.
     */
    private static boolean isTrainer(Entity entity) {
        return isAnyTrainer(entity) && (getIdFromPrefix(entity, ASSIGNMENT_TAG_PREFIX) != null || getIdFromPrefix(entity, CONTRACT_TAG_PREFIX) != null);
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        // Cancelling the attack event stops the hit before any damage is worked out.
        if (!isTrainer(entity)) return;
        // Trainers cannot be attacked.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (!isTrainer(entity)) return;

        // Neutralize any damage that still reaches a trainer.
        event.setAmount(0.0F);
        // Zeroing the amount as well as cancelling covers any damage that reaches this stage by a
        // path that skipped the attack event.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLivingKnockback(LivingKnockBackEvent event) {
        LivingEntity entity = event.getEntity();
        if (!isTrainer(entity)) return;
        // Strength is zeroed alongside cancellation so the trainer is never pushed.
        event.setCanceled(true);
        event.setStrength(0.0F);
    }
}
