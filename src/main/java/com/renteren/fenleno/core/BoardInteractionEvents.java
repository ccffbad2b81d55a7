package com.renteren.fenleno.core;

import com.renteren.fenleno.net.BountyNet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BoardInteractionEvents {

    private static final String BOARD_MARKER_KEY = "FenleNo_BountyBoard";

    private static final String REQUIRED_TAG = "faction_curseuser";

    @SubscribeEvent
    public static void onRightClick(final PlayerInteractEvent.RightClickBlock e) {
        // RightClickBlock fires once for each hand. Keeping only the main hand stops one click
        // from opening or punishing twice.
        if (e.getHand() != InteractionHand.MAIN_HAND) return;

        final Level level = e.getLevel();
        final BlockPos clicked = e.getPos();
        final Player player = e.getEntity();
        if (player == null || player.m_5833_()) return;

        final ItemStack main = player.m_21205_();
        final ItemStack off = player.m_21206_();
        // Holding the placer item in either hand lets the click through untouched, so that item's
        // own use is not swallowed by the board handling below.
        if (main.m_41720_() instanceof BountyBoardPlacerItem || off.m_41720_() instanceof BountyBoardPlacerItem) {
            return;
        }

        // Null means no board was reached. The event is then left as it is, neither cancelled nor
        // given a result.
        final BlockPos boardBannerPos = findBoardBanner(level, clicked);
        if (boardBannerPos == null) return;

        // Access checks, feedback and opening the board run only for a ServerPlayer. Any other
        // case just falls through to the cancel at the end.
        if (!level.f_46443_ && player instanceof final ServerPlayer sp) {
            final boolean isOp = sp.m_20310_(2);
            final boolean hasTag = sp.m_19880_().contains(REQUIRED_TAG);

            // Either isOp or REQUIRED_TAG in m_19880_() grants access. Lacking both, the player
            // takes 1.0 damage, a 40-tick effect and a sound at the banner instead of the board.
            if (!isOp && !hasTag) {
                sp.m_6469_(sp.m_269291_().m_269425_(), 1.0f);
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false, false));
                level.m_5594_(
                        null,
                        boardBannerPos,
                        SoundEvents.f_12209_.m_203334_(),
                        SoundSource.PLAYERS,
                        0.6f,
                        0.6f
                );
                // Unauthorized players are punished and the interaction is consumed
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }

            // The board always opens on the OPEN tab. Sound and particles follow only after the
            // request was sent.
            BountyNet.sendOpenBoard(sp, BountyNet.Tab.OPEN);

            // Sound and particles (no effects applied)
            level.m_5594_(null, boardBannerPos, SoundEvents.f_12497_, SoundSource.PLAYERS, 0.9f, 0.95f);
            if (level instanceof ServerLevel s) {
                final int count = 28;
                for (int i = 0; i < count; i++) {
                    // The spread is wider on the first axis than the third. A draw of 0.75 gives
                    // ox 0.4, oy 1.75, oz 0.1, added to the banner coordinates with 0.5 on the
                    // first and third.
                    final double ox = (level.f_46441_.m_188500_() - 0.5) * 1.6;
                    final double oy = 0.4 + level.f_46441_.m_188500_() * 1.8;
                    final double oz = (level.f_46441_.m_188500_() - 0.5) * 0.4;
                    s.m_8767_(ParticleTypes.f_123745_,
                            boardBannerPos.m_123341_() + 0.5 + ox,
                            boardBannerPos.m_123342_() + oy,
                            boardBannerPos.m_123343_() + 0.5 + oz,
                            1, 0, 0.002, 0, 0.0);
                }
            }
        }

        // Cancel on both sides once a board banner was hit
        e.setCanceled(true);
        // SUCCESS marks the click as handled, so neither the clicked block nor the held item gets
        // its own use.
        e.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * If the player clicked the region of our placed board, map to the banner BE position.
     * Accepts a banner at the clicked block, one block above it, or hanging on the clicked block.
     */
    private static BlockPos findBoardBanner(final Level level, final BlockPos pos) {
        // Direct click on a banner
        if (isBountyBoardBanner(level, pos)) return pos;

        // The banner may sit one block above the clicked block
        final BlockPos up = pos.m_7494_();
        if (isBountyBoardBanner(level, up)) return up;

        // Also accept a click on the block a neighbouring wall banner hangs on
        for (final Direction d : Direction.Plane.HORIZONTAL) {
            // Directions are tried in Direction.Plane.HORIZONTAL order, and the first attached
            // banner that qualifies wins.
            final BlockPos adj = pos.m_121945_(d);
            final BlockState as = level.m_8055_(adj);
            if (!as.m_60713_(Blocks.f_50393_)) continue;
            final Direction face = as.m_61143_(WallBannerBlock.f_57916_);
            // The banner must be attached to the clicked block
            if (adj.m_121945_(face.m_122424_()).equals(pos) && isBountyBoardBanner(level, adj)) {
                return adj;
            }
        }
        // No candidate qualified, so the click is not treated as a board click.
        return null;
    }

    /**
     * Identify our custom board banner either by NBT marker or by checking that around it a valid big-panel
     * footprint exists.
     */
    private static boolean isBountyBoardBanner(final Level level, final BlockPos bannerPos) {
        final BlockState s = level.m_8055_(bannerPos);
        // Only these two block types can be boards. Everything else is rejected before the block
        // entity is read.
        if (!s.m_60713_(Blocks.f_50429_) && !s.m_60713_(Blocks.f_50393_)) return false;

        final BlockEntity be = level.m_7702_(bannerPos);
        if (be != null) {
            // Any failure while reading the marker is swallowed, leaving the footprint check as
            // the fallback.
            try {
                if (be.getPersistentData().m_128471_(BOARD_MARKER_KEY)) return true;
            } catch (final Throwable ignored) {}
        }
        // An unmarked banner still counts when the build around it matches.
        return matchesPlacedDarkBoard(level, bannerPos, s);
    }

    private static boolean matchesPlacedDarkBoard(final Level level, final BlockPos bannerPos, final BlockState bannerState) {
        // Only f_50393_ can match the footprint, so f_50429_ banners count only through the
        // marker.
        if (!bannerState.m_60713_(Blocks.f_50393_)) return false;

        final Direction forward = bannerState.m_61143_(WallBannerBlock.f_57916_);
        final Direction right = forward.m_122427_();
        // The panel centre lies one step behind the banner, against its facing, and origin is the
        // row below that centre.
        final BlockPos panelCenter = bannerPos.m_121945_(forward.m_122424_());
        final BlockPos origin = panelCenter.m_7495_(); // center of the bottom row

        // Banner must hang in front of the panel center
        final BlockPos expectedBanner = origin.m_5484_(forward, 1).m_6630_(1);
        if (!expectedBanner.equals(bannerPos)) return false;

        // Bottom row
        for (int dx = -1; dx <= 1; dx++) {
            // The panel is three wide along right (dx -1, 0, 1) and four rows tall. All 12
            // positions must match, and the first mismatch returns false.
            if (!level.m_8055_(origin.m_5484_(right, dx)).m_60713_(Blocks.f_50735_)) return false;
        }

        // Second row: center and both ends
        if (!level.m_8055_(origin.m_6630_(1)).m_60713_(Blocks.f_50735_)) return false;
        if (!level.m_8055_(origin.m_5484_(right, -1).m_6630_(1)).m_60713_(Blocks.f_50682_)) return false;
        if (!level.m_8055_(origin.m_5484_(right, 1).m_6630_(1)).m_60713_(Blocks.f_50682_)) return false;

        // Third row: center and both ends
        if (!level.m_8055_(origin.m_6630_(2)).m_60713_(Blocks.f_50735_)) return false;
        if (!level.m_8055_(origin.m_5484_(right, -1).m_6630_(2)).m_60713_(Blocks.f_50184_)) return false;
        if (!level.m_8055_(origin.m_5484_(right, 1).m_6630_(2)).m_60713_(Blocks.f_50184_)) return false;

        // Top row
        if (!level.m_8055_(origin.m_5484_(right, -1).m_6630_(3)).m_60713_(Blocks.f_50197_)) return false;
        if (!level.m_8055_(origin.m_6630_(3)).m_60713_(Blocks.f_50197_)) return false;
        if (!level.m_8055_(origin.m_5484_(right, 1).m_6630_(3)).m_60713_(Blocks.f_50197_)) return false;

        return true;
    }
}
