// Stand-in for Minecraft (light layers): only the members the mod calls.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
