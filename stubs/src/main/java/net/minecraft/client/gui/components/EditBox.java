// Stand-in for the host (Minecraft): only what the mod calls. Keeps its text, typing edits it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursor, textColor = 0xE0E0E0;
    private boolean bordered = true, editable = true, canLoseFocus = true;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;
    private Component hint;

    public EditBox(Font font, int x, int y, int w, int h, Component message) { this(font, x, y, w, h, null, message); }
    public EditBox(Font font, int x, int y, int w, int h, EditBox previous, Component message) {
        super(x, y, w, h, message); this.font = font;
        if (previous != null) m_94144_(previous.m_94155_());
    }

    public void m_94144_(String v) {
        if (!filter.test(v)) return;
        value = v.length() > maxLength ? v.substring(0, maxLength) : v;
        cursor = value.length();
        if (responder != null) responder.accept(value);
    }
    public void setValue(String v) { m_94144_(v); }
    public String m_94155_() { return value; }
    public String getValue() { return value; }
    public void m_94151_(Consumer<String> r) { responder = r; }
    public void setResponder(Consumer<String> r) { responder = r; }
    public void m_94153_(Predicate<String> f) { filter = f; }
    public void m_94199_(int n) { maxLength = n; if (value.length() > n) m_94144_(value.substring(0, n)); }
    public void setMaxLength(int n) { m_94199_(n); }
    public void m_94182_(boolean b) { bordered = b; }
    public void setBordered(boolean b) { bordered = b; }
    public void m_94202_(int c) { textColor = c; }
    public void setTextColor(int c) { textColor = c; }
    /**
     * The uneditable text colour is dropped here, unlike Minecraft, which keeps it for drawing the
     * text while the box is not editable.
     */
    public void m_94205_(int c) { }
    public void m_94186_(boolean b) { editable = b; }
    public void setEditable(boolean b) { editable = b; }
    public void m_94190_(boolean b) { canLoseFocus = b; }
    public void m_94194_(boolean b) { f_93624_ = b; }
    public void setVisible(boolean b) { f_93624_ = b; }
    public void m_257771_(Component h) { hint = h; }
    public void setHint(Component h) { hint = h; }
    public void m_94120_() { }
    public void tick() { }
    public void m_94201_() { cursor = value.length(); }
    public void moveCursorToEnd() { m_94201_(); }
    public void m_94198_() { cursor = 0; }
    public void m_94196_(int pos) { cursor = Math.max(0, Math.min(value.length(), pos)); }
    public int m_94207_() { return cursor; }
    public void m_94164_(String text) {
        if (!editable) return;
        String next = value.substring(0, cursor) + text + value.substring(cursor);
        // An insertion that would pass the length cap is refused whole; Minecraft instead cuts it
        // to fit, so with cap 5, value "abc" and inserted "xyz", Minecraft gives "abcxy" where
        // this stub keeps "abc".
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next; cursor += text.length();
        if (responder != null) responder.accept(value);
    }
    public void insertText(String text) { m_94164_(text); }

    @Override protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
        // Only the text or hint is drawn, with no border, cursor or suggestion, unlike Minecraft.
        if (value.isEmpty() && hint != null && !m_93696_()) g.m_280614_(font, hint, m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2, 0x808080, false);
        else g.m_280056_(font, value, m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2, textColor, true);
    }
    @Override public void m_5716_(double mx, double my) { m_93692_(true); }
    @Override public boolean m_5534_(char c, int mods) {
        if (!f_93624_ || !m_93696_() || !editable || c < 32 || c == 127) return false;
        m_94164_(String.valueOf(c)); return true;
    }
    @Override public boolean m_7933_(int key, int scan, int mods) {
        if (!f_93624_ || !m_93696_()) return false;
        switch (key) {
            case 259 -> { if (editable && cursor > 0) { value = value.substring(0, cursor - 1) + value.substring(cursor); cursor--; if (responder != null) responder.accept(value); } return true; }
            case 261 -> { if (editable && cursor < value.length()) { value = value.substring(0, cursor) + value.substring(cursor + 1); if (responder != null) responder.accept(value); } return true; }
            case 263 -> { m_94196_(cursor - 1); return true; }
            case 262 -> { m_94196_(cursor + 1); return true; }
            case 268 -> { m_94198_(); return true; }
            case 269 -> { m_94201_(); return true; }
            default -> { return false; }
        }
    }
}
