/*
 * Keeps, per district id, an owning side, an integrity value from 0 to 2 and one effect profile
 * per owner, all saved as one data object that get shares across every level. At the end of each
 * level tick, tick walks the rows, skips ids the DistrictManager does not know, and runs the
 * current owner's reveal and status pulses. A pulse opens once per interval and lasts its
 * duration. Within that window it re-applies its effect at most once per tick rate to
 * targeted-faction players standing in the district. setOwner, setIntegrity and setDefaults change
 * state and flag the data for saving through m_77762_.
 */
package com.renteren.fenleno.core;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * District control (owner + integrity) and per-owner effect profiles.
 *
 * RevealPulseConfig:
 *  - enabled, intervalS, durationS, tickRateS, maxTargets, targets
 *
 * StatusPulseConfig:
 *  - enabled, effectId, amplifier, intervalS, durationS, tickRateS, maxTargets, targets
 *
 * EffectProfile:
 *  - revealPulse (RevealPulseConfig)
 *  - statusPulse (StatusPulseConfig)
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public final class DistrictControlManager extends SavedData {
    /**
     * Name passed to the data storage in get; a different value would read and write a separate
     * object.
     */
    public static final String DATA_NAME = "cd_district_control_v2";

    /**
     * Player tag that hides a player from both pulses; checked by isUndetected.
     */
    private static final String TITLE_UNDETECTED = "title_undetected";
    /**
     * Same strings as the keys EffectProfile.toTag and fromTag use for the two pulse configs.
     */
    public static final String EFFECT_REVEAL_PULSE = "reveal_pulse";
    public static final String EFFECT_STATUS_PULSE = "status_pulse";


    /**
     * True only for a non-null player whose tag set holds TITLE_UNDETECTED; both pulse loops skip
     * such players before the district and faction checks.
     */
    private static boolean isUndetected(net.minecraft.server.level.ServerPlayer p){
        return p != null && p.m_19880_().contains(TITLE_UNDETECTED);
    }

    /**
     * Faction is what a player belongs to, read from tags by factionOf; Owner adds NEUTRAL for a
     * district held by nobody, and defaultEnemiesOf maps each owner to the factions it targets.
     */
    public enum Faction { SORCERERS, CURSES, CURSE_USERS }
    public enum Owner   { NEUTRAL, SORCERERS, CURSES, CURSE_USERS }

    /**
     * Settings for the glowing pulse; times are in seconds and become ticks at 20 per second in
     * applyRevealPulse, and an empty targets set means the owner's default enemies.
     */
    public static final class RevealPulseConfig {
        public boolean enabled = false;
        public int intervalSeconds = 30;
        public int durationSeconds = 10;
        public int tickRateSeconds = 1;
        public int maxTargets = 999;
        public EnumSet<Faction> targets = EnumSet.noneOf(Faction.class);

        public CompoundTag toTag(){
            CompoundTag t = new CompoundTag();
            t.m_128379_("en", enabled);
            t.m_128405_("intS", intervalSeconds);
            t.m_128405_("durS", durationSeconds);
            t.m_128405_("tickS", tickRateSeconds);
            t.m_128405_("maxT", maxTargets);
            ListTag lst = new ListTag();
            for (Faction f : targets) lst.add(StringTag.m_129297_(f.name()));
            t.m_128365_("targets", lst);
            return t;
        }
        /**
         * Rebuilds a config from toTag output; every number is raised to at least 1, so a stored 0
         * or negative interval, duration, tick rate or target cap becomes 1.
         */
        public static RevealPulseConfig fromTag(CompoundTag t){
            RevealPulseConfig c = new RevealPulseConfig();
            c.enabled = t.m_128471_("en");
            c.intervalSeconds = Math.max(1, t.m_128451_("intS"));
            c.durationSeconds = Math.max(1, t.m_128451_("durS"));
            c.tickRateSeconds = Math.max(1, t.m_128451_("tickS"));
            c.maxTargets = Math.max(1, t.m_128451_("maxT"));
            ListTag lst = t.m_128437_("targets", 8);
            for (int i=0;i<lst.size();i++){
                // Faction names that match no enum constant are dropped instead of failing the
                // whole load.
                try { c.targets.add(Faction.valueOf(lst.m_128778_(i))); } catch (Exception ignored) {}
            }
            return c;
        }
        /**
         * The targets EnumSet is cloned, so editing the copy's targets leaves this config
         * untouched.
         */
        public RevealPulseConfig copy(){
            RevealPulseConfig c = new RevealPulseConfig();
            c.enabled = this.enabled;
            c.intervalSeconds = this.intervalSeconds;
            c.durationSeconds = this.durationSeconds;
            c.tickRateSeconds = this.tickRateSeconds;
            c.maxTargets = this.maxTargets;
            c.targets = this.targets.clone();
            return c;
        }
    }

    /**
     * Works like RevealPulseConfig but applies the effect named by effectId at the given
     * amplifier; an empty or unresolvable id makes applyStatusPulse do nothing.
     */
    public static final class StatusPulseConfig {
        public boolean enabled = false;
        public String effectId = "";
        public int amplifier = 0;
        public int intervalSeconds = 30;
        public int durationSeconds = 5;
        public int tickRateSeconds = 1;
        public int maxTargets = 999;
        public EnumSet<Faction> targets = EnumSet.noneOf(Faction.class);

        public CompoundTag toTag(){
            CompoundTag t = new CompoundTag();
            t.m_128379_("en", enabled);
            t.m_128359_("id", effectId);
            t.m_128405_("amp", amplifier);
            t.m_128405_("intS", intervalSeconds);
            t.m_128405_("durS", durationSeconds);
            t.m_128405_("tickS", tickRateSeconds);
            t.m_128405_("maxT", maxTargets);
            ListTag lst = new ListTag();
            for (Faction f : targets) lst.add(StringTag.m_129297_(f.name()));
            t.m_128365_("targets", lst);
            return t;
        }
        public static StatusPulseConfig fromTag(CompoundTag t){
            StatusPulseConfig c = new StatusPulseConfig();
            c.enabled = t.m_128471_("en");
            c.effectId = t.m_128461_("id");
            // An amplifier of 0 is valid, so it is clamped at 0, while the time and count fields
            // are clamped at 1.
            c.amplifier = Math.max(0, t.m_128451_("amp"));
            c.intervalSeconds = Math.max(1, t.m_128451_("intS"));
            c.durationSeconds = Math.max(1, t.m_128451_("durS"));
            c.tickRateSeconds = Math.max(1, t.m_128451_("tickS"));
            c.maxTargets = Math.max(1, t.m_128451_("maxT"));
            ListTag lst = t.m_128437_("targets", 8);
            for (int i=0;i<lst.size();i++){
                try { c.targets.add(Faction.valueOf(lst.m_128778_(i))); } catch (Exception ignored) {}
            }
            return c;
        }
        public StatusPulseConfig copy(){
            StatusPulseConfig c = new StatusPulseConfig();
            c.enabled = this.enabled;
            c.effectId = this.effectId;
            c.amplifier = this.amplifier;
            c.intervalSeconds = this.intervalSeconds;
            c.durationSeconds = this.durationSeconds;
            c.tickRateSeconds = this.tickRateSeconds;
            c.maxTargets = this.maxTargets;
            c.targets = this.targets.clone();
            return c;
        }
    }

    /**
     * The pair of pulses a district runs while held by one owner.
     */
    public static final class EffectProfile {
        public RevealPulseConfig revealPulse = new RevealPulseConfig();
        public StatusPulseConfig statusPulse = new StatusPulseConfig();

        public CompoundTag toTag(){
            CompoundTag t = new CompoundTag();
            t.m_128365_("reveal_pulse", revealPulse.toTag());
            t.m_128365_("status_pulse", statusPulse.toTag());
            return t;
        }
        /**
         * Each half is read only when its key holds a compound; otherwise the fresh, disabled
         * default config stays.
         */
        public static EffectProfile fromTag(CompoundTag t){
            EffectProfile p = new EffectProfile();
            if (t.m_128425_("reveal_pulse", 10)) p.revealPulse = RevealPulseConfig.fromTag(t.m_128469_("reveal_pulse"));
            if (t.m_128425_("status_pulse", 10)) p.statusPulse = StatusPulseConfig.fromTag(t.m_128469_("status_pulse"));
            return p;
        }
        public EffectProfile copy(){
            EffectProfile p = new EffectProfile();
            p.revealPulse = this.revealPulse.copy();
            p.statusPulse = this.statusPulse.copy();
            return p;
        }
    }

    /**
     * State for one district id: owner, integrity, a profile per owner, and the pulse timers.
     */
    public static final class Row {
        public String id;
        public Owner owner = Owner.NEUTRAL;
        /**
         * Integrity ranges 0 to 2; setIntegrity and fromTag clamp into that range, and overlayLine
         * prints it over 2.
         */
        public int integrity = 2;
        public EnumMap<Owner, EffectProfile> profiles = new EnumMap<>(Owner.class);


        /**
         * Tick stamps of the current reveal (rp) and status (sp) pulse: start, end and last
         * application. A 0 means none yet, which lets a pulse start on the first tick. toTag does
         * not write them, so after a reload they are 0 again.
         */
        public long rpLastStart = 0, rpEnd = 0, rpLastApply = 0;
        public long spLastStart = 0, spEnd = 0, spLastApply = 0;

        /**
         * Every owner gets its own fresh EffectProfile here, not a copy of the manager defaults.
         */
        public Row(String id){
            this.id = id;
            for (Owner o : Owner.values()) profiles.put(o, new EffectProfile());
        }

        public CompoundTag toTag(){
            CompoundTag t = new CompoundTag();
            t.m_128359_("id", id);
            t.m_128359_("owner", owner.name());
            t.m_128405_("integrity", integrity);
            CompoundTag profs = new CompoundTag();
            for (Map.Entry<Owner, EffectProfile> e : profiles.entrySet()) profs.m_128365_(e.getKey().name(), e.getValue().toTag());
            t.m_128365_("profiles", profs);
            return t;
        }
        public static Row fromTag(CompoundTag t){
            Row r = new Row(t.m_128461_("id"));
            // An unknown owner name leaves the owner NEUTRAL.
            try { r.owner = Owner.valueOf(t.m_128461_("owner")); } catch (Exception ignored) {}
            r.integrity = Math.max(0, Math.min(2, t.m_128451_("integrity")));
            // Without a profiles compound the constructor's fresh profiles stay; with one, any
            // owner missing from it gets a fresh profile.
            if (t.m_128425_("profiles", 10)) {
                CompoundTag profs = t.m_128469_("profiles");
                for (Owner o : Owner.values()){
                    if (profs.m_128425_(o.name(), 10)) {
                        r.profiles.put(o, EffectProfile.fromTag(profs.m_128469_(o.name())));
                    } else {
                        r.profiles.put(o, new EffectProfile());
                    }
                }
            }
            return r;
        }
    }

    /**
     * Whatever level is passed, the data is read from the level held in ow, so callers in any
     * level get the same manager, created empty on first use.
     */
    public static DistrictControlManager get(ServerLevel anyLevel){
        ServerLevel ow = anyLevel.m_7654_().m_129880_(Level.f_46428_);
        return ow.m_8895_().m_164861_(DistrictControlManager::load, DistrictControlManager::new, DATA_NAME);
    }
    private static DistrictControlManager load(CompoundTag tag){
        DistrictControlManager m = new DistrictControlManager();
        // Rows are keyed by id; if two saved rows share an id, the later one replaces the earlier.
        ListTag rows = tag.m_128437_("rows", 10);
        for (int i=0;i<rows.size();i++){
            Row r = Row.fromTag(rows.m_128728_(i));
            m.map.put(r.id, r);
        }
        if (tag.m_128425_("defaults", 10)) {
            m.defaults = EffectProfile.fromTag(tag.m_128469_("defaults"));
        }
        return m;
    }
    /**
     * Writes the rows in map order, then the defaults; load reads both keys back.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag){
        ListTag rows = new ListTag();
        for (Row r : map.values()) rows.add(r.toTag());
        tag.m_128365_("rows", rows);
        tag.m_128365_("defaults", defaults.toTag());
        return tag;
    }

    /**
     * Insertion-ordered, so ticks and saves visit rows in the order they were created or loaded.
     */
    private final Map<String, Row> map = new LinkedHashMap<>();
    /**
     * Consulted only where a row has no profile for an owner; tick uses this object directly,
     * while profileFor stores a copy.
     */
    private EffectProfile defaults = new EffectProfile();

    /**
     * Adds and returns an empty NEUTRAL row for an unknown id, without calling m_77762_.
     */
    public Row getOrCreate(String id){ return map.computeIfAbsent(id, Row::new); }
    public Set<String> ids(){ return map.keySet(); }

    /**
     * Changing owner zeroes both pulses' timers, so the new owner's enabled pulses start on the
     * next tick instead of waiting out the old interval.
     */
    public void setOwner(ServerLevel lvl, String id, Owner owner, boolean resetIntegrity){
        Row r = getOrCreate(id);
        r.owner = owner;
        if (resetIntegrity) r.integrity = 2;
        r.rpLastApply = 0; r.rpEnd = 0; r.rpLastStart = 0;
        r.spLastApply = 0; r.spEnd = 0; r.spLastStart = 0;
        m_77762_();
    }
    /**
     * Unknown ids report a new Row's owner, NEUTRAL, without adding a row, unlike getOrCreate.
     */
    public Owner getOwner(String id){ return map.getOrDefault(id, new Row(id)).owner; }

    /**
     * Clamps to 0..2, e.g. 5 stores 2 and -1 stores 0.
     */
    public void setIntegrity(ServerLevel lvl, String id, int value){
        Row r = getOrCreate(id);
        r.integrity = Math.max(0, Math.min(2, value));
        m_77762_();
    }
    public int getIntegrity(String id){ return map.getOrDefault(id, new Row(id)).integrity; }

    /**
     * Returns the live profile, so callers edit the row's settings in place; an absent entry is
     * filled with a copy of defaults and kept.
     */
    public EffectProfile profileFor(String id, Owner owner){
        Row r = getOrCreate(id);
        EffectProfile p = r.profiles.get(owner);
        if (p == null) { p = defaults.copy(); r.profiles.put(owner, p); }
        return p;
    }
    /**
     * Unlike profileFor, a missing entry yields a copy of defaults that is not stored, so edits to
     * it are lost.
     */
    public EffectProfile profileForCurrent(String id){
        Row r = getOrCreate(id);
        EffectProfile p = r.profiles.get(r.owner);
        if (p == null) p = defaults.copy();
        return p;
    }

    public EffectProfile defaults(){ return defaults; }
    /**
     * Stores the given object itself, so later edits to it change the defaults.
     */
    public void setDefaults(EffectProfile p){ defaults = p; m_77762_(); }

    /**
     * A missing row prints the same owner and integrity a new Row would hold.
     */
    public String overlayLine(String id){
        Row r = map.get(id);
        if (r == null) return "Owner: NEUTRAL — Integrity: 2/2";
        return "Owner: " + r.owner.name() + " — Integrity: " + r.integrity + "/2";
    }



    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent e){
        // Acts only at the end phase and only for server levels.
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.level instanceof ServerLevel lvl)) return;
        get(lvl).tick(lvl);
    }

    /**
     * now is the server's tick counter, the clock that every pulse timestamp uses.
     */
    private void tick(ServerLevel lvl){
        long now = lvl.m_7654_().m_129921_();
        DistrictManager dm = DistrictManager.get(lvl);

        for (Row r : map.values()){
            DistrictManager.District d = dm.getDistrict(r.id);
            if (d == null) continue;

            // Falls back to the shared defaults object itself only when the row has no entry for
            // its owner.
            EffectProfile prof = r.profiles.getOrDefault(r.owner, defaults);

            // Glowing Pulse
            applyRevealPulse(lvl, dm, d, r, prof.revealPulse, now);

            // Status Pulse
            applyStatusPulse(lvl, dm, d, r, prof.statusPulse, now);
        }
    }

    /**
     * Trace with interval 30, duration 10 and tick rate 1 (600, 200 and 20 ticks): at now=1000 a
     * pulse starts, rpEnd=1200, and players glow for 220 ticks; at 1001 to 1019 nothing happens;
     * at 1020 it re-applies for 200 ticks; from 1200 the window is shut, and because the interval
     * counts from the start, the next pulse opens at 1600.
     */
    private void applyRevealPulse(ServerLevel lvl, DistrictManager dm, DistrictManager.District d,
                                  Row r, RevealPulseConfig cfg, long now){
        if (!cfg.enabled) return;

        long intervalTicks = cfg.intervalSeconds * 20L;
        long durationTicks = cfg.durationSeconds * 20L;
        long tickRateTicks = cfg.tickRateSeconds * 20L;

        boolean inPulse = now < r.rpEnd;
        if (!inPulse){
            // The interval is measured from the previous start, not from the end of the window; a
            // zero start means no earlier pulse.
            if (r.rpLastStart != 0 && (now - r.rpLastStart) < intervalTicks) return;
            r.rpLastStart = now;
            r.rpEnd = now + durationTicks;
            // Clearing the last-apply stamp makes the first tick of a new window apply at once.
            r.rpLastApply = 0;
        }
        if (r.rpLastApply != 0 && (now - r.rpLastApply) < tickRateTicks) return;
        r.rpLastApply = now;

        // An empty target set falls back to the owner's enemies; for NEUTRAL that set is empty, so
        // no player is hit.
        EnumSet<Faction> targets = cfg.targets.isEmpty() ? defaultEnemiesOf(r.owner) : cfg.targets.clone();
        // The length reaches 20 ticks past the window end and never drops below 20, so the effect
        // spans the wait until the next re-application.
        int remain = (int) Math.max(20, r.rpEnd - now + 20);
        MobEffectInstance glowing = new MobEffectInstance(MobEffects.f_19619_, remain, 0, false, true, true);

        // Each player hit in this pass gets its own copy of the effect, up to maxTargets players.
        int hit = 0;
        for (ServerPlayer p : lvl.m_6907_()){
            // maxTargets counts only players actually given the effect, in the order the level
            // lists them.
            if (hit >= cfg.maxTargets) break;
            if (isUndetected(p)) continue;
            if (!isInside(dm, d, p)) continue;
            Faction pf = factionOf(p);
            if (pf == null || !targets.contains(pf)) continue;
            p.m_7292_(new MobEffectInstance(glowing));
            hit++;
        }
    }

    /**
     * Uses the same window and rate logic as applyRevealPulse on the sp stamps, but looks the
     * effect up by id on every call.
     */
    private void applyStatusPulse(ServerLevel lvl, DistrictManager dm, DistrictManager.District d,
                                  Row r, StatusPulseConfig cfg, long now){
        if (!cfg.enabled) return;
        MobEffect effect = null;
        if (cfg.effectId != null && !cfg.effectId.isBlank()){
            // Unparsable text gives null here, and an id with no registered effect leaves effect
            // null; either way the method returns before touching the timers.
            ResourceLocation rl = ResourceLocation.m_135820_(cfg.effectId);
            if (rl != null) effect = ForgeRegistries.MOB_EFFECTS.getValue(rl);
        }
        if (effect == null) return;

        long intervalTicks = cfg.intervalSeconds * 20L;
        long durationTicks = cfg.durationSeconds * 20L;
        long tickRateTicks = cfg.tickRateSeconds * 20L;

        boolean inPulse = now < r.spEnd;
        if (!inPulse){
            if (r.spLastStart != 0 && (now - r.spLastStart) < intervalTicks) return;
            r.spLastStart = now;
            r.spEnd = now + durationTicks;
            r.spLastApply = 0;
        }
        if (r.spLastApply != 0 && (now - r.spLastApply) < tickRateTicks) return;
        r.spLastApply = now;

        EnumSet<Faction> targets = cfg.targets.isEmpty() ? defaultEnemiesOf(r.owner) : cfg.targets.clone();
        int remain = (int) Math.max(20, r.spEnd - now + 20);
        int hit = 0;
        for (ServerPlayer p : lvl.m_6907_()){
            if (hit >= cfg.maxTargets) break;
            if (isUndetected(p)) continue;
            if (!isInside(dm, d, p)) continue;
            Faction pf = factionOf(p);
            if (pf == null || !targets.contains(pf)) continue;
            p.m_7292_(new MobEffectInstance(effect, remain, Math.max(0, cfg.amplifier), false, true, true));
            hit++;
        }
    }

    /**
     * A player counts as inside when the district found at the coordinates from m_20185_ and
     * m_20189_ has the same id; standing in no district gives false.
     */
    private static boolean isInside(DistrictManager dm, DistrictManager.District d, ServerPlayer p){
        DistrictManager.District here = dm.findByPoint(p.m_20185_(), p.m_20189_());
        return here != null && here.id.equals(d.id);
    }

    private static EnumSet<Faction> defaultEnemiesOf(Owner o){
        return switch (o){
            case SORCERERS -> EnumSet.of(Faction.CURSES, Faction.CURSE_USERS);
            case CURSES -> EnumSet.of(Faction.SORCERERS);
            case CURSE_USERS -> EnumSet.of(Faction.SORCERERS);
            case NEUTRAL -> EnumSet.noneOf(Faction.class);
        };
    }

    /**
     * Tags are checked in this order, so a player with several faction tags counts as SORCERERS
     * first, then CURSES; no tag gives null, which both pulses skip.
     */
    public static Faction factionOf(ServerPlayer p){
        Set<String> tags = p.m_19880_();
        if (tags.contains("faction_sorcerer")) return Faction.SORCERERS;
        if (tags.contains("faction_curse")) return Faction.CURSES;
        if (tags.contains("faction_curseuser")) return Faction.CURSE_USERS;
        return null;
    }
}
