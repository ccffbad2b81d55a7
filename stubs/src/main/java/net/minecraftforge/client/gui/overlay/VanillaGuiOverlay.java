// Stand-in for Forge: net.minecraftforge.client.gui.overlay.VanillaGuiOverlay (only the members the mod calls).
package net.minecraftforge.client.gui.overlay;

public class VanillaGuiOverlay {
}
