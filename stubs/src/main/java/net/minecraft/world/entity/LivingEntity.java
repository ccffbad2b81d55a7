// Stand-in for Minecraft (living entity: health, damage and death with Forge's events, effects, attributes, hands): only the members the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final ItemStack[] hands = {ItemStack.f_41583_, ItemStack.f_41583_};
    public float f_20883_, f_20885_;
    private float health;
    private boolean dead;
    private int deathTime;
    /** lastHurtByPlayer and its timer (ticks), read by reflection too. */
    protected Player f_20888_;
    protected int f_20889_;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = m_21233_();
    }

    // attributes: every attribute is present, starting at its default value
    public AttributeInstance m_21051_(Attribute a) { return a == null ? null : attributes.computeIfAbsent(a, AttributeInstance::new); }
    public double m_21133_(Attribute a) { return m_21051_(a).m_22135_(); }

    // health
    public float m_21223_() { return health; }
    public void m_21153_(float h) { health = Math.max(0, Math.min(h, m_21233_())); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public boolean m_21224_() { return health <= 0; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0; }
    public void m_6703_(LivingEntity attacker) { if (attacker instanceof Player p) { f_20888_ = p; f_20889_ = 100; } }

    // effects
    public boolean m_7292_(MobEffectInstance e) { return m_147207_(e, null); }
    /** addEffect(instance, source): adds the effect, or updates the one present; false if refused. */
    public boolean m_147207_(MobEffectInstance e, Entity source) {
        MobEffectInstance cur = effects.get(e.m_19544_());
        if (cur == null) { effects.put(e.m_19544_(), new MobEffectInstance(e)); return true; }
        return cur.m_19558_(e);
    }
    public boolean m_21023_(MobEffect e) { return effects.containsKey(e); }
    public MobEffectInstance m_21124_(MobEffect e) { return effects.get(e); }
    public boolean m_21195_(MobEffect e) { return effects.remove(e) != null; }
    public Collection<MobEffectInstance> m_21220_() { return new ArrayList<>(effects.values()); }

    @Override public void m_5616_(float v) { f_20885_ = v; }
    @Override public void m_5618_(float v) { f_20883_ = v; }

    // hands
    public ItemStack m_21120_(InteractionHand hand) { return hands[hand.ordinal()]; }
    public void m_21008_(InteractionHand hand, ItemStack stack) { hands[hand.ordinal()] = stack; }
    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }
    public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }

    /** tick: a dead entity counts its death time; effects run and count down; expired ones are removed. */
    @Override public void m_8119_() {
        super.m_8119_();
        if (m_21224_()) tickDeath();
        if (f_20889_ > 0 && --f_20889_ == 0) f_20888_ = null;
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext();) {
            if (!it.next().m_19552_(this)) it.remove();
        }
    }
    /** tickDeath: the dead entity stays in its level, not alive, for 20 ticks; then it is removed (players stay until respawned). */
    protected void tickDeath() { if (++deathTime >= 20) m_146870_(); }

    /**
     * hurt: posts LivingAttackEvent (cancelable), LivingHurtEvent (amount may change), LivingDamageEvent,
     * takes the health off, and dies at 0.
     */
    @Override public boolean m_6469_(DamageSource src, float amount) {
        if (level.f_46443_ || !m_6084_() || m_20147_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, src, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, src, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        amount = hurt.getAmount();
        if (amount <= 0) return false;
        LivingDamageEvent dmg = new LivingDamageEvent(this, src, amount);
        if (MinecraftForge.EVENT_BUS.post(dmg)) return false;
        amount = dmg.getAmount();
        if (src.m_7639_() instanceof LivingEntity att) m_6703_(att);
        f_19864_ = true;
        if (amount > 0) m_21153_(health - amount);
        if (m_21224_()) m_6667_(src);
        return true;
    }

    /**
     * die: posts LivingDeathEvent (cancel keeps it alive), then collects drops and posts LivingDropsEvent
     * (not canceled: the drops are added to the level), then LivingExperienceDropEvent; the level's ticks remove it (tickDeath).
     */
    public void m_6667_(DamageSource src) {
        if (dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, src))) return;
        dead = true;
        List<ItemEntity> drops = new ArrayList<>();
        dropAllDeathLoot(drops);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, src, drops, f_20889_ > 0))) {
            for (ItemEntity e : drops) level.m_7967_(e);
        }
        LivingExperienceDropEvent xp = new LivingExperienceDropEvent(this, f_20889_ > 0 ? f_20888_ : null, experienceReward());
        MinecraftForge.EVENT_BUS.post(xp);
    }
    /** The items this entity drops on death (hand items; players add their inventory). */
    protected void dropAllDeathLoot(List<ItemEntity> drops) {
        for (InteractionHand h : InteractionHand.values()) {
            ItemStack s = m_21120_(h);
            if (!s.m_41619_()) { drops.add(new ItemEntity(level, m_20185_(), m_20186_(), m_20189_(), s)); m_21008_(h, ItemStack.f_41583_); }
        }
    }
    protected int experienceReward() { return 0; }

    /** knockback: posts LivingKnockBackEvent (strength and direction may change, cancelable), then pushes. */
    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent ev = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(ev)) return;
        strength = ev.getStrength();
        double len = Math.sqrt(ev.getRatioX() * ev.getRatioX() + ev.getRatioZ() * ev.getRatioZ());
        if (strength <= 0 || len == 0) return;
        double vx = m_20184_().f_82479_ / 2 - ev.getRatioX() / len * strength, vz = m_20184_().f_82481_ / 2 - ev.getRatioZ() / len * strength;
        m_20334_(vx, 0.4, vz);
        f_19864_ = true;
    }
}
