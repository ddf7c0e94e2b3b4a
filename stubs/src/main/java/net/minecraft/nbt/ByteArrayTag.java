// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] m_128227_() { return data; }
    public byte[] getAsArray() { return data; }
    public int size() { return data.length; }
    @Override public byte m_7060_() { return 7; }
    @Override public ByteArrayTag m_6426_() { return new ByteArrayTag(data.clone()); }
    /**
     * Prints like [1, 2], not the game's SNBT form [B;1B,2B].
     */
    @Override public String m_7916_() { return Arrays.toString(data); }
    @Override public String toString() { return m_7916_(); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
