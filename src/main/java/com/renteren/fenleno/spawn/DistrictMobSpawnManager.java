/*
 * Stores per-district mob spawn rules with the world data. On each tick it spawns mobs near
 * players who stand inside districts. tickImpl groups players by district through DistrictManager.
 * It despawns a district's tracked mobs once the district has been empty past a delay. For each
 * occupied district whose schedule is due it runs a wave: pick a player, check the district and
 * per-mob caps, the rule cooldown and the chance, find a surface position, and spawn. Spawned mob
 * UUIDs live in in-memory maps shared by the tick, the counting helpers and the death handler,
 * which removes a dead mob's id and makes its district due again. Only the rules are written to
 * NBT, so schedules, cooldowns and tracked ids start empty whenever the data is loaded, and a
 * player holding the cursed-bait title halves the wave cadence, jitter, player cooldown and rule
 * cooldowns and is preferred as the anchor.
 */
package com.renteren.fenleno.spawn;

import com.renteren.fenleno.core.DistrictManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * get shares one instance per server. Rule edits call m_77762_, while the tick-time maps are
 * changed without it.
 */
public class DistrictMobSpawnManager extends SavedData {
    
    // --- "Cursed Bait": detect player title ---
    private static boolean isCursedBait(Entity e) {
        // Only ServerPlayer instances can count as bait; any other entity, null included, fails
        // the pattern match.
        if (!(e instanceof ServerPlayer sp)) return false;
        // The title is the plain string in TITLE_CURSED_BAIT, matched with contains on the
        // collection returned by m_19880_.
        return sp.m_19880_().contains(TITLE_CURSED_BAIT);
    }

    /**
     * Returns a bait holder drawn from the list with m_188503_. It returns null when the list is
     * null, empty or has no bait holder.
     */
    private static Entity pickCursedBaitPlayer(java.util.List<Entity> players, net.minecraft.util.RandomSource rng) {
        if (players == null || players.isEmpty()) return null;
        java.util.List<Entity> bait = new java.util.ArrayList<>();
        for (Entity e : players) {
            if (isCursedBait(e)) bait.add(e);
        }
        if (bait.isEmpty()) return null;
        return bait.get(rng.m_188503_(bait.size()));
    }

    /**
     * Key under which get stores and finds this data.
     */
    public static final String DATA_NAME = "fenleno_spawns";

    // ====== Tuned limits ======
    private static final int MAX_PER_DISTRICT = 24;
    /**
     * Ticks between waves in a district before jitter is added. With bait it becomes 30 and the
     * jitter bound becomes 40.
     */
    private static final int BASE_ATTEMPT_PERIOD = 60;        // Base cadence; Cursed Bait overrides dynamically
    private static final int ATTEMPT_JITTER = 80;             // Jitter before next wave in a district (ticks)
    /**
     * The comparison is a strict greater-than. A district empty since tick 1000 is therefore
     * cleared on the first tick after 1100, which is 1101.
     */
    private static final int DESPAWN_DELAY = 100;             // Despawn mobs 5 seconds (100 ticks) after last player leaves
    // Per-player cooldown: a single player “feeds” a wave, then cools down before that player can feed again
    private static final int PLAYER_DISTRICT_COOLDOWN = 80; // 4s per player per district
    // Upper bound for the per-event refill cap of a single rule
    private static final int MAX_SPAWN_PER_EVENT = 12;

    // Line-of-sight sampling for on-screen spawns
    private static final int MAX_LOS_TRIES = 4;

    // --- Title that gives spawn priority ---
    private static final String TITLE_CURSED_BAIT = "title_cursed_bait";

    /**
     * Mutable spawn rule, edited in place by the setters and by the tick, which writes
     * lastSpawnTick. A chance of 1000 skips the roll entirely; smaller values must beat a roll of
     * m_188503_(1000) + 1.
     */
    public static class Rule {
        public String name;               // unique-per-district name
        public ResourceLocation mobId;
        public int count;
        public int cooldown;
        public int chance;                // per mille (1..1000)
        public long lastSpawnTick;
        public boolean patrol;
        public ResourceLocation sound;

        /**
         * Anchored rules search around (ax, ay, az) first. A triggerRadius above zero also
         * requires some player within that 3D distance of the anchor.
         */
        public boolean anchored = false;
        public double ax, ay, az;
        public int triggerRadius = 0;

        // Default TRUE = never spawn within ~4 blocks (horizontal) of the chosen player
        public boolean avoidPlayer = true;

        /**
         * Stores values as given; clamping happens in load and addOrUpdateRule. lastSpawnTick
         * starts at 0, so a fresh rule passes its cooldown check once world time reaches the
         * cooldown.
         */
        public Rule(String name, ResourceLocation mobId, int count, int cooldown, int chance,
                    boolean patrol, ResourceLocation sound,
                    boolean anchored, double ax, double ay, double az, int triggerRadius,
                    boolean avoidPlayer) {
            this.name = name;
            this.mobId = mobId; this.count = count; this.cooldown = cooldown; this.chance = chance;
            this.patrol = patrol; this.sound = sound; this.lastSpawnTick = 0;
            this.anchored = anchored; this.ax = ax; this.ay = ay; this.az = az; this.triggerRadius = triggerRadius;
            this.avoidPlayer = avoidPlayer;
        }
        /**
         * Leaves every field at its default, except that avoidPlayer stays true and anchored
         * false.
         */
        public Rule() {}
    }

