/*
 * Carries a trainer id and a list of contract entries to the client, where
 * ContractScreenHandler.openScreen shows them. Each entry holds the same fields as an assignment
 * entry, plus an acceptance cost stack and a respawn time. encode and decode handle every field in
 * the same fixed order, so the two methods must change together. Counts and ints go through
 * writeInt and readInt at four bytes each. handle defers the screen opening to the main thread and
 * runs it only on the client distribution.
 */
package com.renteren.fenleno.assignments;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Both fields are set once in the constructor and read by handle and the getters.
 */
public class OpenContractScreenPacket {
    private final String trainerId;
    private final List<ContractEntry> entries;

    /**
     * One contract as shown to a player. It has the requirement results, cooldown and arena data,
     * mobs, rewards, the stack needed to accept it and a respawn time.
     */
    public static class ContractEntry {
        public final ResourceLocation contractId;
        public final String displayName;
        public final String description;
        public final String requiredGradeTag;
        public final List<String> allowedFactions;
        public final List<String> requiredTechniqueTags;
        public final boolean meetsGrade;
        public final boolean meetsFaction;
        public final boolean meetsTechniques;
        public final boolean meetsAllRequirements;
        public final int cooldownSeconds;
        public final boolean onCooldown;
        public final int remainingCooldownSeconds;
        public final boolean completedOnce;
        public final String arenaType;
        public final int arenaRadius;
        public final int minPlayers;
        public final int maxPlayers;
        public final List<MobSummary> mobs;
        public final SimpleReward questReward; // nullable
        public final SimpleReward repeatReward; // nullable
        public final List<RandomRewardEntry> randomRewards;
    /**
     * Still members of ContractEntry despite the indentation. They are written last in each entry,
     * and decode reads them last.
     */
    public final ItemStack acceptCost;
    public final int respawnSeconds;

        public ContractEntry(ResourceLocation contractId,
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
                             List<RandomRewardEntry> randomRewards,
                             ItemStack acceptCost,
                             int respawnSeconds) {
            this.contractId = contractId;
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
            this.acceptCost = acceptCost;
            this.respawnSeconds = respawnSeconds;
        }
    }

    /**
     * These nested types are separate classes from the identically named ones in
     * OpenAssignmentScreenPacket, so instances of one cannot be passed where the other is
     * expected.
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

    public static class SimpleReward {
        public final ItemStack stack;
        public final boolean isOverride;
        public SimpleReward(ItemStack stack, boolean isOverride) {
            this.stack = stack;
            this.isOverride = isOverride;
        }
    }

    public static class RandomRewardEntry {
        public final ItemStack stack;
        public final double chance;
        public RandomRewardEntry(ItemStack stack, double chance) {
            this.stack = stack;
            this.chance = chance;
        }
    }

    /**
     * Keeps the list by reference. Later changes to the caller's list are what encode writes.
     */
    public OpenContractScreenPacket(String trainerId, List<ContractEntry> entries) {
        this.trainerId = trainerId;
        this.entries = entries;
    }

