// Stand-in for Minecraft (entity base: id, UUID, position, tags, persistent data, capabilities): only the members the mod calls.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Keeps an entity's state in plain fields behind the vanilla accessors, saves it under flat keys,
 * and moves the same object between levels.
 */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    protected Level level;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;
    private boolean removed, invulnerable, noGravity, customNameVisible, shiftKeyDown;
    private Component customName;
    protected final RandomSource random = RandomSource.m_216327_();
    public boolean f_19864_;
    public int f_19797_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public int m_19879_() { return id; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID id) { uuid = id; }
    public MinecraftServer m_20194_() { return level instanceof ServerLevel sl ? sl.m_7654_() : null; }
    public RandomSource m_217043_() { return random; }
    public DamageSources m_269291_() { return level.m_269111_(); }

    // position and rotation
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    public void m_6034_(double nx, double ny, double nz) { x = nx; y = ny; z = nz; }
    public void m_6021_(double nx, double ny, double nz) { m_6034_(nx, ny, nz); }
    public void m_7678_(double nx, double ny, double nz, float yaw, float pitch) { m_6034_(nx, ny, nz); m_146922_(yaw); m_146926_(pitch); }
    /** teleportTo(level, x, y, z, relative, yaw, pitch): moves the entity, into another level if needed. */
    public boolean m_264318_(ServerLevel dest, double nx, double ny, double nz, Set<RelativeMovement> rel, float yaw, float pitch) {
        m_7678_(rel.contains(RelativeMovement.X) ? x + nx : nx, rel.contains(RelativeMovement.Y) ? y + ny : ny,
                rel.contains(RelativeMovement.Z) ? z + nz : nz, rel.contains(RelativeMovement.Y_ROT) ? yRot + yaw : yaw,
                rel.contains(RelativeMovement.X_ROT) ? xRot + pitch : pitch);
        m_5616_(m_146908_());
        // Unlike Minecraft, which copies an entity that changes level into a new one and removes
        // the original, this stub moves the same object, keeping its id and UUID.
        changeLevel(dest);
        return true;
    }
    /** Moves the entity into another level: the old level stops listing it (its level is no longer that one), the new one adds it. */
    public void changeLevel(Level dest) {
        if (dest == null || dest == level) return;
        level = dest;
        dest.m_7967_(this);
    }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float v) { yRot = v; }
    public void m_146926_(float v) { xRot = v; }
    public void m_5616_(float v) {}
    public void m_5618_(float v) {}
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 v) { deltaMovement = v; }
    public void m_20334_(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public float m_20205_() { return type == null ? 0.6f : type.m_20680_().f_20377_; }
    public float m_20206_() { return type == null ? 1.8f : type.m_20680_().f_20378_; }
    public float m_20192_() { return m_20206_() * 0.85f; }
    public double m_20188_() { return y + m_20192_(); }
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }
    public AABB m_20191_() { double w = m_20205_() / 2.0; return new AABB(x - w, y, z - w, x + w, y + m_20206_(), z + w); }
    public Vec3 m_20154_() {
        double p = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double c = Math.cos(p);
        return new Vec3(Math.sin(yaw) * c, -Math.sin(p), Math.cos(yaw) * c);
    }
    public double m_20280_(Entity o) { double dx = x - o.x, dy = y - o.y, dz = z - o.z; return dx * dx + dy * dy + dz * dz; }
    public double m_20275_(double ox, double oy, double oz) { double dx = x - ox, dy = y - oy, dz = z - oz; return dx * dx + dy * dy + dz * dz; }

    // tags and persistent data
    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean m_20137_(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    // flags
    public boolean m_6084_() { return !removed; }
    public boolean m_213877_() { return removed; }
    /** discard: the entity is removed; its level drops removed entities. */
    public void m_146870_() { removed = true; }
    public void m_20331_(boolean v) { invulnerable = v; }
    public boolean m_20147_() { return invulnerable; }
    public void m_20242_(boolean v) { noGravity = v; }
    public void m_20340_(boolean v) { customNameVisible = v; }
    public void m_6593_(Component name) { customName = name; }
    public Component m_7755_() { return customName != null ? customName : type == null ? Component.m_237113_("entity") : type.m_20676_(); }
    public String m_6302_() { return uuid.toString(); }
    /** isSprinting: nothing sets sprinting here. */
    public boolean m_20142_() { return false; }
    public boolean m_6144_() { return shiftKeyDown; }
    /** setShiftKeyDown: the launcher or a test sets how the player moves. */
    public void m_20260_(boolean v) { shiftKeyDown = v; }
    /**
     * isCrouching here just reads the shift key, while Minecraft checks for the crouching pose.
     */
    public boolean m_6047_() { return shiftKeyDown; }
    public boolean m_5833_() { return false; }
    public boolean m_6469_(DamageSource src, float amount) { return false; }
    /** sendSystemMessage: only players receive messages. */
    public void m_213846_(Component msg) {}

    /** One game tick; the level calls this for each entity it holds. */
    public void m_8119_() { f_19797_++; }

    /** getCapability: the capability's instance for this entity (the capability's owner decides which entities have one). */
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return cap == null ? LazyOptional.empty() : cap.of(this); }
    public <T> LazyOptional<T> getCapability(Capability<T> cap) { return getCapability(cap, null); }

    // save / load
    public CompoundTag m_20240_(CompoundTag t) {
        // Position and rotation are saved as separate X, Y, Z, YRot and XRot doubles, unlike
        // Minecraft's Pos and Rotation lists, and the name as plain text, not JSON, so vanilla
        // saves do not load here.
        t.m_128347_("X", x); t.m_128347_("Y", y); t.m_128347_("Z", z);
        t.m_128347_("YRot", yRot); t.m_128347_("XRot", xRot);
        t.m_128362_("UUID", uuid);
        t.m_128379_("Invulnerable", invulnerable); t.m_128379_("NoGravity", noGravity);
        if (customName != null) t.m_128359_("CustomName", customName.getString());
        ListTag list = new ListTag();
        for (String s : tags) list.add(StringTag.m_129297_(s));
        t.m_128365_("Tags", list);
        if (persistentData != null) t.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(t);
        return t;
    }
    public void m_20258_(CompoundTag t) {
        m_6034_(t.m_128459_("X"), t.m_128459_("Y"), t.m_128459_("Z"));
        yRot = (float) t.m_128459_("YRot"); xRot = (float) t.m_128459_("XRot");
        if (t.m_128403_("UUID")) uuid = t.m_128342_("UUID");
        invulnerable = t.m_128471_("Invulnerable"); noGravity = t.m_128471_("NoGravity");
        if (t.m_128441_("CustomName")) customName = Component.m_237113_(t.m_128461_("CustomName"));
        tags.clear();
        ListTag list = t.m_128437_("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        if (t.m_128441_("ForgeData")) persistentData = t.m_128469_("ForgeData").m_6426_();
        m_7378_(t);
    }
    protected void m_7380_(CompoundTag t) {}
    protected void m_7378_(CompoundTag t) {}
}
