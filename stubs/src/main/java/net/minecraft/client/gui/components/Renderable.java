// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface Renderable {
    void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick);
}
