// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

public class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();
    @Override public byte m_7060_() { return TAG_END; }
    @Override public EndTag m_6426_() { return this; }
    @Override public String m_7916_() { return "END"; }
}
