package com.obsadex.jujutsuslop.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * A single tab's content. Each tab builds its own widgets (buttons/sliders)
 * and renders its content.
 */
public interface IMenuTab {
    /** Tab label shown in the tab bar. May be a translatable Component. */
    Component getTitle();

    /** Create widgets for this tab inside the given content area. */
    List<AbstractWidget> buildWidgets(int contentX, int contentY, int contentW, int contentH);

    /** Render tab content. */
    void render(GuiGraphics g, int contentX, int contentY, int contentW, int contentH, int mouseX, int mouseY, float partialTick);

    /** Render extra effects such as particles or overlays. */
    default void renderEffects(GuiGraphics g) {}

    /** Mouse wheel handling. Return true if consumed. */
    default boolean onMouseScrolled(double mx, double my, double delta) { return false; }

    /** Per-tick update (e.g. animation state). */
    default void tick() {}

    /** Called when the panel closes. */
    default void onClose() {}

    /** Key pressed. Return true if consumed. */
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

    /** Char typed. Return true if consumed. */
    default boolean charTyped(char codePoint, int modifiers) { return false; }

    /** Mouse clicked. Return true if consumed. */
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    /** Mouse dragged. Return true if consumed. */
    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    /**
     * Render tab tooltips.
     * Override to show custom hover popups.
     */
    default void renderTooltips(GuiGraphics g, int contentX, int contentY, int contentW, int contentH, int mouseX, int mouseY) {}

    // --- Palette (mirror panel) ---
    default int panelColor()      { return 0xFF12121C; }
    /**
     * Palette values are ARGB ints. Every default has alpha 0xFF, so tab chrome is drawn opaque
     * unless a tab overrides these with a translucent colour.
     */
    default int borderColor()     { return 0xFF6A3FA0; }
    default int tabActiveColor()  { return 0xFF6A3FA0; }
    default int tabHoverColor()   { return 0xFF2A1A4A; }
    default int titleColor()      { return 0xFFAB7FD4; }

    /** Scroll offset for scrollable content tabs. */
    default int getScrollOffset() { return 0; }

    /** Total content height for scroll clamping. */
    default int getContentHeight() { return 0; }

    /** Set scroll offset for this tab. */
    default void setScrollOffset(int offset) {}
}