    /**
     * Both map levels are LinkedHashMaps, so insertion order fixes the order in which rules are
     * tried in a wave, and so which rules reach the burst budget first.
     */
    private final Map<String, Map<String, Rule>> rulesByDistrict = new LinkedHashMap<>(); // district -> name -> Rule
    /**
     * Earliest tick for the next wave per district. A missing entry reads as 0, so a newly
     * occupied district is due at once; the death handler writes 0 here for the same effect.
     */
    private final Map<String, Long> nextAttemptTick              = new HashMap<>();
    /**
     * Ids of mobs spawned here, per district. Ids that cannot be resolved or fail m_6084_ are
     * pruned each tick and by the counting helpers.
     */
    private final Map<String, Set<UUID>> spawnedByDistrict       = new HashMap<>(); // tracked ids for this server session
    /**
     * Keyed by key(district, rule name), e.g. "d1|r1". An entry is dropped when its set empties or
     * its district despawns.
     */
    private final Map<String, Set<UUID>> spawnedByRule           = new HashMap<>(); // districtId|ruleName -> ids
    /**
     * Tick at which a district with tracked mobs was first seen without players. The entry is
     * cleared when a player returns.
     */
    private final Map<String, Long> districtEmptySince           = new HashMap<>();
    /**
     * Last tick each player anchored a wave in each district. It is checked against
     * PLAYER_DISTRICT_COOLDOWN, or half of it under bait.
     */
    private final Map<String, Map<UUID, Long>> playerCooldowns   = new HashMap<>(); // district -> player uuid -> last spawn tick

    /* ================= Persistence ================= */

    public static DistrictMobSpawnManager load(CompoundTag tag) {
        // Builds a fresh instance from the "rules" list only. Every tick-time map starts empty,
        // and each rule's lastSpawnTick is 0, so all rules are off cooldown after a load.
        DistrictMobSpawnManager m = new DistrictMobSpawnManager();
        ListTag list = tag.m_128437_("rules", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag r = list.m_128728_(i);
            String district = r.m_128461_("district");
            ResourceLocation id = ResourceLocation.m_135820_(r.m_128461_("id"));
            int count = r.m_128451_("count");
            int cooldown = r.m_128451_("cooldown");
            int chance = r.m_128451_("chance");
            boolean patrol = r.m_128471_("patrol");
            ResourceLocation sound = null;
            if (r.m_128441_("sound")) sound = ResourceLocation.m_135820_(r.m_128461_("sound"));
            // Missing optional keys fall back to defaults: anchored false, coordinates 0, trigger
            // radius 0, and avoidPlayer true unless it was stored as false.
            boolean anchored = (r.m_128441_("anchored") && r.m_128471_("anchored"));
            double ax = r.m_128441_("ax") ? r.m_128459_("ax") : 0;
            double ay = r.m_128441_("ay") ? r.m_128459_("ay") : 0;
            double az = r.m_128441_("az") ? r.m_128459_("az") : 0;
            int triggerRadius = r.m_128441_("tr") ? r.m_128451_("tr") : 0;
            boolean avoidPlayer = (!r.m_128441_("avoidPlayer")) || r.m_128471_("avoidPlayer"); // default TRUE

            // Without a stored name, the mob id string becomes the name, matching the
            // addOrUpdateRule overload that names rules by id.
            String name = r.m_128441_("name") ? r.m_128461_("name")
                          : (id != null ? id.toString() : ("rule_" + i)); // fallback when no name is stored

            // Entries with an empty district or a null id are dropped. The rest get count and
            // cooldown raised to at least 1 and chance held within 1..1000, e.g. 0 becomes 1 and
            // 5000 becomes 1000.
            if (!district.isEmpty() && id != null) {
                if (count < 1) count = 1;
                if (cooldown < 1) cooldown = 1;
                if (chance < 1) chance = 1; if (chance > 1000) chance = 1000;
                Rule rule = new Rule(name, id, count, cooldown, chance, patrol, sound, anchored, ax, ay, az, triggerRadius, avoidPlayer);
                // A later entry with the same district and name replaces the earlier one.
                m.rulesByDistrict.computeIfAbsent(district, k -> new LinkedHashMap<>()).put(name, rule);
            }
        }
        return m;
    }

