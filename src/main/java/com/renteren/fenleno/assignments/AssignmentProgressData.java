/*
 * Keeps, for each player UUID and assignment id, whether the assignment was ever completed and the
 * game tick of its last completion, stored as world saved data named "assignment_progress". The
 * static get fetches or creates the single instance through load and the no-arg constructor.
 * m_7176_ writes the nested map back using the same "players", "uuid", "assignments", "id",
 * "completedOnce" and "lastTick" keys that load reads. markCompleted records completions,
 * isOnCooldown and getRemainingSeconds compare the stored tick with the current one, and the two
 * reset methods clear the flag or drop the entry; markCompleted and both resets call m_77762_ once
 * they have changed state.
 */
package com.renteren.fenleno.assignments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class AssignmentProgressData extends SavedData {

    /**
     * Mutable per-assignment record whose two fields are exactly what load and m_7176_ round-trip;
     * a fresh instance starts as not completed with tick 0.
     */
    public static class ProgressEntry {
        /** Flag di completamento (almeno una volta). */
        public boolean completedOnce;
        /** Tick (server) dell’ultimo completamento (per i cooldowns). */
        public long lastCompletionTick;
    }

    /**
     * Outer key is the player, inner key the assignment; resetAllProgress drops a player key when
     * its inner map becomes empty, so that method leaves no empty inner map behind.
     */
    private final Map<UUID, Map<ResourceLocation, ProgressEntry>> progressByPlayer = new HashMap<>();

    public static AssignmentProgressData load(CompoundTag tag) {
        AssignmentProgressData data = new AssignmentProgressData();
        // Each element of the "players" list is cast to CompoundTag, and a repeated uuid replaces
        // the earlier player's map because of put.
        ListTag list = tag.m_128437_("players", 10);

        for (Tag t : list) {
            CompoundTag pTag = (CompoundTag) t;
            UUID playerId = pTag.m_128342_("uuid");

            Map<ResourceLocation, ProgressEntry> map = new HashMap<>();
            ListTag aList = pTag.m_128437_("assignments", 10);

            for (Tag at : aList) {
                CompoundTag aTag = (CompoundTag) at;
                // The assignment id is rebuilt from the same string form that m_7176_ writes via
                // toString.
                ResourceLocation id = new ResourceLocation(aTag.m_128461_("id"));

                ProgressEntry entry = new ProgressEntry();
                entry.completedOnce     = aTag.m_128471_("completedOnce");
                // Restoring the tick lets isOnCooldown keep measuring from the last completion
                // after the data is reloaded.
                entry.lastCompletionTick= aTag.m_128454_("lastTick");

                map.put(id, entry);
            }

            data.progressByPlayer.put(playerId, map);
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Builds one compound per player holding "uuid" and an "assignments" list of {id,
        // completedOnce, lastTick}, mirroring load; the order of players and assignments follows
        // HashMap iteration and is not stable.
        ListTag list = new ListTag();

        for (Map.Entry<UUID, Map<ResourceLocation, ProgressEntry>> pe : progressByPlayer.entrySet()) {
            CompoundTag pTag = new CompoundTag();
            pTag.m_128362_("uuid", pe.getKey());

            ListTag aList = new ListTag();
            for (Map.Entry<ResourceLocation, ProgressEntry> ae : pe.getValue().entrySet()) {
                CompoundTag aTag = new CompoundTag();
                aTag.m_128359_("id", ae.getKey().toString());
                aTag.m_128379_("completedOnce", ae.getValue().completedOnce);
                aTag.m_128356_("lastTick", ae.getValue().lastCompletionTick);
                aList.add(aTag);
            }

            pTag.m_128365_("assignments", aList);
            list.add(pTag);
        }

        tag.m_128365_("players", list);
        return tag;
    }

    /**
     * Always resolves against the ServerLevel from server.m_129783_(), whatever level the caller
     * is in; m_164861_ receives load for existing data and the constructor for a fresh instance.
     */
    public static AssignmentProgressData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(
                AssignmentProgressData::load,
                AssignmentProgressData::new,
                "assignment_progress"
        );
    }

    /* =========================================================
       CORE API
       ========================================================= */

    public ProgressEntry get(UUID playerId, ResourceLocation assignmentId) {
        // Read-only lookup that returns null when either the player or the assignment is unknown
        // and never creates entries; the returned entry is the stored object, so writes through it
        // are not followed by m_77762_.
        Map<ResourceLocation, ProgressEntry> m = progressByPlayer.get(playerId);
        if (m == null) return null;
        return m.get(assignmentId);
    }

    /**
     * Creates the player map and the entry on demand, so the pair exists after this call even if
     * nothing else changes; it does not call m_77762_ itself.
     */
    public ProgressEntry getOrCreate(UUID playerId, ResourceLocation assignmentId) {
        Map<ResourceLocation, ProgressEntry> m =
                progressByPlayer.computeIfAbsent(playerId, u -> new HashMap<>());
        return m.computeIfAbsent(assignmentId, id -> new ProgressEntry());
    }

    /**
     * Marca completamento “semplificato”:
     *  - completedOnce: settato a true
     *  - lastCompletionTick: aggiornato al tick corrente
     * Ritorna true se è il primo completamento in assoluto.
     */
    public boolean markCompleted(UUID playerId, ResourceLocation assignmentId,
                                 int cooldownSeconds, long currentGameTick) {
        ProgressEntry e = getOrCreate(playerId, assignmentId);
        // first is computed before the flag is set, so only the call that flips false to true
        // returns true; after resetQuestFlag the next completion counts as first again.
        boolean first = !e.completedOnce;
        e.completedOnce = true;
        // The tick is overwritten on every completion, so a repeat completion restarts the
        // cooldown from the current tick.
        e.lastCompletionTick = currentGameTick;
        m_77762_();
        return first;
    }

    /* =========================================================
       COOLDOWNS
       ========================================================= */

    /** True se l’assegnazione è in cooldown in base alla durata (in secondi). */
    public boolean isOnCooldown(UUID playerId, ResourceLocation assignmentId,
                                int cooldownSeconds, long currentGameTick) {
        // A non-positive cooldown or a missing entry means no cooldown, regardless of any stored
        // tick.
        if (cooldownSeconds <= 0) return false;

        ProgressEntry e = get(playerId, assignmentId);
        if (e == null) return false;

        // Seconds become ticks at 20 per second in long arithmetic; for example 30 s gives 600
        // ticks, and with last tick 1000 and current tick 1450, elapsed is 450 < 600, so the
        // assignment is on cooldown.
        long cdTicks = cooldownSeconds * 20L;
        long elapsed = currentGameTick - e.lastCompletionTick;
        return elapsed < cdTicks;
    }

    /** Secondi restanti di cooldown (0 se non in cooldown / nessun progresso). */
    public long getRemainingSeconds(UUID playerId, ResourceLocation assignmentId,
                                    int cooldownSeconds, long currentGameTick) {
        if (cooldownSeconds <= 0) return 0;

        ProgressEntry e = get(playerId, assignmentId);
        if (e == null) return 0;

        long cdTicks = cooldownSeconds * 20L;
        long elapsed = currentGameTick - e.lastCompletionTick;
        // In the same example 600 - 450 leaves 150 ticks, and 150 / 20 gives 7 seconds; integer
        // division rounds down, so fewer than 20 ticks left returns 0 while isOnCooldown still
        // reports true.
        long remain  = cdTicks - elapsed;

        if (remain <= 0) return 0;
        return remain / 20L;
    }

    /* =========================================================
       RESET / ADMIN
       ========================================================= */

    /** Reset della sola “missione one-shot” (mantiene lastCompletionTick per i cooldown). */
    public boolean resetQuestFlag(UUID playerId, ResourceLocation assignmentId) {
        Map<ResourceLocation, ProgressEntry> m = progressByPlayer.get(playerId);
        if (m == null) return false;

        ProgressEntry e = m.get(assignmentId);
        if (e == null) return false;

        // An entry that exists but is not completed returns false and is not marked;
        // lastCompletionTick is left untouched, so a running cooldown continues.
        if (!e.completedOnce) return false;

        e.completedOnce = false;
        m_77762_();
        return true;
    }

    /** Reset totale del progresso (rimuove completedOnce e lastCompletionTick). */
    public boolean resetAllProgress(UUID playerId, ResourceLocation assignmentId) {
        Map<ResourceLocation, ProgressEntry> m = progressByPlayer.get(playerId);
        if (m == null) return false;

        // Removing the entry wipes both the flag and the tick, which ends any cooldown because get
        // then returns null.
        ProgressEntry removed = m.remove(assignmentId);
        if (removed == null) return false;

        if (m.isEmpty()) {
            progressByPlayer.remove(playerId);
        }
        m_77762_();
        return true;
    }
}
