// Stand-in for Minecraft (one statistic: its type and value): only the members the mod calls.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) { this.type = type; this.value = value; }

    public String key() { return type.name() + ":" + value; }
}
