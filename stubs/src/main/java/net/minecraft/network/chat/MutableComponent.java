// Stand-in for Minecraft: net.minecraft.network.chat.MutableComponent (only the members the mod calls).
package net.minecraft.network.chat;

public class MutableComponent {
}
