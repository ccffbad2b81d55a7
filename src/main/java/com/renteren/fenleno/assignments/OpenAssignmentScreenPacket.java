/*
 * Carries an assignment giver's id and a list of assignment entries to the client, then opens
 * AssignmentScreen there. encode writes each entry field by field in a fixed order, and decode
 * reads the same fields back in exactly that order. Any change to one method must be mirrored in
 * the other, or every later field is misread. Optional parts travel as markers: a null grade tag
 * is sent as an empty string, and each reward carries a leading presence boolean. handle queues
 * the screen opening onto the main thread.
 */
package com.renteren.fenleno.assignments;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Instances are built by decode or by the sender's constructor call. The giver id and list are
 * passed unchanged to the screen.
 */
public class OpenAssignmentScreenPacket {
    private final String giverId;
    /**
     * The list is stored by reference, not copied, so changing the caller's list after
     * construction changes what encode sends.
     */
    private final List<AssignmentEntry> assignments;

    /**
     * One kind of mob in an assignment. It holds its entity type id, how many appear, and whether
     * they carry attribute buffs.
     */
    public static class MobSummary {
        public final ResourceLocation entityType;
        public final int count;
        public final boolean hasAttributeBuffs;
        public MobSummary(ResourceLocation entityType, int count, boolean hasAttributeBuffs) {
            this.entityType = entityType;
            this.count = count;
            this.hasAttributeBuffs = hasAttributeBuffs;
        }
    }
    /**
     * A single reward stack with an isOverride flag. It is used for both the quest reward and the
     * repeat reward.
     */
    public static class SimpleReward {
        public final ItemStack stack;
        public final boolean isOverride;
        public SimpleReward(ItemStack stack, boolean isOverride) {
            this.stack = stack;
            this.isOverride = isOverride;
        }
    }

    /**
     * A reward stack paired with a chance value. Both are carried over the wire unchanged as an
     * item stack and a double.
     */
    public static class RandomRewardEntry {
        public final ItemStack stack;
        public final double chance;
        public RandomRewardEntry(ItemStack stack, double chance) {
            this.stack = stack;
            this.chance = chance;
        }
    }

    /**
     * Everything the screen needs about one assignment. It includes precomputed requirement
     * results for the viewing player, cooldown state, arena settings, mobs and rewards, so the
     * client does no checks of its own.
     */
    public static class AssignmentEntry {
        public final ResourceLocation id;
        public final String displayName;
        public final String description;
        /**
         * Null travels as an empty string, so on the client an empty tag and a missing tag both
         * come back as null.
         */
        public final String requiredGradeTag; // nullable
        public final List<String> allowedFactions;
        public final List<String> requiredTechniqueTags;
        public final boolean meetsGrade;
        public final boolean meetsFaction;
        public final boolean meetsTechniques;
        /**
         * Sent as its own boolean and not derived on the client from the three flags above, so the
         * sender decides how they combine.
         */
        public final boolean meetsAllRequirements;
        public final int cooldownSeconds;
        public final boolean onCooldown;
        /**
         * Sent as a separate count next to onCooldown and cooldownSeconds. The client receives the
         * figure it displays and does not compute the remaining time.
         */
        public final int remainingCooldownSeconds;
        public final boolean completedOnce;
        public final String arenaType;
        public final int arenaRadius;
        public final int minPlayers;
        public final int maxPlayers;
        public final List<MobSummary> mobs;
        /**
         * A null quest or repeat reward is sent as a false presence flag and decodes back to null.
         */
        public final SimpleReward questReward; // nullable
        public final SimpleReward repeatReward; // nullable
        public final List<RandomRewardEntry> randomRewards;

        /**
         * Assigns every argument directly. Lists and reward objects are kept by reference, and
         * encode later calls size() on each list, so all four lists must be non-null when the
         * packet is sent.
         */
        public AssignmentEntry(ResourceLocation id,
                               String displayName,
                               String description,
                               String requiredGradeTag,
                               List<String> allowedFactions,
                               List<String> requiredTechniqueTags,
                               boolean meetsGrade,
                               boolean meetsFaction,
                               boolean meetsTechniques,
                               boolean meetsAllRequirements,
                               int cooldownSeconds,
                               boolean onCooldown,
                               int remainingCooldownSeconds,
                               boolean completedOnce,
                               String arenaType,
                               int arenaRadius,
                               int minPlayers,
                               int maxPlayers,
                               List<MobSummary> mobs,
                               SimpleReward questReward,
                               SimpleReward repeatReward,
                               List<RandomRewardEntry> randomRewards) {
            this.id = id;
            this.displayName = displayName;
            this.description = description;
            this.requiredGradeTag = requiredGradeTag;
            this.allowedFactions = allowedFactions;
            this.requiredTechniqueTags = requiredTechniqueTags;
            this.meetsGrade = meetsGrade;
            this.meetsFaction = meetsFaction;
            this.meetsTechniques = meetsTechniques;
            this.meetsAllRequirements = meetsAllRequirements;
            this.cooldownSeconds = cooldownSeconds;
            this.onCooldown = onCooldown;
            this.remainingCooldownSeconds = remainingCooldownSeconds;
            this.completedOnce = completedOnce;
            this.arenaType = arenaType;
            this.arenaRadius = arenaRadius;
            this.minPlayers = minPlayers;
            this.maxPlayers = maxPlayers;
            this.mobs = mobs;
            this.questReward = questReward;
            this.repeatReward = repeatReward;
            this.randomRewards = randomRewards;
        }

