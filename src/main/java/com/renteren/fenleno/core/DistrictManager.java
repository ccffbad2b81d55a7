/*
 * Keeps the level's named districts (x/z polygons carrying presentation, weather, rule, difficulty
 * and game-mode settings) and circular landmarks as saved level data, each map keyed by id in
 * insertion order. get loads or creates the one instance stored under DATA_NAME. load rebuilds
 * both maps from a tag, and m_7176_ writes them back in the same list layout. findByPoint settles
 * overlapping districts by priority, testing each District's cached bounding box before its
 * even-odd polygon test. applyTheme copies a preset weather profile and overlay onto a district,
 * and sampleSurfaceInside draws random columns inside a polygon to find a standable surface block.
 */
package com.renteren.fenleno.core;

import com.renteren.fenleno.net.CDNetwork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;

public class DistrictManager extends SavedData {
    /**
     * get looks the data up under this name, so a different value would not find data already
     * saved under this one.
     */
    public static final String DATA_NAME = "fenleno";
    /**
     * Insertion order matters: save writes districts in this order, and findByPoint keeps the
     * earlier district when two have equal priority.
     */
    private final Map<String, District> districts = new LinkedHashMap<>();
    private final Map<String, Landmark> landmarks = new LinkedHashMap<>();

    // ===== SavedData boilerplate =====
    public static DistrictManager get(ServerLevel level) {
        // Returns the existing instance for this level's storage, or builds one with load or the
        // no-arg constructor when none is held yet.
        return level.m_8895_().m_164861_(DistrictManager::load, DistrictManager::new, DATA_NAME);
    }
    public static DistrictManager load(CompoundTag tag) {
        DistrictManager m = new DistrictManager();
        var list = tag.m_128437_("districts", 10);
        for (int i=0;i<list.size();i++){
            var d = District.fromNBT(list.m_128728_(i));
            // A repeated id in the tag overwrites the earlier entry; the map keeps that entry's
            // first position but the later district's data.
            m.districts.put(d.id, d);
        }
        var lm = tag.m_128437_("landmarks", 10);
        for (int i=0;i<lm.size();i++){
            var l = Landmark.fromNBT(lm.m_128728_(i));
            m.landmarks.put(l.id, l);
        }
        return m;
    }
    /**
     * Writes both maps as lists under the same keys that load reads, so the two methods must
     * change together.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        var list = new ListTag();
        for (var d : districts.values()) list.add(d.toNBT());
        tag.m_128365_("districts", list);

        var lm = new ListTag();
        for (var l : landmarks.values()) lm.add(l.toNBT());
        tag.m_128365_("landmarks", lm);
        return tag;
    }

    // ===== District CRUD =====
    public boolean create(String id, String display) {
        // A duplicate id is rejected with no change, leaving the existing district and its
        // priority untouched.
        if (districts.containsKey(id)) return false;
        var d = new District(id, display);
        // Priority is one above the highest existing priority, so each new district outranks the
        // earlier ones, even after a removal.
        int top = -1;
        // Example: existing priorities 0, 1 and 4 give the new district 5; with no districts top
        // stays -1 and the first district gets 0.
        for (var e : districts.values()) top = Math.max(top, e.priority);
        d.priority = top + 1;
        districts.put(id, d);
        // Every method here that changes a map calls m_77762_ right after the change.
        m_77762_(); return true;
    }
    public boolean remove(String id) {
        // Returns false and changes nothing for an unknown id.
        if (districts.remove(id) != null) { m_77762_(); return true; }
        return false;
    }
    public District getDistrict(String id) { return districts.get(id); }
    /**
     * Returns the map's live values view, so later creates and removes show through it.
     */
    public Collection<District> all() { return districts.values(); }

    // ===== Landmarks =====
    public void addLandmark(Landmark l) { landmarks.put(l.id, l); m_77762_(); }
    public Landmark getLandmark(String id) { return landmarks.get(id); }
    public Collection<Landmark> allLandmarks() { return landmarks.values(); }

    // ===== Networking helpers =====
    public void syncTo(ServerPlayer sp) { CDNetwork.syncAll(sp, this); }

    // ===== Spatial queries =====
    // highest-priority district containing the point, or null
    public District findByPoint(double x, double z) {
        District best = null;
        // Scans every district, so the cost grows with the district count on each call.
        for (var d : districts.values()) {
            // The strict greater-than keeps the first match on ties: two overlapping districts
            // both at priority 3 resolve to the one inserted first.
            if (d.contains(x, z) && (best == null || d.priority > best.priority)) best = d;
        }
        return best;
    }

