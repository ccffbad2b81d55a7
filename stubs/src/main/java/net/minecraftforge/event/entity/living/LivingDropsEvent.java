// Stand-in for Forge: net.minecraftforge.event.entity.living.LivingDropsEvent (only the members the mod calls).
package net.minecraftforge.event.entity.living;

public class LivingDropsEvent {
}
