// Stand-in for Minecraft: net.minecraft.client.gui.narration.NarrationElementOutput (only the members the mod calls).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
