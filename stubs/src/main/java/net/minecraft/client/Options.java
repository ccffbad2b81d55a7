// Stand-in for Minecraft (client options): only the members the mod calls.
package net.minecraft.client;

public class Options {
    /** keyShift (left shift). */
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement");
}
