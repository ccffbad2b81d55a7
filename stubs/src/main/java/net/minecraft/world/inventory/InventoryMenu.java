// Stand-in for Minecraft (the player's inventory screen handler; nothing to sync in one process): only the members the mod calls.
package net.minecraft.world.inventory;

public class InventoryMenu {
    /** broadcastChanges */
    public void m_38946_() {}
}
