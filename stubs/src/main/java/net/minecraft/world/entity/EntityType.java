// Stand-in for Minecraft (entity types: factory, category, size; the vanilla types the mod meets, registered by id): only the members the mod calls.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<PathfinderMob> f_20492_ = vanilla("villager", PathfinderMob::new, MobCategory.MISC, 0.6f, 1.95f);
    public static final EntityType<Monster> f_20509_ = vanilla("phantom", Monster::new, MobCategory.MONSTER, 0.9f, 0.5f);
    public static final EntityType<ItemEntity> f_20461_ = vanilla("item", ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<Player> f_20532_ = vanilla("player", null, MobCategory.MISC, 0.6f, 1.8f);
    static {
        String[] monsters = {"zombie", "husk", "drowned", "skeleton", "stray", "wither_skeleton", "spider", "cave_spider", "creeper",
                "enderman", "witch", "vindicator", "evoker", "pillager", "warden", "blaze", "slime", "zombified_piglin"};
        for (String m : monsters) vanilla(m, Monster::new, MobCategory.MONSTER, 0.6f, 1.95f);
        for (String m : new String[] {"pig", "cow", "sheep", "chicken", "wolf"}) vanilla(m, PathfinderMob::new, MobCategory.CREATURE, 0.9f, 0.9f);
    }

    private final BiFunction<EntityType<T>, Level, T> factory;
    private final MobCategory category;
    private final float width, height;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory, MobCategory category, float width, float height) {
        this.factory = factory; this.category = category; this.width = width; this.height = height;
    }

    private static <T extends Entity> EntityType<T> vanilla(String path, BiFunction<EntityType<T>, Level, T> f, MobCategory c, float w, float h) {
        return BuiltInRegistries.ENTITY_TYPE.register(new ResourceLocation("minecraft", path), new EntityType<>(f, c, w, h));
    }

    /** create: a new entity of this type in the level (not yet added to it); null when the type cannot be made so. */
    public T m_20615_(Level level) { return factory == null ? null : factory.apply(this, level); }
    public MobCategory m_20674_() { return category; }
    public String m_20675_() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.m_7981_(this);
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_();
    }
    /** getDescription: vanilla types are named in English (no vanilla language file here), others by translation key. */
    public Component m_20676_() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.m_7981_(this);
        if (id == null || !id.m_135827_().equals("minecraft")) return Component.m_237115_(m_20675_());
        StringBuilder sb = new StringBuilder();
        for (String w : id.m_135815_().split("_")) sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return Component.m_237113_(sb.toString());
    }
    public EntityDimensions m_20680_() { return new EntityDimensions(width, height); }
}
