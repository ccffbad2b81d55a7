/*
 * Enforces per-district rules on the server by looking up the district under an entity's x and z
 * through DistrictManager and changing the Forge event from that district's settings. Events
 * outside any district are left untouched. On each player tick the district's game mode is forced,
 * and the player's earlier mode is kept in a static map so it can be put back on leaving, on
 * becoming exempt, or on logout. Keep-inventory spans two events: the drops handler returns items
 * to the dying player and sets a persistent flag, and the clone handler copies that inventory to
 * the respawned player when the flag is set.
 */
package com.renteren.fenleno.rules;

import com.renteren.fenleno.core.DistrictManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DistrictRuleEnforcer {
    private DistrictRuleEnforcer() {}

    // Original mode to restore later
    private static final Map<UUID, GameType> ORIGINAL_GM = new HashMap<>();

    // ====== GameMode override ======
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        // Player ticks fire in START and END phases; acting only on END keeps the work to once per
        // tick.
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.player instanceof ServerPlayer sp)) return;

        // Never override operators; restore their original mode if one was saved
        if (sp.m_20310_(2)) {
            UUID id = sp.m_20148_();
            // Removing the entry even when no switch is needed means an exempt player never keeps
            // a saved mode.
            GameType original = ORIGINAL_GM.remove(id);
            if (original != null && sp.f_8941_.m_9290_() != original) {
                sp.m_143403_(original);
                sp.f_8906_.m_9829_(new ClientboundGameEventPacket(
                        ClientboundGameEventPacket.f_132156_, original.m_46392_()));
                sp.m_6885_();
            }
            return;
        }

        ServerLevel sl = sp.m_284548_();
        DistrictManager mgr = DistrictManager.get(sl);
        // Only x and z are tested, so a district covers every height in its column.
        DistrictManager.District d = mgr.findByPoint(sp.m_20185_(), sp.m_20189_());

        GameType target = null;
        if (d != null && d.gameMode != DistrictManager.District.GameMode.INHERIT) {
            target = switch (d.gameMode) {
                case SURVIVAL -> GameType.SURVIVAL;
                case ADVENTURE -> GameType.ADVENTURE;
                case CREATIVE -> GameType.CREATIVE;
                case SPECTATOR -> GameType.SPECTATOR;
                // INHERIT yields null, the same as standing in no district, so it leads to the
                // restore branch.
                case INHERIT -> null;
            };
        }

        GameType current = sp.f_8941_.m_9290_();

        if (target != null) {
            // Save original once
            ORIGINAL_GM.computeIfAbsent(sp.m_20148_(), id -> current);

            // Switching only on a mismatch means repeated ticks inside the district do nothing.
            if (current != target) {
                // Switch effective mode
                sp.m_143403_(target);
                // The packet tells the client of the new mode, since setting it on the server
                // alone does not update the client's view.
                sp.f_8906_.m_9829_(new ClientboundGameEventPacket(
                        ClientboundGameEventPacket.f_132156_, target.m_46392_()));
                // Ensure "allowFlying" is sane when leaving creative/spectator
                if (target == GameType.SURVIVAL || target == GameType.ADVENTURE) {
                    sp.m_150110_().f_35935_ = false;
                }
                sp.m_6885_();
                sp.f_36095_.m_38946_();
            }
        } else {
            // No district override here — restore original if needed
            GameType original = ORIGINAL_GM.remove(sp.m_20148_());
            // A player whose mode already matches the saved one gets no packet or ability update.
            if (original != null && current != original) {
                sp.m_143403_(original);
                sp.f_8906_.m_9829_(new ClientboundGameEventPacket(
                        ClientboundGameEventPacket.f_132156_, original.m_46392_()));
                if (original == GameType.SURVIVAL || original == GameType.ADVENTURE) {
                    sp.m_150110_().f_35935_ = false;
                }
                sp.m_6885_();
                sp.f_36095_.m_38946_();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            // On logout the saved mode is set back on the server only, with no packet, so the
            // player does not leave with the district's mode still applied.
            GameType original = ORIGINAL_GM.remove(sp.m_20148_());
            if (original != null && sp.f_8941_.m_9290_() != original) {
                sp.m_143403_(original);
            }
        }
    }

    // ====== MobSpawn rules ======
    @SubscribeEvent
    public static void onSpawnPlacement(MobSpawnEvent.SpawnPlacementCheck e) {
        if (!(e.getLevel() instanceof ServerLevel sl)) return;
        BlockPos pos = e.getPos();
        // The block's centre is used as the test point, matching how Districts.contains samples a
        // BlockPos.
        DistrictManager.District d = DistrictManager.get(sl).findByPoint(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
        if (d == null) return;

        // Block spawns if disabled, except event spawns
        if (!d.rules.doMobSpawning && e.getSpawnType() != MobSpawnType.EVENT) {
            // The checks run in order and the first DENY returns, so a spawn is denied for at most
            // one reason.
            e.setResult(Event.Result.DENY);
            return;
        }

        // Peaceful: block hostiles
        if (d.difficulty == DistrictManager.District.Difficulty.PEACEFUL &&
            e.getEntityType().m_20674_() == MobCategory.MONSTER) {
            e.setResult(Event.Result.DENY);
            return;
        }

        // Insomnia off: prevent phantom spawns
        if (!d.rules.doInsomnia && e.getEntityType() == EntityType.f_20509_) {
            e.setResult(Event.Result.DENY);
        }
    }

    // ====== Mob griefing ======
    @SubscribeEvent
    public static void onMobGriefing(EntityMobGriefingEvent e) {
        Entity ent = e.getEntity();
        if (ent == null || ent.m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) ent.m_9236_();
        DistrictManager.District d = DistrictManager.get(sl).findByPoint(ent.m_20185_(), ent.m_20189_());
        if (d == null) return;
        // Inside a district the mobGriefing flag forces ALLOW or DENY, overriding the level-wide
        // default in both directions.
        e.setResult(d.rules.mobGriefing ? Event.Result.ALLOW : Event.Result.DENY);
    }

    // ====== KeepInventory + entity drops ======
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent e) {
        if (e.getEntity().m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) e.getEntity().m_9236_();
        DistrictManager.District d = DistrictManager.get(sl).findByPoint(e.getEntity().m_20185_(), e.getEntity().m_20189_());
        if (d == null) return;

        // Players return early, so doEntityDrops never applies to them.
        if (e.getEntity() instanceof ServerPlayer sp) {
            if (d.rules.keepInventory) {
                // The death emptied the inventory into the drops: they go back into the old
                // player's inventory, from which onClone copies them.
                e.getDrops().forEach(ie -> sp.m_150109_().m_36054_(ie.m_32055_()));
                e.getDrops().clear(); // clear items now; restore on clone below
                // The flag goes on the dying player's data because onClone reads it from the
                // original player.
                sp.getPersistentData().m_128379_("cd_keepinv", true);
            }
            return;
        }

        // Entity drops toggle
        if (!d.rules.doEntityDrops) {
            // Clearing only the drop list removes item drops and leaves other death effects alone.
            e.getDrops().clear();
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone e) {
        // Clones that are not from a death are skipped, so the flag is only acted on after dying.
        if (!e.isWasDeath()) return;
        if (e.getOriginal() instanceof ServerPlayer oldP && e.getEntity() instanceof ServerPlayer newP) {
            boolean keep = oldP.getPersistentData().m_128471_("cd_keepinv");
            if (keep) {
                // The whole inventory is copied from the old player, including the items put back
                // into it by onLivingDrops.
                newP.m_150109_().m_36006_(oldP.m_150109_());
                // One-shot
                newP.getPersistentData().m_128473_("cd_keepinv");
            }
        }
    }

    // ====== Difficulty scaling on outgoing/incoming damage ======
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent e) {
        if (e.getEntity().m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) e.getEntity().m_9236_();
        DistrictManager mgr = DistrictManager.get(sl);
        DistrictManager.District d = mgr.findByPoint(e.getEntity().m_20185_(), e.getEntity().m_20189_());
        if (d == null) return;

        // Compute multiplier
        double mult = switch (d.difficulty) {
            case PEACEFUL -> 0.0;
            case EASY -> 0.75;
            case NORMAL -> 1.0;
            case HARD -> 1.25;
            // A negative custom multiplier is clamped to 0, which then behaves like PEACEFUL for
            // monster damage.
            case CUSTOM -> Math.max(0.0, d.difficultyMult);
        };

        // With no causing entity, src is null and every instanceof test fails, so such damage is
        // never scaled.
        Entity src = e.getSource().m_7639_();
        boolean srcIsMonster =
                src instanceof Monster
             || (src instanceof Projectile proj && proj.m_19749_() instanceof Monster);

        boolean srcIsPlayer = src instanceof Player;
        boolean victimIsPlayer = e.getEntity() instanceof Player;
        boolean victimIsMonster = e.getEntity() instanceof Monster;

        // PEACEFUL guardrail: monsters can’t deal damage to players
        if (d.difficulty == DistrictManager.District.Difficulty.PEACEFUL && srcIsMonster && victimIsPlayer) {
            // Cancelling drops the hit entirely instead of scaling it to zero.
            e.setCanceled(true);
            return;
        }

        float amount = e.getAmount();
        if (srcIsMonster && victimIsPlayer) {
            // Monster damage to players is scaled directly: on HARD a 10-point hit becomes 12.5.
            e.setAmount((float) (amount * mult));
        } else if (srcIsPlayer && victimIsMonster) {
            // Player damage to monsters uses the inverse, so HARD turns 10 into 8 and EASY turns
            // 10 into about 13.3. A multiplier near 0 would divide by zero, so 1.0 is used and
            // damage stays unchanged. Player-on-player and monster-on-monster hits are not scaled.
            double inv = (mult <= 0.0001) ? 1.0 : (1.0 / mult);
            e.setAmount((float) (amount * inv));
        }
    }
}
