// Stand-in for Minecraft: net.minecraft.network.chat.Component (only the members the mod calls).
package net.minecraft.network.chat;

public interface Component {
}
