// Stand-in for Minecraft (shared block state properties): only the members the mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final DirectionProperty f_61374_ = DirectionProperty.horizontal("facing");
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);
    public static final BooleanProperty HANGING = new BooleanProperty("hanging");
    public static final IntegerProperty LAYERS = new IntegerProperty("layers", 1, 8);
}
