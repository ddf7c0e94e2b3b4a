package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.technique.TechniqueSelection;
import launcher.Launcher;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.world.inventory.SelectTechniqueMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class TechniqueSelectionScreenTest {
    static final Launcher game = Launcher.boot();

    private static double technique() {
        // Returns -5.0 when the capability is absent, so the asserts against 2.0 or 19.0 fail.
        return game.player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).map(v -> v.PlayerCurseTechnique).orElse(-5.0);
    }

    /** /give puts the item (with its SNBT tag) in the inventory, and the mouse wheel selects its hotbar slot. */
    public static void giveAndHold(String item) {
        game.run("/give Dev " + item);
        var inv = game.player.m_150109_();
        // The id ends at the first '{' or space, which drops an SNBT tag or a count.
        // "jujutsucraft:cursed_technique_changer{...}" gives
        // "jujutsucraft:cursed_technique_changer".
        String id = item.split("[{ ]", 2)[0];
        int slot = 0;
        while (!String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(inv.m_8020_(slot).m_41720_())).equals(id)) slot++;
        // Only the nine hotbar slots can be reached by the mouse wheel.
        assertTrue(slot < 9, id + " in slot " + slot);
        // With f_35977_ at 0 and the item in slot 3, this scrolls by -3.
        game.run("scroll " + (inv.f_35977_ - slot));
    }

    /** A technique changer in hand is used: it opens the technique menu. */
    private static void useChanger() {
        giveAndHold("jujutsucraft:cursed_technique_changer");
        game.run("use");
    }

    private static void close(Player p) { p.m_6915_(); }

    /**
     * Clears every changer from the inventory. The server rule checks that one is carried, and
     * giveAndHold finds the first matching slot.
     */
    private static void dropChangers() {
        var inv = game.player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (inv.m_8020_(i).m_150930_(JujutsucraftModItems.CURSED_TECHNIQUE_CHANGER.get())) inv.m_6836_(i, ItemStack.f_41583_);
    }

    // J19: using the technique changer opens the base mod's technique menu, which the mod's screen replaces; the search finds
    // Projection Sorcery and holding Space on its seal engraves it.
    @Test
    void changerOpensModScreenAndHoldingSealChoosesTechnique() {
        game.run("/jjcvar PlayerCurseTechnique 2");
        dropChangers();
        useChanger();
        assertTrue(game.run("screen").startsWith("screen TechniqueSelectionScreen"));
        assertInstanceOf(SelectTechniqueMenu.class, game.player.f_36096_);
        TechniqueSelectionScreen s = (TechniqueSelectionScreen) game.mc.screen;
        game.run("click 1 1"); // a click skips the opening
        game.run("type Projection Sorcery");
        game.run("press enter");
        game.run("release enter");
        game.run("press space");
        // Polls for up to 60 ticks, taking a screen each tick, until holding Space starts the
        // engraving.
        for (int i = 0; i < 60 && !s.engravingStarted(); i++) {
            game.run("screen");
            game.run("tick 1");
        }
        game.run("release space");
        assertTrue(s.engravingStarted());
        // Two ticks let the choice reach the server before the technique is read.
        game.run("tick 2");
        assertEquals(19.0, technique());
        game.run("press escape");
        close(game.player);
        game.mc.m_91152_(null);
        dropChangers();
    }

    // J19: the server accepts a choice only for the open technique menu while a technique changer is carried.
    @Test
    void serverRuleNeedsOpenMenuAndChanger() {
        game.run("/jjcvar PlayerCurseTechnique 2");
        dropChangers();
        close(game.player);
        // With no technique menu open, any menu id is refused.
        assertFalse(TechniqueSelection.choose(game.player, 42, 21));
        useChanger();
        int id = game.player.f_36096_.f_38840_;
        // The id of a menu that is not open, an unknown choice, and a missing changer are each
        // refused. The technique stays at 2.
        assertFalse(TechniqueSelection.choose(game.player, id + 1, 21));
        assertFalse(TechniqueSelection.choose(game.player, id, 999));
        dropChangers();
        assertFalse(TechniqueSelection.choose(game.player, id, 21));
        assertEquals(2.0, technique());
        game.run("/give Dev jujutsucraft:cursed_technique_changer");
        // Choice 21 stores technique 19, so the number passed in is not the stored technique.
        assertTrue(TechniqueSelection.choose(game.player, id, 21));
        assertEquals(19.0, technique());
        game.run("press escape");
        close(game.player);
        dropChangers();
    }
}
