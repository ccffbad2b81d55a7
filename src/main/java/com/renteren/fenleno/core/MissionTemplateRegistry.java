/*
 * Keeps one mission template for each pair of mission type and grade band, starting from built-in
 * defaults and saved with the world. The static get reads the registry from saved data or builds a
 * fresh one. load replaces the defaults with the saved templates, and the save override writes
 * every stored template back under "tpls". Lookups go through get(type, grade), which falls back
 * to the G3 template or else builds and caches a default. The two list methods build their results
 * from that lookup.
 */
package com.renteren.fenleno.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** Level-wide registry of mission templates per (type, grade). Persisted with SavedData. */
public final class MissionTemplateRegistry extends SavedData {

    /**
     * Saved-data key; under a different key an existing world finds no data and starts again from
     * the defaults.
     */
    public static final String DATA_NAME = "cd_mission_templates";

    /* ========== Data classes ========== */

    public enum GradeBand {
        /**
         * Templates store the constant names, which parse reads back; the tag strings are used
         * only by fromTag. fromTag checks in declaration order, so with both grade_grade3 and
         * grade_grade1 present it returns G3.
         */
        G5("grade_grade5"), G4("grade_grade4"), G3("grade_grade3"),
        G2("grade_grade2"), G1("grade_grade1"), SPECIAL("grade_special");
        public final String tag;
        GradeBand(String t){this.tag=t;}
        public static Optional<GradeBand> fromTag(Set<String> tags){
            for (GradeBand g: values()) if (tags.contains(g.tag)) return Optional.of(g);
            return Optional.empty();
        }
        /**
         * Matching ignores case, so "g1" gives G1; any failure, including a null or unknown name
         * such as "grade1", gives G3.
         */
        public static GradeBand parse(String s){
            try { return GradeBand.valueOf(s.toUpperCase(Locale.ROOT)); } catch (Exception ignored){ return G3; }
        }
    }

    /**
     * Stored by name() and read with valueOf, so renaming a constant stops saved templates of that
     * type from loading.
     */
    public enum MissionType { PATROL_EXORCISM, FEAR_HARVEST }

    /**
     * One candidate mob id with a min and a max; both are stored as given, with no check that min
     * is at most max.
     */
    public static final class MobEntry {
        public final ResourceLocation id;
        public final int min, max;
        public MobEntry(ResourceLocation id, int min, int max){ this.id=id; this.min=min; this.max=max; }
        public CompoundTag toNBT(){
            CompoundTag t = new CompoundTag();
            // A null id is written as an empty string, and fromNBT turns a blank id back into
            // null, so null survives a save and load.
            t.m_128359_("id", id==null? "" : id.toString());
            t.m_128405_("min", min); t.m_128405_("max", max);
            return t;
        }
        public static MobEntry fromNBT(CompoundTag t){
            String s = t.m_128461_("id");
            ResourceLocation rl = s != null && !s.isBlank() ? ResourceLocation.m_135820_(s) : null;
            return new MobEntry(rl, t.m_128451_("min"), t.m_128451_("max"));
        }
    }

    public static final class Template {
        public final MissionType type;
        public final GradeBand grade;
        public final String title;
        public final String flavor;
        public final List<MobEntry> mobPool;
        public final int mobsToKill;         // completion goal
        public final int timeSeconds;        // per-template timer
        public final ItemStack reward;       // base reward snapshot

        public Template(MissionType type, GradeBand grade, String title, String flavor,
                        List<MobEntry> mobPool, int mobsToKill, int timeSeconds, ItemStack reward){
            this.type=type; this.grade=grade; this.title=title; this.flavor=flavor;
            // The mob pool list is kept by reference, so later changes to the passed list show up
            // in the template.
            this.mobPool=mobPool; this.mobsToKill=mobsToKill; this.timeSeconds=timeSeconds;
            this.reward = reward.m_41777_();
        }

        public CompoundTag toNBT(){
            CompoundTag t = new CompoundTag();
            t.m_128359_("type", type.name());
            t.m_128359_("grade", grade.name());
            t.m_128359_("title", title);
            t.m_128359_("flavor", flavor);
            ListTag pool = new ListTag();
            for (MobEntry m: mobPool) pool.add(m.toNBT());
            t.m_128365_("pool", pool);
            t.m_128405_("need", mobsToKill);
            t.m_128405_("time", timeSeconds);
            CompoundTag rw = new CompoundTag();
            reward.m_41739_(rw);
            t.m_128365_("reward", rw);
            return t;
        }
        public static Template fromNBT(CompoundTag t){
            // The type must equal a MissionType constant name, because valueOf throws otherwise;
            // grade instead goes through parse and falls back to G3. A missing title or flavor
            // takes the per-type default.
            MissionType mt = MissionType.valueOf(t.m_128461_("type"));
            GradeBand gb = GradeBand.parse(t.m_128461_("grade"));
            String title = t.m_128441_("title")? t.m_128461_("title") : defaultTitle(mt);
            String flavor= t.m_128441_("flavor")? t.m_128461_("flavor") : defaultFlavor(mt);
            // 10 is the NBT compound tag id, so the pool is read as a list of compound entries.
            ListTag pool = t.m_128437_("pool", 10);
            List<MobEntry> list = new ArrayList<>();
            for (int i=0;i<pool.size();i++) list.add(MobEntry.fromNBT(pool.m_128728_(i)));
            // These clamps keep a goal of at least one kill and a timer of at least 30 seconds, so
            // a stored need of 0 loads as 1 and a time of 10 loads as 30.
            int need = Math.max(1, t.m_128451_("need"));
            int time = Math.max(30, t.m_128451_("time"));
            ItemStack reward = ItemStack.m_41712_(t.m_128469_("reward"));
            return new Template(mt, gb, title, flavor, list, need, time, reward);
        }
    }

