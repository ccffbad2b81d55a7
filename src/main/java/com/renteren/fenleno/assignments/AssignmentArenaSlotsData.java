/*
 * Keeps the server-wide list of arena slots as saved world data, so slots added while the server
 * runs survive restarts. get fetches or creates the single instance from the overworld's data
 * storage. load and m_7176_ convert between slot records and a "slots" list of compound tags keyed
 * id, x, y, z, radius, theme and dimension. addSlot and removeSlot change the list and flag it for
 * saving, and AssignmentArenaManager reads the records through getSlots.
 */
package com.renteren.fenleno.assignments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class AssignmentArenaSlotsData extends SavedData {

    /**
     * All fields are final, so a record cannot be edited after creation; changing a slot means
     * removing it and adding a new one.
     */
    public static class SlotRecord {
        public final int id;
        public final BlockPos center;
        public final int radius;
        public final String theme;
        public final ResourceLocation dimension;

        public SlotRecord(int id, BlockPos center, int radius, String theme, ResourceLocation dimension) {
            this.id = id;
            this.center = center;
            this.radius = radius;
            this.theme = theme;
            this.dimension = dimension;
        }
    }

    private final List<SlotRecord> slots = new ArrayList<>();

    public AssignmentArenaSlotsData() {
    }

    public static AssignmentArenaSlotsData load(CompoundTag tag) {
        AssignmentArenaSlotsData data = new AssignmentArenaSlotsData();
        // 10 = compound tag type
        ListTag list = tag.m_128437_("slots", 10);
        for (Tag element : list) {
            CompoundTag slotTag = (CompoundTag) element;
            int id = slotTag.m_128451_("id");
            int x = slotTag.m_128451_("x");
            int y = slotTag.m_128451_("y");
            int z = slotTag.m_128451_("z");
            int radius = slotTag.m_128451_("radius");
            String theme = slotTag.m_128461_("theme");
            ResourceLocation dimId;
            // 8 = string tag type
            if (slotTag.m_128425_("dimension", 8)) {
                String dimStr = slotTag.m_128461_("dimension");
                dimId = ResourceLocation.m_135820_(dimStr);
                if (dimId == null) {
                    dimId = AssignmentDimensions.HEAVEN.m_135782_();
                }
            } else {
                // Backwards compatibility: just Heaven if no dimension is stored
                dimId = AssignmentDimensions.HEAVEN.m_135782_();
            }
            // Ids are taken as stored without checks, so duplicate ids in the tag become separate
            // records.
            data.slots.add(new SlotRecord(id, new BlockPos(x, y, z), radius, theme, dimId));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (SlotRecord rec : slots) {
            CompoundTag slotTag = new CompoundTag();
            slotTag.m_128405_("id", rec.id);
            slotTag.m_128405_("x", rec.center.m_123341_());
            slotTag.m_128405_("y", rec.center.m_123342_());
            slotTag.m_128405_("z", rec.center.m_123343_());
            slotTag.m_128405_("radius", rec.radius);
            slotTag.m_128359_("theme", rec.theme);
            // The dimension is always written, so records saved by this method reload without the
            // HEAVEN fallback.
            slotTag.m_128359_("dimension", rec.dimension.toString());
            list.add(slotTag);
        }
        tag.m_128365_("slots", list);
        return tag;
    }

    public static AssignmentArenaSlotsData get(MinecraftServer server) {
        // Always stored in the overworld under "assignment_arena_slots", whichever dimensions the
        // slots point at, giving one shared list per server.
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(
                AssignmentArenaSlotsData::load,
                AssignmentArenaSlotsData::new,
                "assignment_arena_slots"
        );
    }

    public List<SlotRecord> getSlots() {
        // Read-only view of the live list: later addSlot or removeSlot calls show through it, but
        // callers cannot modify it.
        return Collections.unmodifiableList(slots);
    }

    public List<Integer> getSlotIds() {
        List<Integer> ids = new ArrayList<>();
        for (SlotRecord rec : slots) {
            ids.add(rec.id);
        }
        return ids;
    }

    public int addSlot(BlockPos center, int radius, String theme) {
        return addSlot(center, radius, theme, AssignmentDimensions.HEAVEN.m_135782_());
    }

    /**
     * The new id is one more than the highest id present. With ids 0, 3 and 5 it is 6, and with no
     * slots it is 0. Gaps below the highest id are never refilled.
     */
    public int addSlot(BlockPos center, int radius, String theme, ResourceLocation dimension) {
        int nextId = 0;
        for (SlotRecord rec : slots) {
            if (rec.id >= nextId) {
                nextId = rec.id + 1;
            }
        }
        slots.add(new SlotRecord(nextId, center, radius, theme, dimension));
        // Flags the data as changed so the new slot is written on the next save.
        m_77762_();
        return nextId;
    }

    /**
     * Removes only the first record with a matching id. It returns false, without flagging a save,
     * when no record matches.
     */
    public boolean removeSlot(int id) {
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).id == id) {
                slots.remove(i);
                m_77762_();
                return true;
            }
        }
        return false;
    }
}
