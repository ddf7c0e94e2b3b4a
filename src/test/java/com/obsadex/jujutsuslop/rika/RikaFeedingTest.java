package com.obsadex.jujutsuslop.rika;

import com.obsadex.jujutsuslop.CopyProvenance;
import com.obsadex.jujutsuslop.ModItems;
import launcher.Launcher;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** J17: Rika's inventory and the cursed remnants fed to her, through right-clicks on her. */
class RikaFeedingTest {
    static final Launcher game = Launcher.boot();

    static Rika2Entity ownRika() {
        Rika2Entity rika = new Rika2Entity(JujutsucraftModEntities.RIKA_2.get(), game.player.m_9236_());
        rika.m_6027_(game.player.m_20185_() + 2, game.player.m_20186_(), game.player.m_20189_());
        rika.getPersistentData().m_128359_("OWNER_UUID", game.player.m_20149_());
        game.player.m_9236_().m_7967_(rika);
        return rika;
    }

    @Test
    void rightClickOnOwnRikaOpensHerInventory() {
        game.run("/jjcvar PlayerCurseTechnique 5");
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        Rika2Entity rika = ownRika();
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(game.player, InteractionHand.MAIN_HAND, rika));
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
        ResourceLocation id = new ResourceLocation("jujutsucraft", "skill_curseis_lifted");
        if (game.server.m_129889_().m_136041_(id) == null) game.server.m_129889_().register(new Advancement(id, List.of("done")));
        Advancement lifted = game.server.m_129889_().m_136041_(id);
        game.player.m_8960_().m_135988_(lifted, "done");
        try {
            UUID enemy = UUID.randomUUID();
            ItemStack remnant = new ItemStack(ModItems.CURSED_REMNANTS.get(), 2);
            remnant.m_41784_().m_128362_(CopyProvenance.SOURCE, enemy);
            remnant.m_41784_().m_128359_(CopyProvenance.NAME, "Enemy");
            game.player.m_21008_(InteractionHand.MAIN_HAND, remnant);
            ItemStack copy = new ItemStack(net.mcreator.jujutsucraft.init.JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get());
            copy.m_41784_().m_128362_(CopyProvenance.SOURCE, enemy);
            assertFalse(CopyProvenance.allowed(game.player, copy));
            Rika2Entity rika = ownRika();
            PlayerInteractEvent.EntityInteract click = new PlayerInteractEvent.EntityInteract(game.player, InteractionHand.MAIN_HAND, rika);
            MinecraftForge.EVENT_BUS.post(click);
            assertTrue(click.isCanceled());
            assertTrue(CopyProvenance.allowed(game.player, copy));
            assertEquals(1, remnant.m_41613_());
            assertFalse(RikaFeeding.feed(game.player, rika, remnant));
            assertEquals(1, remnant.m_41613_());
            rika.m_146870_();
        } finally {
            game.player.m_8960_().m_135998_(lifted, "done");
        }
    }
}
