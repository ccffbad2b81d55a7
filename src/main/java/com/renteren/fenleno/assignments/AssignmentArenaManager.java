/*
 * Decides where an assignment or contract arena goes. It builds candidate slots from the saved
 * slot data, or from the twelve built-in default slots when none are saved, and filters them by
 * the definition's arena type. It then returns the first slot whose dimension is loaded and whose
 * center keeps enough distance from every active arena. The chosen slot becomes an ArenaLocation
 * holding the server level and a center whose height may be moved onto the ground. Both prepare
 * methods return null when no candidate passes, and the slot lookups at the end read only the
 * default list.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;

public class AssignmentArenaManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Immutable slot description; for slots built from saved data the id is just the stored
     * identifier and need not match any list position.
     */
    private static final class ArenaSlot {
        private final int id;
        private final BlockPos center;
        private final int radius;
        private final String theme;
        private final ResourceLocation dimension;

        private ArenaSlot(int id, BlockPos center, int radius, String theme, ResourceLocation dimension) {
            this.id = id;
            this.center = center;
            this.radius = radius;
            this.theme = theme;
            this.dimension = dimension;
        }

        public int getId() { return id; }
        public BlockPos getCenter() { return center; }
        public int getRadius() { return radius; }
        public String getTheme() { return theme; }
        public ResourceLocation getDimension() { return dimension; }
    }

    /**
     * Result of a successful placement: the level the slot's dimension resolved to and the final
     * center, whose Y may differ from the slot's stored Y.
     */
    public static final class ArenaLocation {
        private final ServerLevel level;
        private final BlockPos center;

        public ArenaLocation(ServerLevel level, BlockPos center) {
            this.level = level;
            this.center = center;
        }

        public ServerLevel level() { return level; }
        public BlockPos center() { return center; }
    }

    // Default arena slots: 3 "columns" x 4 themes. Adjust centers to match your arena layout.
    private static final List<ArenaSlot> DEFAULT_ARENA_SLOTS;

    static {
        // Every default slot lives in the HEAVEN dimension, so its location is resolved once here
        // and shared by all twelve entries.
        final ResourceLocation heavenDim = AssignmentDimensions.HEAVEN.m_135782_();

        // Ids 0 to 11 match list positions, which getSlotCenter and getSlotTheme rely on when they
        // index by id. Centers sit 200 blocks apart on X and 100 apart on Z. With slot radius 40,
        // two neighbouring rows count as overlapping only once the requested radius exceeds 52,
        // because 40 + 52 + 8 = 100.
        DEFAULT_ARENA_SLOTS = List.of(
                // Row 0: snow
                new ArenaSlot(0, new BlockPos(-200, 80, -150), 40, "heaven_snow", heavenDim),
                new ArenaSlot(1, new BlockPos(  0, 80, -150), 40, "heaven_snow", heavenDim),
                new ArenaSlot(2, new BlockPos( 200, 80, -150), 40, "heaven_snow", heavenDim),

                // Row 1: obsidian
                new ArenaSlot(3, new BlockPos(-200, 80,  -50), 40, "heaven_obsidian", heavenDim),
                new ArenaSlot(4, new BlockPos(  0, 80,  -50), 40, "heaven_obsidian", heavenDim),
                new ArenaSlot(5, new BlockPos( 200, 80,  -50), 40, "heaven_obsidian", heavenDim),

                // Row 2: nether
                new ArenaSlot(6, new BlockPos(-200, 80,   50), 40, "heaven_nether", heavenDim),
                new ArenaSlot(7, new BlockPos(  0, 80,   50), 40, "heaven_nether", heavenDim),
                new ArenaSlot(8, new BlockPos( 200, 80,   50), 40, "heaven_nether", heavenDim),

                // Row 3: plains
                new ArenaSlot(9, new BlockPos(-200, 80,  150), 40, "heaven_plains", heavenDim),
                new ArenaSlot(10, new BlockPos(  0, 80,  150), 40, "heaven_plains", heavenDim),
                new ArenaSlot(11, new BlockPos( 200, 80,  150), 40, "heaven_plains", heavenDim)
        );
    }

    /**
     * Builds a fresh list on every call, so slots added or removed through
     * AssignmentArenaSlotsData apply to the next placement. Saved slots replace the defaults
     * entirely, and the defaults return only while the saved list is empty, for example after the
     * last saved slot is removed.
     */
    private static List<ArenaSlot> getSlots(MinecraftServer server) {
        AssignmentArenaSlotsData data = AssignmentArenaSlotsData.get(server);
        List<AssignmentArenaSlotsData.SlotRecord> records = data.getSlots();
        if (records.isEmpty()) {
            // No data yet, fall back to defaults
            return DEFAULT_ARENA_SLOTS;
        } else {
            List<ArenaSlot> out = new ArrayList<>();
            for (AssignmentArenaSlotsData.SlotRecord rec : records) {
                out.add(new ArenaSlot(rec.id, rec.center, rec.radius, rec.theme, rec.dimension));
            }
            return out;
        }
    }

    /**
     * Picks a free slot for a normal assignment, checking only against other active assignments.
     * Candidates are tried in shuffled order, so repeated calls with the same free slots can
     * return different arenas.
     */
    public static ArenaLocation prepareArena(MinecraftServer server,
                                             Collection<AssignmentInstance> activeAssignments,
                                             AssignmentDefinition def) {
        String arenaType = def.getArenaType();
        // A null type becomes the empty string, which isThemeAllowedForType treats as accepting
        // any theme. Lowercasing lets a value such as HEAVEN_SNOW match the lowercase theme names.
        String normalizedType = arenaType == null ? "" : arenaType.toLowerCase(Locale.ROOT);

        List<ArenaSlot> allSlots = getSlots(server);
        List<ArenaSlot> candidates = new ArrayList<>();

        for (ArenaSlot slot : allSlots) {
            if (isThemeAllowedForType(normalizedType, slot.getTheme())) {
                candidates.add(slot);
            }
        }

        // An arena type that matches no slot theme does not fail placement; every slot becomes a
        // candidate instead.
        if (candidates.isEmpty()) {
            candidates.addAll(allSlots);
        }

        // Shuffling acts on the candidates copy, so the shared default list keeps its order.
        Collections.shuffle(candidates);
        // Clamped to at least 1 so zero or negative definition values still reserve some space in
        // the overlap test.
        int requestedRadius = Math.max(def.getArenaRadius(), 1);

        for (ArenaSlot slot : candidates) {
            ResourceKey<Level> dimKey = ResourceKey.m_135785_(Registries.f_256858_, slot.getDimension());
            // A slot whose dimension is not loaded on this server is skipped rather than failing
            // the whole placement.
            ServerLevel level = server.m_129880_(dimKey);
            if (level == null) continue;

            // Check overlap with active assignments
            boolean overlaps = false;
            for (AssignmentInstance inst : activeAssignments) {
                // Only arenas in the same dimension can collide, and distance uses X and Z alone,
                // so the adjusted Y of an existing center does not matter.
                if (inst.getArenaLevel().equals(dimKey)) {
                    BlockPos c = inst.getCenter();
                    double dx = c.m_123341_() - slot.getCenter().m_123341_();
                    double dz = c.m_123343_() - slot.getCenter().m_123343_();
                    double distSq = dx * dx + dz * dz;
                    // Centers must be at least this slot's radius + the requested radius + an
                    // 8-block margin apart; the existing instance's own radius does not enter the
                    // sum. Example: radius 40 and requested 30 give 78, so a running assignment 70
                    // blocks away (4900 < 6084) rules this slot out.
                    int minDist = slot.getRadius() + requestedRadius + 8;
                    // Widening to double before multiplying keeps the square from overflowing int
                    // for large radii.
                    if (distSq < (double) minDist * minDist) {
                        overlaps = true;
                        break;
                    }
                }
            }
            if (overlaps) continue;

            // Warn if radius mismatch, but don't fail
            if (requestedRadius > slot.getRadius()) {
                LOGGER.warn("[Assignments] Assignment {} requests arenaRadius {} but slot {} has radius {}. Consider adjusting either the JSON or the build.",
                        def.getId(), requestedRadius, slot.getId(), slot.getRadius());
            }

            int x = slot.getCenter().m_123341_();
            int y = slot.getCenter().m_123342_();
            int z = slot.getCenter().m_123343_();

            // Requests the chunk holding the center so the heightmap read below sees its terrain.
            // Shifting by 4 gives chunk coordinates; for example, x = -200 gives chunk -13.
            level.m_6325_(x >> 4, z >> 4);

            // If the slot height lies inside the build range, use it. Otherwise fall back to the surface.
            if (y <= level.m_141937_() || y >= level.m_151558_()) {
                // This heightmap ignores leaves, so the fallback center sits above solid ground
                // rather than on tree canopies.
                int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // A column with nothing in it reports the bottom of the world, so the center is
                // put 64 blocks above that instead.
                if (surfaceY <= level.m_141937_()) {
                    surfaceY = level.m_141937_() + 64;
                }
                // One block above the surface value, so the center is the air space just over the
                // ground.
                y = surfaceY + 1;
            }
            BlockPos centerPos = new BlockPos(x, y, z);

            return new ArenaLocation(level, centerPos);
        }

        // Reached when every candidate was skipped for an unloaded dimension or an overlap, so
        // callers must handle null.
        return null;
    }
    /**
     * Contract variant with the same theme filter and spacing formula. It also keeps clear of
     * active contract arenas and tries candidates in list order without shuffling. Unlike
     * prepareArena, it always puts the center on the world surface instead of using the slot's
     * stored height.
     */
    public static ArenaLocation prepareArenaForContract(MinecraftServer server,
                                                        Collection<AssignmentInstance> activeAssignments,
                                                        Collection<AssignmentContractInstance> activeContracts,
                                                        AssignmentDefinition def) {
        String arenaType = def.getArenaType();
        String normalizedType = arenaType == null ? "" : arenaType.toLowerCase(Locale.ROOT);

        List<ArenaSlot> allSlots = getSlots(server);
        List<ArenaSlot> candidates = new ArrayList<>();
        for (ArenaSlot slot : allSlots) {
            if (isThemeAllowedForType(normalizedType, slot.getTheme())) {
                candidates.add(slot);
            }
        }

        if (candidates.isEmpty()) {
            candidates.addAll(allSlots);
        }

        // Clamped to at least 1, as in prepareArena.
        int requestedRadius = Math.max(def.getArenaRadius(), 1);

        for (ArenaSlot slot : candidates) {
            ResourceKey<Level> dimKey = ResourceKey.m_135785_(Registries.f_256858_, slot.getDimension());
            ServerLevel level = server.m_129880_(dimKey);
            if (level == null) continue;

            // Check overlap with ALL active arenas (assignments + contracts)
            boolean overlaps = false;

            // vs normal assignments
            for (AssignmentInstance inst : activeAssignments) {
                if (inst.getArenaLevel().equals(dimKey)) {
                    BlockPos c = inst.getCenter();
                    double dx = c.m_123341_() - slot.getCenter().m_123341_();
                    double dz = c.m_123343_() - slot.getCenter().m_123343_();
                    double distSq = dx * dx + dz * dz;
                    int minDist = slot.getRadius() + requestedRadius + 8;
                    if (distSq < (double) minDist * minDist) {
                        overlaps = true;
                        break;
                    }
                }
            }
            if (overlaps) continue;

            // vs contracts
            for (AssignmentContractInstance cInst : activeContracts) {
                // Contracts expose their center through getArenaCenter; the gap rule matches the
                // assignment check above.
                if (cInst.getArenaLevel().equals(dimKey)) {
                    BlockPos c = cInst.getArenaCenter();
                    double dx = c.m_123341_() - slot.getCenter().m_123341_();
                    double dz = c.m_123343_() - slot.getCenter().m_123343_();
                    double distSq = dx * dx + dz * dz;
                    int minDist = slot.getRadius() + requestedRadius + 8;
                    if (distSq < (double) minDist * minDist) {
                        overlaps = true;
                        break;
                    }
                }
            }
            if (overlaps) continue;

            if (requestedRadius > slot.getRadius()) {
                LOGGER.warn("[Contracts] Assignment {} (contract) requests arenaRadius {} but slot {} has radius {}.",
                        def.getId(), requestedRadius, slot.getId(), slot.getRadius());
            }

            int x = slot.getCenter().m_123341_();
            int z = slot.getCenter().m_123343_();

            level.m_6325_(x >> 4, z >> 4);

            // WORLD_SURFACE counts leaves and other non-solid blocks, unlike the heightmap used by
            // prepareArena, so the center can end up on top of trees.
            int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
            if (surfaceY <= level.m_141937_()) {
                surfaceY = level.m_141937_() + 64;
            }
            BlockPos centerPos = new BlockPos(x, surfaceY + 1, z);

            return new ArenaLocation(level, centerPos);
        }

        // Logged with the normalized type, so an empty value here means the definition gave no
        // arena type.
        LOGGER.warn("[Contracts] No free arena slots available for contract type '{}'.", normalizedType);
        return null;
    }

    /**
     * An empty type, heaven or heaven_any accepts every slot. Any other type must equal the theme
     * exactly and case-sensitively, so a theme stored with uppercase letters never matches the
     * lowercased type.
     */
    private static boolean isThemeAllowedForType(String arenaType, String slotTheme) {
        if (arenaType == null || arenaType.isEmpty()) {
            return true; // any theme
        }
        if ("heaven".equals(arenaType) || "heaven_any".equals(arenaType)) {
            return true;
        }
        return arenaType.equals(slotTheme);
    }

    /**
     * Counts only the built-in defaults, not slots stored in AssignmentArenaSlotsData.
     */
    public static int getSlotCount() {
        return DEFAULT_ARENA_SLOTS.size();
    }

    /**
     * Indexes the default list by position and returns null for ids outside 0 to 11; ids of saved
     * slots are not looked up here.
     */
    public static BlockPos getSlotCenter(int slotId) {
        if (slotId < 0 || slotId >= DEFAULT_ARENA_SLOTS.size()) return null;
        ArenaSlot s = DEFAULT_ARENA_SLOTS.get(slotId);
        return s.getCenter();
    }

    /**
     * Uses the same bounds rule and default list as getSlotCenter.
     */
    public static String getSlotTheme(int slotId) {
        if (slotId < 0 || slotId >= DEFAULT_ARENA_SLOTS.size()) return null;
        ArenaSlot s = DEFAULT_ARENA_SLOTS.get(slotId);
        return s.getTheme();
    }
}
