// Stand-in for Forge: net.minecraftforge.event.entity.living.MobSpawnEvent (only the members the mod calls).
package net.minecraftforge.event.entity.living;

public class MobSpawnEvent {
}
