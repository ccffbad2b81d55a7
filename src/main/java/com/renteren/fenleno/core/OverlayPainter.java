package com.renteren.fenleno.core;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fenleno")
public class OverlayPainter {

    /**
     * One static counter for all levels. Because it advances once per server tick, every level
     * runs on the same tenth tick.
     */
    private static int tick = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e){
        // Only the END phase counts, so each server tick advances the counter exactly once.
        if (e.phase != TickEvent.Phase.END) return;
        tick++;
        if (tick % 10 != 0) return; // every 10 ticks (~0.5s)

        // Each pass gives every player standing in an overlaid district 20 tries, so the cost
        // grows with the player count.
        for (ServerLevel level : e.getServer().m_129785_()){
            DistrictManager mgr = DistrictManager.get(level);
            for (ServerPlayer sp : level.m_6907_()){
                DistrictManager.District d = mgr.findByPoint(sp.m_20185_(), sp.m_20189_());
                if (d == null || d.overlay == DistrictManager.District.Overlay.NONE) continue;
                // small probabilistic placement near player
                sprinkle(level, sp.m_20183_(), d);
            }
        }
    }

    private static void sprinkle(ServerLevel level, BlockPos around, DistrictManager.District d){
        RandomSource rng = level.m_213780_();
        // try 20 attempts within 16 blocks radius
        final int tries = 20, radius = 16;
        for (int i=0;i<tries;i++){
            // Offsets span -16 to 16 on each axis independently, so the sampled area is a 33 by 33
            // square rather than a circle.
            int dx = rng.m_188503_(radius*2+1) - radius;
            int dz = rng.m_188503_(radius*2+1) - radius;
            int x = around.m_123341_() + dx, z = around.m_123343_() + dz;
            // The column centre is tested against the district. Misses are not retried, so near a
            // border fewer than 20 tries can place anything.
            if (!d.contains(x + 0.5, z + 0.5)) continue; // stay inside chosen district

            // find topmost solid-ish block: the heightmap gives the first free y, so take the one below
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            BlockPos top = new BlockPos(x, Math.max(y, level.m_141937_()), z);

            // safety: only mutate if the block is non-air, holds no fluid and has air just above
            if (!canPlace(level, top)) continue;

            // Every overlay writes the block directly above top, which canPlace has just confirmed
            // is air. Nothing here removes earlier placements, so overlays accumulate while
            // players remain.
            switch (d.overlay){
                case SNOW -> placeSnow(level, top, rng);
                case SAND -> placeSand(level, top);
                case ASH  -> placeAsh(level, top);
                case PUDDLES -> placePuddle(level, top);
                case ICE  -> placeIce(level, top);
                case MUD  -> placeMud(level, top);
                case PETALS -> placePetals(level, top, rng);
                default -> { }
            }
        }
    }

    private static boolean canPlace(LevelAccessor world, BlockPos top){
        BlockState under = world.m_8055_(top);
        if (under.m_60795_()) return false;
        if (!under.m_60819_().m_76178_()) return false;
        BlockState above = world.m_8055_(top.m_7494_());
        return above.m_60795_(); // need at least one air block above to place on top
    }

    // Snow: snow layers on top
    private static void placeSnow(LevelAccessor world, BlockPos top, RandomSource rng){
        BlockState layer = Blocks.f_50125_.m_49966_()
                .m_61124_(SnowLayerBlock.f_56581_, 1 + rng.m_188503_(3)); // 1-3
        world.m_7731_(top.m_7494_(), layer, 3);
    }

    // Sand: block placed on top
    private static void placeSand(LevelAccessor world, BlockPos top){
        if (world.m_8055_(top).m_60713_(Blocks.f_49992_)) return;
        world.m_7731_(top.m_7494_(), Blocks.f_49992_.m_49966_(), 3);
    }

    // Ash: block placed on top
    private static void placeAsh(LevelAccessor world, BlockPos top){
        if (world.m_8055_(top).m_60713_(Blocks.f_50336_)) return;
        world.m_7731_(top.m_7494_(), Blocks.f_50336_.m_49966_(), 3);
    }

    // Puddles: placed on top only if the space above is still air
    private static void placePuddle(LevelAccessor world, BlockPos top){
        if (world.m_8055_(top.m_7494_()).m_60795_())
            world.m_7731_(top.m_7494_(), Blocks.f_50339_.m_49966_(), 3);
    }

    // Ice: block placed on top
    private static void placeIce(LevelAccessor world, BlockPos top){
        if (world.m_8055_(top).m_60713_(Blocks.f_50126_)) return;
        world.m_7731_(top.m_7494_(), Blocks.f_50126_.m_49966_(), 3);
    }

    // Mud: block placed on top
    private static void placeMud(LevelAccessor world, BlockPos top){
        if (world.m_8055_(top).m_60713_(Blocks.f_50348_)) return;
        world.m_7731_(top.m_7494_(), Blocks.f_50348_.m_49966_(), 3);
    }

    // Petals: one of two blocks picked at random
    private static void placePetals(LevelAccessor world, BlockPos top, RandomSource rng){
        Block b = rng.m_188499_() ? Blocks.f_271445_ : Blocks.f_50358_;
        world.m_7731_(top.m_7494_(), b.m_49966_(), 3);
    }
}