    public record Point(double x, double z) {}
    /**
     * Edges are inclusive, so a point lying exactly on minX or maxZ counts as contained.
     */
    public record AABB2(double minX, double minZ, double maxX, double maxZ) {
        public boolean contains(double x, double z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    /**
     * Per-district settings read by DistrictPresence and CDNetwork, with the polygon and its
     * cached bounds used for containment.
     */
    public static class District {
        /**
         * DistrictPresence gives forceClientDay precedence when both flags are set, and treats
         * darkClient like forceClientNight.
         */
        public boolean forceClientNight = false; // -- force night skylight on client
        public boolean forceClientDay = false;   // -- force day skylight on client (optional)
        public final String id;
        public String display;
        public int priority = 0;
        /**
         * A profile name: DistrictPresence sends it to clients and maps a few names to vanilla
         * rain and thunder levels, and applyTheme overwrites it.
         */
        public String weatherProfile = "clear";
        /**
         * Vertices in drawing order; after editing this list recomputeBounds must run, or contains
         * rejects points against stale bounds, such as the initial zero box.
         */
        public final List<Point> polygon = new ArrayList<>();
        /**
         * Cached box of the polygon, used only as a quick reject in contains.
         */
        private AABB2 bounds = new AABB2(0,0,0,0);
        // client-side FX overlay, day-night override, and biome Theme.
        public enum Overlay { NONE, SNOW, SAND, ASH, PUDDLES, PETALS, ICE, MUD }
        public enum Theme {
            CLEAR,
            RAIN_VILLAGE,
            SNOW_VILLAGE,
            SAND_VILLAGE,
            ASH_ZONE,
            DARK_CITY,
            NEON_DISTRICT,
            SAKURA_GARDEN,
            FROSTFALL,
            SWAMP_MIASMA,
            HEATWAVE,
            DOMAIN_STORM,
            CURSED_VEIL,
            ECLIPSE_CITY
        }

        public Overlay overlay = Overlay.NONE;
        public boolean darkClient = false;
        public Theme theme = Theme.CLEAR;
        // Loot Tables Support
        // POLICY defaults to FULL
        public String lootPolicy = "FULL";
        // Mobs & Bounties Support
        public static class Rules {
            public boolean doMobSpawning   = true;
            public boolean mobGriefing     = true;
            public boolean doEntityDrops   = true;
            public boolean keepInventory   = false;
            public boolean doInsomnia      = true;
        }
        public final Rules rules = new Rules();
        // Difficulty & GameMode Support
        // two layers:
        // - difficulty: label PEACEFUL..HARD (and CUSTOM)
        public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD, CUSTOM }
        /**
         * Defaults here match the fallbacks in fromNBT, so a fresh district and one loaded from a
         * tag missing these keys behave alike.
         */
        public Difficulty difficulty = Difficulty.NORMAL;
        // - difficultyMult: scaling multiplier. 1.0 = "NORMAL".
        public double difficultyMult = 1.0;
        // GameModes Support
        public enum GameMode { INHERIT, SURVIVAL, ADVENTURE, CREATIVE, SPECTATOR }
        public GameMode gameMode = GameMode.INHERIT;
        // -- Entry FX (client title, optional stinger sound)
        public String enterSubtitle = ""; // shown under the bold title
        public String enterStinger  = ""; // sound id (optional)
        public String ambientLoop   = ""; // loop sound
        public String displayStyle = "banner"; // "banner" or "cinematic"
        /**
         * These three defaults, 5, 60 and 10, are repeated as the fallbacks in fromNBT.
         */
        public int enterFadeIn  = 5;
        public int enterStay    = 60;
        public int enterFadeOut = 10;

        public District(String id, String display) { this.id = id; this.display = display; }

        public void recomputeBounds() {
            // An empty polygon gets a zero box; contains still returns false for it because of its
            // vertex-count check.
            if (polygon.isEmpty()) { bounds = new AABB2(0,0,0,0); return; }
            // -Double.MAX_VALUE is the lowest starting value; Double.MIN_VALUE is the smallest
            // positive double and would fail for all-negative coordinates.
            double minX=Double.MAX_VALUE, minZ=Double.MAX_VALUE, maxX=-Double.MAX_VALUE, maxZ=-Double.MAX_VALUE;
            for (var p : polygon) { minX=Math.min(minX,p.x); minZ=Math.min(minZ,p.z); maxX=Math.max(maxX,p.x); maxZ=Math.max(maxZ,p.z); }
            bounds = new AABB2(minX,minZ,maxX,maxZ);
        }

        public boolean contains(double x, double z) {
            // Fewer than three vertices enclose no area, so such districts never contain a point.
            if (polygon.size() < 3) return false;
            if (!bounds.contains(x,z)) return false;
            boolean inside=false;
            // j trails i and starts at the last vertex, so the closing edge from last back to
            // first is tested too.
            for (int i=0,j=polygon.size()-1;i<polygon.size();j=i++){
                var pi=polygon.get(i); var pj=polygon.get(j);
                // Casts a ray toward +x and flips on each edge it crosses. For the square
                // (0,0),(10,0),(10,10),(0,10) and point (5,5), the x=10 edge crosses (5<10) and
                // the x=0 edge does not (5<0 is false), giving one flip, so the point is inside.
                // The z comparison short-circuits first, so horizontal edges never reach the
                // division.
                boolean intersect=((pi.z>z)!=(pj.z>z)) && (x < (pj.x-pi.x)*(z-pi.z)/(pj.z-pi.z)+pi.x);
                if (intersect) inside=!inside;
            }
            return inside;
        }

        /**
         * Key names here must match fromNBT exactly; a renamed key loads as its default.
         */
        public CompoundTag toNBT() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("id", id);
            t.m_128359_("display", display);
            t.m_128405_("priority", priority);
            t.m_128359_("weather", weatherProfile);
            t.m_128359_("overlay", overlay.name());
            t.m_128379_("darkClient", darkClient);
            t.m_128359_("theme", theme.name());
            t.m_128359_("enterSubtitle", enterSubtitle);
            t.m_128359_("displayStyle", displayStyle); // Persist
            t.m_128359_("enterStinger", enterStinger);
            t.m_128359_("ambientLoop", ambientLoop);
            t.m_128405_("enterFadeIn", enterFadeIn);
            t.m_128405_("enterStay", enterStay);
            t.m_128405_("enterFadeOut", enterFadeOut);
            t.m_128379_("forceClientNight", forceClientNight);
            t.m_128379_("forceClientDay",   forceClientDay);
            t.m_128359_("lootPolicy", lootPolicy);
            var r = new CompoundTag();
            r.m_128379_("doMobSpawning", rules.doMobSpawning);
            r.m_128379_("mobGriefing",   rules.mobGriefing);
            r.m_128379_("doEntityDrops", rules.doEntityDrops);
            r.m_128379_("keepInventory", rules.keepInventory);
            r.m_128379_("doInsomnia",    rules.doInsomnia);
            t.m_128365_("rules", r);
            t.m_128359_("difficulty", difficulty.name());
            t.m_128347_("difficultyMult", difficultyMult);
            t.m_128359_("gameMode", gameMode.name());
            // Each vertex is stored as its own small compound with x and z doubles.
            var vs = new ListTag();
            for (var p : polygon) { CompoundTag n = new CompoundTag(); n.m_128347_("x", p.x); n.m_128347_("z", p.z); vs.add(n); }
            t.m_128365_("poly", vs);
            return t;
        }

