// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;
    boolean accept(FormattedCharSink sink);
    /**
     * Positions count code points here, while the game counts chars.
     */
    static FormattedCharSequence m_13714_(String text, Style style) { return sink -> { for (int i = 0, n = 0; i < text.length(); n++) { int c = text.codePointAt(i); if (!sink.accept(n, style, c)) return false; i += Character.charCount(c); } return true; }; }
}
