// Stand-in for Minecraft (context of using an item on a block): only the members the mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class UseOnContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack stack;
    private final BlockPos pos;
    private final Direction face;

    /**
     * Takes the position and face directly; Minecraft's constructor takes a block hit result,
     * which also keeps the exact click point.
     */
    public UseOnContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockPos pos, Direction face) {
        this.level = level; this.player = player; this.hand = hand; this.stack = stack; this.pos = pos; this.face = face;
    }
    protected UseOnContext(UseOnContext o) { this(o.level, o.player, o.hand, o.stack, o.pos, o.face); }

    public Level m_43725_() { return level; }
    public Player m_43723_() { return player; }
    public ItemStack m_43722_() { return stack; }
    /** getClickedPos */
    public BlockPos m_8083_() { return pos; }
    public Direction m_43719_() { return face; }
    /** getHorizontalDirection: the way the player faces. */
    public Direction m_8125_() { return player == null ? Direction.NORTH : Direction.m_122364_(player.m_146908_()); }
}