        public static District fromNBT(CompoundTag t) {
            // Tolerates older or partial tags: absent keys fall back to the field defaults instead
            // of failing the load.
            var d = new District(t.m_128461_("id"), t.m_128461_("display"));
            d.priority = t.m_128451_("priority");
            d.weatherProfile = t.m_128461_("weather");
            var ov = t.m_128461_("overlay");
            // An empty or unknown overlay name becomes NONE; theme, difficulty and game mode fall
            // back the same way through their safe helpers.
            d.overlay = ov.isEmpty() ? Overlay.NONE : safeOverlay(ov);
            d.darkClient = t.m_128471_("darkClient");
            var th = t.m_128461_("theme");
            d.theme = th.isEmpty() ? Theme.CLEAR : safeTheme(th);
            d.enterSubtitle = t.m_128441_("enterSubtitle") ? t.m_128461_("enterSubtitle") : "";
            d.displayStyle = t.m_128441_("displayStyle") ? t.m_128461_("displayStyle") : "banner"; // Load
            d.enterStinger = t.m_128441_("enterStinger") ? t.m_128461_("enterStinger") : "";
            d.ambientLoop = t.m_128441_("ambientLoop") ? t.m_128461_("ambientLoop") : "";
            d.enterFadeIn  = t.m_128441_("enterFadeIn")  ? t.m_128451_("enterFadeIn")  : 5;
            d.enterStay    = t.m_128441_("enterStay")    ? t.m_128451_("enterStay")    : 60;
            d.enterFadeOut = t.m_128441_("enterFadeOut") ? t.m_128451_("enterFadeOut") : 10;
            // A missing key yields false here, matching the field initializers.
            d.forceClientNight = t.m_128441_("forceClientNight") && t.m_128471_("forceClientNight");
            d.forceClientDay   = t.m_128441_("forceClientDay")   && t.m_128471_("forceClientDay");
            d.lootPolicy = t.m_128441_("lootPolicy") ? t.m_128461_("lootPolicy") : "FULL";
            // Without a rules compound the Rules defaults stay as constructed.
            if (t.m_128425_("rules", 10)) {
                var r = t.m_128469_("rules");
                // Missing keys default to true for the four permissive flags; keepInventory alone
                // defaults to false when absent.
                d.rules.doMobSpawning = !r.m_128441_("doMobSpawning") || r.m_128471_("doMobSpawning");
                d.rules.mobGriefing   = !r.m_128441_("mobGriefing")   || r.m_128471_("mobGriefing");
                d.rules.doEntityDrops = !r.m_128441_("doEntityDrops") || r.m_128471_("doEntityDrops");
                d.rules.keepInventory = r.m_128441_("keepInventory") && r.m_128471_("keepInventory");
                d.rules.doInsomnia    = !r.m_128441_("doInsomnia")    || r.m_128471_("doInsomnia");
            }

            d.difficulty = t.m_128441_("difficulty") ? safeDiff(t.m_128461_("difficulty")) : Difficulty.NORMAL;
            d.difficultyMult = t.m_128441_("difficultyMult") ? t.m_128459_("difficultyMult") : 1.0;
            d.gameMode = t.m_128441_("gameMode") ? safeGM(t.m_128461_("gameMode")) : GameMode.INHERIT;

            var vs = t.m_128437_("poly", 10);
            for (int i=0;i<vs.size();i++){
                var n = vs.m_128728_(i);
                d.polygon.add(new Point(n.m_128459_("x"), n.m_128459_("z")));
            }
            // Needed after filling the polygon, or contains would test against the zero box set in
            // the constructor.
            d.recomputeBounds();
            return d;
        }

