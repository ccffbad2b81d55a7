// Stand-in for Minecraft: net.minecraft.world.level.block.state.properties.EnumProperty (only the members the mod calls).
package net.minecraft.world.level.block.state.properties;

public class EnumProperty {
}
