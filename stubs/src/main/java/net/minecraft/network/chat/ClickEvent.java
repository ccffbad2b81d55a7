// Stand-in for Minecraft: net.minecraft.network.chat.ClickEvent (only the members the mod calls).
package net.minecraft.network.chat;

public class ClickEvent {
}
