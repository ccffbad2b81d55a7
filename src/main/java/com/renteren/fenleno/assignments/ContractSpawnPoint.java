/*
 * Holds one immutable spawn location: a block position, the key of the level it belongs to, and
 * the district ID and display name recorded when it was marked. Its toNBT and fromNBT methods turn
 * it into a CompoundTag and back.
 */
package com.renteren.fenleno.assignments;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Represents a single spawn point with location and district information
 */
public class ContractSpawnPoint {
    private final BlockPos position;
    private final ResourceKey<Level> dimension;
    private final String districtId;      // District ID where the spawn is located
    private final String districtDisplay; // Display name of the district

    public ContractSpawnPoint(BlockPos position, ResourceKey<Level> dimension, String districtId, String districtDisplay) {
        this.position = position;
        this.dimension = dimension;
        this.districtId = districtId;
        this.districtDisplay = districtDisplay;
    }

    public BlockPos getPosition() {
        return position;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public String getDistrictId() {
        return districtId;
    }

    public String getDistrictDisplay() {
        return districtDisplay;
    }

    /**
     * Writes the three coordinates as separate ints and the dimension as its location string.
     * fromNBT reads these same six keys, so the two methods must change together.
     */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", position.m_123341_());
        tag.m_128405_("Y", position.m_123342_());
        tag.m_128405_("Z", position.m_123343_());
        tag.m_128359_("Dimension", dimension.m_135782_().toString());
        tag.m_128359_("DistrictId", districtId);
        tag.m_128359_("DistrictDisplay", districtDisplay);
        return tag;
    }

    public static ContractSpawnPoint fromNBT(CompoundTag tag) {
        BlockPos pos = new BlockPos(
                tag.m_128451_("X"),
                tag.m_128451_("Y"),
                tag.m_128451_("Z")
        );
        // The dimension is stored only as a string and is turned back into a level key here, so a
        // loaded point refers to its dimension by that name.
        ResourceLocation dimLoc = new ResourceLocation(tag.m_128461_("Dimension"));
        ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, dimLoc);
        String districtId = tag.m_128461_("DistrictId");
        String districtDisplay = tag.m_128461_("DistrictDisplay");

        return new ContractSpawnPoint(pos, dim, districtId, districtDisplay);
    }
}
