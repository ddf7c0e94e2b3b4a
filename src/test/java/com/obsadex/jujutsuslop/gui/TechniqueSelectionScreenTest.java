package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.technique.TechniqueSelection;
import launcher.Launcher;
import net.mcreator.jujutsucraft.client.gui.SelectTechniqueScreen;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.world.inventory.SelectTechniqueMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TechniqueSelectionScreenTest {
    static final Launcher game = Launcher.boot();

    private static double technique() {
        return game.player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).map(v -> v.PlayerCurseTechnique).orElse(-5.0);
    }

    private static SelectTechniqueMenu openMenu(int id) {
        SelectTechniqueMenu server = new SelectTechniqueMenu(id, game.player.m_150109_(), null);
        game.player.f_36096_ = game.player.containerMenu = server;
        SelectTechniqueMenu client = new SelectTechniqueMenu(id, game.mc.player.m_150109_(), null);
        game.mc.player.f_36096_ = game.mc.player.containerMenu = client;
        return client;
    }

    private static void close(Player p) { p.m_6915_(); }

    private static void dropChangers() {
        var inv = game.player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (inv.m_8020_(i).m_150930_(JujutsucraftModItems.CURSED_TECHNIQUE_CHANGER.get())) inv.m_6836_(i, ItemStack.f_41583_);
    }

    // J19: the base mod's technique menu opens the mod's screen; holding the seal assigns the chosen technique.
    @Test
    void menuOpensModScreenAndHoldingSealChoosesTechnique() throws Exception {
        game.run("/jjcvar PlayerCurseTechnique 2");
        game.run("/give Dev jujutsucraft:cursed_technique_changer");
        SelectTechniqueMenu menu = openMenu(41);
        game.mc.m_91152_(new SelectTechniqueScreen(menu, game.mc.player.m_150109_(), Component.m_237113_("select")));
        assertTrue(game.run("screen").startsWith("screen TechniqueSelectionScreen"));
        TechniqueSelectionScreen s = (TechniqueSelectionScreen) game.mc.screen;
        s.previewEntry(21);
        s.reviewHold(true);
        long until = System.currentTimeMillis() + 10_000;
        while (!s.engravingStarted() && System.currentTimeMillis() < until) {
            s.m_88315_(new GuiGraphics(game.mc), 0, 0, 0f);
            Thread.sleep(40);
        }
        assertTrue(s.engravingStarted());
        game.run("tick 2");
        assertEquals(19.0, technique());
        close(game.mc.player);
        game.mc.m_91152_(null);
        dropChangers();
    }

    // J19: the server accepts a choice only for the open technique menu while a technique changer is carried.
    @Test
    void serverRuleNeedsOpenMenuAndChanger() {
        game.run("/jjcvar PlayerCurseTechnique 2");
        close(game.player);
        assertFalse(TechniqueSelection.choose(game.player, 42, 21));
        openMenu(42);
        assertFalse(TechniqueSelection.choose(game.player, 43, 21));
        assertFalse(TechniqueSelection.choose(game.player, 42, 999));
        game.run("/clear Dev");
        openMenu(42);
        assertFalse(TechniqueSelection.choose(game.player, 42, 21));
        assertEquals(2.0, technique());
        game.run("/give Dev jujutsucraft:cursed_technique_changer");
        assertTrue(TechniqueSelection.choose(game.player, 42, 21));
        assertEquals(19.0, technique());
        dropChangers();
    }
}
