/*
 * Tracks one accepted contract: the bounty id, the accepting player, the game-time tick at which
 * it runs out, a position taken from where the player stood, the UUIDs of spawned targets still
 * alive, and a status. save and load round-trip all of these through a compound tag, with the
 * targets stored as a list of u entries.
 */
package com.brarilin.abilityunlocker.bounty.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

public final class NpcBountyInstance {
    public final String defId;
    public final UUID acceptor;
    public long deadlineGameTime;
    public final List<UUID> targetIds = new ArrayList<>();
    public Vec3 home;
    /**
     * New instances start ACTIVE, and the manager sets the other states as a contract ends.
     */
    public Status status = Status.ACTIVE;

    public enum Status { ACTIVE, SUCCEEDED, FAILED, EXPIRED, CANCELED }

    public NpcBountyInstance(String defId, UUID acceptor, long deadlineGameTime, Vec3 home) {
        this.defId = defId;
        this.acceptor = acceptor;
        this.deadlineGameTime = deadlineGameTime;
        this.home = home;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("def", defId);
        t.m_128362_("p", acceptor);
        t.m_128356_("deadline", deadlineGameTime);
        t.m_128359_("status", status.name());

        // The home position is kept as three separate doubles under x, y and z.
        CompoundTag h = new CompoundTag();
        h.m_128347_("x", home.f_82479_);
        h.m_128347_("y", home.f_82480_);
        h.m_128347_("z", home.f_82481_);
        t.m_128365_("home", h);

        ListTag list = new ListTag();
        for (UUID u : targetIds) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("u", u);
            list.add(e);
        }
        t.m_128365_("targets", list);
        return t;
    }

    public static NpcBountyInstance load(CompoundTag t) {
        String defId = t.m_128461_("def");
        UUID p = t.m_128342_("p");
        long dl = t.m_128454_("deadline");
        CompoundTag h = t.m_128469_("home");
        Vec3 home = new Vec3(h.m_128459_("x"), h.m_128459_("y"), h.m_128459_("z"));
        NpcBountyInstance inst = new NpcBountyInstance(defId, p, dl, home);
        // An absent or unrecognised status name leaves the instance ACTIVE instead of aborting the
        // load.
        try { inst.status = Status.valueOf(t.m_128461_("status")); } catch (Exception ignored) {}
        // 10 = compound tag type
        ListTag list = t.m_128437_("targets", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            // A target entry without a u key is dropped.
            if (e.m_128403_("u")) inst.targetIds.add(e.m_128342_("u"));
        }
        return inst;
    }
}
