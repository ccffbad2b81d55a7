// Stand-in for Minecraft: net.minecraft.world.entity.ai.attributes.AttributeInstance (only the members the mod calls).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
