// Stand-in for Minecraft (NBT int array, the form UUIDs are stored in).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Package-private here, while Minecraft's IntArrayTag is public, so only this package can build
 * one or read its data.
 */
final class IntArrayTag implements Tag {
    final int[] data;

    IntArrayTag(int[] data) { this.data = data; }

    public byte id() { return 11; }
    public Tag m_6426_() { return new IntArrayTag(data.clone()); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    static IntArrayTag read(DataInput in) throws IOException {
        int[] d = new int[in.readInt()];
        for (int i = 0; i < d.length; i++) d[i] = in.readInt();
        return new IntArrayTag(d);
    }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() { return "[I;" + Arrays.toString(data).replaceAll("[\\[\\] ]", "") + "]"; }
}
