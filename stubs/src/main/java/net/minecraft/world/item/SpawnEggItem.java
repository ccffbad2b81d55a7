// Stand-in for Minecraft (spawn eggs; none exist here): only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Item.Properties p) { super(p); }

    /** byId: the egg of an entity type; this stand-in registers no eggs. */
    public static SpawnEggItem m_43213_(EntityType<?> type) { return null; }
}
