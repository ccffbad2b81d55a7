// Stand-in for Minecraft: net.minecraft.world.level.saveddata.SavedData (only the members the mod calls).
package net.minecraft.world.level.saveddata;

public class SavedData {
}
