/*
 * Shows a polygon outline as particles drawn along the ground, and keeps redrawing it until its
 * time runs out. outlinePolygon draws the outline once; for durations over 20 ticks it also stores
 * a redraw callback in SHOWN, along with the ticks of its next redraw and its end. onServerTick
 * runs each due callback once every 20 ticks and drops it when it reaches its end.
 */
package com.renteren.fenleno.util;

import com.renteren.fenleno.core.DistrictManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fenleno")
public class DebugParticles {
    /** Outlines being shown: each one's redraw, with the server ticks of its next redraw and of its end. */
    private static final Map<Runnable, int[]> SHOWN = new HashMap<>();

    public static void outlinePolygon(ServerLevel lvl, List<DistrictManager.Point> pts, int ticks) {
        if (pts.size() < 2) return;

        // Draw each edge of the closed polygon as a particle line along the ground
        for (int i = 0; i < pts.size(); i++) {
            DistrictManager.Point a = pts.get(i);
            // The modulo wraps the last point back to the first, which closes the shape.
            DistrictManager.Point b = pts.get((i + 1) % pts.size());
            drawLineGround(lvl, a.x(), a.z(), b.x(), b.z());
        }
        // Drawn again every 20 ticks until ticks have passed (onServerTick).
        if (ticks > 20) {
            int now = lvl.m_7654_().m_129921_();
            // For example, 60 ticks requested at server tick 100 stores {120, 160]: redraws run at
            // 120 and 140, and the entry is removed at 160. The redraw passes 0, so it never adds
            // another entry.
            SHOWN.put(() -> outlinePolygon(lvl, pts, 0), new int[] {now + 20, now + ticks});
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        int now = e.getServer().m_129921_();
        for (Iterator<Map.Entry<Runnable, int[]>> it = SHOWN.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Runnable, int[]> shown = it.next();
            int[] at = shown.getValue();
            if (now < at[0]) continue;
            if (at[0] >= at[1]) { it.remove(); continue; }
            shown.getKey().run();
            at[0] += 20;
        }
    }

    private static void drawLineGround(ServerLevel lvl, double x1, double z1, double x2, double z2) {
        // Uses at least 6 segments, otherwise one per 1.5 blocks. A 15-block edge gets 10 segments
        // and 11 points.
        int segs = (int) Math.max(6, Math.hypot(x2 - x1, z2 - z1) / 1.5);
        for (int i = 0; i <= segs; i++) {
            double t = i / (double) segs;
            double x = x1 + (x2 - x1) * t;
            double z = z1 + (z2 - z1) * t;
            int y = lvl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z)) + 1;
            for (int dy = 0; dy < 3; dy++) {
                lvl.m_8767_(ParticleTypes.f_123748_, x, y + dy, z, 1, 0, 0, 0, 0);
            }
        }
    }
}
