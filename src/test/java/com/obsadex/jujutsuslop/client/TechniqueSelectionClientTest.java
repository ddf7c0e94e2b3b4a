/*
 * Opens the base mod's second technique selection screen on the client and checks two things: the
 * mod's TechniqueSelectionScreen shows instead, and holding a page-1 entry sets technique 43 on
 * the server. Server and client each get their own SelectTechnique2Menu with id 44, so both sides
 * hold a matching open menu. The test then closes the menu, removes every changer item and
 * restores technique 2.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.gui.TechniqueSelectionScreen;
import com.obsadex.jujutsuslop.technique.TechniqueCatalogue;
import launcher.Launcher;
import net.mcreator.jujutsucraft.client.gui.SelectTechnique2Screen;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.world.inventory.SelectTechnique2Menu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TechniqueSelectionClientTest {
    static final Launcher game = Launcher.boot();

    // J19: the base mod's second technique page also opens the mod's screen, and a second-page entry goes to that page's handler.
    @Test
    void secondPageMenuChoosesSecondPageTechnique() throws Exception {
        game.run("/jjcvar PlayerCurseTechnique 2");
        game.run("/give Dev jujutsucraft:cursed_technique_changer");
        int index = 0;
        while (TechniqueCatalogue.get(index).page() != 1 || TechniqueCatalogue.get(index).technique() != 43) index++;
        SelectTechnique2Menu server = new SelectTechnique2Menu(44, game.player.m_150109_(), null);
        game.player.f_36096_ = game.player.containerMenu = server;
        SelectTechnique2Menu client = new SelectTechnique2Menu(44, game.mc.player.m_150109_(), null);
        game.mc.player.f_36096_ = game.mc.player.containerMenu = client;
        game.mc.m_91152_(new SelectTechnique2Screen(client, game.mc.player.m_150109_(), Component.m_237113_("select")));
        // Setting a SelectTechnique2Screen must leave a TechniqueSelectionScreen open instead, as
        // the screen dump confirms.
        assertTrue(game.run("screen").startsWith("screen TechniqueSelectionScreen"));
        TechniqueSelectionScreen s = (TechniqueSelectionScreen) game.mc.screen;
        s.previewEntry(index);
        s.reviewHold(true);
        // Frames are drawn every 40 ms until engraving starts, for at most 10 seconds. A timeout
        // is not reported here; it shows up as the technique assertion failing.
        long until = System.currentTimeMillis() + 10_000;
        while (!s.engravingStarted() && System.currentTimeMillis() < until) {
            s.m_88315_(new GuiGraphics(game.mc), 0, 0, 0f);
            Thread.sleep(40);
        }
        game.run("tick 2");
        // Two ticks let the server apply the choice first; -5 stands in when the capability is
        // absent, which fails the check.
        assertEquals(43.0, game.player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).map(v -> v.PlayerCurseTechnique).orElse(-5.0));
        // Cleanup starts here: the menu, the screen, every changer item in the inventory, then
        // technique 2.
        game.player.m_6915_();
        game.mc.m_91152_(null);
        var inv = game.player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (inv.m_8020_(i).m_150930_(JujutsucraftModItems.CURSED_TECHNIQUE_CHANGER.get())) inv.m_6836_(i, ItemStack.f_41583_);
        game.run("/jjcvar PlayerCurseTechnique 2");
    }
}
