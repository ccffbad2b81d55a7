// Stand-in for Minecraft (NBT compound tag): a map of named tags with typed getters/setters; only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Iterates in insertion order, so key sets, written bytes and toString all follow put order,
     * while Minecraft's compound is backed by a hash map with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public byte id() { return 10; }

    // put
    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void m_128405_(String key, int v) { tags.put(key, new NumericTag((byte) 3, v)); }
    public void m_128356_(String key, long v) { tags.put(key, new NumericTag((byte) 4, v)); }
    public void m_128347_(String key, double v) { tags.put(key, new NumericTag((byte) 6, v)); }
    public void m_128379_(String key, boolean v) { tags.put(key, new NumericTag((byte) 1, (byte) (v ? 1 : 0))); }
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }

    public void m_128362_(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l}));
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag a && a.data.length == 4;
    }

    public UUID m_128342_(String key) {
        if (!(tags.get(key) instanceof IntArrayTag a) || a.data.length != 4)
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4 at key " + key);
        int[] d = a.data;
        return new UUID((long) d[0] << 32 | (d[1] & 0xFFFFFFFFL), (long) d[2] << 32 | (d[3] & 0xFFFFFFFFL));
    }

    // contains
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    // contains with a type id; 99 = any number
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return t.id() == type || (type == 99 && t instanceof NumericTag);
    }

    public boolean m_128456_() { return tags.isEmpty(); }

    public Set<String> m_128431_() { return tags.keySet(); }

    public void m_128473_(String key) { tags.remove(key); }

    /**
     * Int and long reads of a float or double tag truncate toward zero here, so -1.5 gives -1,
     * while Minecraft floors them to -2.
     */
    private Number num(String key) { return tags.get(key) instanceof NumericTag n ? n.value : 0; }

    public int m_128451_(String key) { return num(key).intValue(); }
    public long m_128454_(String key) { return num(key).longValue(); }
    public double m_128459_(String key) { return num(key).doubleValue(); }
    public boolean m_128471_(String key) { return num(key).byteValue() != 0; }
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.value : ""; }
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    // list of the given element type, else an empty list
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type)) return l;
        return new ListTag();
    }

    // copy (deep)
    public CompoundTag m_6426_() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.m_6426_()));
        return c;
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().id());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    public static CompoundTag read(DataInput in, int depth) throws IOException {
        CompoundTag c = new CompoundTag();
        for (byte id; (id = in.readByte()) != 0; ) {
            String k = in.readUTF();
            c.tags.put(k, Tag.read(id, in, depth));
        }
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        // Keys are printed bare here, while Minecraft's text form quotes any key holding
        // characters other than letters, digits and . _ + -.
        tags.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':').append(v));
        return b.append('}').toString();
    }
}
