// Stand-in for Minecraft: net.minecraft.world.level.block.state.properties.DirectionProperty (only the members the mod calls).
package net.minecraft.world.level.block.state.properties;

public class DirectionProperty {
}
