// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

public class IntArrayTag implements Tag {
    private final int[] data;
    public IntArrayTag(int[] data) { this.data = data; }
    public int[] m_128648_() { return data; }
    public int[] getAsArray() { return data; }
    public int size() { return data.length; }
    @Override public byte m_7060_() { return 11; }
    @Override public IntArrayTag m_6426_() { return new IntArrayTag(data.clone()); }
    /**
     * Prints like [1, 2], not the game's SNBT form [I;1,2].
     */
    @Override public String m_7916_() { return Arrays.toString(data); }
    @Override public String toString() { return m_7916_(); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
