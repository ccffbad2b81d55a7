/*
 * Applies the Panda technique's server-side rules through Forge events, acting only for players
 * whose registered technique matches the Panda ID. Each player tick drains CE, keeps the
 * Triceratops core's effect running and ends an expired Slot 5 timer, while each level tick
 * advances resonance for that level. Two hurt listeners at different priorities adjust outgoing
 * and incoming damage, and the knockback listener scales knockback for the Gorilla core and
 * Stampede Vector. All per-player state is read from and changed through PandaState.
 */
package com.renteren.fenleno.techniques.panda;

import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Panda technique event handler.
 * Handles resonance ticks, core effects, and combat integration.
 */
@Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PandaEventHandler {
    
    /**
     * Persistent-data key for the Slot 5 flag; the end tick under the key below is only read while
     * this flag is set.
     */
    private static final String SLOT5_ACTIVE_TAG = "panda_slot5_active";
    private static final String SLOT5_END_TAG = "panda_slot5_end";
    
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per player tick, in the START phase, before the player's own update.
        if (event.phase != TickEvent.Phase.START) return;
        
        if (!(event.player instanceof ServerPlayer player)) return;
        // Client-side players and levels are skipped, so the game logic runs on the server only.
        if (!(player.m_9236_() instanceof ServerLevel world)) return;
        
        CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
        if (technique == null || technique.getTechniqueId() != PandaTechnique.TECHNIQUE_ID) return;
        
        PandaState.Core core = PandaState.getCurrentCore(player);
        
        // Tick CE drain
        PandaState.tickCEDrain(player);
        
        // Core-specific passive effects
        if (core == PandaState.Core.TRICERATOPS) {
            // Keep a short movement effect refreshed
            if (!player.m_21023_(MobEffects.f_19596_) || 
                player.m_21124_(MobEffects.f_19596_).m_19557_() < 5) {
                // Reapplies a 20-tick instance at amplifier 1 with ambient and particles off and
                // the icon shown, so the effect stays up without ever running long.
                player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19596_, 20, 1, false, false, true));
            }
        }
        
        // Check Slot 5 timer
        if (player.getPersistentData().m_128471_(SLOT5_ACTIVE_TAG)) {
            long endTime = player.getPersistentData().m_128454_(SLOT5_END_TAG);
            // Uses >= rather than equality, so a skipped tick still ends the timer on the next
            // one.
            if (world.m_46467_() >= endTime) {
                PandaState.endSlot5(player);
            }
        }
    }
    
    @SubscribeEvent
    public static void onWorldTick(TickEvent.LevelTickEvent event) {
        // Called for each ServerLevel at the end of its tick, so resonance advances once per level
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel world)) return;
        
        PandaState.tickResonance(world);
    }
    
    /**
     * LOW priority means a cancel from the HIGH listener below stops this one, since a canceled
     * event is not passed on to later listeners that don't ask for it.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurtByPlayer(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        
        CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
        if (technique == null || technique.getTechniqueId() != PandaTechnique.TECHNIQUE_ID) return;
        
        float damage = event.getAmount();
        
        // Core-specific bonuses
        PandaState.Core core = PandaState.getCurrentCore(player);
        if (core == PandaState.Core.GORILLA) {
            // The flat bonus is added before the multipliers, so both multipliers also scale it:
            // with a base of 4, a bonus of B and a multiplier M, the result is (4 + B) × M.
            damage += PandaState.GORILLA_DAMAGE_BONUS; // Flat bonus
        }
        
        // Active ability multipliers
        if (PandaState.isKillingRhythmActive(player)) {
            damage *= PandaState.KILLING_RHYTHM_DAMAGE_MULT;
        }
        if (PandaState.isStampedeVectorActive(player)) {
            damage *= PandaState.STAMPEDE_DAMAGE_DEALT_MULT;
        }
        
        event.setAmount(damage);
    }
    
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        
        CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
        if (technique == null || technique.getTechniqueId() != PandaTechnique.TECHNIQUE_ID) return;
        
        float damage = event.getAmount();
        
        // Check prepared guard (panda defense)
        if (PandaState.checkPreparedGuard(player, damage)) {
            // A successful guard cancels the whole hit, so neither the rebalance tracking nor the
            // damage multipliers below see it.
            event.setCanceled(true);
            return;
        }
        
        // Check rebalance tracking (Panda Slot 5)
        if (PandaState.isSlot5Active(player) && 
            PandaState.getActiveSlot5Type(player) == PandaState.Core.PANDA) {
            // Receives the amount before the Killing Rhythm increase.
            PandaState.onRebalanceHit(player, damage);
        }
        
        // Apply Killing Rhythm damage taken amp
        if (PandaState.isKillingRhythmActive(player)) {
            damage *= PandaState.KILLING_RHYTHM_DAMAGE_TAKEN_MULT; // 20% more damage taken
            // When both players are Panda users, this runs first at HIGH, so the attacker's
            // bonuses are applied to this raised amount.
            event.setAmount(damage);
        }
    }
    
    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        
        CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
        if (technique == null || technique.getTechniqueId() != PandaTechnique.TECHNIQUE_ID) return;
        
        PandaState.Core core = PandaState.getCurrentCore(player);
        
        // Core-specific knockback handling
        if (core == PandaState.Core.GORILLA) {
            // Halve knockback
            event.setStrength((float) (event.getStrength() * PandaState.GORILLA_KNOCKBACK_REDUCTION));
        }
        
        // Check Stampede Vector
        if (PandaState.isStampedeVectorActive(player)) {
            // Reduce knockback to 20%
            double originalStrength = event.getStrength();
            // originalStrength already includes any Gorilla reduction, so both cuts stack: 0.5
            // becomes 0.1 here before the Gorilla factor.
            event.setStrength((float) (originalStrength * 0.2));
            
            // Trigger knockback effect
            Vec3 knockback = new Vec3(event.getRatioX(), 0, event.getRatioZ())
                .m_82490_(originalStrength);
            // The vector is built from the event's horizontal ratios with zero height and the
            // strength before the 20% cut, so the stampede handler gets the full force even though
            // the player takes less.
            PandaState.handleStampedeKnockback(player, knockback);
        }
    }
}