    /** (type -> grade -> template) */
    private final Map<MissionType, EnumMap<GradeBand, Template>> map = new EnumMap<>(MissionType.class);

    /**
     * Whatever level is passed, the data comes from the storage of the level that the server
     * resolves through Level.f_46428_. All callers therefore share one instance, loaded by load or
     * else created with its defaults.
     */
    public static MissionTemplateRegistry get(ServerLevel any) {
        ServerLevel overworld = any.m_7654_().m_129880_(Level.f_46428_);
        return overworld.m_8895_().m_164861_(
                MissionTemplateRegistry::load, MissionTemplateRegistry::new, DATA_NAME);
    }

    public MissionTemplateRegistry(){ initDefaults(); }

    /* ========== Persistence ========== */

    private static MissionTemplateRegistry load(CompoundTag tag){
        MissionTemplateRegistry reg = new MissionTemplateRegistry();
        // The constructor has already filled in defaults; clearing them leaves only saved
        // templates, and get rebuilds any missing pair on demand.
        reg.map.clear();
        ListTag list = tag.m_128437_("tpls", 10);
        for (int i=0;i<list.size();i++){
            Template t = Template.fromNBT(list.m_128728_(i));
            // When two saved entries share a type and grade, the later one in the list wins.
            reg.map.computeIfAbsent(t.type, k -> new EnumMap<>(GradeBand.class)).put(t.grade, t);
        }
        return reg;
    }
    /**
     * Writes every template, ordered by type and then grade as the enum maps iterate, into the
     * "tpls" list that load reads.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag){
        ListTag list = new ListTag();
        for (var e: map.entrySet())
            for (Template t: e.getValue().values())
                list.add(t.toNBT());
        tag.m_128365_("tpls", list);
        return tag;
    }

    /* ========== Public API ========== */

    public Template get(MissionType type, GradeBand grade){
        EnumMap<GradeBand, Template> byGrade = map.get(type);
        // An absent type gets an empty grade map so that a generated default can be cached into it
        // below.
        if (byGrade == null) { byGrade = new EnumMap<>(GradeBand.class); map.put(type, byGrade); }
        Template t = byGrade.get(grade);
        if (t != null) return t;
        // graceful fallback: use G3 if specific band missing
        Template g3 = byGrade.get(GradeBand.G3);
        if (g3 != null) return g3;
        // last resort default
        Template gen = (type==MissionType.PATROL_EXORCISM) ? defaultPatrol(grade) : defaultFearHarvest(grade);
        // The generated default is stored, so later calls for that pair return this same template.
        byGrade.put(grade, gen);
        return gen;
    }

    /**
     * A non-null band gives a one-element list for that band; null gives the G5, G3 and G1 patrol
     * templates in that order, each resolved through get and its fallbacks.
     */
    public List<Template> listSorcererSafe(GradeBand allowed){
        List<Template> out = new ArrayList<>(3);
        if (allowed != null) { out.add(get(MissionType.PATROL_EXORCISM, allowed)); return out; }
        out.add(get(MissionType.PATROL_EXORCISM, GradeBand.G5));
        out.add(get(MissionType.PATROL_EXORCISM, GradeBand.G3));
        out.add(get(MissionType.PATROL_EXORCISM, GradeBand.G1));
        return out;
    }
    /**
     * Same shape as listSorcererSafe, over fear-harvest templates.
     */
    public List<Template> listCurseSafe(GradeBand allowed){
        List<Template> out = new ArrayList<>(3);
        if (allowed != null) { out.add(get(MissionType.FEAR_HARVEST, allowed)); return out; }
        out.add(get(MissionType.FEAR_HARVEST, GradeBand.G5));
        out.add(get(MissionType.FEAR_HARVEST, GradeBand.G3));
        out.add(get(MissionType.FEAR_HARVEST, GradeBand.G1));
        return out;
    }

    /* ========== Defaults ========== */

