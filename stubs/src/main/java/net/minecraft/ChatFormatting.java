// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft;

public enum ChatFormatting {
    BLACK('0', 0), DARK_BLUE('1', 170), DARK_GREEN('2', 43520), DARK_AQUA('3', 43690), DARK_RED('4', 11141120), DARK_PURPLE('5', 11141290),
    GOLD('6', 16755200), GRAY('7', 11184810), DARK_GRAY('8', 5592405), BLUE('9', 5592575), GREEN('a', 5635925), AQUA('b', 5636095),
    RED('c', 16733525), LIGHT_PURPLE('d', 16733695), YELLOW('e', 16777045), WHITE('f', 16777215),
    OBFUSCATED('k', null), BOLD('l', null), STRIKETHROUGH('m', null), UNDERLINE('n', null), ITALIC('o', null), RESET('r', null);
    private final char code;
    private final Integer color;
    ChatFormatting(char code, Integer color) { this.code = code; this.color = color; }
    public char m_178510_() { return code; }
    public Integer m_126665_() { return color; }
    public Integer getColor() { return color; }
    public boolean m_126664_() { return color != null; }
    public boolean isColor() { return m_126664_(); }
    public boolean m_126661_() { return color == null && this != RESET; }
    public boolean isFormat() { return m_126661_(); }
    public String m_126666_() { return name().toLowerCase(java.util.Locale.ROOT); }
    public String getName() { return m_126666_(); }
    public static String m_126649_(String s) { return s == null ? null : s.replaceAll("(?i)\u00a7[0-9A-FK-OR]", ""); }
    public static String stripFormatting(String s) { return m_126649_(s); }
    /**
     * Matches only the exact lower-case name, such as dark_red. The game also lower-cases the
     * input and drops non-letters, so DARK_RED and darkred work there.
     */
    public static ChatFormatting m_126657_(String name) { for (ChatFormatting f : values()) if (f.m_126666_().equals(name)) return f; return null; }
    public static ChatFormatting m_126645_(char c) { for (ChatFormatting f : values()) if (f.code == Character.toLowerCase(c)) return f; return null; }
    @Override public String toString() { return "\u00a7" + code; }
}
