/*
 * Tracks each player's district on every server player tick and sends clients only what changed:
 * entry and exit titles, the weather profile name, vanilla rain and thunder levels, and a
 * day/night override mode. Five static maps keyed by player UUID hold the last value sent for each
 * of these. A missing entry or sentinel forces a send on the next tick, and logout clears all
 * five, so a rejoining player gets every value again.
 */
package com.renteren.fenleno.core;

import com.renteren.fenleno.net.CDNetwork;
import com.renteren.fenleno.net.NightNet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fenleno")
public class DistrictPresence {

  static { NightNet.init(); }

  /**
   * Each map holds the last value sent per player; no entry means nothing has been sent yet.
   */
  private static final Map<UUID, String> LAST_DISTRICT = new HashMap<>();
  private static final Map<UUID, String> LAST_PROFILE  = new HashMap<>();
  private static final Map<UUID, Float>  LAST_RAIN     = new HashMap<>();
  private static final Map<UUID, Float>  LAST_THUNDER  = new HashMap<>();
  private static final Map<UUID, Byte> LAST_SENT_TIME_MODE = new HashMap<>();

  @SubscribeEvent
  public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
    if (e.phase != TickEvent.Phase.END) return;
    // This check must pass before the casts below, which assume a server player and level.
    if (e.player.m_9236_().f_46443_) return;
    ServerPlayer sp = (ServerPlayer)e.player;
    ServerLevel lvl = (ServerLevel) sp.m_9236_();

    DistrictManager mgr = DistrictManager.get(lvl);
    DistrictManager.District d = mgr.findByPoint(sp.m_20185_(), sp.m_20189_());

    // ===== District enter/leave
    String nowId = (d == null ? "" : d.id);
    // An empty string stands for no district, so a player first seen outside every district gets
    // no exit packet.
    String prevId = LAST_DISTRICT.getOrDefault(sp.m_20148_(), "");
    if (!nowId.equals(prevId)) {
      if (!nowId.equals(prevId)) {
        LAST_DISTRICT.put(sp.m_20148_(), nowId);
        if (d != null) {
          // 1. Prepare Text Data
          String baseSub = (d.enterSubtitle != null)
                  ? d.enterSubtitle
                  : "";

          // 2. Append Owner Info
          String ownerLine = DistrictControlManager.get(lvl).overlayLine(d.id);
          // The owner line from DistrictControlManager is always appended; an empty subtitle with
          // owner line X yields "  •  X".
          String finalSubtitle = baseSub.isEmpty() ? "  •  " + ownerLine : baseSub + "  •  " + ownerLine;

          // 3. Send the enter packet
          CDNetwork.sendEnterFx(sp,
                  (d.display != null ? d.display : d.id),
                  finalSubtitle,
                  // STYLE: Uses saved 'displayStyle' or defaults to 'cinematic'
                  (d.displayStyle != null && !d.displayStyle.isEmpty() ? d.displayStyle : "cinematic"),
                  // STINGER: Uses saved sound
                  (d.enterStinger != null && !d.enterStinger.isEmpty() ? nsSound(d.enterStinger) : null),
                  // LOOP: Uses saved ambient loop
                  (d.ambientLoop  != null && !d.ambientLoop.isEmpty()  ? nsSound(d.ambientLoop)  : ""),
                  // FADES: Uses saved fade values
                  d.enterFadeIn, d.enterStay, d.enterFadeOut
          );
        } else {
          // 4. Exit District (Clear everything)
          CDNetwork.sendEnterFx(sp, "", "", "cinematic", null, "", 5, 0, 5);
        }
      }
    }

    // ===== Weather profile
    String desiredProfile = (d == null ? "clear" : d.weatherProfile);
    // A null entry means no profile has been sent yet, so the first tick always sends one, even
    // "clear".
    String lastProfile = LAST_PROFILE.get(sp.m_20148_());
    if (lastProfile == null || !lastProfile.equals(desiredProfile)) {
      LAST_PROFILE.put(sp.m_20148_(), desiredProfile);
      CDNetwork.sendSetProfile(sp, desiredProfile);
    }

