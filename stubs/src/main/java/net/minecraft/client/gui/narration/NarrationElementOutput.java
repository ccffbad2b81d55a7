// Stand-in for Minecraft (narration output): only the members the mod calls.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
