/*
 * At the end of each client tick, draws a particle aura around every player whose totality state
 * the client store reports as active at the current world game time. The aura is centred slightly
 * ahead of the player along their horizontal motion and combines two counter-rotating rings with
 * periodic foot, eye and outward-burst particles. Timing comes only from the world tick, so every
 * client draws the same pattern phase.
 */
package com.renteren.fenleno.techniques.divinedog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DivineDogClientAuraHandler {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Runs once per client tick, at the END phase.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel world = mc.f_91073_;
        if (world == null) return;
        // The world game time is both the expiry check for totality and the animation clock.
        long now = world.m_46467_();
        for (Player p : world.m_6907_()) {
            // The lookup also drops expired entries, so players whose totality has ended are
            // pruned on the first tick after expiry.
            if (!DivineDogNetwork.DivineDogClientData.isTotalityActive(p.m_20148_(), now)) continue;
            spawnTotalityAura(world, p, now);
        }
    }

    private static void spawnTotalityAura(Level level, Player p, long tick) {
        // 按水平速度把光环中心向前偏移
        Vec3 vel = p.m_20184_();
        double speed = vel.m_165924_();
        // The lead is clamped to [1.2, 3.0]. A horizontal speed of 0.1 gives 1.2 + 0.8 = 2.0, and
        // any speed of 0.225 or more gives 3.0.
        double lead = Mth.m_14008_(1.2 + speed * 8.0, 1.2, 3.0);

        // The lead scales the velocity itself, so a standing player with zero velocity gets no
        // offset whatever the lead.
        double x = p.m_20185_() + vel.f_82479_ * lead;
        double y = p.m_20186_();
        double z = p.m_20189_() + vel.f_82481_ * lead;

        // 1) 旋转光环，半径随时间呼吸变化
        double baseAngle = (tick * 0.25) % (Math.PI * 2);
        // r1 and r2 move in opposite directions, so their sum stays 1.6. At breathe = 0.1 the
        // rings are 0.75 and 0.85 apart from the centre.
        double breathe = 0.10 * Math.sin(tick * 0.12);

        double r1 = 0.65 + breathe;  // 内圈三点
        double r2 = 0.95 - breathe;  // 外圈两点
        for (int i = 0; i < 3; i++) {
            // The three inner points sit 120 degrees apart.
            double a = baseAngle + i * (Math.PI * 2 / 3.0);
            double px = x + Math.cos(a) * r1;
            double pz = z + Math.sin(a) * r1;
            double py = y + 0.85 + 0.1 * Math.sin(tick * 0.18 + i);
            level.m_7106_(ParticleTypes.f_123745_, px, py, pz, 0, 0.01, 0);
        }
        for (int i = 0; i < 2; i++) {
            // The outer pair sits 180 degrees apart and turns opposite to the inner ring.
            double a = -baseAngle + i * Math.PI; // 反向旋转的两点
            double px = x + Math.cos(a) * r2;
            double pz = z + Math.sin(a) * r2;
            double py = y + 1.35 + 0.06 * Math.sin(tick * 0.15);
            level.m_7106_(ParticleTypes.f_123746_, px, py, pz, 0, 0.02, 0);
        }

        // 2) 脚下粒子：每 2 tick 一次
        if (tick % 2L == 0L) {
            // Foot particles scatter within ±0.35 blocks of the centre.
            double px = x + (level.f_46441_.m_188500_() - 0.5) * 0.7;
            double pz = z + (level.f_46441_.m_188500_() - 0.5) * 0.7;
            level.m_7106_(ParticleTypes.f_123762_, px, y + 0.08, pz, 0, 0.002, 0);
        }

        // 3) 眼部粒子：每 6 tick 一次
        if (tick % 6L == 0L) {
            double eyeY = y + p.m_20192_() - 0.12;
            double px = x + (level.f_46441_.m_188500_() - 0.5) * 0.18;
            double pz = z + (level.f_46441_.m_188500_() - 0.5) * 0.18;
            level.m_7106_(ParticleTypes.f_123745_, px, eyeY, pz, 0, 0, 0);
        }

        // 4) 每 20 tick 向外扩散一圈粒子
        if (tick % 20L == 0L) {
            // The ten burst particles start 0.2 to 0.8 blocks out and move outward along their own
            // angle at 0.05 per tick horizontally.
            for (int i = 0; i < 10; i++) {
                double a = level.f_46441_.m_188500_() * Math.PI * 2;
                double rr = 0.2 + level.f_46441_.m_188500_() * 0.6;
                double px = x + Math.cos(a) * rr;
                double pz = z + Math.sin(a) * rr;
                double py = y + 0.6 + level.f_46441_.m_188500_() * 1.1;
                double vx = Math.cos(a) * 0.05;
                double vz = Math.sin(a) * 0.05;
                level.m_7106_(ParticleTypes.f_123797_, px, py, pz, vx, 0.01, vz);
            }
        }
    }
}
