/*
 * Drives the HUD layout screen in the shared booted game. The first test saves the ability widget
 * at zero opacity, checks that the HUD no longer draws the selected technique while the dodge text
 * still draws, then resets the layout to default and saves again. The second test reaches the
 * layout from the Defense tab and steps to the next widget.
 */
package com.obsadex.jujutsuslop.gui;

import launcher.Launcher;
import net.minecraft.client.gui.components.AbstractWidget;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HudLayoutScreenTest {
    static final Launcher game = Launcher.boot();

    /**
     * Acts on every widget whose label starts with the given text, not only the first. It calls
     * the screen at one pixel inside the widget's left edge and half its height down. After this,
     * the test reads "Opacity / 0%", so the call drives the slider to its lowest end.
     */
    static void slideToStart(String label) {
        for (Object o : game.mc.screen.m_6702_())
            if (o instanceof AbstractWidget w && w.m_6035_().getString().startsWith(label)) {
                game.mc.screen.m_6375_(w.m_252754_() + 1, w.m_252907_() + w.m_93694_() / 2.0, 0);
                game.mc.screen.m_6348_(w.m_252754_() + 1, w.m_252907_() + w.m_93694_() / 2.0, 0);
            }
    }

    // J14: the ability widget draws on the HUD, and its layout screen (the ABILITY WIDGET card) saved at opacity 0 hides it.
    @Test
    void abilityWidgetLayoutIsSavedAndDrawn() {
        // Closes any open screen so the HUD can be read and the menu opened fresh.
        game.mc.m_91152_(null);
        game.run("/jjcvar PlayerCurseTechnique 1");
        game.run("/jjcvar PlayerSelectCurseTechniqueName Dismantle");
        // Confirms the widget draws before it is hidden, so the later absence means something.
        assertTrue(game.run("hud").contains("text: Dismantle"));
        com.obsadex.jujutsuslop.AdvancedJujutsuScreenTest.openMenu();
        game.run("click ABILITY WIDGET");
        assertTrue(game.run("screen").contains("HUD LAYOUT / ABILITY"));
        slideToStart("Opacity");
        assertTrue(game.run("screen").contains("button: [Opacity / 0%]"));
        game.run("click SAVE");
        game.run("press escape");
        assertNull(game.mc.screen);
        String hud = game.run("hud");
        assertFalse(hud.contains("text: Dismantle"));
        // The dodge text remains, which shows that only the ability widget was hidden, not the
        // whole HUD.
        assertTrue(hud.contains("/ Dodge"));
        com.obsadex.jujutsuslop.AdvancedJujutsuScreenTest.openMenu();
        game.run("click ABILITY WIDGET");
        game.run("screen");
        // Restores the default and saves it, so tests that run later see Dismantle drawn again.
        game.run("click RESET TO DEFAULT");
        game.run("click SAVE");
        game.run("press escape");
        assertTrue(game.run("hud").contains("text: Dismantle"));
    }

    // J14: the Defense page's Arrange HUD opens the layout on the dodge widget and cycles to the next one.
    @Test
    void arrangeHudOpensOnDefenseWidget() {
        com.obsadex.jujutsuslop.AdvancedJujutsuScreenTest.openTab("Defense");
        game.run("click Dodge");
        game.run("click Arrange HUD");
        assertTrue(game.run("screen").contains("HUD LAYOUT / DODGE"));
        game.run("click DODGE >");
        assertTrue(game.run("screen").contains("HUD LAYOUT / GUARD"));
        game.run("click CANCEL");
        // CANCEL returns to the menu screen rather than closing every screen.
        assertInstanceOf(com.obsadex.jujutsuslop.AdvancedJujutsuScreen.class, game.mc.screen);
        game.mc.m_91152_(null);
    }
}
