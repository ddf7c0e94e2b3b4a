/*
 * Client-only Forge subscriber that listens for screens opening and swaps two technique selection
 * screens for TechniqueSelectionScreen.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.gui.TechniqueSelectionScreen;

import net.mcreator.jujutsucraft.client.gui.SelectTechnique2Screen;
import net.mcreator.jujutsucraft.client.gui.SelectTechniqueScreen;
import net.mcreator.jujutsucraft.world.inventory.SelectTechnique2Menu;
import net.mcreator.jujutsucraft.world.inventory.SelectTechniqueMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "jujutsuslop",
        value = Dist.CLIENT
)
public final class TechniqueSelectionClient {
    private TechniqueSelectionClient() {}

    // Replaces both technique selection screens with the mod's own screen for the same container.
    @SubscribeEvent
    public static void open(ScreenEvent.Opening event) {
        if (event.getNewScreen() instanceof SelectTechniqueScreen s) {
            // The menu is read from the screen being opened, and its f_38840_ seeds the
            // replacement.
            SelectTechniqueMenu m = s.m_6262_();

            // Swapping the screen inside the event means the original screen is replaced before it
            // opens.
            event.setNewScreen(
                    new TechniqueSelectionScreen(m.f_38840_, false)
            );

        } else if (event.getNewScreen() instanceof SelectTechnique2Screen s) {
            // This branch does the same for SelectTechnique2Screen, also passing false.
            SelectTechnique2Menu m = s.m_6262_();

            event.setNewScreen(
                    new TechniqueSelectionScreen(m.f_38840_, false)
            );
        }
    }
}
