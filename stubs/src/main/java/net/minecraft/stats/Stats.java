// Stand-in for Minecraft (statistics keys): only the members the mod calls.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public class Stats {
    public static final ResourceLocation f_12936_ = new ResourceLocation("minecraft", "mob_kills");
    public static final ResourceLocation f_12938_ = new ResourceLocation("minecraft", "player_kills");
    public static final StatType<EntityType<?>> f_12986_ = new StatType<>("killed");
}
