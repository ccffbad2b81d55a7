// Stand-in for Minecraft (a level): only the members the mod calls. A flat world: ground blocks below
// GROUND_Y, air above, plus the blocks set since; entities by UUID; game time kept on the server.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = key("overworld");
    public static final ResourceKey<Level> f_46429_ = key("the_nether");
    public static final ResourceKey<Level> f_46430_ = key("the_end");
    public static final int GROUND_Y = 64;

    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final boolean f_46443_;
    protected final ResourceKey<Level> dimension;
    protected final MinecraftServer server;
    private final DamageSources damageSources = new DamageSources();
    private final Map<Long, TreeMap<Integer, BlockState>> columns = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private int updateDepth;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, MinecraftServer server) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.server = server;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", path));
    }

    public ResourceKey<Level> m_46472_() { return dimension; }

    public boolean m_5776_() { return f_46443_; }

    public MinecraftServer m_7654_() { return f_46443_ ? null : server; }

    public RandomSource m_213780_() { return f_46441_; }

    public long m_46467_() { return server == null ? 0L : server.gameTime; }

    public DamageSources m_269111_() { return damageSources; }

    /**
     * playSound does nothing here; Minecraft's server level sends it to nearby players.
     */
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                        boolean distanceDelay) {}

    public void m_7106_(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {}

    // ---- blocks ----
    private static long col(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    private static long posKey(BlockPos p) { return col(p.m_123341_(), p.m_123343_()) * 4099L + p.m_123342_(); }

    /**
     * Fixed for every dimension here, while Minecraft takes build limits from the dimension type,
     * so the Nether and End start at 0.
     */
    public int m_141937_() { return -64; }

    public int m_151558_() { return 320; }

    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        TreeMap<Integer, BlockState> c = columns.get(col(pos.m_123341_(), pos.m_123343_()));
        BlockState s = c == null ? null : c.get(y);
        if (s != null) return s;
        // Outside the build limits this gives plain air, where Minecraft gives void air.
        return y < GROUND_Y && y >= m_141937_() ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) return false;
        BlockState old = m_8055_(pos);
        if (old.equals(state)) return false;
        columns.computeIfAbsent(col(pos.m_123341_(), pos.m_123343_()), k -> new TreeMap<>()).put(pos.m_123342_(), state);
        long k = posKey(pos);
        if (old.m_60734_() != state.m_60734_() || !blockEntities.containsKey(k)) {
            BlockEntity be = state.m_60734_().newBlockEntity(new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), state);
            if (be == null) blockEntities.remove(k); else blockEntities.put(k, be);
        }
        // Only shape updates reach neighbours, nested at most 16 deep; Minecraft also sends
        // neighbour-changed updates when flag 1 is set and nests far deeper.
        if ((flags & 16) == 0 && updateDepth < 16) {
            updateDepth++;
            try {
                for (Direction d : Direction.values()) {
                    BlockPos np = pos.m_121945_(d);
                    BlockState ns = m_8055_(np);
                    BlockState upd = ns.m_60734_().m_7417_(ns, d.m_122424_(), state, this, np, pos);
                    if (!upd.equals(ns)) m_7731_(np, upd, flags & ~32);
                }
            } finally { updateDepth--; }
        }
        return true;
    }

    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(posKey(pos)); }

    // ---- biomes: kept per 4x4x4 cell, as Minecraft stores them; only the fillbiome command sets them ----
    private final Map<Long, ResourceLocation> biomes = new HashMap<>();

    private static long cell(BlockPos p) {
        return ((long) (p.m_123341_() >> 2) & 0xFFFFFFL) << 40 | ((long) (p.m_123342_() >> 2) & 0xFFFFL) << 24 | ((p.m_123343_() >> 2) & 0xFFFFFFL);
    }

    /** The biome fillbiome set for this block's cell, or null where the generated biome is untouched. */
    public ResourceLocation biomeAt(BlockPos pos) { return biomes.get(cell(pos)); }

    public void setBiome(BlockPos pos, ResourceLocation biome) { biomes.put(cell(pos), biome); }

    public int m_6924_(Heightmap.Types type, int x, int z) {
        TreeMap<Integer, BlockState> c = columns.get(col(x, z));
        int top = Math.max(GROUND_Y - 1, c == null || c.isEmpty() ? GROUND_Y - 1 : c.lastKey());
        for (int y = top; y >= m_141937_(); y--) {
            if (type.counts(m_8055_(new BlockPos(x, y, z)))) return y + 1;
        }
        return m_141937_();
    }

    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
    }

    /**
     * Light is only 15 or 0 here and block light is always 0; Minecraft spreads light, so levels
     * in between occur.
     */
    public int m_45517_(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY && m_45527_(pos) ? 15 : 0; }

    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 a = ctx.from, b = ctx.to;
        double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Samples the ray every 0.05 blocks and stops in the first solid block as if it were a
        // full cube; Minecraft steps block by block against collision shapes.
        int steps = Math.max(1, (int) Math.ceil(len / 0.05));
        BlockPos prev = BlockPos.m_274561_(a.f_82479_, a.f_82480_, a.f_82481_);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 p = new Vec3(a.f_82479_ + dx * t, a.f_82480_ + dy * t, a.f_82481_ + dz * t);
            BlockPos bp = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
            if (m_8055_(bp).m_280555_()) return new BlockHitResult(p, face(prev, bp), bp, false);
            prev = bp;
        }
        return BlockHitResult.m_82426_(b, face(BlockPos.m_274561_(a.f_82479_, a.f_82480_, a.f_82481_), prev), prev);
    }

    private static Direction face(BlockPos from, BlockPos hit) {
        if (from.m_123342_() > hit.m_123342_()) return Direction.UP;
        if (from.m_123342_() < hit.m_123342_()) return Direction.DOWN;
        if (from.m_123341_() > hit.m_123341_()) return Direction.EAST;
        if (from.m_123341_() < hit.m_123341_()) return Direction.WEST;
        if (from.m_123343_() > hit.m_123343_()) return Direction.SOUTH;
        return Direction.NORTH;
    }

    /**
     * Solid blocks count as full cubes here; Minecraft tests each block's collision shape.
     */
    public boolean m_45772_(AABB box) {
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    if (m_8055_(new BlockPos(x, y, z)).m_280555_()) return false;
        return true;
    }

    /** noCollision for an entity: only blocks collide here. */
    public boolean m_45756_(Entity e, AABB box) { return m_45772_(box); }

    // ---- entities ----
    private boolean present(Entity e) { return !e.m_213877_() && e.m_9236_() == this; }

    /** Live entities of this level; drops those removed or moved to another level. */
    protected List<Entity> live() {
        List<Entity> out = new ArrayList<>();
        entities.values().removeIf(e -> !present(e));
        out.addAll(entities.values());
        return out;
    }

    public boolean m_7967_(Entity e) {
        // A second entity with the same UUID replaces the first here, where Minecraft rejects it
        // and returns false.
        if (e.m_213877_()) return false;
        entities.put(e.m_20148_(), e);
        return true;
    }

    /** Forgets an entity (a player logging out). */
    public void untrack(Entity e) { entities.remove(e.m_20148_()); }

    public Entity m_8791_(UUID id) {
        Entity e = entities.get(id);
        return e != null && present(e) ? e : null;
    }

    public Player m_46003_(UUID id) { return m_8791_(id) instanceof Player p ? p : null; }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : live()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : live())
            if (cls.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(cls.cast(e))) out.add(cls.cast(e));
        return out;
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : live()) if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }
}
