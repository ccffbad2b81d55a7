// Stand-in for Forge: net.minecraftforge.client.event.RenderGuiEvent (only the members the mod calls).
package net.minecraftforge.client.event;

public class RenderGuiEvent {
}
