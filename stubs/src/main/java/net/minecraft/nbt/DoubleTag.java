// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double data;
    public DoubleTag(double data) { this.data = data; }
    public static DoubleTag m_128500_(double v) { return new DoubleTag(v); }
    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }
    @Override public Number m_8103_() { return data; }
    @Override public byte m_7060_() { return 6; }
}
