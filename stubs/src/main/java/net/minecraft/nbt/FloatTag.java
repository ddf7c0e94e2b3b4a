// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;
    public FloatTag(float data) { this.data = data; }
    public static FloatTag m_128566_(float v) { return new FloatTag(v); }
    public static FloatTag valueOf(float v) { return new FloatTag(v); }
    @Override public Number m_8103_() { return data; }
    @Override public byte m_7060_() { return 5; }
}
