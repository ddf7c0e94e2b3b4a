// Stand-in for the host (Minecraft): only what the mod calls. Pressing runs the button's action.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import java.util.function.Supplier;

public class Button extends AbstractButton {
    public static final CreateNarration f_252438_ = Supplier::get;
    protected final OnPress f_93717_;
    /**
     * The narration is stored but never read in this stub; Minecraft's button builds its spoken
     * message through it.
     */
    protected final CreateNarration f_252462_;

    protected Button(int x, int y, int w, int h, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, w, h, message); this.f_93717_ = onPress; this.f_252462_ = narration;
    }
    protected Button(Builder b) { this(b.x, b.y, b.width, b.height, b.message, b.onPress, b.narration); m_257544_(b.tooltip); }

    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }
    public static Builder builder(Component message, OnPress onPress) { return m_253074_(message, onPress); }

    @Override public void m_5691_() { f_93717_.m_93750_(this); }

    @FunctionalInterface public interface OnPress { void m_93750_(Button button); }
    @FunctionalInterface public interface CreateNarration { MutableComponent m_253229_(Supplier<MutableComponent> def); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x, y, width = 150, height = 20;
        private CreateNarration narration = f_252438_;
        public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder m_252794_(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder pos(int x, int y) { return m_252794_(x, y); }
        public Builder m_252780_(int w) { this.width = w; return this; }
        public Builder width(int w) { return m_252780_(w); }
        public Builder m_253046_(int w, int h) { this.width = w; this.height = h; return this; }
        public Builder size(int w, int h) { return m_253046_(w, h); }
        public Builder m_252987_(int x, int y, int w, int h) { return m_252794_(x, y).m_253046_(w, h); }
        public Builder bounds(int x, int y, int w, int h) { return m_252987_(x, y, w, h); }
        public Builder m_257505_(Tooltip t) { this.tooltip = t; return this; }
        public Builder tooltip(Tooltip t) { return m_257505_(t); }
        public Builder m_252778_(CreateNarration n) { this.narration = n; return this; }
        public Button m_253136_() { return new Button(this); }
        public Button build() { return m_253136_(); }
    }
}