    /**
     * Writes one flat compound per rule, carrying its district so load can rebuild the nested map.
     * lastSpawnTick is not written.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var e : rulesByDistrict.entrySet()) {
            String d = e.getKey();
            for (Rule r : e.getValue().values()) {
                CompoundTag n = new CompoundTag();
                n.m_128359_("district", d);
                n.m_128359_("name", r.name);
                n.m_128359_("id", r.mobId.toString());
                n.m_128405_("count", r.count);
                n.m_128405_("cooldown", r.cooldown);
                n.m_128405_("chance", r.chance);
                n.m_128379_("patrol", r.patrol);
                if (r.sound != null) n.m_128359_("sound", r.sound.toString());
                n.m_128379_("anchored", r.anchored);
                // Coordinates and trigger radius are written only for anchored rules; load reads
                // them back as 0 when absent.
                if (r.anchored) {
                    n.m_128347_("ax", r.ax);
                    n.m_128347_("ay", r.ay);
                    n.m_128347_("az", r.az);
                    n.m_128405_("tr", r.triggerRadius);
                }
                n.m_128379_("avoidPlayer", r.avoidPlayer);
                list.add(n);
            }
        }
        tag.m_128365_("rules", list);
        return tag;
    }

    /**
     * Fetches the data from the server level keyed by Level.f_46428_, whatever level is passed.
     * Every level therefore shares one manager, one rule set and one set of tracked ids.
     */
    public static DistrictMobSpawnManager get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129880_(Level.f_46428_);
        // load and the no-argument constructor are the two ways m_164861_ can build the instance
        // stored under DATA_NAME.
        return overworld.m_8895_().m_164861_(DistrictMobSpawnManager::load, DistrictMobSpawnManager::new, DATA_NAME);
    }

    /* ================= Public API used by commands/systems ================= */

    public boolean addOrUpdateRule(String district, String ruleName, ResourceLocation id, int count, int cooldown, int chance,
                                   boolean patrol, ResourceLocation sound,
                                   boolean anchored, double ax, double ay, double az, int triggerRadius, boolean avoidPlayer) {
        // Returns false for a null or empty district or rule name, or a null id. Values are then
        // clamped as in load, so count 0 becomes 1 and chance 0 becomes 1.
        if (district == null || district.isEmpty() || id == null || ruleName == null || ruleName.isEmpty()) return false;
        if (count < 1) count = 1; if (cooldown < 1) cooldown = 1; if (chance < 1) chance = 1; if (chance > 1000) chance = 1000;

        var m = rulesByDistrict.computeIfAbsent(district, k -> new LinkedHashMap<>());
        Rule rule = m.get(ruleName);

        // A new name creates a rule. An existing name keeps its object, so its lastSpawnTick
        // survives the update.
        if (rule == null) {
            rule = new Rule(ruleName, id, count, cooldown, chance, patrol, sound, anchored, ax, ay, az, triggerRadius, avoidPlayer);
            m.put(ruleName, rule);
        } else {
            // preserve 'name' (unique identity), update properties
            rule.mobId = id;
            rule.count = count;
            rule.cooldown = cooldown;
            rule.chance = chance;
            rule.patrol = patrol;
            // A null sound leaves the old sound in place; only setSoundByName and setSound can set
            // it to null.
            if (sound != null) rule.sound = sound;

            rule.anchored = anchored;
            // Switching a rule to non-anchored zeroes the trigger radius but keeps the old
            // coordinates in memory. Those coordinates are not saved while the rule is unanchored.
            if (anchored) { rule.ax = ax; rule.ay = ay; rule.az = az; rule.triggerRadius = triggerRadius; }
            else { rule.triggerRadius = 0; }
            rule.avoidPlayer = avoidPlayer;
        }

        // m_77762_ is called on every accepted call, even when no value changed.
        m_77762_();
        return true;
    }

    // Rule name defaults to id.toString()
    public boolean addOrUpdateRule(String district, ResourceLocation id, int count, int cooldown, int chance,
                                   boolean patrol, ResourceLocation sound,
                                   boolean anchored, double ax, double ay, double az, int triggerRadius, boolean avoidPlayer) {
        // Naming by the id string means repeated calls for the same mob update one rule rather
        // than adding more.
        String defaultName = id.toString();
        return addOrUpdateRule(district, defaultName, id, count, cooldown, chance, patrol, sound, anchored, ax, ay, az, triggerRadius, avoidPlayer);
    }

    /**
     * Edits one rule by name and returns false if the district or name is unknown. A cooldown
     * below 1 is stored as 1.
     */
    public boolean setCooldownByName(String district, String ruleName, int cooldown) {
        var m = rulesByDistrict.get(district);
        if (m == null) return false;
        Rule r = m.get(ruleName);
        if (r == null) return false;
        r.cooldown = Math.max(1, cooldown);
        m_77762_();
        return true;
    }

    /**
     * Applies to every rule in the district with this mob id. m_77762_ is called only if at least
     * one rule matched.
     */
    public boolean setCooldown(String district, ResourceLocation id, int cooldown) {
        // changes all rules for that mob id
        var m = rulesByDistrict.get(district);
        if (m == null) return false;
        boolean any = false;
        for (Rule r : m.values()) {
            if (id.equals(r.mobId)) { r.cooldown = Math.max(1, cooldown); any = true; }
        }
        if (any) m_77762_();
        return any;
    }

    /**
     * Same lookup as setCooldownByName; a count below 1 becomes 1.
     */
    public boolean setCountByName(String district, String ruleName, int count) {
        var m = rulesByDistrict.get(district);
        if (m == null) return false;
        Rule r = m.get(ruleName);
        if (r == null) return false;
        r.count = Math.max(1, count);
        m_77762_();
        return true;
    }

    /**
     * Sets the count on every matching rule. countAliveForMob counts per mob id across the
     * district, so rules sharing an id also share one alive count.
     */
    public boolean setCount(String district, ResourceLocation id, int count) {
        var m = rulesByDistrict.get(district);
        if (m == null) return false;
        boolean any = false;
        for (Rule r : m.values()) {
            if (id.equals(r.mobId)) { r.count = Math.max(1, count); any = true; }
        }
        if (any) m_77762_();
        return any;
    }

    /**
     * Patrol rules hand each newly spawned mob a target point near its spawn through
     * sendMobOnPatrol.
     */
    public boolean setPatrolByName(String district, String ruleName, boolean patrol) {
        var m = rulesByDistrict.get(district);
        if (m == null) return false;
        Rule r = m.get(ruleName);
        if (r == null) return false;
        r.patrol = patrol;
        m_77762_();
        return true;
    }

    public boolean setPatrol(String district, ResourceLocation id, boolean patrol) {
        var m = rulesByDistrict.get(district);
        if (m == null) return false;
        boolean any = false;
        for (Rule r : m.values()) {
            if (id.equals(r.mobId)) { r.patrol = patrol; any = true; }
        }
        if (any) m_77762_();
        return any;
    }

    /**
     * Unlike addOrUpdateRule, passing null here clears the sound.
     */
    public boolean setSoundByName(String district, String ruleName, ResourceLocation sound) {
        var m = rulesByDistrict.get(district);
        if (m == null) return false;
        Rule r = m.get(ruleName);
        if (r == null) return false;
        r.sound = sound;
        m_77762_();
        return true;
    }

    public boolean setSound(String district, ResourceLocation id, ResourceLocation sound) {
        var m = rulesByDistrict.get(district);
        if (m == null) return false;
        boolean any = false;
        for (Rule r : m.values()) {
            if (id.equals(r.mobId)) { r.sound = sound; any = true; }
        }
        if (any) m_77762_();
        return any;
    }

    /**
     * Drops the district's map once it is empty, so rulesByDistrict holds no empty inner maps.
     */
    public boolean removeRuleByName(String district, String ruleName) {
        var m = rulesByDistrict.get(district);
        if (m == null) return false;
        boolean removed = (m.remove(ruleName) != null);
        if (m.isEmpty()) rulesByDistrict.remove(district);
        if (removed) m_77762_();
        return removed;
    }

    /**
     * removeIf on the values view removes the matching rules from the underlying map itself.
     */
    public boolean removeRule(String district, ResourceLocation id) {
        // removes ALL rules that spawn this mob id
        var m = rulesByDistrict.get(district);
        if (m == null) return false;
        boolean removedAny = m.values().removeIf(r -> id.equals(r.mobId));
        if (m.isEmpty()) rulesByDistrict.remove(district);
        if (removedAny) m_77762_();
        return removedAny;
    }

    /**
     * Returns how many rules the district had, or 0 if none. Mobs already tracked stay until they
     * die or the district despawns.
     */
    public int clearRules(String district) {
        var m = rulesByDistrict.remove(district);
        if (m == null) return 0;
        m_77762_();
        return m.size();
    }

    /**
     * One line per rule. avoidPlayer and lastSpawnTick are not shown.
     */
    public List<String> debugAllRules() {
        List<String> out = new ArrayList<>();
        for (var e : rulesByDistrict.entrySet()) {
            String d = e.getKey();
            for (Rule r : e.getValue().values()) {
                out.add(d + " -> [" + r.name + "] " + r.mobId + " count=" + r.count + " cooldown=" + r.cooldown + " chance=" + r.chance
                        + " patrol=" + r.patrol + (r.sound != null ? " sound=" + r.sound : "")
                        + (r.anchored ? (" anchored=(" + r.ax + "," + r.ay + "," + r.az + ") r=" + r.triggerRadius) : ""));
            }
        }
        if (out.isEmpty()) out.add("(no rules)");
        return out;
    }

    /**
     * Same format as debugAllRules, limited to one district, with a placeholder line when the
     * district has no rules.
     */
    public List<String> debugRulesFor(String district) {
        List<String> out = new ArrayList<>();
        var m = rulesByDistrict.get(district);
        if (m == null || m.isEmpty()) { out.add("(no rules for " + district + ")"); return out; }
        for (Rule r : m.values()) {
            out.add(district + " -> [" + r.name + "] " + r.mobId + " count=" + r.count + " cooldown=" + r.cooldown
                    + " chance=" + r.chance + " patrol=" + r.patrol + (r.sound != null ? " sound=" + r.sound : "")
                    + (r.anchored ? (" anchored=(" + r.ax + "," + r.ay + "," + r.az + ") r=" + r.triggerRadius) : ""));
        }
        return out;
    }

    /* ================= Server tick ================= */

    public static void serverTick(ServerLevel lvl) {
        get(lvl).tickImpl(lvl);
    }

    /**
     * Each call prunes dead ids, maps players to districts, handles empty-district despawns, then
     * runs waves. This order means caps are counted on up-to-date sets.
     */
    private void tickImpl(ServerLevel lvl) {
        long now = lvl.m_46467_();
        RandomSource rng = lvl.m_213780_();

        pruneLocalSets(lvl);

        // Group players by district
        Set<String> districtsWithPlayers = new HashSet<>();
        Map<String, List<Entity>> playersByDistrict = new HashMap<>();
        // Players are placed by their horizontal position. A player outside every district is
        // skipped, so a district appears here only if someone stands in it.
        for (Entity e : lvl.m_6907_()) {
            DistrictManager.District d = DistrictManager.get(lvl).findByPoint(e.m_20185_(), e.m_20189_());
            if (d == null) continue;
            districtsWithPlayers.add(d.id);
            playersByDistrict.computeIfAbsent(d.id, k -> new java.util.ArrayList<>()).add(e);
        }

        // Despawn logic
        for (String district : new ArrayList<>(spawnedByDistrict.keySet())) {
            // Loops over a copy of the keys because despawnDistrict and pruneLocalSets remove
            // entries from spawnedByDistrict during the loop.
            if (!districtsWithPlayers.contains(district)) {
                long since = districtEmptySince.getOrDefault(district, -1L);
                // The first empty tick only records the time. Despawn follows after DESPAWN_DELAY
                // if nobody returns, and a return in between resets the clock.
                if (since == -1L) {
                    districtEmptySince.put(district, now);
                } else if (now - since > DESPAWN_DELAY) {
                    despawnDistrict(lvl, district);
                    districtEmptySince.remove(district);
                }
            } else {
                districtEmptySince.remove(district);
            }
        }

        // Waves run only for occupied districts that have at least one rule.
        for (String district : districtsWithPlayers) {
            var rules = rulesByDistrict.get(district);
            if (rules == null || rules.isEmpty()) continue;

            java.util.List<Entity> plist = playersByDistrict.get(district);
            if (plist == null || plist.isEmpty()) continue;

            // Cursed bait → priority attention + faster dynamic cadence
            Entity baitPlayer = pickCursedBaitPlayer(plist, rng);
            boolean cursedBaitActive = (baitPlayer != null);

            // A bait holder, if present, anchors the wave; otherwise a random player in the
            // district does.
            Entity anchorPlayer = cursedBaitActive ? baitPlayer : plist.get(rng.m_188503_(plist.size()));

            // Halving uses integer division: 60 becomes 30, and 80 becomes 40 for both the jitter
            // and the player cooldown. The max calls keep the results in range if the constants
            // are lowered.
            int attemptPeriod = cursedBaitActive ? Math.max(1, BASE_ATTEMPT_PERIOD / 2) : BASE_ATTEMPT_PERIOD;   // 60 → 30
            int attemptJitter = cursedBaitActive ? Math.max(0, ATTEMPT_JITTER / 2)     : ATTEMPT_JITTER;       // 80 → 40
            int playerCooldown = cursedBaitActive ? Math.max(1, PLAYER_DISTRICT_COOLDOWN / 2) : PLAYER_DISTRICT_COOLDOWN; // 80 → 40

            long next = nextAttemptTick.getOrDefault(district, 0L);

            // If cursed-bait just became active, don't let a previously long delay block the faster cadence.
            // We only *shorten* the wait if it's unreasonably long relative to the new cadence.
            if (now < next) {
                // The district is not due yet. Under bait, a wait longer than period plus jitter
                // (70 ticks) is cut to now+70, e.g. a next of now+130 becomes now+70; shorter
                // waits are left alone.
                if (cursedBaitActive) {
                    long maxWait = (long) attemptPeriod + (long) attemptJitter;
                    if (next - now > maxWait) {
                        nextAttemptTick.put(district, now + maxWait);
                    }
                }
                continue;
            }

            // If this player is still “cooling down” in this district, skip entirely and push next attempt a bit later
            if (isPlayerOnCooldown(district, anchorPlayer.m_20148_(), now, playerCooldown)) {
                // The anchor fed a wave too recently, so the district retries after a plain period
                // without jitter and runs no rules. Example: anchor fed at 1000, now 1050,
                // cooldown 80; 50 is under 80, so the retry is set to 1110.
                nextAttemptTick.put(district, now + attemptPeriod);
                continue;
            }

            // Schedule the next wave and record this player's feed time
            long jitter = attemptJitter <= 0 ? 0L : rng.m_188503_(attemptJitter + 1);
            nextAttemptTick.put(district, now + attemptPeriod + jitter);
            setPlayerCooldown(district, anchorPlayer.m_20148_(), now);

            // District cap check
            int currentCount = countAliveForDistrict(lvl, district);
            // countAliveForDistrict also removes dead ids from the district set while it counts.
            if (currentCount >= MAX_PER_DISTRICT) continue;

            // Rules; at most 6 spawns per wave across all rules
            int burstBudget = 6;
            for (Rule rule : rules.values()) {
                if (currentCount >= MAX_PER_DISTRICT || burstBudget <= 0) break;

                String ruleKey = key(district, rule.name);

                // Rule cap check (by mob id)
                int aliveForThisMob = countAliveForMob(lvl, district, rule.mobId.toString());
                // missing is the shortfall against rule.count for this mob id. For example, count
                // 5 with 3 alive gives 2, and 0 or less skips the rule.
                int missing = Math.max(0, rule.count - aliveForThisMob);
                if (missing <= 0) continue;

                // The rule cooldown runs from the last tick the rule actually spawned something.
                // Bait halves it, e.g. 100 becomes 50, while 1 stays 1.
                int effectiveRuleCooldown = cursedBaitActive ? Math.max(1, rule.cooldown / 2) : rule.cooldown;
                if (now - rule.lastSpawnTick < effectiveRuleCooldown) continue;
                // The roll passes when it is at most chance. With chance 250, rolls of 1 through
                // 250 pass and higher rolls skip the rule.
                if (rule.chance < 1000) {
                    int roll = rng.m_188503_(1000) + 1;
                    if (roll > rule.chance) continue;
                }

                // Respect district cap and per-event burst cap.
                // A small per-event refill cap makes districts backfill slowly after kills.
                final int REFILL_PER_EVENT = 1; // limit refills per event for any rule
                // With REFILL_PER_EVENT at 1 this is min(missing, 1), then capped by free district
                // room and remaining budget. Example: missing 2, 23 of 24 alive and budget 6 gives
                // 1.
                int toSpawn = Math.min(missing, Math.min(REFILL_PER_EVENT, MAX_SPAWN_PER_EVENT));
                toSpawn = Math.min(toSpawn, MAX_PER_DISTRICT - currentCount);
                toSpawn = Math.min(toSpawn, burstBudget);

                if (toSpawn <= 0) continue;

                int spawned = 0;
                // A failed position search just uses up the iteration. lastSpawnTick moves only if
                // a mob was actually added.
                for (int i = 0; i < toSpawn && currentCount < MAX_PER_DISTRICT && burstBudget > 0; i++) {
                    // Chooses the player the spawn centres on. It can differ from the wave's
                    // anchor when a player inside the trigger radius or a bait holder is present.
                    Entity p = pickPlayerForRule(playersByDistrict.get(district), rule, rng, anchorPlayer);

                    BlockPos pos;
                    if (rule.anchored) {
                        Entity trigger = findTriggeringPlayer(playersByDistrict.get(district), rule);
                        // With a trigger radius set and nobody inside it, the anchored rule skips
                        // this spawn. With radius 0 it spawns whatever the player distance.
                        if (rule.triggerRadius > 0 && trigger == null) continue; // nobody near
                        // Coordinates are floored, so negative values round down, e.g. -3.2
                        // becomes block -4.
                        BlockPos anchorPos = new BlockPos((int)Math.floor(rule.ax), (int)Math.floor(rule.ay), (int)Math.floor(rule.az));
                        // Ring
                        pos = SafeSpawnUtil.findSurfaceSpawn(lvl, anchorPos, 2, 6, 20);
                        // District fallback
                        if (pos == null) pos = Districts.sampleSurfaceInside(lvl, district, 12);
                        // Near player fallback
                        if (pos == null) pos = SafeSpawnUtil.findSurfaceSpawn(lvl, p.m_20183_(), 8, 20, 20);
                        // All three searches returned null, so nothing spawns in this iteration.
                        if (pos == null) continue;

                        // Optional player avoidance (only if enabled on the rule)
                        if (rule.avoidPlayer && tooNear(p, pos)) continue;
                    } else {
                        // 1) Ring around player -> 2) District fallback -> 3) Re-ring around player.
                        pos = SafeSpawnUtil.findSurfaceSpawn(lvl, p.m_20183_(), 6, 20, 20);
                        // Each fallback runs only when the search before it returned null.
                        if (pos == null) pos = Districts.sampleSurfaceInside(lvl, district, 12);
                        if (pos == null) pos = SafeSpawnUtil.findSurfaceSpawn(lvl, p.m_20183_(), 8, 20, 20);
                        if (pos == null) continue;
                    }

                    // LOS preference if close
                    boolean needsLos = p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5) < (32 * 32);
                    // Compares squared distance to the point one block above the position's centre
                    // with 32 squared (1024). A point 20 blocks away needs the sight test; one 40
                    // blocks away does not.
                    if (needsLos) {
                        int losTries = 0;
                        // Resamples while the player has a clear line to the position, at most
                        // MAX_LOS_TRIES times. The post-increment in the condition means a sample
                        // rejected as too near still uses a try, and if every try stays visible
                        // the last accepted position is used.
                        while (losTries++ < MAX_LOS_TRIES && canSee(lvl, p, pos)) {
                            BlockPos tryPos = Districts.sampleSurfaceInside(lvl, district, 6);
                            if (tryPos == null) tryPos = SafeSpawnUtil.findSurfaceSpawn(lvl, p.m_20183_(), 8, 20, 20);
                            // No sample at all ends the search, keeping the current position.
                            if (tryPos == null) break;
                            // A resample near an avoided player is passed over.
                            if (rule.avoidPlayer && tooNear(p, tryPos)) continue;
                            pos = tryPos;
                        }
                    }

                    // Player avoidance applies to every rule and to the final position
                    if (rule.avoidPlayer && tooNear(p, pos)) continue;

                    // Tagging, tracking, sound and patrol happen only when the level accepted the
                    // mob.
                    Mob mob = spawnOneInternal(lvl, rule.mobId, pos);
                    if (mob != null) {
                        CompoundTag data = mob.getPersistentData();
                        // cd_mob feeds countAliveForMob, and cd_district lets findDistrictFor
                        // recover the district from the entity itself.
                        data.m_128359_("cd_district", district);
                        data.m_128359_("cd_rule", rule.name);
                        data.m_128359_("cd_mob", rule.mobId.toString());

                        // The id goes into the district set, which drives caps and despawn, and
                        // into the rule set keyed by ruleKey.
                        spawnedByDistrict.computeIfAbsent(district, k -> new HashSet<>()).add(mob.m_20148_());
                        spawnedByRule.computeIfAbsent(ruleKey, k -> new HashSet<>()).add(mob.m_20148_());
                        spawned++;
                        currentCount++;
                        burstBudget--;

                        if (rule.sound != null) playSpawnSound(lvl, pos, rule.sound);
                        // The patrol target is taken from the spawn position, not from the player.
                        if (rule.patrol) sendMobOnPatrol(mob, pos, rng);
                    }
                }

                if (spawned > 0) rule.lastSpawnTick = now;
            }
        }
    }

    /**
     * Priority order: the nearest player inside an anchored rule's trigger radius, then a bait
     * holder, then a random player. The fallback is used only for a null or empty list.
     */
    private static Entity pickPlayerForRule(java.util.List<Entity> players, Rule rule, net.minecraft.util.RandomSource rng, Entity fallback) {
        if (players == null || players.isEmpty()) return fallback;

        // 1) Anchored + triggerRadius: prefer the nearest player inside the trigger radius.
        if (rule.anchored && rule.triggerRadius > 0) {
            Entity t = findTriggeringPlayer(players, rule);
            if (t != null) return t;
        }

        // 2) Cursed Bait priority.
        Entity bait = pickCursedBaitPlayer(players, rng);
        if (bait != null) return bait;

        // 3) Random player.
        return players.get(rng.m_188503_(players.size()));
    }

    private static Entity findTriggeringPlayer(java.util.List<Entity> players, Rule rule) {
        if (players == null || players.isEmpty()) return null;
        if (!rule.anchored || rule.triggerRadius <= 0) return null;
        // Compares squared 3D distances. The radius is inclusive, so radius 10 accepts a player
        // exactly 10 blocks away (d2 = 100), and on ties the earlier player is kept.
        final double r2 = (double) rule.triggerRadius * rule.triggerRadius;
        Entity best = null;
        double bestD2 = Double.MAX_VALUE;
        for (Entity p : players) {
            double dx = p.m_20185_() - rule.ax;
            double dy = p.m_20186_() - rule.ay;
            double dz = p.m_20189_() - rule.az;
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 <= r2 && d2 < bestD2) {
                bestD2 = d2;
                best = p;
            }
        }
        return best;
    }

    /**
     * A player with no recorded feed is never on cooldown. Otherwise the player is blocked while
     * fewer than cooldownTicks ticks have passed since the last feed.
     */
    private boolean isPlayerOnCooldown(String district, UUID uuid, long now, int cooldownTicks) {
        Map<UUID, Long> map = playerCooldowns.get(district);
        if (map == null) return false;
        long last = map.getOrDefault(uuid, -1L);
        return last != -1L && (now - last < cooldownTicks);
    }

    /**
     * Overwrites any earlier time. No entry is removed anywhere in this class, so the map grows by
     * one entry per player per district.
     */
    private void setPlayerCooldown(String district, UUID uuid, long now) {
        playerCooldowns.computeIfAbsent(district, k -> new HashMap<>()).put(uuid, now);
    }

    /* ================= Helpers ================= */
    /** Within four blocks of p horizontally, the distance a rule's avoidPlayer keeps. */
    private static boolean tooNear(Entity p, BlockPos pos) {
        // Uses the block centre and ignores height. For example, a player 3 blocks off on x and 2
        // on z gives 9 + 4 = 13, which is under 16, so the position is too near.
        double dx = p.m_20185_() - (pos.m_123341_() + 0.5);
        double dz = p.m_20189_() - (pos.m_123343_() + 0.5);
        return dx * dx + dz * dz < 4 * 4;
    }

    /**
     * Returns true when a block-collision ray from the point m_146892_ returns to one above the
     * position's centre hits nothing. Fluids do not block the ray.
     */
    private static boolean canSee(ServerLevel lvl, Entity anchor, BlockPos pos) {
        Vec3 from = anchor.m_146892_();
        Vec3 to = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5);
        BlockHitResult hit = lvl.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, anchor));
        return hit == null || hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * An id with no registered sound is skipped without error. Otherwise the sound plays at the
     * spawn position in the NEUTRAL category with both arguments at 1.
     */
    private void playSpawnSound(ServerLevel lvl, BlockPos pos, ResourceLocation soundId) {
        SoundEvent se = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
        if (se == null) return;
        lvl.m_5594_(null, pos, se, SoundSource.NEUTRAL, 1f, 1f);
    }

    private void sendMobOnPatrol(Mob mob, BlockPos origin, RandomSource rng) {
        // Scales two m_188500_ draws into an angle (draw × 2π) and a distance (6 + 6 × draw) from
        // the block centre at the same y. The target is handed to m_21573_().m_26519_ with factor
        // 1.0.
        double ang = rng.m_188500_() * Math.PI * 2;
        double dist = 6 + rng.m_188500_() * 6;
        double x = origin.m_123341_() + 0.5 + Math.cos(ang) * dist;
        double z = origin.m_123343_() + 0.5 + Math.sin(ang) * dist;
        double y = origin.m_123342_();
        mob.m_21573_().m_26519_(x, y, z, 1.0);
    }

    /**
     * Removes the district's id set first, then calls m_146870_ on each tracked entity still
     * found. The rule sets are matched by the "district|" prefix, so district "a" clears "a|x" but
     * not "ab|x".
     */
    private void despawnDistrict(ServerLevel lvl, String district) {
        Set<UUID> set = spawnedByDistrict.remove(district);
        if (set != null) {
            for (UUID id : set) {
                Entity e = lvl.m_8791_(id);
                if (e != null) e.m_146870_();
            }
        }
        spawnedByRule.entrySet().removeIf(entry -> entry.getKey().startsWith(district + "|"));
        pruneLocalSets(lvl);
    }

    /**
     * Joins with "|" to build the spawnedByRule key that despawnDistrict matches by prefix.
     */
    private static String key(String district, String ruleName) { return district + "|" + ruleName; }

    /* ================= Spawning helpers ================= */

    public boolean spawnOne(ServerLevel lvl, ResourceLocation id, BlockPos pos, String district) {
        // Spawns outside any rule. With a district, the mob is tagged (cd_rule set to the id
        // string) and tracked for caps and despawn, but it is not added to spawnedByRule; without
        // one, the mob spawns untracked and the call still returns true.
        Mob mob = spawnOneInternal(lvl, id, pos);
        if (mob != null && district != null) {
            CompoundTag data = mob.getPersistentData();
            data.m_128359_("cd_district", district);
            data.m_128359_("cd_rule", id.toString());
            data.m_128359_("cd_mob", id.toString());
            spawnedByDistrict.computeIfAbsent(district, k -> new HashSet<>()).add(mob.m_20148_());
            return true;
        }
        return mob != null;
    }

    private Mob spawnOneInternal(ServerLevel lvl, ResourceLocation id, BlockPos pos) {
        // Returns null for an unregistered id, for a type that does not produce a Mob, or when the
        // level does not add the entity.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) return null;
        Entity ent = type.m_20615_(lvl);
        if (ent instanceof Mob mob) {
            // Centres the mob on the block at the block's y, with a yaw of m_188501_() × 360 and
            // pitch 0. It then runs m_6518_ with the local difficulty and MobSpawnType.EVENT
            // before adding the mob.
            mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, lvl.m_213780_().m_188501_() * 360f, 0f);
            DifficultyInstance diff = lvl.m_6436_(pos);
            mob.m_6518_(lvl, diff, MobSpawnType.EVENT, null, null);
            boolean added = lvl.m_7967_(mob);
            if (!added) return null;
            return mob;
        }
        return null;
    }

    /**
     * Counts tracked entities that are found and pass m_6084_, removing the rest as it goes. An
     * unknown district reads as 0 through the shared empty set, which has no elements to remove.
     */
    private int countAliveForDistrict(ServerLevel lvl, String districtId) {
        Set<UUID> set = spawnedByDistrict.getOrDefault(districtId, Collections.emptySet());
        int n = 0; for (Iterator<UUID> it = set.iterator(); it.hasNext(); ) {
            UUID id = it.next(); Entity ent = lvl.m_8791_(id);
            if (ent != null && ent.m_6084_()) n++; else it.remove();
        }
        return n;
    }

    /**
     * Same walk as countAliveForDistrict, but counts only entities whose cd_mob tag equals the id
     * string. Mobs placed through spawnOne are counted under their id as well.
     */
    private int countAliveForMob(ServerLevel lvl, String districtId, String mobIdStr) {
        Set<UUID> set = spawnedByDistrict.getOrDefault(districtId, Collections.emptySet());
        int n = 0; for (Iterator<UUID> it = set.iterator(); it.hasNext(); ) {
            UUID id = it.next(); Entity ent = lvl.m_8791_(id);
            if (ent != null && ent.m_6084_()) {
                CompoundTag data = ent.getPersistentData();
                if (mobIdStr.equals(data.m_128461_("cd_mob"))) n++;
            } else it.remove();
        }
        return n;
    }

    // ===== Prune dead entities from sets (per district + per rule) =====
    private void pruneLocalSets(ServerLevel lvl) {
        // districts
        Iterator<Map.Entry<String, Set<UUID>>> it = spawnedByDistrict.entrySet().iterator();
        // Drops each id that m_8791_ cannot resolve or that fails m_6084_, then drops emptied
        // sets. An id dropped this way is no longer despawned with its district.
        while (it.hasNext()) {
            Map.Entry<String, Set<UUID>> e = it.next();
            Set<UUID> set = e.getValue();
            if (set == null) { it.remove(); continue; }
            set.removeIf(id -> {
                Entity ent = lvl.m_8791_(id);
                return ent == null || !ent.m_6084_();
            });
            if (set.isEmpty()) it.remove();
        }
        // rules
        Iterator<Map.Entry<String, Set<UUID>>> ruleIt = spawnedByRule.entrySet().iterator();
        // Applies the same pruning to the per-rule sets.
        while (ruleIt.hasNext()) {
            Map.Entry<String, Set<UUID>> e = ruleIt.next();
            Set<UUID> set = e.getValue();
            if (set == null) { ruleIt.remove(); continue; }
            set.removeIf(id -> {
                Entity ent = lvl.m_8791_(id);
                return ent == null || !ent.m_6084_();
            });
            if (set.isEmpty()) ruleIt.remove();
        }
    }

    /* ================= Death hook (cleanup + nudge) ================= */

    @Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class Events {
        /**
         * Deaths outside a ServerLevel, and deaths of entities not in any district set, return
         * early.
         */
        @SubscribeEvent
        public static void onMobDeath(LivingDeathEvent e) {
            if (!(e.getEntity().m_9236_() instanceof ServerLevel sl)) return;
            UUID id = e.getEntity().m_20148_();
            DistrictMobSpawnManager mgr = get(sl);
            boolean ours = false;
            for (Set<UUID> set : mgr.spawnedByDistrict.values()) {
                if (set != null && set.contains(id)) { ours = true; break; }
            }
            if (!ours) return;

            // The id is removed from every set before findDistrictFor runs. The district therefore
            // comes from the entity's cd_district tag when m_8791_ still finds the entity;
            // otherwise no wave is moved forward.
            mgr.spawnedByDistrict.values().forEach(s -> s.remove(id));
            mgr.spawnedByRule.values().forEach(s -> s.remove(id));
            String d = mgr.findDistrictFor(sl, id);
            if (d != null) {
                // Writing 0 makes the district due on its next tick, though the anchor's player
                // cooldown can still postpone the wave.
                mgr.nextAttemptTick.put(d, 0L);
            }
        }
    }

    /**
     * Looks in the tracked sets first, then in the entity's cd_district tag. It returns null when
     * neither gives a non-empty district.
     */
    private String findDistrictFor(ServerLevel lvl, UUID id) {
        for (Map.Entry<String, Set<UUID>> e : spawnedByDistrict.entrySet()) {
            if (e.getValue() != null && e.getValue().contains(id)) return e.getKey();
        }
        Entity ent = lvl.m_8791_(id);
        if (ent != null) {
            String d = ent.getPersistentData().m_128461_("cd_district");
            if (!d.isEmpty()) return d;
        }
        return null;
    }
}