    /**
     * Each entry writes its id, three strings, two counted string lists, four flags, four ints
     * with two flags between them, arena data, mobs, two optional rewards, random rewards, and
     * finally the accept cost and respawn seconds. For example, one mob summary adds its id plus 4
     * + 1 bytes.
     */
    public static void encode(OpenContractScreenPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.trainerId);
        // A fixed four-byte count, which decode reads back with readInt.
        buf.writeInt(pkt.entries.size());
        for (ContractEntry e : pkt.entries) {
            buf.m_130085_(e.contractId);
            buf.m_130070_(e.displayName);
            buf.m_130070_(e.description);
            // Written as-is, with no empty-string mapping. Whatever string is sent arrives
            // unchanged, with no conversion to null on decode.
            buf.m_130070_(e.requiredGradeTag);
            buf.writeInt(e.allowedFactions.size());
            for (String f : e.allowedFactions) buf.m_130070_(f);
            buf.writeInt(e.requiredTechniqueTags.size());
            for (String t : e.requiredTechniqueTags) buf.m_130070_(t);
            buf.writeBoolean(e.meetsGrade);
            buf.writeBoolean(e.meetsFaction);
            buf.writeBoolean(e.meetsTechniques);
            buf.writeBoolean(e.meetsAllRequirements);
            buf.writeInt(e.cooldownSeconds);
            buf.writeBoolean(e.onCooldown);
            buf.writeInt(e.remainingCooldownSeconds);
            buf.writeBoolean(e.completedOnce);
            // Written as-is as well, and decode keeps the string exactly as received.
            buf.m_130070_(e.arenaType);
            buf.writeInt(e.arenaRadius);
            buf.writeInt(e.minPlayers);
            buf.writeInt(e.maxPlayers);
            buf.writeInt(e.mobs.size());
            for (MobSummary m : e.mobs) {
                buf.m_130085_(m.entityType);
                buf.writeInt(m.count);
                buf.writeBoolean(m.hasAttributeBuffs);
            }
            // Same presence pattern as the assignment packet: a boolean, then the stack and
            // override flag only when the reward is non-null.
            buf.writeBoolean(e.questReward != null);
            if (e.questReward != null) {
                buf.m_130055_(e.questReward.stack);
                buf.writeBoolean(e.questReward.isOverride);
            }
            buf.writeBoolean(e.repeatReward != null);
            if (e.repeatReward != null) {
                buf.m_130055_(e.repeatReward.stack);
                buf.writeBoolean(e.repeatReward.isOverride);
            }
            buf.writeInt(e.randomRewards.size());
            for (RandomRewardEntry rr : e.randomRewards) {
                buf.m_130055_(rr.stack);
                buf.writeDouble(rr.chance);
            }
            // Always written, with no presence flag. Each entry must carry a stack here even when
            // accepting costs nothing.
            buf.m_130055_(e.acceptCost);
            buf.writeInt(e.respawnSeconds);
        }
    }

    /**
     * Reads back in encode's order. Unlike the assignment packet, the lists start with default
     * capacity and the grade tag is kept exactly as read.
     */
    public static OpenContractScreenPacket decode(FriendlyByteBuf buf) {
        String trainerId = buf.m_130277_();
        // The entry count. Zero entries give an empty list and an empty contract screen.
        int n = buf.readInt();
        List<ContractEntry> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ResourceLocation cid = buf.m_130281_();
            String name = buf.m_130277_();
            String desc = buf.m_130277_();
            String grade = buf.m_130277_();
            int fc = buf.readInt();
            // Each received count is the exact number of strings to read. A misread count shifts
            // every field after it.
            List<String> factions = new ArrayList<>();
            for (int f = 0; f < fc; f++) factions.add(buf.m_130277_());
            int tc = buf.readInt();
            List<String> tech = new ArrayList<>();
            for (int t = 0; t < tc; t++) tech.add(buf.m_130277_());
            boolean mg = buf.readBoolean();
            boolean mf = buf.readBoolean();
            boolean mt = buf.readBoolean();
            boolean mall = buf.readBoolean();
            int cd = buf.readInt();
            boolean onCooldown = buf.readBoolean();
            int remaining = buf.readInt();
            boolean completedOnce = buf.readBoolean();
            String arenaType = buf.m_130277_();
            int arenaRadius = buf.readInt();
            int minP = buf.readInt();
            int maxP = buf.readInt();
            int mobCount = buf.readInt();
            List<MobSummary> mobs = new ArrayList<>();
            for (int m = 0; m < mobCount; m++) {
                ResourceLocation et = buf.m_130281_();
                int count = buf.readInt();
                boolean hb = buf.readBoolean();
                mobs.add(new MobSummary(et, count, hb));
            }
            // The presence boolean is read even when no reward follows, so the repeat reward check
            // always starts at the right byte.
            SimpleReward questReward = null; if (buf.readBoolean()) {
                ItemStack qs = buf.m_130267_();
                boolean qOv = buf.readBoolean();
                questReward = new SimpleReward(qs, qOv);
            }
            SimpleReward repeatReward = null; if (buf.readBoolean()) {
                ItemStack rs = buf.m_130267_();
                boolean rOv = buf.readBoolean();
                repeatReward = new SimpleReward(rs, rOv);
            }
            int rrc = buf.readInt();
            List<RandomRewardEntry> rrList = new ArrayList<>();
            for (int r = 0; r < rrc; r++) {
                ItemStack st = buf.m_130267_();
                double ch = buf.readDouble();
                rrList.add(new RandomRewardEntry(st, ch));
            }
            // Read last, matching encode, followed by the respawn seconds as a four-byte int.
            ItemStack acceptCost = buf.m_130267_();
            int respawnSeconds = buf.readInt();
            list.add(new ContractEntry(cid, name, desc, grade, factions, tech, mg, mf, mt, mall, cd, onCooldown, remaining, completedOnce, arenaType, arenaRadius, minP, maxP, mobs, questReward, repeatReward, rrList, acceptCost, respawnSeconds));
        }
        return new OpenContractScreenPacket(trainerId, list);
    }

    /**
     * Runs on the network thread and marks the packet handled immediately.
     */
    public static void handle(OpenContractScreenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the inner supplier only on the client. The screen opening happens
        // inside the queued main-thread task, never directly on the network thread.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ContractScreenHandler.openScreen(pkt.trainerId, pkt.entries)));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Accessors for the decoded trainer id and entry list. They return the stored list itself, not
     * a copy.
     */
    public String getTrainerId() { return trainerId; }
    public List<ContractEntry> getEntries() { return entries; }
}