    // ===== Vanilla weather levels
    float[] rt = desiredVanillaLevels(desiredProfile);
    float rain = rt[0], thunder = rt[1];

    // -1 never equals a real level, so both levels are sent on a player's first tick.
    float prevRain = LAST_RAIN.getOrDefault(sp.m_20148_(), -1f);
    float prevThun = LAST_THUNDER.getOrDefault(sp.m_20148_(), -1f);

    if (rain != prevRain) {
      // Start and stop events go out only when rain crosses zero. From the -1 sentinel to 0.55 the
      // start event is sent; from -1 to 0 neither is sent, only the level.
      if (rain > 0f && prevRain <= 0f)
        sp.f_8906_.m_9829_(new ClientboundGameEventPacket(
                ClientboundGameEventPacket.f_132154_, 0));
      else if (rain == 0f && prevRain > 0f)
        sp.f_8906_.m_9829_(new ClientboundGameEventPacket(
                ClientboundGameEventPacket.f_132155_, 0));

      sp.f_8906_.m_9829_(new ClientboundGameEventPacket(
              ClientboundGameEventPacket.f_132160_, rain));
      LAST_RAIN.put(sp.m_20148_(), rain);
    }
    if (thunder != prevThun) {
      sp.f_8906_.m_9829_(new ClientboundGameEventPacket(
              ClientboundGameEventPacket.f_132161_, thunder));
      LAST_THUNDER.put(sp.m_20148_(), thunder);
    }

    // ===== District override FX for night / day lock
    //  - forceClientNight => force night
    //  - forceClientDay   => force day
    // (darkClient is still honored as force night if neither was set)
    byte wantsMode = 0; // follow
    // Mode 0 follows the normal cycle, 1 forces night, 2 forces day; the day flag wins over night
    // and darkClient.
    if (d != null) {
      if (d.forceClientDay) wantsMode = 2;
      else if (d.forceClientNight || d.darkClient) wantsMode = 1;
    }
    Byte lastMode = LAST_SENT_TIME_MODE.get(sp.m_20148_());
    // lastMode is unboxed for the comparison, and the null check above keeps that from failing on
    // the first tick.
    if (lastMode == null || lastMode != wantsMode) {
      LAST_SENT_TIME_MODE.put(sp.m_20148_(), wantsMode);
      NightNet.sendTimeOverride(sp, wantsMode);
    }
  }

  @SubscribeEvent
  public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent e) {
    // Clearing every map makes the next login resend titles, profile, weather levels and time mode
    // from scratch.
    UUID id = e.getEntity().m_20148_();
    LAST_DISTRICT.remove(id);
    LAST_PROFILE.remove(id);
    LAST_RAIN.remove(id);
    LAST_THUNDER.remove(id);
    LAST_SENT_TIME_MODE.remove(id);
  }

  // Normalize sound id (adds "fenleno:" if no namespace was provided)
  private static String nsSound(String raw) {
    // A null id stays null, which the sendEnterFx call avoids by only passing non-empty ids.
    if (raw == null) return null;
    // Trimmed before the namespace check. "bell" becomes "fenleno:bell", "minecraft:x" is
    // kept, and a blank id returns "" rather than null.
    raw = raw.trim();
    if (raw.isEmpty()) return raw;
    return (raw.indexOf(':') >= 0) ? raw : ("fenleno:" + raw);
  }

  /**
   * Only the four listed wet profiles set non-zero levels, and only "storm" adds thunder; other
   * names, such as "blizzard" from applyTheme, give zero rain and thunder.
   */
  private static float[] desiredVanillaLevels(String profile) {
    if (profile == null) return new float[]{0f,0f};
    switch (profile) {
      case "clear":          return new float[]{0f, 0f};
      case "overcast_rain":  return new float[]{0.55f, 0f};
      case "storm":          return new float[]{1f, 1f};
      case "neon_rain":      return new float[]{0.65f, 0f};
      case "midnight_rain":  return new float[]{0.60f, 0f};
      default:               return new float[]{0f,0f};
    }
  }
}
