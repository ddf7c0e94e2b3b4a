package com.obsadex.jujutsuslop.rika;

import com.obsadex.jujutsuslop.CopyProvenance;
import com.obsadex.jujutsuslop.ModItems;
import launcher.Launcher;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;


import static org.junit.jupiter.api.Assertions.*;

/** J17: Rika's inventory and the cursed remnants fed to her, through right-clicks on her. */
class RikaFeedingTest {
    static final Launcher game = Launcher.boot();

    /** Dev's own Rika, summoned by /summon with her owner's tag two blocks east of Dev. */
    static Rika2Entity ownRika() {
        game.run("/summon jujutsucraft:rika_2 ~2 ~ ~ {ForgeData:{OWNER_UUID:\"" + game.player.m_20149_() + "\"}}");
        Rika2Entity rika = null;
        for (var e : game.player.m_9236_().getAllEntities()) if (e instanceof Rika2Entity r && !r.m_213877_() && game.player.m_20149_().equals(r.getPersistentData().m_128461_("OWNER_UUID"))) rika = r;
        return rika;
    }

    @Test
    void rightClickOnOwnRikaOpensHerInventory() {
        game.run("/jjcvar PlayerCurseTechnique 5");
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        Rika2Entity rika = ownRika();
        game.run("use on jujutsucraft:rika_2");
        assertInstanceOf(RikaInventoryMenu.class, game.player.f_36096_);
        assertTrue(game.run("screen").startsWith("screen RikaInventoryScreen"));
        ((RikaInventoryMenu) game.player.f_36096_).m_38853_(3).m_5852_(new ItemStack(ModItems.CURSED_REMNANTS.get())); // slot 3 is her fourth slot
        game.player.m_6915_();
        game.mc.m_91152_(null);
        assertEquals(1, RikaInventory.load(game.player).m_8020_(3).m_41613_());
        rika.m_146870_();
    }

    @Test
    void remnantFedToRikaUnlocksItsSource() {
        game.run("/jjcvar PlayerCurseTechnique 5");
        game.run("/advancement grant Dev only jujutsucraft:skill_curseis_lifted");
        try {
            com.obsadex.jujutsuslop.gui.TechniqueSelectionScreenTest.giveAndHold("jujutsuslop:cursed_remnants{jslop_copy_source:[I;1,2,3,4],jslop_copy_source_name:\"Enemy\"} 2");
            ItemStack remnant = game.player.m_21205_();
            ItemStack copy = new ItemStack(net.mcreator.jujutsucraft.init.JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get());
            copy.m_41784_().m_128365_(CopyProvenance.SOURCE, remnant.m_41783_().m_128423_(CopyProvenance.SOURCE).m_6426_());
            assertFalse(CopyProvenance.allowed(game.player, copy));
            Rika2Entity rika = ownRika();
            assertTrue(game.run("use on jujutsucraft:rika_2").startsWith("use "));
            assertTrue(CopyProvenance.allowed(game.player, copy));
            assertEquals(1, remnant.m_41613_());
            assertFalse(RikaFeeding.feed(game.player, rika, remnant));
            assertEquals(1, remnant.m_41613_());
            rika.m_146870_();
            game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        } finally {
            game.run("/advancement revoke Dev only jujutsucraft:skill_curseis_lifted");
        }
    }
}
