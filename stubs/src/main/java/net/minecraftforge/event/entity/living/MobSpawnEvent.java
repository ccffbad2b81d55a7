// Stand-in for Forge: mob spawn checks.
package net.minecraftforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

public class MobSpawnEvent {
    /** Asked before a natural spawn is placed: DEFAULT keeps the vanilla check, ALLOW/DENY override it. */
    public static class SpawnPlacementCheck extends Event {
        private final EntityType<?> entityType;
        private final LevelAccessor level;
        private final MobSpawnType spawnType;
        private final BlockPos pos;

        /**
         * defaultResult is ignored, so there is no getDefaultResult() as in Forge, and handlers
         * cannot see the vanilla check's outcome.
         */
        public SpawnPlacementCheck(EntityType<?> entityType, LevelAccessor level, MobSpawnType spawnType, BlockPos pos, boolean defaultResult) {
            this.entityType = entityType;
            this.level = level;
            this.spawnType = spawnType;
            this.pos = pos;
        }

        public EntityType<?> getEntityType() { return entityType; }

        public LevelAccessor getLevel() { return level; }

        public MobSpawnType getSpawnType() { return spawnType; }

        public BlockPos getPos() { return pos; }
    }
}
