// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number m_8103_();
    public long m_7046_() { return m_8103_().longValue(); }
    public int m_7047_() { return m_8103_().intValue(); }
    public short m_7053_() { return m_8103_().shortValue(); }
    public byte m_7063_() { return m_8103_().byteValue(); }
    public double m_7061_() { return m_8103_().doubleValue(); }
    public float m_7057_() { return m_8103_().floatValue(); }
    public long getAsLong() { return m_7046_(); }
    public int getAsInt() { return m_7047_(); }
    public short getAsShort() { return m_7053_(); }
    public byte getAsByte() { return m_7063_(); }
    public double getAsDouble() { return m_7061_(); }
    public float getAsFloat() { return m_7057_(); }
    public Number getAsNumber() { return m_8103_(); }
    @Override public NumericTag m_6426_() { return this; }
    /**
     * Prints the bare number, without the game's SNBT type suffix such as 1b or 2.5f.
     */
    @Override public String m_7916_() { return String.valueOf(m_8103_()); }
    @Override public String toString() { return m_7916_(); }
    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).m_8103_().equals(m_8103_()); }
    @Override public int hashCode() { return m_8103_().hashCode(); }
}
