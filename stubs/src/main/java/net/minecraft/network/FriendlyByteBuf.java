// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    @FunctionalInterface public interface Writer<T> extends BiConsumer<FriendlyByteBuf, T> {}
    @FunctionalInterface public interface Reader<T> extends Function<FriendlyByteBuf, T> {}

    public FriendlyByteBuf m_130130_(int v) { while ((v & -128) != 0) { writeByte(v & 127 | 128); v >>>= 7; } writeByte(v); return this; }
    public FriendlyByteBuf writeVarInt(int v) { return m_130130_(v); }
    public int m_130242_() { int v = 0, n = 0; byte b; do { b = readByte(); v |= (b & 127) << n++ * 7; if (n > 5) throw new IllegalStateException("VarInt too big"); } while ((b & 128) == 128); return v; }
    public int readVarInt() { return m_130242_(); }
    public FriendlyByteBuf m_130103_(long v) { while ((v & -128L) != 0L) { writeByte((int) (v & 127L) | 128); v >>>= 7; } writeByte((int) v); return this; }
    public FriendlyByteBuf writeVarLong(long v) { return m_130103_(v); }
    public long m_130258_() { long v = 0; int n = 0; byte b; do { b = readByte(); v |= (long) (b & 127) << n++ * 7; if (n > 10) throw new IllegalStateException("VarLong too big"); } while ((b & 128) == 128); return v; }
    public long readVarLong() { return m_130258_(); }
    public FriendlyByteBuf m_130072_(String s, int max) {
        if (s.length() > max) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length); writeBytes(bytes); return this;
    }
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, 32767); }
    public FriendlyByteBuf writeUtf(String s) { return m_130070_(s); }
    public FriendlyByteBuf writeUtf(String s, int max) { return m_130072_(s, max); }
    /**
     * Unlike the public class, this stub does not reject a negative length up front. Its failures
     * throw IllegalStateException rather than the decoder exception the public class uses.
     */
    public String m_130136_(int max) {
        int len = m_130242_();
        if (len > max * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + max * 3 + ")");
        String s = toString(readerIndex(), len, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + len);
        if (s.length() > max) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        return s;
    }
    public String m_130277_() { return m_130136_(32767); }
    public String readUtf() { return m_130277_(); }
    public String readUtf(int max) { return m_130136_(max); }
    public FriendlyByteBuf m_130077_(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public FriendlyByteBuf writeUUID(UUID id) { return m_130077_(id); }
    public UUID m_130259_() { return new UUID(readLong(), readLong()); }
    public UUID readUUID() { return m_130259_(); }
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) { writeByte(0); return this; }
        try { NbtIo.m_128941_(tag, new ByteBufOutputStream(this)); } catch (IOException e) { throw new IllegalStateException(e); }
        return this;
    }
    public FriendlyByteBuf writeNbt(CompoundTag tag) { return m_130079_(tag); }
    /**
     * No size cap is applied while reading, so readNbt, m_130261_ and readAnySizeNbt all behave
     * alike. In the public class only the any-size reader skips the accounting that limits tag
     * data.
     */
    public CompoundTag m_130260_() {
        if (getByte(readerIndex()) == 0) { readByte(); return null; }
        try { return NbtIo.m_128928_(new ByteBufInputStream(this)); } catch (IOException e) { throw new IllegalStateException(e); }
    }
    public CompoundTag readNbt() { return m_130260_(); }
    public CompoundTag m_130261_() { return m_130260_(); }
    public CompoundTag readAnySizeNbt() { return m_130260_(); }
    public FriendlyByteBuf m_130083_(Component c) { return m_130072_(Component.Serializer.m_130703_(c), 262144); }
    public FriendlyByteBuf writeComponent(Component c) { return m_130083_(c); }
    public Component m_130238_() { return Component.Serializer.m_130701_(m_130136_(262144)); }
    public Component readComponent() { return m_130238_(); }
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return m_130085_(id); }
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(32767)); }
    public ResourceLocation readResourceLocation() { return m_130281_(); }
    /**
     * After the presence flag, the item goes out as its whole saved compound, not as the public
     * class's item id, count and tag. This wire form therefore pairs only with this stub's
     * m_130267_.
     */
    public FriendlyByteBuf m_130055_(net.minecraft.world.item.ItemStack stack) { if (stack == null || stack.m_41619_()) { writeBoolean(false); return this; } writeBoolean(true); return m_130079_(stack.m_41739_(new CompoundTag())); }
    public FriendlyByteBuf writeItem(net.minecraft.world.item.ItemStack stack) { return m_130055_(stack); }
    public net.minecraft.world.item.ItemStack m_130267_() { return readBoolean() ? net.minecraft.world.item.ItemStack.m_41712_(m_130260_()) : net.minecraft.world.item.ItemStack.f_41583_; }
    public net.minecraft.world.item.ItemStack readItem() { return m_130267_(); }
    public void m_236858_(net.minecraft.resources.ResourceKey<?> key) { m_130085_(key.m_135782_()); }
    public <T> net.minecraft.resources.ResourceKey<T> m_236801_(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry) { return net.minecraft.resources.ResourceKey.m_135785_(registry, m_130281_()); }
    public FriendlyByteBuf m_130064_(BlockPos p) { writeLong(p.m_121878_()); return this; }
    public FriendlyByteBuf writeBlockPos(BlockPos p) { return m_130064_(p); }
    public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); }
    public BlockPos readBlockPos() { return m_130135_(); }
    public FriendlyByteBuf m_130068_(Enum<?> e) { return m_130130_(e.ordinal()); }
    public FriendlyByteBuf writeEnum(Enum<?> e) { return m_130068_(e); }
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return m_130066_(type); }
    public FriendlyByteBuf m_130089_(int[] a) { m_130130_(a.length); for (int v : a) m_130130_(v); return this; }
    public FriendlyByteBuf writeVarIntArray(int[] a) { return m_130089_(a); }
    public int[] m_130116_(int max) { int n = m_130242_(); if (n > max) throw new IllegalStateException("VarIntArray with size " + n + " is bigger than allowed " + max); int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = m_130242_(); return a; }
    public int[] m_130100_() { return m_130116_(readableBytes()); }
    public int[] readVarIntArray() { return m_130100_(); }
    public FriendlyByteBuf m_130091_(long[] a) { m_130130_(a.length); for (long v : a) writeLong(v); return this; }
    public FriendlyByteBuf writeLongArray(long[] a) { return m_130091_(a); }
    public long[] m_130093_(long[] into, int max) { int n = m_130242_(); if (n > max) throw new IllegalStateException("LongArray with size " + n + " is bigger than allowed " + max); long[] a = into == null || into.length != n ? new long[n] : into; for (int i = 0; i < n; i++) a[i] = readLong(); return a; }
    public long[] m_130105_(long[] into) { return m_130093_(into, readableBytes() / 8); }
    public FriendlyByteBuf m_130087_(byte[] a) { m_130130_(a.length); writeBytes(a); return this; }
    public FriendlyByteBuf writeByteArray(byte[] a) { return m_130087_(a); }
    /**
     * The array is sized straight from the VarInt that was read, with no upper bound. The public
     * class first checks that length against the readable bytes.
     */
    public byte[] m_130052_() { byte[] a = new byte[m_130242_()]; readBytes(a); return a; }
    public byte[] readByteArray() { return m_130052_(); }
    public <T> void m_236828_(Collection<T> c, BiConsumer<FriendlyByteBuf, T> w) { m_130130_(c.size()); for (T t : c) w.accept(this, t); }
    public <T> void writeCollection(Collection<T> c, BiConsumer<FriendlyByteBuf, T> w) { m_236828_(c, w); }
    public <T, C extends Collection<T>> C m_236838_(IntFunction<C> make, Function<FriendlyByteBuf, T> r) { int n = m_130242_(); C c = make.apply(n); for (int i = 0; i < n; i++) c.add(r.apply(this)); return c; }
    public <T, C extends Collection<T>> C readCollection(IntFunction<C> make, Function<FriendlyByteBuf, T> r) { return m_236838_(make, r); }
    public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> r) { return m_236838_(ArrayList::new, r); }
    public <T> List<T> readList(Function<FriendlyByteBuf, T> r) { return m_236845_(r); }
    public <K, V> void m_236831_(Map<K, V> m, BiConsumer<FriendlyByteBuf, K> kw, BiConsumer<FriendlyByteBuf, V> vw) { m_130130_(m.size()); m.forEach((k, v) -> { kw.accept(this, k); vw.accept(this, v); }); }
    public <K, V> void writeMap(Map<K, V> m, BiConsumer<FriendlyByteBuf, K> kw, BiConsumer<FriendlyByteBuf, V> vw) { m_236831_(m, kw, vw); }
    public <K, V, M extends Map<K, V>> M m_236841_(IntFunction<M> make, Function<FriendlyByteBuf, K> kr, Function<FriendlyByteBuf, V> vr) { int n = m_130242_(); M m = make.apply(n); for (int i = 0; i < n; i++) { K k = kr.apply(this); m.put(k, vr.apply(this)); } return m; }
    public <K, V> Map<K, V> m_236847_(Function<FriendlyByteBuf, K> kr, Function<FriendlyByteBuf, V> vr) { return m_236841_(HashMap::new, kr, vr); }
    public <K, V> Map<K, V> readMap(Function<FriendlyByteBuf, K> kr, Function<FriendlyByteBuf, V> vr) { return m_236847_(kr, vr); }
    public <T> void m_236835_(Optional<T> o, BiConsumer<FriendlyByteBuf, T> w) { writeBoolean(o.isPresent()); o.ifPresent(v -> w.accept(this, v)); }
    public <T> Optional<T> m_236860_(Function<FriendlyByteBuf, T> r) { return readBoolean() ? Optional.of(r.apply(this)) : Optional.empty(); }
}
