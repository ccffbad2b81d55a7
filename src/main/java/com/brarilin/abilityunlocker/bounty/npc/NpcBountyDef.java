/*
 * Holds one posted NPC bounty: the entity type to spawn and how many, the time limit, the spawn
 * ring radii, a grade tag, whether a player may finish it only once, the reward, and the players
 * who have finished it. save writes every field to a compound tag, and load reads them back
 * through the constructor, so loaded data is clamped the same way. completedPlayers is the only
 * mutable part; the manager adds to it and marks the saved data dirty.
 */
package com.brarilin.abilityunlocker.bounty.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class NpcBountyDef {
    public final String id;
    public final ResourceLocation entityType;
    public final int count;
    public final int timeLimitSeconds;
    public final int minRadius;
    public final int maxRadius;
    public final String gradeTag;
    public final boolean oncePerPlayer;
    public final ItemStack reward;
    public final List<UUID> completedPlayers = new ArrayList<>();

    /**
     * Clamps inputs so later code can rely on them: count, time limit and minimum radius are at
     * least 1, and the maximum radius is never below the minimum. For example, minRadius 0 with
     * maxRadius -3 becomes 1 and 1. A null grade tag is stored as an empty string.
     */
    public NpcBountyDef(String id, ResourceLocation entityType, int count, int timeLimitSeconds, int minRadius, int maxRadius,
                        String gradeTag, boolean oncePerPlayer, ItemStack reward) {
        this.id = id;
        this.entityType = entityType;
        this.count = Math.max(1, count);
        this.timeLimitSeconds = Math.max(1, timeLimitSeconds);
        this.minRadius = Math.max(1, minRadius);
        this.maxRadius = Math.max(this.minRadius, maxRadius);
        this.gradeTag = gradeTag == null ? "" : gradeTag;
        this.oncePerPlayer = oncePerPlayer;
        this.reward = reward == null ? ItemStack.f_41583_ : reward.m_41777_();
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", id);
        t.m_128359_("entity", entityType.toString());
        t.m_128405_("count", count);
        t.m_128405_("timeLimit", timeLimitSeconds);
        t.m_128405_("minR", minRadius);
        t.m_128405_("maxR", maxRadius);
        t.m_128359_("gradeTag", gradeTag);
        t.m_128379_("oncePerPlayer", oncePerPlayer);
        CompoundTag r = new CompoundTag();
        reward.m_41739_(r);
        t.m_128365_("reward", r);

        // Each completed player is wrapped in its own compound under key u, which is the layout
        // load expects.
        ListTag done = new ListTag();
        for (UUID u : completedPlayers) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("u", u);
            done.add(e);
        }
        t.m_128365_("completed", done);
        return t;
    }

    public static NpcBountyDef load(CompoundTag t) {
        String id = t.m_128461_("id");
        ResourceLocation rl = new ResourceLocation(t.m_128461_("entity"));
        int count = t.m_128451_("count");
        int time = t.m_128451_("timeLimit");
        int minR = t.m_128451_("minR");
        int maxR = t.m_128451_("maxR");
        String grade = t.m_128461_("gradeTag");
        boolean once = t.m_128471_("oncePerPlayer");
        ItemStack reward = ItemStack.m_41712_(t.m_128469_("reward"));
        NpcBountyDef def = new NpcBountyDef(id, rl, count, time, minR, maxR, grade, once, reward);

        // 10 = compound tag type
        ListTag done = t.m_128437_("completed", 10);
        for (int i = 0; i < done.size(); i++) {
            CompoundTag e = done.m_128728_(i);
            // An entry without a u key is skipped instead of failing the whole load.
            if (e.m_128403_("u")) def.completedPlayers.add(e.m_128342_("u"));
        }
        return def;
    }
}