        /**
         * Enum valueOf is case-sensitive and throws on unknown names, so "snow" falls back to NONE
         * while "SNOW" parses.
         */
        private static Overlay safeOverlay(String s){ try { return Overlay.valueOf(s); } catch (Exception e){ return Overlay.NONE; } }
        private static Theme  safeTheme (String s){  try { return Theme.valueOf(s); }  catch (Exception e){ return Theme.CLEAR; } }
        private static Difficulty safeDiff(String s){ try { return Difficulty.valueOf(s); } catch (Exception e){ return Difficulty.NORMAL; } }
        private static GameMode safeGM(String s){ try { return GameMode.valueOf(s); } catch (Exception e){ return GameMode.INHERIT; } }
    }

    // simple circular landmarks
    public static class Landmark {
        /**
         * Circle in the x/z plane; the radius is saved under the key "r".
         */
        public final String id; public String display; public double x, z, radius;
        public Landmark(String id, String display, double x, double z, double r) {
            this.id=id; this.display=display; this.x=x; this.z=z; this.radius=r;
        }
        public CompoundTag toNBT(){
            var t = new CompoundTag(); t.m_128359_("id", id); t.m_128359_("display", display);
            t.m_128347_("x", x); t.m_128347_("z", z); t.m_128347_("r", radius); return t;
        }
        public static Landmark fromNBT(CompoundTag t){
            return new Landmark(t.m_128461_("id"), t.m_128461_("display"), t.m_128459_("x"), t.m_128459_("z"), t.m_128459_("r"));
        }
        public boolean contains(double px, double pz){
            // Compares squared distances, with the boundary inclusive: centre (0,0), radius 5,
            // point (3,4) gives 25 <= 25, so inside.
            double dx = px - x, dz = pz - z; return (dx*dx + dz*dz) <= radius*radius;
        }
    }

    public static boolean isPointInside(District d, double x, double z) {
        // A null district yields false instead of throwing.
        return d != null && d.contains(x,z);
    }

