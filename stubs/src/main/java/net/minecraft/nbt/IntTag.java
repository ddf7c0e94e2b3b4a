// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int data;
    public IntTag(int data) { this.data = data; }
    public static IntTag m_128679_(int v) { return new IntTag(v); }
    public static IntTag valueOf(int v) { return new IntTag(v); }
    @Override public Number m_8103_() { return data; }
    @Override public byte m_7060_() { return 3; }
}
