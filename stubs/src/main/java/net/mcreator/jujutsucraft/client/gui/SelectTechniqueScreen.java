// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.client.gui;

import net.mcreator.jujutsucraft.world.inventory.SelectTechniqueMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class SelectTechniqueScreen extends AbstractContainerScreen<SelectTechniqueMenu> {
    public SelectTechniqueScreen(SelectTechniqueMenu container, Inventory inventory, Component text) {
        super(container, inventory, text);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int mouseX, int mouseY) {}
}