    /**
     * Overwrites theme, weatherProfile, overlay and darkClient together; the switch has a case for
     * every Theme constant. DARK_CITY and ECLIPSE_CITY are the presets that set darkClient, which
     * DistrictPresence turns into the night override.
     */
    public static void applyTheme(District d, District.Theme t) {
        d.theme = t;
        switch (t) {
            case RAIN_VILLAGE -> { d.weatherProfile="overcast_rain"; d.overlay=District.Overlay.PUDDLES; d.darkClient=false; }
            case SNOW_VILLAGE -> { d.weatherProfile="blizzard"; d.overlay=District.Overlay.SNOW; d.darkClient=false; }
            case SAND_VILLAGE -> { d.weatherProfile="sandstorm"; d.overlay=District.Overlay.SAND; d.darkClient=false; }
            case ASH_ZONE     -> { d.weatherProfile="ashfall";   d.overlay=District.Overlay.ASH; d.darkClient=false; }
            case DARK_CITY    -> { d.weatherProfile="overcast_dark"; d.overlay=District.Overlay.NONE; d.darkClient=true; }
            case NEON_DISTRICT -> { d.weatherProfile="neon_rain"; d.overlay=District.Overlay.PUDDLES; d.darkClient=false; }
            case SAKURA_GARDEN -> { d.weatherProfile="mist"; d.overlay=District.Overlay.PETALS; d.darkClient=false; }
            case FROSTFALL -> { d.weatherProfile="blizzard"; d.overlay=District.Overlay.ICE; d.darkClient=false; }
            case SWAMP_MIASMA -> { d.weatherProfile="heavyfog"; d.overlay=District.Overlay.MUD; d.darkClient=false; }
            case HEATWAVE -> { d.weatherProfile="amber_dusk"; d.overlay=District.Overlay.SAND; d.darkClient=false; }
            case DOMAIN_STORM -> { d.weatherProfile="storm"; d.overlay=District.Overlay.ASH; d.darkClient=false; }
            case CURSED_VEIL -> { d.weatherProfile="cursed_veil";d.overlay=District.Overlay.ASH; d.darkClient=false; }
            case ECLIPSE_CITY -> { d.weatherProfile="midnight_rain"; d.overlay=District.Overlay.NONE;  d.darkClient=true; }
            case CLEAR -> { d.weatherProfile="clear"; d.overlay=District.Overlay.NONE;  d.darkClient=false; }
        }
    }
    // Bounties Disabled "Hook" Start
    public boolean isBountyDisabledAt(ResourceKey<Level> dim, BlockPos pos) {
        // Passes the fixed key "BOUNTY" to the general feature check.
        return isFeatureDisabled("BOUNTY", dim, pos);
    }
    public boolean isFeatureDisabled(String featureKey, ResourceKey<Level> dim, BlockPos pos) {
        // Always false
        return false;
    }
    //Bounties Disabled “Hook” End
    public BlockPos sampleSurfaceInside(ServerLevel level, District d, int attempts) {
        // Returns null at once for a missing district or one with fewer than three vertices.
        if (d == null || d.polygon.size() < 3) return null;
        // The sampling box is rebuilt from the vertices directly, so it does not rely on the
        // cached bounds being current.
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (var p : d.polygon) {
            if (p.x < minX) minX = p.x;
            if (p.z < minZ) minZ = p.z;
            if (p.x > maxX) maxX = p.x;
            if (p.z > maxZ) maxZ = p.z;
        }
        // A flat box (all x or all z equal) has no area to sample, so null is returned.
        if (minX >= maxX || minZ >= maxZ) return null;
        var rng = level.m_213780_();
        for (int i=0;i<attempts;i++) {
            // Rejection sampling: a uniform point in the box is kept only if the polygon contains
            // it. Box 0..10 and a draw of 0.3 give sx = 3.0.
            double sx = minX + rng.m_188500_() * (maxX - minX);
            double sz = minZ + rng.m_188500_() * (maxZ - minZ);
            if (!d.contains(sx, sz)) continue;
            // Fractional coordinates become block coordinates before the heightmap lookup.
            int ix = Mth.m_14107_(sx);
            int iz = Mth.m_14107_(sz);
            // Surface height of the column from the motion-blocking heightmap that ignores leaves.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ix, iz);
            var pos = new BlockPos(ix, y, iz);
            // ensure there's a solid under and air at feet/head
            if (!level.m_8055_(pos.m_7495_()).m_60795_() && level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_()) {
                return pos;
            }
        }
        // Null also when attempts is zero or negative, because the loop never runs.
        return null;
    }
}
