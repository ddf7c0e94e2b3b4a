// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private TextColor(int value) { this.value = value & 0xFFFFFF; }
    public static TextColor m_131266_(int rgb) { return new TextColor(rgb); }
    public static TextColor fromRgb(int rgb) { return m_131266_(rgb); }
    public static TextColor m_131270_(ChatFormatting f) { return f != null && f.m_126664_() ? new TextColor(f.m_126665_()) : null; }
    public static TextColor fromLegacyFormat(ChatFormatting f) { return m_131270_(f); }
    public static TextColor m_131268_(String s) { try { if (s.startsWith("#")) return new TextColor(Integer.parseInt(s.substring(1), 16)); ChatFormatting f = ChatFormatting.m_126657_(s); return m_131270_(f); } catch (NumberFormatException e) { return null; } }
    public int m_131265_() { return value; }
    public int getValue() { return value; }
    /**
     * Named colors are formatted as hex here too. The public class gives back the name instead,
     * such as red.
     */
    public String m_131274_() { return String.format("#%06X", value); }
    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return m_131274_(); }
}
