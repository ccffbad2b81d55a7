// Stand-in for Minecraft (vanilla attributes, registered by id): only the members the mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only max health has a field here; Minecraft's class has one for every attribute registered
 * below.
 */
public class Attributes {
    public static final Attribute f_22276_ = reg("generic.max_health", 20, 1, 1024);
    static {
        reg("generic.follow_range", 32, 0, 2048);
        reg("generic.knockback_resistance", 0, 0, 1);
        reg("generic.movement_speed", 0.7, 0, 1024);
        reg("generic.flying_speed", 0.4, 0, 1024);
        reg("generic.attack_damage", 2, 0, 2048);
        reg("generic.attack_knockback", 0, 0, 5);
        reg("generic.attack_speed", 4, 0, 1024);
        reg("generic.armor", 0, 0, 30);
        reg("generic.armor_toughness", 0, 0, 20);
        reg("generic.luck", 0, -1024, 1024);
    }

    private static Attribute reg(String path, double def, double min, double max) {
        return BuiltInRegistries.ATTRIBUTE.register(new ResourceLocation("minecraft", path), new Attribute(def, min, max));
    }
}
