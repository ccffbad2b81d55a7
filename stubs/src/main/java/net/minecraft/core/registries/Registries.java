// Stand-in for Minecraft (registry keys): only the members the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;

public final class Registries {
    private Registries() {}

    private static <T> ResourceKey<Registry<T>> key(String name) { return ResourceKey.m_135788_(new ResourceLocation(name)); }

    public static final ResourceKey<Registry<Level>> f_256858_ = key("dimension");
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = key("entity_type");
    public static final ResourceKey<Registry<Object>> f_256952_ = key("worldgen/biome");
    static { // vanilla 1.20.1's biomes (overworld, nether, end), each id standing for its own biome
        // Unlike Minecraft, where worldgen/biome is a data-driven registry filled from data packs
        // when a world loads, this stub fills it during class initialization, and each entry's
        // value is its id string rather than a biome object.
        for (String b : ("badlands bamboo_jungle basalt_deltas beach birch_forest cherry_grove cold_ocean crimson_forest"
                + " dark_forest deep_cold_ocean deep_dark deep_frozen_ocean deep_lukewarm_ocean deep_ocean desert dripstone_caves"
                + " end_barrens end_highlands end_midlands eroded_badlands flower_forest forest frozen_ocean frozen_peaks"
                + " frozen_river grove ice_spikes jagged_peaks jungle lukewarm_ocean lush_caves mangrove_swamp meadow"
                + " mushroom_fields nether_wastes ocean old_growth_birch_forest old_growth_pine_taiga old_growth_spruce_taiga"
                + " plains river savanna savanna_plateau small_end_islands snowy_beach snowy_plains snowy_slopes snowy_taiga"
                + " soul_sand_valley sparse_jungle stony_peaks stony_shore sunflower_plains swamp taiga the_end the_void"
                + " warm_ocean warped_forest windswept_forest windswept_gravelly_hills windswept_hills windswept_savanna"
                + " wooded_badlands").split(" ")) Registry.of(f_256952_, null).register(new ResourceLocation(b), b);
    }
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = key("creative_mode_tab");
}
