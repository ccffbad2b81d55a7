// Stand-in for Minecraft (a kind of statistic over some values): only the members the mod calls.
package net.minecraft.stats;

public class StatType<T> {
    private final String name;

    public StatType(String name) { this.name = name; }

    /** get: the statistic for one value. */
    public Stat<T> m_12902_(T value) { return new Stat<>(this, value); }
    public String name() { return name; }
}
