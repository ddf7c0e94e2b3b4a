/*
 * Listens to Forge client screen events and acts only on screens whose class name starts with the
 * mod's package. Tab key presses are canceled on them. Before each render, m_7522_(null) is called
 * unless m_7222_ returns an EditBox, or m_7282_ is true and m_7222_ returns an
 * AbstractSliderButton.
 */
package com.obsadex.jujutsuslop.client;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class GuiInputPolicy {
    private static boolean ours(Screen s) { return s.getClass().getName().startsWith("com.obsadex.jujutsuslop."); }
    // 258 is the Tab key: block focus cycling on our screens
    @SubscribeEvent public static void key(ScreenEvent.KeyPressed.Pre e) { if (ours(e.getScreen()) && e.getKeyCode() == 258) e.setCanceled(true); }
    /**
     * GuiPreviewCommand.displayedScreen chooses which screen to check; a null result skips the
     * check.
     */
    @SubscribeEvent public static void render(ScreenEvent.Render.Pre e) { Screen s = GuiPreviewCommand.displayedScreen(e.getScreen()); if (s != null && ours(s) && !(s.m_7222_() instanceof EditBox) && !(s.m_7282_() && s.m_7222_() instanceof AbstractSliderButton)) s.m_7522_(null); }
    private GuiInputPolicy() { }
}
