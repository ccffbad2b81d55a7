/*
 * Handles two server-side effects of the divine dog fear mark. When a marked entity is hurt by the
 * player who owns the mark, and that player currently holds the divine dog technique, the damage
 * is raised by 50% and a particle puff is shown at the target. Every third world tick, each marked
 * living entity has two eye particles, and sometimes a third, sent above its head by direct packet
 * to the owning player only, so other players do not see them. A server-side totality aura routine
 * broadcasts particles and a sound around players whose totality is active.
 */
package com.renteren.fenleno.techniques.divinedog;

import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;

import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 群犬事件处理器 - 处理恐惧标记的增伤和视觉效果
 */
@Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DivineDogEventHandler {

    /**
     * 监听生物受伤事件，为被标记的敌人增加伤害
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Unmarked targets return immediately, before the attacker is examined.
        LivingEntity target = event.getEntity();
        
        // 检查目标是否被恐惧标记
        if (!DivineDogTechnique.hasFearMark(target)) {
            return;
        }

        // 标记拥有者对被标记的敌人造成的伤害增加50%
        if (event.getSource().m_7639_() instanceof Player attacker) {
            // A marked target hit by a player who is not the mark's owner takes normal damage.
            if (!DivineDogTechnique.isFearMarkOwner(target, attacker)) {
                return;
            }
            // The owner must currently hold the divine dog technique; a null technique or any
            // other id leaves the damage unchanged.
            CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(attacker);
            if (technique != null && technique.getTechniqueId() == DivineDogTechnique.TECHNIQUE_ID) {
                float originalAmount = event.getAmount();
                // For example, a hit of 10 becomes 15.
                float amplifiedAmount = originalAmount * 1.5F;
                
                event.setAmount(amplifiedAmount);

                // sendParticles on the server level is seen by nearby players generally, unlike
                // the owner-only mark packets: 6 particles, spread 0.2 on each axis, speed 0.04.
                if (target.m_9236_() instanceof ServerLevel world) {
                    world.m_8767_(ParticleTypes.f_123745_,
                            target.m_20185_(),
                            target.m_20186_() + target.m_20206_() / 2.0,
                            target.m_20189_(),
                            6, 0.2, 0.2, 0.2, 0.04);
                }
            }
        }
    }

    /**
     * 服务器世界tick事件 - 处理标记视觉效果
     */
    @SubscribeEvent
    public static void onWorldTick(TickEvent.LevelTickEvent event) {
        // Runs once per level tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        
        // Client levels also fire this event, and only server levels go on.
        if (event.level instanceof ServerLevel world) {
            long gameTime = world.m_46467_();
            
            // 处理恐惧标记的视觉效果（每3tick，使用发包）
            tickFearMarkVisuals(world, gameTime);
        }
    }

    /**
     * 处理恐惧标记视觉效果 - 只在每个拥有者自己的客户端生成粒子
     * 使用发包而非 sendParticles，确保每个玩家只能看到自己创建的标记
     */
    private static void tickFearMarkVisuals(ServerLevel world, long gameTime) {
        // 每3tick执行一次
        if (gameTime % 3 != 0) return;

        // 遍历所有带标记的实体
        for (Entity entity : world.m_8583_()) {
            // Checks every entity in the level; only living entities carrying the mark continue.
            if (entity instanceof LivingEntity target && DivineDogTechnique.hasFearMark(target)) {
                UUID ownerUUID = DivineDogTechnique.getFearMarkOwner(target);
                // A mark with no readable owner is skipped.
                if (ownerUUID == null) continue;

                // The owner is looked up in this level only, so an owner in another level, or
                // offline, receives no particles.
                Player ownerPlayer = world.m_46003_(ownerUUID);
                if (ownerPlayer instanceof ServerPlayer owner) {
                    // 只给拥有者发送粒子包
                    sendFearMarkToPlayer(owner, target, gameTime);
                }
            }
        }
    }

    /**
     * 向拥有者发送恐惧标记粒子 - 位于目标头顶上方
     */
    private static void sendFearMarkToPlayer(ServerPlayer viewer, LivingEntity target, long gameTime) {
        // 目标头顶位置
        double x = target.m_20185_();
        // The base point is 0.4 blocks above the top of the target's bounding box.
        double y = target.m_20186_() + target.m_20206_() + 0.4;
        double z = target.m_20189_();
        

        // The bob adds at most ±0.05 blocks.
        double bob = Math.sin(gameTime * 0.15) * 0.05;
        y += bob;

        // 生成两个粒子作为"眼睛"，调整偏移适应目标大小
        double eyeSpacing = Math.max(0.15, target.m_20205_() * 0.2);
        // Eye spacing is the larger of 0.15 and 20% of the target's width. A width of 0.6 gives
        // 0.12, raised to 0.15, while a width of 1.4 gives 0.28.
        sendParticleToPlayer(viewer, ParticleTypes.f_175834_,
                x - eyeSpacing, y, z, 1, 0, 0, 0, 0);

        sendParticleToPlayer(viewer, ParticleTypes.f_175834_,
                x + eyeSpacing, y, z, 1, 0, 0, 0, 0);
        
        // 每20tick添加一个额外粒子
        if (gameTime % 20 == 0) {
            // Callers only reach here when gameTime is a multiple of 3, so this extra particle
            // appears only when gameTime is a multiple of 60.
            sendParticleToPlayer(viewer, ParticleTypes.f_123746_,
                    x, y - 0.1, z, 1, 0.02, 0.02, 0.02, 0.005);
        }
    }

    /**
     * 辅助方法：向单个玩家发送粒子包
     */
    private static void sendParticleToPlayer(ServerPlayer player, ParticleOptions particle,
                                             double x, double y, double z, int count,
                                             double dx, double dy, double dz, double speed) {
        // The packet is sent only on this player's own connection, which is what keeps the mark
        // private. Offsets and speed are narrowed to float as the packet needs.
        player.f_8906_.m_9829_(
            new ClientboundLevelParticlesPacket(
                particle,
                false,   // 是否强制显示
                x, y, z,
                (float)dx, (float)dy, (float)dz,
                (float)speed,
                count
            )
        );
    }

    /**
     * 处理领域展开期间的光环效果
     */
    private static void tickTotalityAuras(ServerLevel world, long gameTime) {
        // Draws the aura for each player in this level whose totality is reported active.
        for (ServerPlayer player : world.m_6907_()) {
            if (!DivineDogTechnique.isTotalityActive(player)) continue;

            spawnTotalityAura(world, player, gameTime);
        }
    }

    /**
     * 生成领域展开期间的光环效果
     */
    private static void spawnTotalityAura(ServerLevel world, Player player, long gameTime) {
        // The aura is centred on the player's position with no motion offset.
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();

        // 每2tick生成一次粒子
        if (gameTime % 2 == 0) {
            // 1. 围绕玩家旋转的两团粒子
            double angle = (gameTime * 0.2) % (Math.PI * 2);  // 旋转角度
            // The two wisps sit on opposite sides of a circle of radius 0.7, half a turn apart.
            double radius = 0.7;  // 绕玩家旋转的半径

            double wisp1X = x + Math.cos(angle) * radius;
            double wisp1Z = z + Math.sin(angle) * radius;
            double wisp2X = x + Math.cos(angle + Math.PI) * radius;
            double wisp2Z = z + Math.sin(angle + Math.PI) * radius;

            // Y坐标微微浮动
            double wispY = y + 0.8 + Math.sin(gameTime * 0.15) * 0.2;

            world.m_8767_(ParticleTypes.f_123745_,
                    wisp1X, wispY, wisp1Z,
                    1, 0.0, 0.02, 0.0, 0.01);  // 向上飘

            world.m_8767_(ParticleTypes.f_123745_,
                    wisp2X, wispY, wisp2Z,
                    1, 0.0, 0.02, 0.0, 0.01);
        }

        // 2. 散布在脚下周围的粒子
        if (gameTime % 4 == 0) {
            // Foot particles scatter within ±0.4 blocks horizontally, using Math.random rather
            // than the level's random source.
            world.m_8767_(ParticleTypes.f_123762_,
                    x + (Math.random() - 0.5) * 0.8,
                    y + 0.1,
                    z + (Math.random() - 0.5) * 0.8,
                    1, 0.0, 0.02, 0.0, 0.01);
        }

        // 3. 每6tick一次，在玩家身体范围内随机生成
        if (gameTime % 6 == 0) {
            // Body particles are placed within ±0.25 blocks horizontally and from 0 to 1.8 blocks
            // above the feet.
            world.m_8767_(ParticleTypes.f_123746_,
                    x + (Math.random() - 0.5) * 0.5,
                    y + Math.random() * 1.8,
                    z + (Math.random() - 0.5) * 0.5,
                    1, 0.0, 0.05, 0.0, 0.02);
        }

        // 4. 每40tick的爆发效果
        if (gameTime % 40 == 0) {
            // 大范围粒子爆发
            world.m_8767_(ParticleTypes.f_123745_,
                    x,
                    y + 1.0,
                    z,
                    12,  // 更多粒子
                    0.4, 0.5, 0.4,  // 更大范围
                    0.05);

            // The burst also plays a sound at the player's block position; a null player argument
            // means the sound is not excluded for any player.
            world.m_8767_(ParticleTypes.f_123746_,
                    x,
                    y + 1.0,
                    z,
                    6,
                    0.3, 0.3, 0.3,
                    0.03);

            // 音效
            world.m_5594_(null, player.m_20183_(), 
                    SoundEvents.f_11701_,
                    SoundSource.PLAYERS, 0.3f, 0.5f);
        }

        // 5. 眼部粒子（每8tick）
        if (gameTime % 8 == 0) {
            // The eye point is 0.1 below the player's eye height, with ±0.15 horizontal jitter.
            double eyeY = y + player.m_20192_() - 0.1;  // 眼睛高度
            
            world.m_8767_(ParticleTypes.f_123745_,
                    x + (Math.random() - 0.5) * 0.3,
                    eyeY,
                    z + (Math.random() - 0.5) * 0.3,
                    1, 0.0, 0.0, 0.0, 0.01);
        }
    }
}
