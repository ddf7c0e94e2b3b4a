// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long data;
    public LongTag(long data) { this.data = data; }
    public static LongTag m_128882_(long v) { return new LongTag(v); }
    public static LongTag valueOf(long v) { return new LongTag(v); }
    @Override public Number m_8103_() { return data; }
    @Override public byte m_7060_() { return 4; }
}
