// Stand-in for Forge: net.minecraftforge.client.event.RenderGuiOverlayEvent (only the members the mod calls).
package net.minecraftforge.client.event;

public class RenderGuiOverlayEvent {
}
