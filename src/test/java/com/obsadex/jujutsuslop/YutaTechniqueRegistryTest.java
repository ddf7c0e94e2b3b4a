package com.obsadex.jujutsuslop;

import launcher.Launcher;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J16: Yuta's copy library, driven through the register key and the Copy tab. */
class YutaTechniqueRegistryTest {
    static final Launcher game = Launcher.boot();

    static void hold(Player p, double skill, String name) {
        ItemStack copy = new ItemStack(JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get());
        copy.m_41784_().m_128347_("skill", skill);
        copy.m_41784_().m_128347_("COOLDOWN_TICKS", 200);
        copy.m_41714_(net.minecraft.network.chat.Component.m_237113_(name));
        p.m_150109_().m_6836_(p.m_150109_().f_35977_, copy);
    }

    @Test
    void registerKeyThenCopyTabManagesLibrary() throws Exception {
        game.run("/jjcvar PlayerCurseTechnique 5");
        game.player.getPersistentData().m_128473_(YutaTechniqueRegistry.KEY_LIST);
        game.player.getPersistentData().m_128473_("jslop_disable_copy");
        hold(game.player, 105, "Blade A");
        hold(game.mc.player, 105, "Blade A");
        assertTrue(game.run("press key.jujutsuslop.register_copy").contains("Registered Blade A."));
        game.run("release key.jujutsuslop.register_copy");
        assertEquals(1, YutaTechniqueRegistry.getCount(game.player));
        assertEquals(1, ClientYutaTechniqueCache.getCount());
        assertTrue(game.player.m_21205_().m_41619_());

        game.run("press key.jujutsuslop.open_menu");
        game.run("release key.jujutsuslop.open_menu");
        ((AdvancedJujutsuScreen) game.mc.screen).previewTab(-1, 0);
        game.run("screen");
        game.run("click Rename");
        game.run("screen");
        game.run("click");
        for (char c : "X".toCharArray()) game.mc.screen.m_5534_(c, 0);
        game.run("click ✓");
        assertEquals("Blade AX", ClientYutaTechniqueCache.getAll().get(0).name());
        game.run("click Set as Sure-Hit");
        assertEquals(0, YutaTechniqueRegistry.getDomainIdx(game.player));
        assertEquals(0, ClientYutaTechniqueCache.getDomainIdx());
        game.run("click Disable New Copies");
        assertTrue(game.player.getPersistentData().m_128471_("jslop_disable_copy"));
        assertTrue(game.mc.player.getPersistentData().m_128471_("jslop_disable_copy"));
        game.run("/jjcvar PlayerCursePower 5000");
        game.run("/effect clear Dev");
        game.player.getPersistentData().m_128347_("skill", 0);
        game.player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 200));
        assertFalse(CopyCasting.activate(game.player, 1, true));
        assertTrue(CopyCasting.activate(game.player, 0, true));
        assertEquals(105.0, game.player.getPersistentData().m_128459_("skill"));
        assertEquals(100.0, com.obsadex.jujutsuslop.progression.PlayerProgression.vars(game.player).PlayerSelectCurseTechnique);
        game.run("click ✕");
        Thread.sleep(300);
        game.run("screen");
        assertEquals("", game.run("click Delete"));
        assertEquals(0, YutaTechniqueRegistry.getCount(game.player));
        assertEquals(-1, ClientYutaTechniqueCache.getDomainIdx());
        game.run("/effect clear Dev");
        game.player.getPersistentData().m_128347_("skill", 0);
        game.mc.m_91152_(null);
    }
}