        /**
         * Convenience form for an entry with no requirements or extras. It uses empty lists, all
         * four meets flags true, zero cooldown, not on cooldown, not completed, an empty arena
         * type, radius 0, one to one players, no mobs and no rewards.
         */
        public AssignmentEntry(ResourceLocation id, String displayName, String description, String requiredGradeTag) {
            this(id, displayName, description, requiredGradeTag,
                    new ArrayList<>(),
                    new ArrayList<>(),
                    true, // meets grade
                    true, // meets faction
                    true, // meets techniques
                    true, // meets all
                    0,
                    false,
                    0,
                    false,
                    "",
                    0, 1, 1,
                    new ArrayList<>(),
                    null,
                    null,
                    new ArrayList<>());
        }
    }

    /**
     * The list passed here is what encode iterates and what handleClient hands to the screen.
     */
    public OpenAssignmentScreenPacket(String giverId, List<AssignmentEntry> assignments) {
        this.giverId = giverId;
        this.assignments = assignments;
    }

    public String getGiverId() { return giverId; }
    public List<AssignmentEntry> getAssignments() { return assignments; }

    /**
     * Writes one string and a count, then each entry in declaration order. For example, an entry
     * with a null grade tag and factions ["a"] writes its id, name and description, then "", then
     * count 1 and "a", then count 0 for techniques, before the four flags. Counts and ints go
     * through m_130130_, and decode reads them with the matching m_130242_.
     */
    public static void encode(OpenAssignmentScreenPacket packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.giverId);
        buf.m_130130_(packet.assignments.size());
        for (AssignmentEntry e : packet.assignments) {
            buf.m_130085_(e.id);
            buf.m_130070_(e.displayName);
            buf.m_130070_(e.description);
            // Empty string stands in for null here, and decode turns an empty string back into
            // null.
            buf.m_130070_(e.requiredGradeTag == null ? "" : e.requiredGradeTag);
            // allowed factions
            buf.m_130130_(e.allowedFactions.size());
            for (String f : e.allowedFactions) buf.m_130070_(f);
            // required techniques
            buf.m_130130_(e.requiredTechniqueTags.size());
            for (String t : e.requiredTechniqueTags) buf.m_130070_(t);
            // meets flags
            buf.writeBoolean(e.meetsGrade);
            buf.writeBoolean(e.meetsFaction);
            buf.writeBoolean(e.meetsTechniques);
            buf.writeBoolean(e.meetsAllRequirements);
            // cooldown and instance info
            buf.m_130130_(e.cooldownSeconds);
            buf.writeBoolean(e.onCooldown);
            buf.m_130130_(e.remainingCooldownSeconds);
            buf.writeBoolean(e.completedOnce);
            // arena info
            buf.m_130070_(e.arenaType == null ? "" : e.arenaType);
            buf.m_130130_(e.arenaRadius);
            buf.m_130130_(e.minPlayers);
            buf.m_130130_(e.maxPlayers);
            // mobs
            buf.m_130130_(e.mobs.size());
            for (MobSummary m : e.mobs) {
                buf.m_130085_(m.entityType);
                buf.m_130130_(m.count);
                buf.writeBoolean(m.hasAttributeBuffs);
            }
            // quest reward
            buf.writeBoolean(e.questReward != null);
            if (e.questReward != null) {
                buf.m_130055_(e.questReward.stack);
                buf.writeBoolean(e.questReward.isOverride);
            }
            // repeat reward
            buf.writeBoolean(e.repeatReward != null);
            if (e.repeatReward != null) {
                buf.m_130055_(e.repeatReward.stack);
                buf.writeBoolean(e.repeatReward.isOverride);
            }
            // random rewards
            buf.m_130130_(e.randomRewards.size());
            for (RandomRewardEntry rr : e.randomRewards) {
                buf.m_130055_(rr.stack);
                buf.writeDouble(rr.chance);
            }
        }
    }

    /**
     * Rebuilds the list by reading fields in the exact order encode wrote them. Each entry goes
     * through the full constructor, so the decoded lists are new and hold only what arrived on the
     * wire.
     */
    public static OpenAssignmentScreenPacket decode(FriendlyByteBuf buf) {
        String giverId = buf.m_130277_();
        // The entry count drives the outer loop. A count of zero gives an empty list and a screen
        // with no assignments.
        int size = buf.m_130242_();
        List<AssignmentEntry> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ResourceLocation id = buf.m_130281_();
            String name = buf.m_130277_();
            String desc = buf.m_130277_();
            String grade = buf.m_130277_();
            // Reverses encode's null-to-empty mapping, so a grade tag that was an empty string on
            // the server also arrives as null.
            if (grade.isEmpty()) grade = null;
            // factions
            int fSize = buf.m_130242_();
            // The lists are presized from the received counts. Each count is then used as the
            // exact number of strings to read.
            List<String> factions = new ArrayList<>(fSize);
            for (int fi = 0; fi < fSize; fi++) factions.add(buf.m_130277_());
            // techniques
            int tSize = buf.m_130242_();
            List<String> techs = new ArrayList<>(tSize);
            for (int ti = 0; ti < tSize; ti++) techs.add(buf.m_130277_());
            // meets flags
            boolean meetsGrade = buf.readBoolean();
            boolean meetsFaction = buf.readBoolean();
            boolean meetsTech = buf.readBoolean();
            boolean meetsAll = buf.readBoolean();
            // cooldown
            int cooldown = buf.m_130242_();
            boolean onCooldown = buf.readBoolean();
            int remaining = buf.m_130242_();
            boolean completedOnce = buf.readBoolean();
            // arena
            String arenaType = buf.m_130277_();
            if (arenaType.isEmpty()) arenaType = "";
            int arenaRadius = buf.m_130242_();
            int minPlayers = buf.m_130242_();
            int maxPlayers = buf.m_130242_();
            // mobs
            int mobCount = buf.m_130242_();
            List<MobSummary> mobs = new ArrayList<>(mobCount);
            for (int m = 0; m < mobCount; m++) {
                ResourceLocation et = buf.m_130281_();
                int c = buf.m_130242_();
                boolean hb = buf.readBoolean();
                mobs.add(new MobSummary(et, c, hb));
            }
            // quest reward
            SimpleReward questReward = null;
            // The quest reward stack and flag are read only when the presence boolean is true, so
            // the next boolean read belongs to the repeat reward in either case.
            boolean hasQuest = buf.readBoolean();
            if (hasQuest) {
                ItemStack stack = buf.m_130267_();
                boolean isOverride = buf.readBoolean();
                questReward = new SimpleReward(stack, isOverride);
            }
            // repeat reward
            SimpleReward repeatReward = null;
            boolean hasRepeat = buf.readBoolean();
            if (hasRepeat) {
                ItemStack stack = buf.m_130267_();
                boolean isOverride = buf.readBoolean();
                repeatReward = new SimpleReward(stack, isOverride);
            }
            // random rewards
            int rrc = buf.m_130242_();
            List<RandomRewardEntry> rrList = new ArrayList<>(rrc);
            for (int rr = 0; rr < rrc; rr++) {
                ItemStack st = buf.m_130267_();
                double ch = buf.readDouble();
                rrList.add(new RandomRewardEntry(st, ch));
            }
            // Arguments are in constructor order. The local names differ from the field names, so
            // check the position of each one when adding a field.
            list.add(new AssignmentEntry(id, name, desc, grade, factions, techs, meetsGrade, meetsFaction, meetsTech, meetsAll, cooldown, onCooldown, remaining, completedOnce, arenaType, arenaRadius, minPlayers, maxPlayers, mobs, questReward, repeatReward, rrList));
        }
        return new OpenAssignmentScreenPacket(giverId, list);
    }

    /**
     * Runs on the network thread. enqueueWork defers the screen opening to the main thread, and
     * the packet is marked handled right away, before that work runs.
     */
    public static void handle(OpenAssignmentScreenPacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> handleClient(packet));
        ctx.setPacketHandled(true);
    }

    /**
     * Client-only, since it reaches the Minecraft instance and a screen class.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(OpenAssignmentScreenPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // If the client's f_91074_ is null, the packet is dropped and no screen opens.
        if (mc.f_91074_ == null) return;
        mc.m_91152_(new AssignmentScreen(packet.getGiverId(), packet.getAssignments()));
    }
}
