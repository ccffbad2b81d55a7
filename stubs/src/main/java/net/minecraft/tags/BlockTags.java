// Stand-in for Minecraft (block tags): only the members the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> f_13035_ = TagKey.m_203882_(BuiltInRegistries.BLOCK.key(), new ResourceLocation("leaves"));
}
