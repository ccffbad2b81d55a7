/*
 * Adjusts the fog color and draws HUD tints on the client, based on the weather profile that
 * ClientInit reports as active. Each profile id is looked up in the static STYLES table. Unknown
 * ids fall back to the all-zero "clear" style, so tint and fog push then do nothing.
 * onComputeFogColor and onGuiPost both scale their strength by indoorFactor, each with its own
 * floor. The network helpers only fill or query ClientInit's shared profile map and active id,
 * which both event handlers read on their next call.
 */
package com.renteren.fenleno.client;

import com.renteren.fenleno.net.CDNetwork;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only atmosphere effects.
 *
 * - Pushes the fog color toward the active weather profile's fog tint
 * - Draws HUD overlay tints (top/bottom fades) per profile plus a lightning flash
 * - Both effects are weakened when the player is indoors
 */
@Mod.EventBusSubscriber(modid = "fenleno", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AtmosphereClient {

    /**
     * Only static members are used; the private constructor keeps instances from being made.
     */
    private AtmosphereClient() {}

    // ===== Profile tuning =====
    private static final Map<String, Style> STYLES = new HashMap<>();

    static {
        // Format: argb, overlayAlpha, overlayTop, overlayBottom, fogPush
        STYLES.put("clear",            new Style(argb(0, 255, 255, 255), 0.00f, 0.00f, 0.00f, 0.000f));
        STYLES.put("mist",             new Style(argb(51, 216, 228, 242), 0.10f, 0.18f, 0.22f, 0.080f));
        STYLES.put("fog",              new Style(argb(68, 197, 209, 224), 0.12f, 0.20f, 0.24f, 0.120f));
        STYLES.put("heavyfog",         new Style(argb(85, 181, 190, 204), 0.14f, 0.22f, 0.28f, 0.160f));

        STYLES.put("overcast_dark",    new Style(argb(68, 107, 122, 144), 0.14f, 0.18f, 0.22f, 0.180f));
        STYLES.put("overcast_rain",    new Style(argb(64, 159, 167, 179), 0.16f, 0.18f, 0.24f, 0.160f));
        STYLES.put("storm",            new Style(argb(68, 106, 111, 122), 0.18f, 0.20f, 0.26f, 0.220f));
        STYLES.put("neon_rain",        new Style(argb(64,  57, 210, 255), 0.12f, 0.16f, 0.20f, 0.140f));
        STYLES.put("midnight_rain",    new Style(argb(64,  18,  18,  24), 0.16f, 0.22f, 0.26f, 0.160f));
        STYLES.put("blizzard",         new Style(argb(64, 239, 246, 255), 0.18f, 0.22f, 0.30f, 0.180f));

        STYLES.put("sandstorm",        new Style(argb(64, 224, 192, 118), 0.18f, 0.22f, 0.28f, 0.180f));
        STYLES.put("ashfall",          new Style(argb(68, 200, 194, 190), 0.16f, 0.20f, 0.26f, 0.160f));

        STYLES.put("amber_dusk",       new Style(argb(64, 255, 196, 134), 0.16f, 0.18f, 0.24f, 0.160f));
        STYLES.put("cursed_veil",      new Style(argb(64, 160,  96, 200), 0.14f, 0.20f, 0.26f, 0.160f));
        STYLES.put("dark_city",        new Style(argb(64,  34,  59,  92), 0.18f, 0.22f, 0.28f, 0.220f));
        STYLES.put("aurora_night",     new Style(argb(64,  66, 166, 227), 0.14f, 0.18f, 0.22f, 0.140f));
        STYLES.put("blood_mist",       new Style(argb(64, 160,  58,  58), 0.16f, 0.20f, 0.26f, 0.180f));
        STYLES.put("eclipse",          new Style(argb(64,  36,  36,  44), 0.18f, 0.22f, 0.28f, 0.220f));
        STYLES.put("polar_whiteout",   new Style(argb(64, 238, 243, 255), 0.20f, 0.24f, 0.32f, 0.220f));
        STYLES.put("urban_smog",       new Style(argb(64, 166, 166, 160), 0.14f, 0.20f, 0.24f, 0.140f));
        STYLES.put("desert_mirage",    new Style(argb(64, 240, 216, 170), 0.14f, 0.18f, 0.22f, 0.140f));
        STYLES.put("abyssal_depths",   new Style(argb(64,  28,  41,  56), 0.18f, 0.22f, 0.28f, 0.200f));
    }

    /**
     * overlayHeightTop and overlayHeightBottom are fractions of screen height, limited to at most
     * 0.5 when drawn. fogPushFar is the weight used when blending the fog color, before indoor
     * scaling.
     */
    private record Style(int tintARGB, float overlayAlpha, float overlayHeightTop, float overlayHeightBottom, float fogPushFar) {}

    // ===== Fog adjust =====
    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor e) {
        ClientInit.WeatherProfile prof = ClientInit.getActiveProfile();
        if (prof == null) return;

        // An id missing from STYLES, such as one the server sends but this table does not tune,
        // uses "clear". Its zero fogPushFar ends the handler on the next check.
        Style style = STYLES.getOrDefault(prof.id(), STYLES.get("clear"));
        if (style.fogPushFar <= 0.0001f) return;

        // Outdoors the push equals fogPushFar. Under cover it shrinks but never drops below 60%,
        // so storm's 0.22 becomes 0.22 * 0.6 = 0.132 at the floor.
        float indoor = indoorFactor(0.60f);
        float push = style.fogPushFar * indoor;

        // push is the weight handed to m_14179_, together with the event's current channel and the
        // profile's fog channel. Each channel is computed separately and written back below.
        float r = Mth.m_14179_(push, e.getRed(),   prof.fogR());
        float g = Mth.m_14179_(push, e.getGreen(), prof.fogG());
        float b = Mth.m_14179_(push, e.getBlue(),  prof.fogB());

        e.setRed(r);
        e.setGreen(g);
        e.setBlue(b);
    }

    // ===== HUD overlay =====
    @SubscribeEvent
    public static void onGuiPost(RenderGuiEvent.Post e) {
        // Returns early unless both Minecraft fields are present.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        ClientInit.WeatherProfile prof = ClientInit.getActiveProfile();
        if (prof == null) return;

        GuiGraphics g = e.getGuiGraphics();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();

        // The same fallback to "clear" applies here, so unknown ids draw no tint bands, but the
        // lightning flash below still runs.
        Style style = STYLES.getOrDefault(prof.id(), STYLES.get("clear"));

        // Soft gradient overlays to suggest atmosphere without obstructing UI
        if (style.overlayAlpha > 0.0001f) {
            // The overlay uses a floor of 0.65. Storm at full strength gives 0.18 * 1.0 = 0.18,
            // which clampToByte turns into round(45.9) = 46 as the alpha byte.
            float indoor = indoorFactor(0.65f);
            float alpha = style.overlayAlpha * indoor;
            // Below 0.01 the alpha byte would round to at most 3, so drawing is skipped.
            if (alpha > 0.01f) {
                // Both colors keep the style's RGB. withAlpha replaces only the top byte, so tintB
                // is the same hue with alpha 0.
                int tintA = withAlpha(style.tintARGB, clampToByte(alpha));
                int tintB = withAlpha(style.tintARGB, 0);

                // The height fraction is limited to 0..0.5 before scaling, so each band covers at
                // most half the screen. For example, fog's top value of 0.20 with h = 480 gives
                // 96.
                int topH = (int)(h * Mth.m_14036_(style.overlayHeightTop, 0f, 0.5f));
                if (topH > 0) g.m_280024_(0, 0, w, topH, tintA, tintB);

                int botH = (int)(h * Mth.m_14036_(style.overlayHeightBottom, 0f, 0.5f));
                // The bottom band spans h - botH to h and passes the two colors in reverse order,
                // mirroring the top band.
                if (botH > 0) g.m_280024_(0, h - botH, w, h, tintB, tintA);
            }
        }

        // Quick flash for lightning feedback
        float flash = ClientInit.getLightningFlashAlpha();
        // flash is read from ClientInit every frame and used as the alpha of a full-screen white
        // fill. For example, 0.5 gives byte 128, and values above 1 clamp to 255.
        if (flash > 0.001f) {
            int white = withAlpha(argb(255, 255, 255, 255), clampToByte(flash));
            g.m_280509_(0, 0, w, h, white);
        }
    }

    // ===== Network helpers =====

    /** Replaces the client's profile set with the one sent by the server. */
    public static void consumeServerProfiles(List<CDNetwork.ProfileEntry> profiles) {
        // Clearing first means ids absent from the new list are dropped. An empty list leaves no
        // profiles, and a repeated id keeps its last entry.
        ClientInit.PROFILES.clear();
        for (CDNetwork.ProfileEntry p : profiles) {
            ClientInit.PROFILES.put(p.id(),
                    new ClientInit.WeatherProfile(
                            p.id(),
                            p.rain(),
                            p.thunder(),
                            p.fogR(),
                            p.fogG(),
                            p.fogB(),
                            p.fogStart(),
                            p.fogEnd(),
                            p.lightningRatePerMin(),
                            p.precip(),
                            p.density(),
                            p.transitionTicks(),
                            p.underCoverFactor()
                    )
            );
        }
    }

    /** Server tells us which profile id became active. */
    public static void setActiveProfileFromServer(String id) {
        ClientInit.setActiveProfileFromServer(id);
    }

    /**
     * A public pass-through, so other code can query ClientInit's active profile through this
     * class.
     */
    public static ClientInit.WeatherProfile getActiveProfile() {
        return ClientInit.getActiveProfile();
    }

    // ===== Helpers =====

    /** Returns a factor in [minFactor..1]; 1 when the sky is visible, lower indoors depending on sky light. */
    private static float indoorFactor(float minFactor) {
        Minecraft mc = Minecraft.m_91087_();
        // With nothing to sample, both effects run at full strength.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return 1.0f;

        ClientLevel lvl = mc.f_91073_;
        BlockPos eye = BlockPos.m_274561_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20188_(), mc.f_91074_.m_20189_());
        boolean canSeeSky = lvl.m_45527_(eye);
        int sky = lvl.m_45517_(LightLayer.SKY, eye);
        float skyNorm = Mth.m_14036_(sky / 15f, 0f, 1f);
        // Seeing the sky gives 1. Otherwise sky light 0..15 maps onto 0.5..1, so sky light 6 gives
        // 0.5 + 0.5 * 0.4 = 0.7.
        float f = canSeeSky ? 1.0f : 0.5f + 0.5f * skyNorm;
        // Math.max lifts the result to minFactor, so with 0.65 a fully dark room (0.5) still
        // yields 0.65.
        return Mth.m_14036_(Math.max(f, minFactor), minFactor, 1.0f);
    }

    private static int argb(int a, int r, int g, int b) {
        // Each component is masked to 8 bits before shifting, so a value outside 0..255 keeps only
        // its low byte.
        return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    private static int withAlpha(int argb, int alphaByte) {
        return (argb & 0x00FFFFFF) | ((alphaByte & 0xFF) << 24);
    }

    private static int clampToByte(float f01) {
        // Rounds f01 * 255 and passes the result to m_14045_ with bounds 0 and 255. For example,
        // 0.18 becomes 46.
        return Mth.m_14045_(Math.round(f01 * 255f), 0, 255);
    }
}
