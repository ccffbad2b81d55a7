/*
 * Draws, in one light blue colour, a line from the predicted target to the landing point, a flat
 * square marker at the landing point and a box-built standing figure there. It draws only when the
 * local player's registered technique matches CharlesBernardTechnique's id, previewActive is set
 * and the selected slot is the prediction slot. Positions come only from the fields
 * PreviewPosPacket writes, and the shared buffer source is flushed once after all three parts are
 * queued.
 */
package com.renteren.fenleno.techniques.charlesbernard;

import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Prediction 预览渲染：
 * 画线 + 落点框标靶 + 落点"幽灵站姿"（ghost silhouette）
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(
        modid = "fenleno",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT
)
public class CharlesBernardPreviewRenderer {
    // 视觉样式（主色：冰银蓝 + 霜白）
    private static final float R = 0.85f, G = 0.92f, B = 1.0f, A = 0.7f;
    
    /**
     * The event fires for several render stages, and the stage check below keeps drawing to one
     * pass per frame.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return;

        // 仅对绑定了 CharlesBernard 的玩家渲染
        if (mc.f_91073_ == null) return;
        CustomTechnique customTech = CustomTechniqueRegistry.getPlayerTechnique(player);
        // Players with no registered technique, or with a different one, get nothing drawn.
        if (customTech == null || customTech.getTechniqueId() != CharlesBernardTechnique.TECHNIQUE_ID) return;

        // 选中 Prediction 才渲染
        if (!CharlesBernardNetwork.CharlesBernardClientData.previewActive) return;
        // Both conditions must hold, so after a ClearPreviewPacket nothing draws even if the slot
        // still matches.
        if (CharlesBernardNetwork.CharlesBernardClientData.currentSlot != CharlesBernardTechnique.PREDICTION_LOCK_SLOT) return;

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        
        // The target is raised one block; for example, targetY 64 starts the line at 65. destPos
        // keeps its stored height for the marker and figure, and renderLine adds its own 1.0 to
        // the far end.
        Vec3 targetPos = new Vec3(CharlesBernardNetwork.CharlesBernardClientData.targetX, CharlesBernardNetwork.CharlesBernardClientData.targetY + 1.0, CharlesBernardNetwork.CharlesBernardClientData.targetZ);
        Vec3 destPos = new Vec3(CharlesBernardNetwork.CharlesBernardClientData.destX, CharlesBernardNetwork.CharlesBernardClientData.destY, CharlesBernardNetwork.CharlesBernardClientData.destZ);
        
        // 线 + 终点标靶 + 落点幽灵影
        renderLine(pose, buffers, cam, targetPos, destPos, R, G, B, 0.9f);
        renderDestMarker(pose, buffers, cam, destPos);
        renderGhostSilhouette(pose, buffers, cam, destPos);
        // A single flush after all three helpers have queued their vertices into the same buffer
        // source.
        buffers.m_109911_();
    }
    
    private static void renderLine(PoseStack pose, MultiBufferSource buffers, Vec3 cam, Vec3 a, Vec3 b, float r, float g, float blue, float alpha) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110504_());
        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        // The normal is the direction from a to b raised by 1.0. For a=(0,65,0) and b=(3,64,4),
        // the raised end is (3,65,4), the vector is (3,0,4) with length 5, and the normal is
        // (0.6,0,0.8).
        float nx = (float) (b.f_82479_ - a.f_82479_);
        float ny = (float) (b.f_82480_ + 1.0 - a.f_82480_);
        float nz = (float) (b.f_82481_ - a.f_82481_);
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Coincident endpoints would mean dividing by zero and getting NaN, so the normal falls
        // back to straight up.
        if (len > 0.0f) { nx /= len; ny /= len; nz /= len; } else { ny = 1.0f; }
        vc.m_252986_(pose.m_85850_().m_252922_(), (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_85950_(r, g, blue, alpha).m_5601_(nx, ny, nz).m_5752_();
        // This +1.0 must match the one used for ny, so the normal follows the segment actually
        // drawn.
        vc.m_252986_(pose.m_85850_().m_252922_(), (float) b.f_82479_, (float) (b.f_82480_ + 1.0), (float) b.f_82481_).m_85950_(r, g, blue, alpha).m_5601_(nx, ny, nz).m_5752_();
        pose.m_85849_();
    }
    
    private static void renderDestMarker(PoseStack pose, MultiBufferSource buffers, Vec3 cam, Vec3 dest) {
        // 低矮框（贴地标靶）
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110504_());
        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        // A 0.7 by 0.7 square, only 0.02 thick, lying between 0.02 and 0.04 above the destination
        // height so it sits just over the surface.
        AABB box = new AABB(
                dest.f_82479_ - 0.35, dest.f_82480_ + 0.02, dest.f_82481_ - 0.35,
                dest.f_82479_ + 0.35, dest.f_82480_ + 0.04, dest.f_82481_ + 0.35
        );
        LevelRenderer.m_109646_(pose, vc, box, R, G, B, 0.95f);
        pose.m_85849_();
    }

    // 绘制清晰的"幽灵站姿"轮廓：躯干(长立方)+头(立方)+四肢(细长)
    private static void renderGhostSilhouette(PoseStack pose, MultiBufferSource buffers, Vec3 cam, Vec3 dest) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110504_());
        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        // Legs span 0.05–0.60, the torso 0.60–1.40 and the head 1.42–1.78 above dest, with the
        // arms reaching ±0.34 on x. Every box is aligned to the world axes, so the figure always
        // faces the same way.
        double x = dest.f_82479_, y = dest.f_82480_, z = dest.f_82481_;
        // 躯干
        renderBox(pose, vc, new AABB(x - 0.20, y + 0.60, z - 0.10, x + 0.20, y + 1.40, z + 0.10), R, G, B, A);
        // 头
        renderBox(pose, vc, new AABB(x - 0.18, y + 1.42, z - 0.18, x + 0.18, y + 1.78, z + 0.18), R, G, B, A);
        // 手
        renderBox(pose, vc, new AABB(x - 0.34, y + 0.75, z - 0.08, x - 0.22, y + 1.35, z + 0.08), R, G, B, A);
        renderBox(pose, vc, new AABB(x + 0.22, y + 0.75, z - 0.08, x + 0.34, y + 1.35, z + 0.08), R, G, B, A);
        // 腿
        renderBox(pose, vc, new AABB(x - 0.16, y + 0.05, z - 0.08, x - 0.02, y + 0.60, z + 0.08), R, G, B, A);
        renderBox(pose, vc, new AABB(x + 0.02, y + 0.05, z - 0.08, x + 0.16, y + 0.60, z + 0.08), R, G, B, A);
        pose.m_85849_();
    }

    /**
     * Passes through unchanged, so every silhouette part uses the same box call and colour
     * arguments.
     */
    private static void renderBox(PoseStack pose, VertexConsumer vc, AABB box, float r, float g, float b, float a) {
        LevelRenderer.m_109646_(pose, vc, box, r, g, b, a);
    }
}
