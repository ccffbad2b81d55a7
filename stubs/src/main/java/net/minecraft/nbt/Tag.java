// Stand-in for Minecraft (NBT tag): only the members the mod calls, plus the binary form used by FriendlyByteBuf.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte id();

    // copy
    Tag m_6426_();

    void write(DataOutput out) throws IOException;

    static Tag read(byte id, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested too deeply");
        return switch (id) {
            case 1, 2, 3, 4, 5, 6 -> NumericTag.read(id, in);
            case 8 -> StringTag.m_129297_(in.readUTF());
            case 9 -> ListTag.read(in, depth + 1);
            case 10 -> CompoundTag.read(in, depth + 1);
            case 11 -> IntArrayTag.read(in);
            default -> throw new IOException("Unknown NBT tag type " + id);
        };
    }
}
