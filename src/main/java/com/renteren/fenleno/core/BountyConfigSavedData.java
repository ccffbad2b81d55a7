/*
 * Holds one server-wide boolean, givePlayerHeads, which defaults to true and is kept as a
 * SavedData entry in the overworld's data storage under DATA_NAME. get finds the entry or creates
 * it through load or the no-argument constructor. m_7176_ writes the flag back into the tag, and
 * setGivePlayerHeads changes it.
 */
package com.renteren.fenleno.core;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class BountyConfigSavedData extends SavedData {
    public static final String DATA_NAME = "fenleno_bounty_config";

    private boolean givePlayerHeads = true;

    public static BountyConfigSavedData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        // The entry always lives on the overworld, whatever level the caller is in, so this throws
        // if that level is absent.
        if (overworld == null) throw new IllegalStateException("Overworld not available.");
        return overworld.m_8895_().m_164861_(
                BountyConfigSavedData::load,
                BountyConfigSavedData::new,
                DATA_NAME
        );
    }

    public static BountyConfigSavedData load(CompoundTag tag) {
        BountyConfigSavedData d = new BountyConfigSavedData();
        // A tag without the key keeps the default of true.
        if (tag.m_128441_("givePlayerHeads")) d.givePlayerHeads = tag.m_128471_("givePlayerHeads");
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("givePlayerHeads", givePlayerHeads);
        return tag;
    }

    public boolean givePlayerHeads() { return givePlayerHeads; }

    public void setGivePlayerHeads(boolean v) {
        this.givePlayerHeads = v;
        // m_77760_(true) is called on every set, even when v equals the current value.
        this.m_77760_(true);
    }
}
