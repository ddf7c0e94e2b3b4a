// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short data;
    public ShortTag(short data) { this.data = data; }
    public static ShortTag m_129258_(short v) { return new ShortTag(v); }
    public static ShortTag valueOf(short v) { return new ShortTag(v); }
    @Override public Number m_8103_() { return data; }
    @Override public byte m_7060_() { return 2; }
}
