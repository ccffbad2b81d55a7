// Stand-in for Minecraft (result of a use/interaction): only the members the mod calls.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL
}
