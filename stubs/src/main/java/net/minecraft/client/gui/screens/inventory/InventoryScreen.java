// Stand-in for the host (Minecraft): only what the mod calls; draws nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;

public class InventoryScreen {
    public static void m_280432_(GuiGraphics g, int x, int y, int scale, Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) { }
}
