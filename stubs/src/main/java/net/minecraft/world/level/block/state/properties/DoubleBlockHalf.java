// Stand-in for Minecraft (double block half): only the members the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf { UPPER, LOWER }
