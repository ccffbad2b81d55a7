// Stand-in for Minecraft (mob: target, navigation, look control, persistence, leash area): only the members the mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl(this);
    private LivingEntity target;
    private boolean persistenceRequired, canPickUpLoot, noAi;
    private BlockPos restrictCenter;
    private float restrictRadius = -1;
    protected int f_21364_;

    public Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public PathNavigation m_21573_() { return navigation; }
    public LookControl m_21563_() { return lookControl; }
    public LivingEntity m_5448_() { return target; }
    /** setTarget: posts LivingChangeTargetEvent; a listener may cancel it or change the new target. */
    public void m_6710_(LivingEntity t) {
        LivingChangeTargetEvent ev = new LivingChangeTargetEvent(this, t);
        if (MinecraftForge.EVENT_BUS.post(ev)) return;
        target = ev.getNewTarget();
    }
    public void m_21530_() { persistenceRequired = true; }
    public void m_21553_(boolean v) { canPickUpLoot = v; }
    public void m_21557_(boolean v) { noAi = v; }
    public void m_21446_(BlockPos center, int radius) { restrictCenter = center; restrictRadius = radius; }
    /** finalizeSpawn: nothing to set up for these mobs. */
    public SpawnGroupData m_6518_(LevelAccessor level, DifficultyInstance diff, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) { return data; }
    @Override protected int experienceReward() { return f_21364_; }

    /** tick: effects, then (unless the AI is off) one navigation step. */
    @Override public void m_8119_() {
        super.m_8119_();
        if (!noAi && m_6084_()) navigation.m_7638_();
        if (target != null && !target.m_6084_()) target = null;
    }
}
