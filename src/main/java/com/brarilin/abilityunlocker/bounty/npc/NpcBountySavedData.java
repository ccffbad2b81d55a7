/*
 * Persists every NPC bounty definition and active contract as one saved-data entry in the
 * overworld's storage, which get fetches or creates under DATA_NAME. Both collections are written
 * as lists of compound tags. mark flags the data dirty so the storage writes it out.
 */
package com.brarilin.abilityunlocker.bounty.npc;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class NpcBountySavedData extends SavedData {
    public static final String DATA_NAME = "abilityunlocker_npc_bounties";
    /**
     * Insertion order is kept, so list() and the save follow the order in which bounties were
     * posted.
     */
    public final Map<String, NpcBountyDef> defs = new LinkedHashMap<>();
    /**
     * Keyed by acceptor UUID, which allows one contract per player.
     */
    public final Map<UUID, NpcBountyInstance> active = new HashMap<>();

    public static NpcBountySavedData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) throw new IllegalStateException("Overworld not available.");
        return overworld.m_8895_().m_164861_(NpcBountySavedData::load, NpcBountySavedData::new, DATA_NAME);
    }

    public static NpcBountySavedData load(CompoundTag t) {
        NpcBountySavedData d = new NpcBountySavedData();
        // 10 = compound tag type
        ListTag defs = t.m_128437_("defs", 10);
        for (int i = 0; i < defs.size(); i++) {
            NpcBountyDef def = NpcBountyDef.load(defs.m_128728_(i));
            // Definitions are keyed by their own id; if an id repeats, the later entry wins.
            d.defs.put(def.id, def);
        }
        ListTag acts = t.m_128437_("active", 10);
        for (int i = 0; i < acts.size(); i++) {
            NpcBountyInstance inst = NpcBountyInstance.load(acts.m_128728_(i));
            // Contracts are keyed by their acceptor, the same way accept stores them.
            d.active.put(inst.acceptor, inst);
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag t) {
        ListTag defsOut = new ListTag();
        for (NpcBountyDef def : defs.values()) defsOut.add(def.save());
        t.m_128365_("defs", defsOut);

        ListTag acts = new ListTag();
        for (NpcBountyInstance inst : active.values()) acts.add(inst.save());
        t.m_128365_("active", acts);
        return t;
    }

    public void mark() { this.m_77760_(true); }
}
