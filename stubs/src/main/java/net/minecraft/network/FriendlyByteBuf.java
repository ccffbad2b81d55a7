// Stand-in for Minecraft (packet buffer): reads and writes over a netty ByteBuf; only the members the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf {
    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) { this.buf = buf; }

    public FriendlyByteBuf writeBoolean(boolean v) { buf.writeBoolean(v); return this; }
    public boolean readBoolean() { return buf.readBoolean(); }
    public FriendlyByteBuf writeByte(int v) { buf.writeByte(v); return this; }
    public byte readByte() { return buf.readByte(); }
    public FriendlyByteBuf writeInt(int v) { buf.writeInt(v); return this; }
    public int readInt() { return buf.readInt(); }
    public FriendlyByteBuf writeLong(long v) { buf.writeLong(v); return this; }
    public long readLong() { return buf.readLong(); }
    public FriendlyByteBuf writeFloat(float v) { buf.writeFloat(v); return this; }
    public float readFloat() { return buf.readFloat(); }
    public FriendlyByteBuf writeDouble(double v) { buf.writeDouble(v); return this; }
    public double readDouble() { return buf.readDouble(); }

    // writeVarInt
    public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) { buf.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        buf.writeByte(v);
        return this;
    }

    // readVarInt
    public int m_130242_() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = buf.readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    // writeVarLong
    public FriendlyByteBuf m_130103_(long v) {
        while ((v & ~0x7FL) != 0) { buf.writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        buf.writeByte((int) v);
        return this;
    }

    // readVarLong
    public long m_130258_() {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new RuntimeException("VarLong too big");
            byte b = buf.readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    // writeUtf (max 32767 chars)
    public FriendlyByteBuf m_130070_(String s) {
        if (s.length() > 32767) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max 32767)");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(b.length);
        buf.writeBytes(b);
        return this;
    }

    // readUtf
    public String m_130277_() {
        // Minecraft throws DecoderException and also rejects a decoded string longer than 32767
        // characters, while this stub checks only the byte count and throws
        // IllegalArgumentException.
        int n = m_130242_();
        if (n < 0 || n > 32767 * 3) throw new IllegalArgumentException("The received encoded string buffer length is not valid: " + n);
        if (n > buf.readableBytes()) throw new IndexOutOfBoundsException("String length " + n + " beyond the buffer end");
        String s = buf.toString(buf.readerIndex(), n, StandardCharsets.UTF_8);
        buf.skipBytes(n);
        return s;
    }

    // writeUUID
    public FriendlyByteBuf m_130077_(UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
        return this;
    }

    // readUUID
    public UUID m_130259_() { return new UUID(buf.readLong(), buf.readLong()); }

    // writeResourceLocation
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }

    // readResourceLocation
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130277_()); }

    // writeEnum (as its ordinal)
    public FriendlyByteBuf m_130068_(Enum<?> e) { return m_130130_(e.ordinal()); }

    // readEnum
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }

    // writeNbt (null allowed)
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) { buf.writeByte(0); return this; }
        try (ByteBufOutputStream out = new ByteBufOutputStream(buf)) {
            out.writeByte(10);
            tag.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    // readNbt
    public CompoundTag m_130260_() {
        // Reads with no total size budget, while Minecraft's readNbt caps a tag at 2 MiB, so only
        // the depth limit in Tag.read applies here.
        if (buf.readByte() == 0) return null;
        try (ByteBufInputStream in = new ByteBufInputStream(buf)) {
            return CompoundTag.read(in, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // writeItem: presence flag, then the stack's own NBT
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        // Sends the stack's whole saved NBT, while Minecraft writes the item's registry id as a
        // VarInt, then a count byte, then a tag.
        if (stack == null || stack.m_41619_()) return writeBoolean(false);
        writeBoolean(true);
        return m_130079_(stack.m_41739_(new CompoundTag()));
    }

    // readItem
    public ItemStack m_130267_() {
        if (!readBoolean()) return ItemStack.f_41583_;
        CompoundTag tag = m_130260_();
        return tag == null ? ItemStack.f_41583_ : ItemStack.m_41712_(tag);
    }
}
