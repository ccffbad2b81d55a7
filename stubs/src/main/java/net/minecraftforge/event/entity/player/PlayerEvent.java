// Stand-in for Forge: net.minecraftforge.event.entity.player.PlayerEvent (only the members the mod calls).
package net.minecraftforge.event.entity.player;

public class PlayerEvent {
}
