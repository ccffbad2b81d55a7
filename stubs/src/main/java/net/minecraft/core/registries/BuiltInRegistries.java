// Stand-in for Minecraft (built-in registries, map-backed; owners register vanilla constants and mod entries): only the members callers use.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static <T> Registry<T> create(String name, String defaultId) {
        return Registry.of(ResourceKey.<T>m_135788_(new ResourceLocation(name)), defaultId);
    }

    public static final Registry<Item> f_257033_ = create("item", "air");
    public static final Registry<MobEffect> f_256974_ = create("mob_effect", null);
    public static final Registry<EntityType<?>> ENTITY_TYPE = Registry.of(Registries.f_256939_, "pig");
    public static final Registry<Block> BLOCK = create("block", "air");
    public static final Registry<SoundEvent> SOUND_EVENT = create("sound_event", null);
    public static final Registry<Attribute> ATTRIBUTE = create("attribute", null);
}
