// Stand-in for Forge: net.minecraftforge.client.event.RenderLevelStageEvent (only the members the mod calls).
package net.minecraftforge.client.event;

public class RenderLevelStageEvent {
}
