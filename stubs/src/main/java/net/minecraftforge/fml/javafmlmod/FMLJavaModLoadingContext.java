// Stand-in for Forge: the loading context of the mod being constructed; the launcher sets it before constructing the mod.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;
    private final IEventBus modEventBus;

    public FMLJavaModLoadingContext(IEventBus modEventBus) { this.modEventBus = modEventBus; }

    /** Creates a fresh mod bus, makes it current and returns it. */
    public static IEventBus begin(String modid) {
        current = new FMLJavaModLoadingContext(new EventBus("mod:" + modid));
        return current.modEventBus;
    }

    public static FMLJavaModLoadingContext get() { return current; }

    public IEventBus getModEventBus() { return modEventBus; }
}
