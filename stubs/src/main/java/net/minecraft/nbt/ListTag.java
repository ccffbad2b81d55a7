// Stand-in for Minecraft (NBT list tag): a list of tags of one element type; only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public byte id() { return 9; }

    /** Type id of the elements (0 while the list has never held one). */
    public byte elementType() { return type; }

    private void check(Tag t) {
        if (t == null) throw new NullPointerException("null tag in ListTag");
        if (type == 0 || list.isEmpty()) type = t.id();
        else if (t.id() != type) throw new UnsupportedOperationException("Trying to add tag of type " + t.id() + " to list of " + type);
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public void add(int i, Tag t) { check(t); list.add(i, t); }
    @Override public Tag set(int i, Tag t) { check(t); return list.set(i, t); }
    /**
     * Unlike Minecraft, removing the last element leaves elementType() at the old id instead of
     * resetting it to 0.
     */
    @Override public Tag remove(int i) { return list.remove(i); }

    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String m_128778_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof StringTag s ? s.value : "";
    }

    public ListTag m_6426_() {
        ListTag c = new ListTag();
        for (Tag t : list) c.add(t.m_6426_());
        return c;
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    static ListTag read(DataInput in, int depth) throws IOException {
        byte t = in.readByte();
        int n = in.readInt();
        if (t == 0 && n > 0) throw new IOException("Missing type on ListTag");
        ListTag l = new ListTag();
        for (int i = 0; i < n; i++) l.add(Tag.read(t, in, depth));
        return l;
    }
}