    private void initDefaults(){
        EnumMap<GradeBand, Template> p = new EnumMap<>(GradeBand.class);
        // Both types get all six grade bands, so a freshly built registry answers every get
        // without fallback.
        for (GradeBand gb: GradeBand.values()) p.put(gb, defaultPatrol(gb));
        map.put(MissionType.PATROL_EXORCISM, p);

        EnumMap<GradeBand, Template> f = new EnumMap<>(GradeBand.class);
        for (GradeBand gb: GradeBand.values()) f.put(gb, defaultFearHarvest(gb));
        map.put(MissionType.FEAR_HARVEST, f);
    }

    private Template defaultPatrol(GradeBand gb){
        String title = "Residual Patrol";
        String flavor = "Cleanse rogue spirits before they gather.";
        List<MobEntry> pool = new ArrayList<>();
        switch (gb){
            case G5 -> pool.add(new MobEntry(rl("minecraft:zombie"), 2, 3));
            case G4 -> { pool.add(new MobEntry(rl("minecraft:zombie"), 2, 4)); pool.add(new MobEntry(rl("minecraft:husk"), 1, 2)); }
            case G3 -> { pool.add(new MobEntry(rl("minecraft:husk"), 2, 3)); pool.add(new MobEntry(rl("minecraft:stray"), 1, 2)); }
            case G2 -> { pool.add(new MobEntry(rl("minecraft:drowned"), 2, 3)); pool.add(new MobEntry(rl("minecraft:stray"), 2, 3)); }
            case G1 -> { pool.add(new MobEntry(rl("minecraft:vindicator"), 2, 3)); pool.add(new MobEntry(rl("minecraft:evoker"), 1, 1)); }
            case SPECIAL -> pool.add(new MobEntry(rl("minecraft:wither_skeleton"), 2, 3));
        }
        // Goal, timer and reward count rise toward G1, and the default arm covers SPECIAL. For
        // example, G2 gives a goal of 6, a 330-second timer and 6 of Items.f_42616_.
        int need = switch(gb){ case G5->3; case G4->4; case G3->5; case G2->6; case G1->7; default->8; };
        int time = switch(gb){ case G5->240; case G4->240; case G3->300; case G2->330; case G1->360; default->420; };
        ItemStack reward = new ItemStack(Items.f_42616_, switch(gb){ case G5->2; case G4->3; case G3->4; case G2->6; case G1->8; default->12; });
        return new Template(MissionType.PATROL_EXORCISM, gb, title, flavor, pool, need, time, reward);
    }

    private Template defaultFearHarvest(GradeBand gb){
        String title = "Fear Harvest";
        String flavor = "Sow dread among bystanders and reap the residue.";
        List<MobEntry> pool = new ArrayList<>();
        switch (gb){
            case G5 -> pool.add(new MobEntry(rl("minecraft:spider"), 2, 3));
            case G4 -> { pool.add(new MobEntry(rl("minecraft:cave_spider"), 2, 3)); pool.add(new MobEntry(rl("minecraft:spider"), 1, 2)); }
            case G3 -> { pool.add(new MobEntry(rl("minecraft:enderman"), 1, 1)); pool.add(new MobEntry(rl("minecraft:phantom"), 1, 2)); }
            case G2 -> { pool.add(new MobEntry(rl("minecraft:phantom"), 2, 3)); pool.add(new MobEntry(rl("minecraft:witch"), 1, 1)); }
            case G1 -> pool.add(new MobEntry(rl("minecraft:warden"), 1, 1));
            case SPECIAL -> pool.add(new MobEntry(rl("minecraft:wither_skeleton"), 3, 4));
        }
        // Fear-harvest goals rise more slowly than patrol goals. G3 gives 4 kills, 300 seconds and
        // 10 of Items.f_42413_, and SPECIAL takes the default arm.
        int need = switch(gb){ case G5->3; case G4->4; case G3->4; case G2->5; case G1->5; default->6; };
        int time = switch(gb){ case G5->240; case G4->240; case G3->300; case G2->330; case G1->360; default->420; };
        ItemStack reward = new ItemStack(Items.f_42413_, switch(gb){ case G5->6; case G4->8; case G3->10; case G2->12; case G1->14; default->18; });
        return new Template(MissionType.FEAR_HARVEST, gb, title, flavor, pool, need, time, reward);
    }

    /**
     * This method and defaultFlavor are used only by Template.fromNBT when a key is absent. Their
     * texts match defaultPatrol and defaultFearHarvest, so a change in one place should be made in
     * the other.
     */
    private static String defaultTitle(MissionType t){
        return switch(t){
            case PATROL_EXORCISM -> "Residual Patrol";
            case FEAR_HARVEST    -> "Fear Harvest";
        };
    }
    private static String defaultFlavor(MissionType t){
        return switch(t){
            case PATROL_EXORCISM -> "Cleanse rogue spirits before they gather.";
            case FEAR_HARVEST    -> "Sow dread among bystanders and reap the residue.";
        };
    }

    /**
     * Builds the ResourceLocation for each default mob id string.
     */
    private static ResourceLocation rl(String s){ return ResourceLocation.m_135820_(s); }
}
