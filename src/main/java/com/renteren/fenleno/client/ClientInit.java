/*
 * Drives client-side weather and district presentation. Server packets pick a weather profile by
 * id and trigger district-entry effects, and Forge event handlers turn the shared static state
 * into fog, a GUI banner, a looping ambient sound, lightning flashes with delayed thunder, and
 * precipitation particles. setActiveProfileFromServer records the old and new profile ids and
 * restarts a fade. clientTick advances that fade once per tick, blending fog color and distances
 * that the two fog handlers apply. onEnterDistrictFx fills the banner fields that onRenderGui
 * reads and queues an ambient loop, which clientTick starts only after the previous loop has fully
 * faded and the delay has run out.
 */
package com.renteren.fenleno.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ClientInit {

    /* ==================== Data classes ==================== */
    public static void init() { /* no-op */ }

    /**
     * One weather look. Fog color and distances are blended between two profiles during a fade,
     * and precip picks a particle shape unless it is "none" or "rain". An underCoverFactor of 0
     * skips the cover check entirely rather than zeroing density.
     */
    public record WeatherProfile(
            String id,
            boolean rain, boolean thunder,
            float fogR, float fogG, float fogB,
            float fogStart, float fogEnd,                 // NaN = leave fog distance alone
            float lightningRatePerMin,                    // 0 disables
            String precip,                                // "none","rain","snow","ash","sand"
            float density,                                // particle density scale
            int transitionTicks,                          // fade time
            float underCoverFactor                        // multiply density if the sky is not visible overhead
    ) {}

    /* ==================== State ==================== */

    public static final Map<String, WeatherProfile> PROFILES = new ConcurrentHashMap<>();

    // weather fade + profile state
    private static String currentProfileId = "clear";
    /**
     * The profile being faded away from. clientTick sets it equal to currentProfileId once the
     * fade completes, and onComputeFogColor stays out of the way only when both ids are "clear".
     */
    private static String prevProfileId = "clear";
    /**
     * These start equal, so t is already 1 on the first tick and nothing fades before the first
     * profile packet.
     */
    private static int transitionTicks = 40;
    private static int transitionProgress = 40;

    /**
     * Blended fog color, recomputed each tick in clientTick and applied by onComputeFogColor.
     */
    private static float fogR = 1f, fogG = 1f, fogB = 1f;
    /**
     * NaN makes onRenderFog leave the event's distances as they are.
     */
    private static float fogStart = Float.NaN, fogEnd = Float.NaN;

    // banner 
    private static String bannerTitle = "";
    private static String bannerSubtitle = "";
    private static String bannerStyle = "cinematic"; // banner | cinematic | hud
    /**
     * Remaining banner ticks. It is counted down once per client tick even with no player present,
     * and onRenderGui derives elapsed time as the total minus this value.
     */
    private static int bannerTicks = 0;
    private static int bannerFadeIn = 5;
    private static int bannerStay = 60;
    private static int bannerFadeOut = 10;

    // ambient loop
    private static String currentAmbientId = "";
    /**
     * Holds the playing loop until it reports finished. A new loop only starts while this is null,
     * which makes the old loop's fade-out always end before the next loop begins.
     */
    private static SoundInstance currentAmbientInstance = null;

    // ambient timing
    private static int ticks = 0;
    /**
     * -1 means no start is pending; otherwise it is the ticks value at or after which clientTick
     * may start currentAmbientId.
     */
    private static int nextAmbientTick = -1;
    private static final int AMBIENT_MIN_DELAY = 60;   // wait at least this many ticks before (re)starting the loop
    private static final int AMBIENT_MAX_EXTRA = 60;   // …plus up to this extra for variety

    // lightning
    private static int nextLightningTick = -1;
    /**
     * Counts down from 10 plus a random draw; the flash alpha is this count over 15, times
     * lightningFlashMaxAlpha.
     */
    private static int lightningFlashTicks = 0;
    private static float lightningFlashMaxAlpha = 0.55f;
    private static float lightningFlashAlpha = 0f;
    private static int pendingThunderDelay = -1; // -1 = none scheduled
    /**
     * Strike position captured when the flash begins, so the delayed thunder plays from that spot.
     */
    private static double thunderX = 0, thunderY = 0, thunderZ = 0;

    /* ==================== Query helpers ==================== */

    public static WeatherProfile getActiveProfile() {
        // Falls back to a fresh clear profile (no rain, white fog, NaN distances, no lightning,
        // 40-tick fade) when currentProfileId has no entry, so callers never get null.
        return PROFILES.getOrDefault(currentProfileId, new WeatherProfile(
                "clear", false, false,
                1f, 1f, 1f,
                Float.NaN, Float.NaN,
                0f, "none", 0f, 40, 0.4f
        ));
    }
    public static float getLightningFlashAlpha() { return lightningFlashAlpha; }

    /* ================== From network packets ================== */

    public static void setActiveProfileFromServer(String id) {
        // Whatever was current becomes the source of the new fade.
        prevProfileId = currentProfileId;
        currentProfileId = id;

        WeatherProfile p = getActiveProfile();
        // The fade length comes from the new profile, at least 1 tick. For example, 40 gives t =
        // 1/40 after the first clientTick and t = 1 after the fortieth.
        transitionTicks = Math.max(1, p.transitionTicks());
        transitionProgress = 0;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            // Restarts the ambient delay, pushing back a pending loop start; this is skipped when
            // f_91073_ is null.
            nextAmbientTick = ticks + AMBIENT_MIN_DELAY + mc.f_91073_.f_46441_.m_188503_(AMBIENT_MAX_EXTRA);
        }
        // Rescheduled against the new profile's rate at once; a rate of 0 clears any pending
        // strike.
        scheduleNextLightning();
    }

    /**
     * Banner fields are always written, while the stinger plays only when f_91074_ is non-null.
     * fadeIn, stay and fadeOut are stored as given, and onRenderGui guards against totals of zero
     * or less.
     */
    public static void onEnterDistrictFx(String title, String subtitle,
                                         String displayStyle, String stingerSoundId,
                                         String ambientLoop, int fadeIn, int stay, int fadeOut) {
        // banner
        bannerTitle    = title == null ? "" : title;
        bannerSubtitle = subtitle == null ? "" : subtitle;
        // Lower-cased here; only "banner" selects the top bar, and any other style gets the crest
        // strip.
        bannerStyle    = (displayStyle == null || displayStyle.isEmpty()) ? "cinematic" : displayStyle.toLowerCase();
        bannerFadeIn   = fadeIn;
        bannerStay     = stay;
        bannerFadeOut  = fadeOut;
        // Total lifetime in client ticks; for example, 5 + 60 + 10 gives 75.
        bannerTicks    = (fadeIn + stay + fadeOut);

        Minecraft mc = Minecraft.m_91087_();

        // stinger
        if (stingerSoundId != null && !stingerSoundId.isEmpty() && mc.f_91074_ != null) {
            // ResourceLocation.parse puts a bare id in the minecraft namespace, unlike
            // resolveSoundId, which tries fenleno first.
            ResourceLocation rl = ResourceLocation.parse(stingerSoundId);
            SoundEvent se = ForgeRegistries.SOUND_EVENTS.getValue(rl);
            if (se != null) {
                // A registered event plays through m_119745_. Otherwise the else branch builds an
                // instance from the raw id with no attenuation, at the origin, with the relative
                // flag set.
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119745_(se));
            } else {
                // Fallback: try to play by raw id so playable even if event isn't registered
                mc.m_91106_().m_120367_(new SimpleSoundInstance(
                        rl, SoundSource.MUSIC, 1.0f, 1.0f,
                        mc.f_91073_ != null ? mc.f_91073_.f_46441_ : mc.f_91074_.m_217043_(),
                        false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true
                ));
            }
        }

        // ambient loop: fade out the current one, the new one starts after a delay
        if (ambientLoop != null && !ambientLoop.isEmpty()) {
            // The id is set before the stop request, so when the old loop's fade-out ends, the
            // slot-clear branch in clientTick reschedules this new id. Entering with the same id
            // still fades out and restarts the loop.
            currentAmbientId = ambientLoop;
            if (currentAmbientInstance != null) requestStopCurrentAmbient();
            if (mc.f_91073_ != null) {
                // This delay is only a lower bound. The start also waits for
                // currentAmbientInstance to become null, and clearing that slot recomputes the
                // delay from that tick.
                nextAmbientTick = ticks + AMBIENT_MIN_DELAY + mc.f_91073_.f_46441_.m_188503_(AMBIENT_MAX_EXTRA);
            }
        } else {
            // An empty id plus -1 means nothing restarts after the stop, even when the old loop's
            // slot is cleared later.
            currentAmbientId = "";
            nextAmbientTick = -1;
            requestStopCurrentAmbient();
        }
    }

    /* ================== Ambient management ================== */

    private static void requestStopCurrentAmbient() {
        // A FadingLoopSound stays in currentAmbientInstance while it fades, and clientTick clears
        // it afterwards. Any other instance is stopped and released at once.
        if (currentAmbientInstance == null) return;
        if (currentAmbientInstance instanceof FadingLoopSound fls) {
            // requestStop ignores repeat calls, so a second request does not restart the fade-out.
            fls.requestStop(); 
        } else {
            Minecraft.m_91087_().m_91106_().m_120399_(currentAmbientInstance);
            currentAmbientInstance = null;
        }
    }

    /** Resolve raw sound id string into a ResourceLocation.
     *  Bare names resolve to fenleno: if that sound is known, otherwise to minecraft:,
     *  while explicit namespaces like minecraft: are parsed as given.
     */
    private static ResourceLocation resolveSoundId(String raw) {
        if (raw == null) return null;
        raw = raw.trim();
        if (raw.isEmpty()) return null;

        Minecraft mc = Minecraft.m_91087_();

        // Any colon counts as a namespace, so such ids skip the fenleno lookup.
        if (raw.indexOf(':') >= 0) {
            return ResourceLocation.m_135820_(raw);
        }

        ResourceLocation modRL = new ResourceLocation("fenleno", raw);
        try {
            // A lookup that throws is treated like an unknown sound and falls through to the
            // minecraft namespace.
            if (mc.m_91106_().m_120384_(modRL) != null) return modRL;
        } catch (Throwable ignored) {}

        return new ResourceLocation("minecraft", raw);
    }

    /* ================== Fog ================== */

    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor e) {
        // Clear weather, also before any profile arrives, leaves the vanilla fog color alone.
        if ("clear".equals(currentProfileId) && "clear".equals(prevProfileId)) return;
        // Also reached during a fade back to clear, so the color blends out before the vanilla
        // color takes over once both ids are clear.
        e.setRed(fogR);
        e.setGreen(fogG);
        e.setBlue(fogB);
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog e) {
        // whiteout and blackout get fixed bounds: near is at least 8, far is at most 72, and far
        // is raised to keep a span of 48. For example, near 2 and far 200 give 8 and 72; near 40
        // and far 72 give 40 and 88.
        if ("whiteout".equals(currentProfileId) || "blackout".equals(currentProfileId)) {
            float near = Math.max(8f, e.getNearPlaneDistance());
            float far  = Math.min(72f, e.getFarPlaneDistance());
            if (far - near < 48f) far = near + 48f;
            e.setNearPlaneDistance(near);
            e.setFarPlaneDistance(far);
        }

        // When both profile distances are numbers, they override the clamp above. near is at least
        // 1 and far at least near + 4; for example, start 0.5 and end 3 give 1 and 5.
        if (Float.isNaN(fogStart) || Float.isNaN(fogEnd)) return;
        float near = Math.max(1f, fogStart);
        float far  = Math.max(near + 4f, fogEnd);
        e.setNearPlaneDistance(near);
        e.setFarPlaneDistance(far);
    }

    /* ================== Forge events ================== */

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post e) {
        // Zero remaining ticks means no banner. The Post event runs after the vanilla GUI has
        // drawn, so the banner sits on top.
        if (bannerTicks <= 0) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The handler returns only when both title and subtitle are empty; a subtitle alone still
        // shows.
        if (bannerTitle == null || bannerTitle.isEmpty()) {
            if (bannerSubtitle == null || bannerSubtitle.isEmpty()) return;
        }

        GuiGraphics gg = e.getGuiGraphics();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();

        int total = bannerFadeIn + bannerStay + bannerFadeOut;
        // Guards the divisions below when all three durations add up to zero or less.
        if (total <= 0) return;

        // Alpha steps once per tick. With 5/60/10, elapsed 2 gives 0.4, elapsed 5 through 65 gives
        // 1, and elapsed 70 gives 0.5.
        int elapsed = total - bannerTicks;
        float alpha;
        if (elapsed < bannerFadeIn) {
            alpha = bannerFadeIn <= 0 ? 1f : (elapsed / (float) bannerFadeIn);
        } else if (elapsed > bannerFadeIn + bannerStay) {
            int out = elapsed - (bannerFadeIn + bannerStay);
            alpha = bannerFadeOut <= 0 ? 0f : (1f - out / (float) bannerFadeOut);
        } else {
            alpha = 1f;
        }
        // The clamp covers negative durations and an elapsed value past the total.
        alpha = Math.max(0f, Math.min(1f, alpha));
        if (alpha <= 0f) return;

        // Normalized again in case bannerStyle was set elsewhere; any style but "banner" gets the
        // crest strip.
        final String style = (bannerStyle == null || bannerStyle.isEmpty()) ? "cinematic" : bannerStyle.toLowerCase();

        switch (style) {
            case "banner" -> renderTopBanner(mc, gg, w, h, alpha);
            default        -> renderCrestStrip(mc, gg, w, h, alpha);
        }
    }

    /**
     * A single bar at y 6, at least 180 wide (or the wider text plus 14 per side) and 22 high, or
     * 32 with a subtitle. Colors put the alpha-scaled value in the top byte; for example, alpha
     * 0.5 gives a background alpha of 80 out of 255.
     */
    private static void renderTopBanner(Minecraft mc, GuiGraphics gg, int w, int h, float alpha) {
        int titleWidth   = mc.f_91062_.m_92895_(bannerTitle);
        int subWidth = bannerSubtitle.isEmpty() ? 0 : mc.f_91062_.m_92895_(bannerSubtitle);
        int contentWidth = Math.max(titleWidth, subWidth);

        int padX = 14;
        int barW = Math.max(180, contentWidth + padX * 2);
        int barH = bannerSubtitle.isEmpty() ? 22 : 32;
        int x = (w - barW) / 2;
        int y = 6;

        gg.m_280509_(x, y, x + barW, y + barH, (int)(160 * alpha) << 24 | 0x000000);
        gg.m_280509_(x, y, x + barW, y + 1, (int)(200 * alpha) << 24 | 0xFFCC33);

        // Both lines are placed at x = w / 2, with the subtitle one font line height plus 2 below
        // the title.
        gg.m_280137_(mc.f_91062_, bannerTitle, w / 2, y + 5, (int)(255 * alpha) << 24 | 0xFFFFFF);
        if (!bannerSubtitle.isEmpty()) {
            gg.m_280137_(mc.f_91062_, bannerSubtitle, w / 2, y + 5 + mc.f_91062_.f_92710_ + 2, (int)(220 * alpha) << 24 | 0xCCCCCC);
        }
    }

    /**
     * Card layout: the subtitle is split into a tagline and an owner line, and the owner line
     * picks a faction type that sets the accent color and crest. Height grows by one line for each
     * non-empty text, and the whole card slides with alpha.
     */
    private static void renderCrestStrip(Minecraft mc, GuiGraphics gg, int w, int h, float alpha) {
        String rawSub    = bannerSubtitle == null ? "" : bannerSubtitle;
        String tagline   = "";
        String ownerLineRaw = "";

        if (!rawSub.isEmpty()) {
            // Splits on the first two-spaces, bullet, two-spaces separator only. For example,
            // "Quiet streets  •  Owner: sorcerers - contested" gives tagline "Quiet streets" and
            // owner line "Owner: sorcerers - contested". Without the separator, the text counts as
            // an owner line only if it contains owner: in any case.
            String[] parts = rawSub.split("  •  ", 2);
            if (parts.length == 2) {
                tagline        = parts[0];
                ownerLineRaw   = parts[1];
            } else {
                String lower = rawSub.toLowerCase();
                if (lower.contains("owner:")) {
                    ownerLineRaw = rawSub;
                } else {
                    tagline = rawSub;
                }
            }
        }

        String displayOwnerLine = prettifyOwnerLine(ownerLineRaw);
        int factionType = getFactionType(ownerLineRaw);

        // Owner color accent
        final int ownerBaseRGB;
        // The & 0xFFFFFF masks keep each accent at 24 bits so the alpha byte can be OR-ed above
        // it.
        switch (factionType) {
            case 1: ownerBaseRGB = 0x3FD5E3 & 0xFFFFFF; break; // Sorcerer teal-ish
            case 2: ownerBaseRGB = 0xE13A3A & 0xFFFFFF; break; // Curse red
            case 3: ownerBaseRGB = 0xF6C945 & 0xFFFFFF; break; // Curse Users gold
            default: ownerBaseRGB = 0xAAAAAA & 0xFFFFFF; break; // Neutral-ish
        }

        int titleWidth   = mc.f_91062_.m_92895_(bannerTitle);
        int taglineWidth = tagline.isEmpty() ? 0 : mc.f_91062_.m_92895_(tagline);
        int ownerWidth   = displayOwnerLine.isEmpty() ? 0 : mc.f_91062_.m_92895_(displayOwnerLine);
        int maxTextWidth = Math.max(titleWidth, Math.max(taglineWidth, ownerWidth));

        int paddingX = 12;
        int paddingY = 5;
        int crestWidth = 14;

        // Starts at 1 for the fixed DISTRICT label.
        int lines = 1; 
        if (!bannerTitle.isEmpty()) lines++;
        if (!tagline.isEmpty())     lines++;
        if (!displayOwnerLine.isEmpty()) lines++;

        int lineHeight = mc.f_91062_.f_92710_ + 1;
        // With a font height of 9 and a title, tagline and owner line: lineHeight is 10, lines is
        // 4, and cardH is 10 + 40 + 2 = 52. The extra 2 covers the one-pixel gap added after the
        // title.
        int cardH = paddingY * 2 + lines * lineHeight + 2;
        // At least 220 wide, otherwise the text plus padding on both sides plus the crest column.
        int cardW = Math.max(220, maxTextWidth + paddingX * 2 + crestWidth);

        int baseY = 10;
        // The offset shrinks as alpha rises: alpha 0 draws the card at y 0, alpha 0.5 at y 5, and
        // alpha 1 at y 10.
        int slideOffset = (int)((1f - alpha) * 10f);
        int cardY = baseY - slideOffset;
        int cardX = (w - cardW) / 2;

        // Background
        gg.m_280509_(cardX, cardY, cardX + cardW, cardY + cardH,
                (int)(200 * alpha) << 24 | 0x000000);

        // Top accent
        gg.m_280509_(cardX, cardY, cardX + cardW, cardY + 1,
                (int)(255 * alpha) << 24 | ownerBaseRGB);
        gg.m_280509_(cardX, cardY + 1, cardX + cardW, cardY + 2,
                (int)(170 * alpha) << 24 | ownerBaseRGB);

        // Bottom thin line
        gg.m_280509_(cardX, cardY + cardH - 2, cardX + cardW, cardY + cardH - 1,
                (int)(170 * alpha) << 24 | ownerBaseRGB);

        // Side faction crest icon
        int crestX = cardX + 3;
        // The crest is inset 4 px at top and bottom, so its height tracks the card height.
        int crestTop = cardY + 4;
        int crestBottom = cardY + cardH - 4;
        drawCrest(gg, factionType, ownerBaseRGB, alpha, crestX, crestTop, crestBottom);

        // Text area
        int textAreaX = cardX + crestWidth + paddingX;
        // textCenterX is the midpoint of the strip between the crest column and the right padding,
        // which works out to 7 px right of the card's own midpoint.
        int textAreaW = cardW - crestWidth - paddingX * 2;
        int textCenterX = textAreaX + textAreaW / 2;
        int textY = cardY + paddingY;

        // "DISTRICT" label
        gg.m_280137_(mc.f_91062_, "DISTRICT", textCenterX, textY,
                (int)(210 * alpha) << 24 | 0xBBBBBB);
        textY += lineHeight;

        // Title
        if (!bannerTitle.isEmpty()) {
            gg.m_280137_(mc.f_91062_, bannerTitle, textCenterX, textY,
                    (int)(255 * alpha) << 24 | 0xFFFFFF);
            textY += lineHeight + 1;
        }

        // Tagline
        if (!tagline.isEmpty()) {
            gg.m_280137_(mc.f_91062_, tagline, textCenterX, textY,
                    (int)(235 * alpha) << 24 | 0xDDDDDD);
            textY += lineHeight;
        }

        // Owner line
        if (!displayOwnerLine.isEmpty()) {
            gg.m_280137_(mc.f_91062_, displayOwnerLine, textCenterX, textY,
                    (int)(255 * alpha) << 24 | ownerBaseRGB);
        }
    }

    /**
     * Shapes stay within 8 px of crestX, inside the 14 px crest column. Main parts use alpha 255
     * scaled and soft parts 180, while the grey pieces use 220 with a fixed grey whatever the
     * faction color.
     */
    private static void drawCrest(GuiGraphics gg, int factionType, int ownerBaseRGB, float alpha,
                                  int crestX, int crestTop, int crestBottom) {
        int colorMain    = (int)(255 * alpha) << 24 | ownerBaseRGB;
        int colorSoft    = (int)(180 * alpha) << 24 | ownerBaseRGB;

        // midY is used only by the Curse Users cross bar.
        int midY = (crestTop + crestBottom) / 2;

        switch (factionType) {
            case 1: { // Sorcerer – staff-like emblem
                gg.m_280509_(crestX + 2, crestTop, crestX + 4, crestBottom, colorMain);
                gg.m_280509_(crestX + 1, crestTop + 3, crestX + 5, crestTop + 4, colorSoft);
                break;
            }
            case 2: { // Curses – top and bottom bars
                gg.m_280509_(crestX, crestTop, crestX + 6, crestTop + 3, colorMain);
                gg.m_280509_(crestX, crestBottom - 3, crestX + 6, crestBottom, colorMain);
                break;
            }
            case 3: { // Curse Users – cross-like emblem (slightly different tint)
                int neutralGrey = 0xAAAAAA;
                int greyColor = (int)(alpha * 220) << 24 | neutralGrey;
                gg.m_280509_(crestX + 3, crestTop, crestX + 5, crestBottom, colorMain);
                gg.m_280509_(crestX + 1, midY - 1, crestX + 7, midY + 1, greyColor);
                break;
            }
            case 0:
            default: { // Neutral – simple neutral bar
                int neutralGrey = 0xAAAAAA;
                int greyColor = (int)(alpha * 220) << 24 | neutralGrey;
                gg.m_280509_(crestX + 2, crestTop, crestX + 4, crestBottom, greyColor);
                break;
            }
        }
    }

    /**
     * The order matters: "curse users" also contains "curse ", so testing "curse user" first keeps
     * Curse Users from being classed as Curses. For example, "Owner: curse_users" becomes "owner:
     * curse users" and gives 3, while "Owner: Curses" gives 2.
     */
    private static int getFactionType(String ownerLineRaw) {
        if (ownerLineRaw == null || ownerLineRaw.isEmpty()) return 0;
        String s = ownerLineRaw.replace('_', ' ').toLowerCase();
        if (s.contains("curse user")) return 3;  // Curse Users (players)
        if (s.contains("curse users")) return 3;
        if (s.contains("curses") || s.contains("curse ")) return 2;
        if (s.contains("sorcerer")) return 1;

        return 0;
    }

    /**
     * Rebuilds the line as "Owner: " plus the normalized name plus the rest from the dash on,
     * dropping any text before owner:. For example, with "Owner: sorcerers - contested", nameStart
     * is 6 and the hyphen is at 17. restIdx steps back to the space at 16, "sorcerers" becomes
     * "Sorcerers", and the result is "Owner: Sorcerers - contested".
     */
    private static String prettifyOwnerLine(String ownerLineRaw) {
        if (ownerLineRaw == null || ownerLineRaw.isEmpty()) return "";

        String pretty = ownerLineRaw.replace('_', ' ');
        String lower   = pretty.toLowerCase();

        int ownerIdx = lower.indexOf("owner:");
        // Without owner:, the text is returned with only underscores turned into spaces.
        if (ownerIdx == -1) return pretty;

        int nameStart = ownerIdx + "owner:".length();
        // A line that ends right after owner: is also returned unchanged.
        if (nameStart >= pretty.length()) return pretty;

        // An em dash wins over a hyphen even when a hyphen comes first, so a hyphenated name stays
        // whole when the line uses an em dash.
        int dashIdx = lower.indexOf("—", nameStart);
        if (dashIdx == -1) dashIdx = lower.indexOf("-", nameStart);

        int restIdx;
        // With no dash, the name runs to the end and rest is empty.
        if (dashIdx == -1) {
            dashIdx = pretty.length();
            restIdx = dashIdx;
        } else {
            restIdx = dashIdx;
            // Pulling one whitespace character into rest keeps the space before the dash in the
            // output.
            if (restIdx > nameStart && Character.isWhitespace(pretty.charAt(restIdx - 1))) {
                restIdx--;
            }
        }

        String namePart = pretty.substring(nameStart, dashIdx).trim();
        String rest     = pretty.substring(restIdx);

        String nameLower = namePart.toLowerCase();
        final String normName;
        // Uses the same faction keywords as getFactionType, mapped to fixed display names; any
        // other name is title-cased.
        if (nameLower.contains("curse user")) {
            normName = "Curse Users";
        } else if (nameLower.contains("curses") || nameLower.equals("curse")) {
            normName = "Curses";
        } else if (nameLower.contains("sorcerer")) {
            normName = "Sorcerers";
        } else if (nameLower.equals("none") || nameLower.equals("neutral")) {
            normName = "Neutral";
        } else if (!namePart.isEmpty()) {
            normName = toTitleCase(namePart);
        } else {
            // Reached only with an empty name; for example, "Owner: - contested" gives "Owner:  -
            // contested".
            normName = namePart;
        }

        return "Owner: " + normName + rest;
    }

    /**
     * Splits on runs of whitespace and rejoins with single spaces, upper-casing each first letter
     * and lower-casing the rest; for example, "blood  MOON" becomes "Blood Moon".
     */
    private static String toTitleCase(String input) {
        String trimmed = input.trim();
        if (trimmed.isEmpty()) return trimmed;

        String[] parts = trimmed.split("\\s+");
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.isEmpty()) continue;

            if (i > 0) sb.append(' ');
            if (p.length() == 1) {
                sb.append(Character.toUpperCase(p.charAt(0)));
            } else {
                sb.append(Character.toUpperCase(p.charAt(0)))
                  .append(p.substring(1).toLowerCase());
            }
        }
        
        return sb.toString();
    }

    /**
     * Runs in the END phase only, so counters advance once per tick. ticks and bannerTicks move
     * even without f_91074_ or f_91073_, but fades, ambient, particles and lightning wait for
     * both.
     */
    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;

        ticks++;
        if (bannerTicks > 0) bannerTicks--;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        // Weather fade
        WeatherProfile cur  = getActiveProfile();
        WeatherProfile prev = PROFILES.getOrDefault(prevProfileId, new WeatherProfile(
                "clear", false, false, 1f, 1f, 1f, Float.NaN, Float.NaN, 0f, "none", 0f, 40, 0.4f
        ));
        if (transitionProgress < transitionTicks) transitionProgress++;
        // With 40 fade ticks, progress 20 gives t = 0.5, so a fogR going from 1.0 to 0.2 is 0.6 at
        // that point.
        float t = transitionTicks <= 0 ? 1f : ((float) transitionProgress / (float) transitionTicks);
        t = Math.max(0f, Math.min(1f, t));
        // Once the fade completes, its source collapses to the target, so later ticks hold cur's
        // values and onComputeFogColor sees matching ids.
        if (transitionProgress >= transitionTicks) { prevProfileId = currentProfileId; prev = cur; }

        fogR = lerp(prev.fogR(), cur.fogR(), t);
        fogG = lerp(prev.fogG(), cur.fogG(), t);
        fogB = lerp(prev.fogB(), cur.fogB(), t);

        float prevStart = prev.fogStart(), prevEnd = prev.fogEnd();
        float curStart  = cur.fogStart(),  curEnd  = cur.fogEnd();
        // Fog distances blend only when both profiles give numbers; if either side is NaN the
        // distance stays untouched for the whole fade, so a switch between a NaN and a numeric
        // profile jumps instead of fading: once the fade is done, prev is cur and cur's values hold.
        fogStart = (!Float.isNaN(prevStart) && !Float.isNaN(curStart)) ? lerp(prevStart, curStart, t) : Float.NaN;
        fogEnd   = (!Float.isNaN(prevEnd)   && !Float.isNaN(curEnd))   ? lerp(prevEnd,   curEnd,   t) : Float.NaN;

        // Ambient manager
        if (currentAmbientInstance != null) {
            boolean shouldClear = false;

            if (currentAmbientInstance instanceof FadingLoopSound fls) {
                // The loop reports its own finish after its fade-out, or is cleared once the sound
                // manager no longer plays it; other instances are asked of the sound manager, and
                // any error there counts as stopped so the slot is freed.
                shouldClear = fls.m_7801_() || !mc.m_91106_().m_120403_(fls);
            } else {
                try {
                    shouldClear = !mc.m_91106_().m_120403_(currentAmbientInstance);
                } catch (Throwable ignored) {
                    shouldClear = true;
                }
            }

            // Clearing the slot reschedules a start for whatever id is current at that moment,
            // which is how a district change gets its new loop after the old one faded out. With
            // an empty id, nothing is rescheduled.
            if (shouldClear) {
                currentAmbientInstance = null;
                if (!currentAmbientId.isEmpty()) {
                    nextAmbientTick = ticks + AMBIENT_MIN_DELAY + mc.f_91073_.f_46441_.m_188503_(AMBIENT_MAX_EXTRA);
                }
            }
        }

        // nextAmbientTick > 0 excludes the -1 sentinel, since values set from ticks plus at least
        // 60 are positive.
        if (!currentAmbientId.isEmpty()
                && nextAmbientTick > 0
                && ticks >= nextAmbientTick
                && currentAmbientInstance == null) {
            ResourceLocation rl = resolveSoundId(currentAmbientId);
            // An id that trims to nothing is cleared so the start is not retried every tick.
            if (rl == null) { currentAmbientId = ""; nextAmbientTick = -1; return; }

            // New loops fade in and out over 40 ticks each and play in the MUSIC category.
            currentAmbientInstance = new FadingLoopSound(rl, SoundSource.MUSIC, 40, 40);
            mc.m_91106_().m_120367_(currentAmbientInstance);
            nextAmbientTick = -1;
        }

        // Precipitation
        spawnWeatherParticles(mc, cur);

        // Lightning scheduler + flash
        updateLightning(mc, cur);
    }

    /* ================= Ambient loop helper ================= */

    private static SoundEvent toSoundEvent(ResourceLocation id) {
        // A registered event is reused; otherwise one is built from the id with m_262824_, so
        // unregistered ids still get an instance.
        SoundEvent se = ForgeRegistries.SOUND_EVENTS.getValue(id);
        return se != null ? se : SoundEvent.m_262824_(id);
    }

    /**
     * A looping, non-attenuated instance whose f_119573_ follows a linear fade-in from creation
     * and a linear fade-out after requestStop. It calls m_119609_ on itself once the fade-out
     * reaches zero.
     */
    private static final class FadingLoopSound extends AbstractTickableSoundInstance {
        private final int fadeInTicks;
        private final int fadeOutTicks;
        private final float targetVolume;
        private int age = 0;
        private boolean stopping = false;
        private int stopAge = 0;

        FadingLoopSound(ResourceLocation soundId, SoundSource category, int fadeInTicks, int fadeOutTicks) {
            super(toSoundEvent(soundId), category, RandomSource.m_216327_());
            this.fadeInTicks  = Math.max(1, fadeInTicks);
            this.fadeOutTicks = Math.max(1, fadeOutTicks);
            this.targetVolume = 1.0f;

            this.f_119578_ = true;              // looping
            this.f_119579_ = 0;
            this.f_119580_ = Attenuation.NONE;  // global playback
            this.f_119582_ = true;              // relative
            // Starts at 0.01, the same floor the fade-in keeps until it reaches targetVolume.
            this.f_119573_ = 0.01f;
            this.f_119574_ = 1.0f;
            this.f_119575_ = 0.0;
            this.f_119576_ = 0.0;
            this.f_119577_ = 0.0;
        }

        /**
         * Repeat calls keep the running countdown, so the fade-out cannot be restarted or
         * lengthened.
         */
        void requestStop() {
            if (!stopping) {
                stopping = true;
                stopAge = 0;
            }
        }

        @Override
        public void m_7788_() {
            age++;
            if (!stopping) {
                // With fadeInTicks 40, age 10 gives 0.25, and age 40 and later give 1.0. The 0.01
                // floor only applies to fades longer than 100 ticks.
                float t = Math.min(1.0f, (float) age / (float) fadeInTicks);
                this.f_119573_ = Math.max(0.01f, targetVolume * t);
            } else {
                stopAge++;
                // Ramps down from targetVolume: stopAge 20 of 40 gives 0.5, and stopAge 40 gives 0
                // and stops the instance.
                float t = Math.min(1.0f, (float) stopAge / (float) fadeOutTicks);
                this.f_119573_ = targetVolume * (1.0f - t);
                if (t >= 1.0f) m_119609_(); 
            }
        }

        @Override
        public boolean m_7801_() { return super.m_7801_(); }
    }

    /* ================= Lightning ================= */

    private static void updateLightning(Minecraft mc, WeatherProfile profile) {
        // A rate of 0 keeps nextLightningTick at -1, so this reschedule repeats every tick and
        // nothing fires.
        if (nextLightningTick < 0) scheduleNextLightning();

        if (nextLightningTick >= 0 && ticks >= nextLightningTick) {
            // The flash lasts 10 ticks plus a random draw bounded by 6, peaks at 0.40 plus 0.30
            // times a random draw, and thunder follows after 6 ticks plus a draw bounded by 25.
            lightningFlashTicks = 10 + mc.f_91073_.f_46441_.m_188503_(6);
            lightningFlashMaxAlpha = 0.40f + mc.f_91073_.f_46441_.m_188501_() * 0.30f;
            pendingThunderDelay = 6 + mc.f_91073_.f_46441_.m_188503_(25);
            lightningFlashAlpha = lightningFlashMaxAlpha;

            // The strike point lies 30 plus 50 times a random draw horizontally around f_91074_,
            // in a random direction, at its m_20186_ value.
            double yaw = mc.f_91073_.f_46441_.m_188500_() * Math.PI * 2.0;
            double dist = 30.0 + mc.f_91073_.f_46441_.m_188500_() * 50.0;
            thunderX = mc.f_91074_.m_20185_() + Math.cos(yaw) * dist;
            thunderZ = mc.f_91074_.m_20189_() + Math.sin(yaw) * dist;
            thunderY = mc.f_91074_.m_20186_();

            // The next strike is scheduled right away, so the interval is measured from this
            // strike.
            scheduleNextLightning();
        }

        if (lightningFlashTicks > 0) {
            lightningFlashTicks--;
            // The decrement comes first, so the peak is replaced in the same tick. For example, 12
            // flash ticks and a peak of 0.55 give 0.55 * 11 / 15 ≈ 0.40 now, falling to 0 when the
            // count reaches 0.
            float r = (lightningFlashTicks / 15.0f);
            lightningFlashAlpha = Math.max(0f, Math.min(lightningFlashMaxAlpha * r, 1f));
        } else {
            lightningFlashAlpha = 0f;
        }

        // Counts down to 0 and plays once; the next tick moves it to -1, the idle value.
        if (pendingThunderDelay >= 0) {
            pendingThunderDelay--;
            if (pendingThunderDelay == 0) {
                playThunder(mc);
            }
        }
    }

    /**
     * The base interval is 1200 divided by the rate, at least 40 ticks, plus a random factor times
     * jitter, and never sooner than 20 ticks from now. For example, 2 per minute gives base 600
     * and jitter 200; 60 per minute gives base 40 and jitter 13.
     */
    private static void scheduleNextLightning() {
        WeatherProfile p = getActiveProfile();
        float rpm = Math.max(0f, p.lightningRatePerMin());
        if (rpm <= 0f) { nextLightningTick = -1; return; }

        int base = (int) Math.max(40, 1200f / Math.max(0.001f, rpm));
        int jitter = Math.max(10, base / 3);
        Minecraft mc = Minecraft.m_91087_();
        // Without f_91073_ there is no random source, so nothing is scheduled; updateLightning
        // retries on its next call.
        if (mc.f_91073_ == null) { nextLightningTick = -1; return; }

        nextLightningTick = ticks + base + (int)(mc.f_91073_.f_46441_.m_188583_() * jitter);
        if (nextLightningTick <= ticks + 20) nextLightningTick = ticks + 20;
    }

    /**
     * Thunder is placed at the strike point with linear attenuation, volume 3, and pitch 0.9 plus
     * 0.2 times a random draw. The registered event's id is used when found, otherwise the raw id.
     */
    private static void playThunder(Minecraft mc) {
        ResourceLocation rl = ResourceLocation.parse("entity.lightning_bolt.thunder");
        SoundEvent se = ForgeRegistries.SOUND_EVENTS.getValue(rl);

        float volume = 3.0f;
        float pitch  = 0.9f + mc.f_91073_.f_46441_.m_188501_() * 0.2f;

        ResourceLocation playId = (se != null) ? se.m_11660_() : rl;
        mc.m_91106_().m_120367_(new SimpleSoundInstance(
                playId, SoundSource.WEATHER, volume, pitch,
                mc.f_91073_.f_46441_, false, 0,
                SoundInstance.Attenuation.LINEAR, (float) thunderX, (float) thunderY, (float) thunderZ, false
        ));
    }

    /* ================= Particles ================= */

    private static void spawnWeatherParticles(Minecraft mc, WeatherProfile cur) {
        // "none" and "rain" produce no particles here; other values go to the switch, where
        // unknown ones do nothing.
        var lvl = mc.f_91073_;
        var player = mc.f_91074_;
        if (lvl == null || player == null) return;

        String precip = cur.precip();
        if (precip == null || precip.isEmpty() || "none".equals(precip) || "rain".equals(precip)) return;

        float density = cur.density();
        // The cover test looks one block above f_91074_'s m_20183_ position. For example, density
        // 1.0 and factor 0.4 give 0.4 when that check fails.
        if (cur.underCoverFactor() > 0f) {
            boolean exposed = lvl.m_45527_(player.m_20183_().m_7494_());
            if (!exposed) density *= cur.underCoverFactor();
        }
        if (density <= 0f) return;

        switch (precip) {
            case "snow" -> spawnCylinder(mc, ParticleTypes.f_175821_, density,
                    42, 10, 26, 0.008);
            case "ash"  -> spawnCylinder(mc, ParticleTypes.f_123790_, density,
                    36, 8, 22, 0.004);
            case "sand" -> spawnCylinder(mc,
                    new BlockParticleOption(
                            ParticleTypes.f_123814_, Blocks.f_49992_.m_49966_()),
                    density, 36, 8, 22, 0.012);
            default -> {}
        }
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Runs once per tick. tries is 3 × radius × density, clamped to 12..180; for snow at radius
     * 42, density 1 gives 126, 2 gives 180, and 0.05 gives 12. Any positive density therefore
     * spawns at least 12 particles around the eye position taken from f_91063_.
     */
    private static void spawnCylinder(Minecraft mc, ParticleOptions type, float density,
                                      int horizontalRadius, int startAboveEye,
                                      int verticalRange, double horizontalWindSpeed) {
        var lvl = mc.f_91073_;
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        int tries = Math.min(180, Math.max(12, (int)(horizontalRadius * density * 3.0f)));
        for (int i = 0; i < tries; i++) {
            double ang = lvl.f_46441_.m_188500_() * Math.PI * 2.0;
            // The radius is drawn linearly rather than by area, so points gather more densely near
            // the centre.
            double r   = lvl.f_46441_.m_188500_() * horizontalRadius;
            double x   = eye.f_82479_ + Math.cos(ang) * r;
            double z   = eye.f_82481_ + Math.sin(ang) * r;
            // The height band starts startAboveEye above the eye and spans verticalRange; for
            // snow, that is 10 to 36 above.
            double y   = eye.f_82480_ + startAboveEye + lvl.f_46441_.m_188500_() * verticalRange;

            // Each horizontal axis gets a random sign and 0.6 to 1.4 times the wind speed;
            // vertical speed is between -0.05 and -0.15, so particles always fall.
            double vx = (lvl.f_46441_.m_188499_()? horizontalWindSpeed : -horizontalWindSpeed)
                    * (0.6 + lvl.f_46441_.m_188500_() * 0.8);
            double vz = (lvl.f_46441_.m_188499_()? horizontalWindSpeed : -horizontalWindSpeed)
                    * (0.6 + lvl.f_46441_.m_188500_() * 0.8);
            double vy = -0.05 - lvl.f_46441_.m_188500_() * 0.10;

            lvl.m_7106_(type, x, y, z, vx, vy, vz);
        }
    }
}
