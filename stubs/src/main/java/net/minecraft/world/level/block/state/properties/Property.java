// Stand-in for Minecraft (block state property): only the members the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    /** The allowed values, the first one being the default. */
    public List<T> values() { return values; }

    @Override
    public String toString() { return name; }
}
