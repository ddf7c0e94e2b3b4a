// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;
    private MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }
    public static MutableComponent literal(String text) { return new MutableComponent(text == null ? "" : text, null, new Object[0]); }
    public static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args == null ? new Object[0] : args); }
    public String key() { return key; }
    public Object[] args() { return args; }
    @Override public String m_214077_() {
        if (key == null) return text;
        Object[] shown = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        return Language.getInstance().format(key, shown);
    }
    @Override public Style m_7383_() { return style; }
    @Override public List<Component> m_7360_() { return siblings; }
    @Override public String getString() { StringBuilder b = new StringBuilder(m_214077_()); for (Component s : siblings) b.append(s.getString()); return b.toString(); }
    @Override public MutableComponent m_6879_() { MutableComponent c = new MutableComponent(text, key, args.clone()); c.style = style; return c; }
    public MutableComponent m_7220_(Component c) { siblings.add(c); return this; }
    public MutableComponent append(Component c) { return m_7220_(c); }
    public MutableComponent m_130946_(String s) { return m_7220_(literal(s)); }
    public MutableComponent append(String s) { return m_130946_(s); }
    public MutableComponent m_6270_(Style s) { style = s; return this; }
    public MutableComponent setStyle(Style s) { return m_6270_(s); }
    public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }
    public MutableComponent withStyle(UnaryOperator<Style> op) { return m_130938_(op); }
    public MutableComponent m_130948_(Style s) { return m_6270_(s.m_131146_(style)); }
    public MutableComponent withStyle(Style s) { return m_130948_(s); }
    public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131157_(f)); }
    public MutableComponent withStyle(ChatFormatting f) { return m_130940_(f); }
    public MutableComponent m_130944_(ChatFormatting... fs) { return m_6270_(style.m_131152_(fs)); }
    public MutableComponent withStyle(ChatFormatting... fs) { return m_130944_(fs); }
    /**
     * Equality here compares only the rendered string and the style, so literal("ab") equals
     * literal("a").append("b"). The public class compares contents, siblings and style separately.
     */
    @Override public boolean equals(Object o) { return o instanceof MutableComponent m && m.getString().equals(getString()) && m.style.equals(style); }
    @Override public int hashCode() { return getString().hashCode(); }
    @Override public String toString() { return getString(); }
}
