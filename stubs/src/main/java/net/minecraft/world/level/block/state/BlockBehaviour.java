// Stand-in for Minecraft (block behaviour and block properties): only the members the mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shape and collision come only from the air and collides flags, and these properties keep nothing
 * but those flags.
 */
public abstract class BlockBehaviour {
    protected final Properties props;

    protected BlockBehaviour(Properties props) { this.props = props; }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return props.air ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return props.collides && !props.air ? m_5940_(state, level, pos, ctx) : Shapes.m_83040_();
    }

    public BlockState m_7417_(BlockState state, Direction dir, BlockState other, LevelAccessor level, BlockPos pos,
                              BlockPos otherPos) {
        return state;
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }

    public void m_213646_(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExp) {}

    public static class Properties {
        public boolean air, replaceable, blockEntity, collides = true;

        public static Properties m_284310_() { return new Properties(); }

        /**
         * Each setter other than m_60910_ ignores its argument and returns this, unlike Minecraft,
         * whose properties keep every value they are given.
         */
        public Properties m_284180_(MapColor c) { return this; }

        public Properties m_60913_(float hardness, float resistance) { return this; }

        public Properties m_60978_(float strength) { return this; }

        public Properties m_60918_(SoundType s) { return this; }

        public Properties m_60955_() { return this; }

        public Properties m_60910_() { collides = false; return this; }

        public Properties m_60911_(float friction) { return this; }

        public Properties m_60956_(float speedFactor) { return this; }
    }
}
