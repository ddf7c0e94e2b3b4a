// Stand-in for the host (Minecraft): only what the mod calls. Every character is CHAR_WIDTH wide.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

import java.util.ArrayList;
import java.util.List;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9, lineHeight = 9, f_92739_ = 9;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public static String text(FormattedCharSequence seq) {
        if (seq == null) return "";
        StringBuilder b = new StringBuilder();
        seq.accept((pos, style, cp) -> { b.appendCodePoint(cp); return true; });
        return b.toString();
    }
    public static String text(Component c) { return c == null ? "" : c.getString(); }
    private static int len(String s) { return s == null ? 0 : s.codePointCount(0, s.length()); }

    /**
     * Every code point counts as CHAR_WIDTH here, so "abc" is 18 wide; Minecraft adds up each
     * glyph's own width.
     */
    public int m_92895_(String s) { return len(s) * CHAR_WIDTH; }
    public int width(String s) { return m_92895_(s); }
    public int m_92852_(Component c) { return m_92895_(text(c)); }
    public int width(Component c) { return m_92852_(c); }
    public int m_92724_(FormattedCharSequence s) { return m_92895_(text(s)); }
    public int width(FormattedCharSequence s) { return m_92724_(s); }

    public String m_92834_(String s, int maxWidth) { return m_92837_(s, maxWidth, false); }
    public String plainSubstrByWidth(String s, int maxWidth) { return m_92834_(s, maxWidth); }
    /**
     * Cuts by character count in this stub, so a maxWidth of 20 keeps 3 characters; Minecraft cuts
     * by measured glyph width.
     */
    public String m_92837_(String s, int maxWidth, boolean tail) {
        int n = Math.max(0, Math.min(s.length(), maxWidth / CHAR_WIDTH));
        return tail ? s.substring(s.length() - n) : s.substring(0, n);
    }
    public Component m_92854_(Component c, int maxWidth) { return Component.m_237113_(m_92834_(text(c), maxWidth)); }

    public List<FormattedCharSequence> m_92923_(Component c, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : wrap(text(c), maxWidth)) out.add(FormattedCharSequence.m_13714_(line, Style.EMPTY));
        return out;
    }
    public List<FormattedCharSequence> split(Component c, int maxWidth) { return m_92923_(c, maxWidth); }

    public static List<String> wrap(String text, int maxWidth) {
        int per = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                while (word.length() > per) {
                    if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
                    lines.add(word.substring(0, per)); word = word.substring(per);
                }
                if (line.length() == 0) line.append(word);
                else if (line.length() + 1 + word.length() <= per) line.append(' ').append(word);
                else { lines.add(line.toString()); line.setLength(0); line.append(word); }
            }
            lines.add(line.toString());
        }
        return lines;
    }
    public int m_92920_(Component c, int maxWidth) { return m_92923_(c, maxWidth).size() * lineHeight; }
    public boolean m_92718_() { return false; }

    /**
     * Draws nothing in this stub and only returns the x where the text would end; Minecraft
     * renders the glyphs into the buffer.
     */
    public int m_271703_(String s, float x, float y, int color, boolean shadow, Matrix4f m, MultiBufferSource b, DisplayMode mode, int bg, int light) { return (int) x + m_92895_(s); }
    public int m_272077_(Component s, float x, float y, int color, boolean shadow, Matrix4f m, MultiBufferSource b, DisplayMode mode, int bg, int light) { return (int) x + m_92852_(s); }
    public int m_272191_(FormattedCharSequence s, float x, float y, int color, boolean shadow, Matrix4f m, MultiBufferSource b, DisplayMode mode, int bg, int light) { return (int) x + m_92724_(s); }
}
