// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte data;
    public ByteTag(byte data) { this.data = data; }
    public static ByteTag m_128266_(byte v) { return new ByteTag(v); }
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }
    @Override public Number m_8103_() { return data; }
    @Override public byte m_7060_() { return 1; }
}
