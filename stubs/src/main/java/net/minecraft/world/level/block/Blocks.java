// Stand-in for Minecraft (the vanilla blocks): only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

/**
 * Builds each block from bare properties that mark only air, replaceable, block entity or no
 * collision, and registers just two of them by id, whereas Minecraft registers every vanilla block
 * with its full properties.
 */
public class Blocks {
    public static final Block f_50016_ = new Block(air());
    public static final Block f_50069_ = plain(), f_50735_ = plain(), f_50197_ = plain(), f_49992_ = plain(),
            f_50336_ = plain(), f_50339_ = plain(), f_50126_ = plain(), f_50348_ = plain();
    public static final Block f_271445_ = new Block(Properties.m_284310_().m_60910_()),
            f_50358_ = new Block(Properties.m_284310_().m_60910_());
    public static final Block f_50682_ = new LanternBlock(Properties.m_284310_());
    public static final Block f_50184_ = new ChainBlock(Properties.m_284310_());
    public static final Block f_50393_ = new WallBannerBlock(banner()), f_50429_ = new Block(banner()),
            f_50310_ = new Block(withEntity());
    public static final Block f_50125_ = new SnowLayerBlock(replaceable().m_60910_()); // no snow layer blocks motion
    static {
        // The blocks a flat level is made of are registered by id, as vanilla's bootstrap does.
        net.minecraft.core.registries.BuiltInRegistries.BLOCK.register(new net.minecraft.resources.ResourceLocation("minecraft", "air"), f_50016_);
        net.minecraft.core.registries.BuiltInRegistries.BLOCK.register(new net.minecraft.resources.ResourceLocation("minecraft", "stone"), f_50069_);
    }

    private static Block plain() { return new Block(Properties.m_284310_()); }

    private static Properties air() { Properties p = replaceable().m_60910_(); p.air = true; return p; }

    private static Properties replaceable() { Properties p = Properties.m_284310_(); p.replaceable = true; return p; }

    private static Properties withEntity() { Properties p = Properties.m_284310_(); p.blockEntity = true; return p; }

    private static Properties banner() { return withEntity().m_60910_(); }
}
