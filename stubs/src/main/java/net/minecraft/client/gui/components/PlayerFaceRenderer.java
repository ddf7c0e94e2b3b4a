// Stand-in for the host (Minecraft): only what the mod calls; draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    public static void m_280354_(GuiGraphics g, ResourceLocation skin, int x, int y, int size) { }
    public static void m_280147_(GuiGraphics g, ResourceLocation skin, int x, int y, int size, boolean hat, boolean flip) { }
}
