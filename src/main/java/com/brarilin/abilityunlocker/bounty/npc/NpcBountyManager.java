/*
 * Runs the NPC contract lifecycle on the server: it posts and removes definitions, accepts a
 * bounty by spawning targets around the player, reacts to target deaths, and expires overdue
 * contracts on every 20th tick call. Persistent state lives in NpcBountySavedData. The only
 * in-memory state is targetToAcceptor, which is rebuilt from the saved contracts when a manager is
 * built. Each path that ends a contract removes its targets from that index before despawnTargets
 * clears the target list.
 */
package com.brarilin.abilityunlocker.bounty.npc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class NpcBountyManager {
    private final MinecraftServer server;
    private final NpcBountySavedData data;
    /**
     * Maps a target entity's UUID to the player whose contract spawned it; onTargetKilled uses
     * this to find the contract from a dead entity.
     */
    private final Map<UUID, UUID> targetToAcceptor = new HashMap<>();
    private int tickCounter = 0;

    private NpcBountyManager(MinecraftServer server, NpcBountySavedData data) {
        this.server = server;
        this.data = data;
        for (NpcBountyInstance inst : data.active.values()) {
            for (UUID tid : inst.targetIds) targetToAcceptor.put(tid, inst.acceptor);
        }
    }

    /**
     * Each call builds a fresh manager, so the index and the tick counter start over from the
     * saved state.
     */
    public static NpcBountyManager get(MinecraftServer server) {
        return new NpcBountyManager(server, NpcBountySavedData.get(server));
    }

    public boolean post(String id, ResourceLocation entityId, int count, int timeLimitSec, int minR, int maxR,
                        String gradeTag, boolean oncePerPlayer, ItemStack reward) {
        // Ids are unique: posting an existing id, or an entity id the registry does not resolve,
        // returns false and changes nothing.
        if (data.defs.containsKey(id)) return false;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(entityId);
        if (type == null) return false;
        NpcBountyDef def = new NpcBountyDef(id, entityId, count, timeLimitSec, minR, maxR, gradeTag, oncePerPlayer, reward);
        data.defs.put(id, def);
        data.mark();
        return true;
    }

    public boolean remove(String id) {
        boolean removed = data.defs.remove(id) != null;
        if (removed) data.mark();
        return removed;
    }

    public Collection<NpcBountyDef> list() { return data.defs.values(); }

    public boolean accept(ServerPlayer p, String id) {
        if (!data.defs.containsKey(id)) { p.m_5661_(Component.m_237113_("No such NPC bounty: §f" + id), false); return false; }
        // Active contracts are keyed by player UUID, so a player holds at most one at a time.
        if (data.active.containsKey(p.m_20148_())) { p.m_5661_(Component.m_237113_("You already have an active NPC contract."), false); return false; }
        NpcBountyDef def = data.defs.get(id);
        if (def.oncePerPlayer && def.completedPlayers.contains(p.m_20148_())) {
            p.m_5661_(Component.m_237113_("§cYou have already completed this contract."), false);
            return false;
        }

        ServerLevel lvl = p.m_284548_();
        // The limit in seconds becomes game ticks at 20 per second. For example, 30 s at game time
        // 1000 gives a deadline of 1600.
        long deadline = lvl.m_46467_() + def.timeLimitSeconds * 20L;
        NpcBountyInstance inst = new NpcBountyInstance(def.id, p.m_20148_(), deadline, Vec3.m_82512_(p.m_20183_()));
        // The callback records each target's UUID as it spawns. Fewer than count may spawn, and
        // the contract then needs only those.
        int spawned = spawnTargets(lvl, p.m_20183_(), def, mob -> inst.targetIds.add(mob.m_20148_()));
        // When nothing spawned, nothing has been indexed or saved yet, so returning here leaves no
        // trace.
        if (spawned <= 0) { p.m_5661_(Component.m_237113_("Could not place targets here (district rules, terrain, or entity size). Try elsewhere."), false); return false; }

        for (UUID tid : inst.targetIds) targetToAcceptor.put(tid, p.m_20148_());
        data.active.put(p.m_20148_(), inst);
        data.mark();

        p.m_5661_(Component.m_237113_("§aContract accepted: §f" + def.id + " §7(" + spawned + " target" + (spawned == 1 ? "" : "s") + ")"), false);
        p.m_5661_(Component.m_237113_("§7You have §f" + def.timeLimitSeconds + "s §7to eliminate the target" + (spawned == 1 ? "" : "s") + "."), false);
        return true;
    }

    public boolean cancel(ServerPlayer p) {
        NpcBountyInstance inst = data.active.remove(p.m_20148_());
        if (inst == null) return false;
        for (UUID tid : inst.targetIds) targetToAcceptor.remove(tid);
        despawnTargets(inst);
        data.mark();
        p.m_5661_(Component.m_237113_("§eContract canceled."), false);
        return true;
    }

    public void onTargetKilled(Entity deadEntity, Entity killer) {
        UUID targetId = deadEntity.m_20148_();
        UUID acceptorId = targetToAcceptor.get(targetId);
        if (acceptorId == null) return;
        NpcBountyInstance inst = data.active.get(acceptorId);
        // The death is ignored if the entity is not indexed or its contract is no longer active.
        if (inst == null || inst.status != NpcBountyInstance.Status.ACTIVE) return;

        ServerPlayer acceptor = server.m_6846_().m_11259_(acceptorId);
        // Any death not caused by the acceptor as a player fails the whole contract, including a
        // null killer. The remaining targets, still including the dead one, are unindexed and
        // despawned.
        if (!(killer instanceof ServerPlayer sp) || !sp.m_20148_().equals(acceptorId)) {
            inst.status = NpcBountyInstance.Status.FAILED;
            targetToAcceptor.keySet().removeAll(inst.targetIds);
            despawnTargets(inst);
            data.active.remove(acceptorId);
            data.mark();
            if (acceptor != null) acceptor.m_5661_(Component.m_237113_("§cContract failed: target was killed by someone else."), false);
            return;
        }

        // A kill by the acceptor removes only that target; the contract succeeds once the list is
        // empty.
        inst.targetIds.remove(targetId);
        targetToAcceptor.remove(targetId);
        if (inst.targetIds.isEmpty()) {
            inst.status = NpcBountyInstance.Status.SUCCEEDED;
            data.active.remove(acceptorId);
            data.mark();
            NpcBountyDef def = data.defs.get(inst.defId);
            if (def != null) {
                // Only once-per-player bounties record the winner, and the contains check keeps
                // duplicates out.
                if (def.oncePerPlayer && !def.completedPlayers.contains(acceptorId)) {
                    def.completedPlayers.add(acceptorId);
                    data.mark();
                }
                ItemStack prize = def.reward.m_41777_();
                if (!prize.m_41619_() && !acceptor.m_36356_(prize)) acceptor.m_36176_(prize, false);
            }
            acceptor.m_5661_(Component.m_237113_("§aContract complete! §7Reward delivered."), false);
        } else {
            if (acceptor != null) acceptor.m_5661_(Component.m_237113_("§7Target eliminated. Remaining: §f" + inst.targetIds.size()), false);
        }
    }

    public void tickServer() {
        if (++tickCounter < 20) return;
        tickCounter = 0;
        List<UUID> toExpire = new ArrayList<>();
        // Deadlines are measured in overworld game time. If the overworld is missing, now is 0 and
        // every active contract expires below.
        long now = server.m_129880_(Level.f_46428_) != null ? server.m_129880_(Level.f_46428_).m_46467_() : 0L;
        for (Map.Entry<UUID, NpcBountyInstance> e : data.active.entrySet()) {
            UUID player = e.getKey();
            NpcBountyInstance inst = e.getValue();
            if (inst.status != NpcBountyInstance.Status.ACTIVE) { toExpire.add(player); continue; }
            // A contract expires on the first scan past its deadline, so it can end up to 20 tick
            // calls late.
            if (now <= 0 || now > inst.deadlineGameTime) {
                inst.status = NpcBountyInstance.Status.EXPIRED;
                toExpire.add(player);
                ServerPlayer sp = server.m_6846_().m_11259_(player);
                if (sp != null) sp.m_5661_(Component.m_237113_("§cContract expired."), false);
                for (UUID tid : inst.targetIds) targetToAcceptor.remove(tid);
                despawnTargets(inst);
            }
        }
        // Removal waits until the loop over data.active has finished, because that map cannot
        // change while it is being iterated.
        for (UUID u : toExpire) {
            NpcBountyInstance inst = data.active.remove(u);
            if (inst != null) for (UUID tid : inst.targetIds) targetToAcceptor.remove(tid);
        }
        if (!toExpire.isEmpty()) data.mark();
    }

    private int spawnTargets(ServerLevel lvl, BlockPos center, NpcBountyDef def, Consumer<Entity> onEach) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(def.entityType);
        if (type == null) return 0;
        int spawned = 0;
        for (int i = 0; i < def.count; i++) {
            // Each target gets its own search of up to 64 tries in the ring. A failed search or a
            // null entity skips that target rather than retrying.
            BlockPos pos = SafeSpawnSelector.pickAround(lvl, center, def.minRadius, def.maxRadius, 64, type);
            if (pos == null) continue;
            Entity e = type.m_20615_(lvl);
            if (e == null) continue;
            e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, lvl.f_46441_.m_188501_() * 360f, 0f);
            if (e instanceof Mob m) {
                // Mobs go through spawn finalisation with spawn type EVENT and the local
                // difficulty at their position.
                m.m_6518_(lvl, lvl.m_6436_(pos), MobSpawnType.EVENT, null, null);
                m.m_21530_();
            }
            // Only entities the level accepts are reported and counted.
            if (lvl.m_8860_(e)) { onEach.accept(e); spawned++; }
        }
        return spawned;
    }

    /**
     * Looks up each target in every level the server returns, removes any it finds, then clears
     * the list. Callers must unindex the ids beforehand, because they are gone afterwards.
     */
    private void despawnTargets(NpcBountyInstance inst) {
        for (UUID tid : inst.targetIds) {
            for (ServerLevel level : server.m_129785_()) {
                Entity e = level.m_8791_(tid);
                if (e != null) e.m_146870_();
            }
        }
        inst.targetIds.clear();
    }
}
