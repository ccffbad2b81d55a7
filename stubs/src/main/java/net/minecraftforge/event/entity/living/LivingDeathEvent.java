// Stand-in for Forge: net.minecraftforge.event.entity.living.LivingDeathEvent (only the members the mod calls).
package net.minecraftforge.event.entity.living;

public class LivingDeathEvent {
}
