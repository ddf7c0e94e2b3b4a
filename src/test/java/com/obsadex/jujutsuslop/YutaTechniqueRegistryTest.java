/*
 * Walks Dev, as technique 5, through the copy library. A held copied technique is registered by
 * key, then renamed, set as sure-hit, toggled off for new copies, cast and deleted from the Copy
 * tab. Each step is checked on YutaTechniqueRegistry on the server and on
 * ClientYutaTechniqueCache. The clicks must run in this order, because each one acts on the screen
 * the previous step left open.
 */
package com.obsadex.jujutsuslop;

import launcher.Launcher;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J16: Yuta's copy library: a copy given by /give with its tag, registered with the register key and managed in the Copy tab. */
class YutaTechniqueRegistryTest {
    static final Launcher game = Launcher.boot();

    @Test
    void registerKeyThenCopyTabManagesLibrary() {
        game.run("/jjcvar PlayerCurseTechnique 5");
        // Clears the list and the copy toggle first, so the count of 1 below comes only from this
        // registration.
        game.player.getPersistentData().m_128473_(YutaTechniqueRegistry.KEY_LIST);
        game.player.getPersistentData().m_128473_("jslop_disable_copy");
        com.obsadex.jujutsuslop.gui.TechniqueSelectionScreenTest.giveAndHold("jujutsucraft:copied_cursed_technique{skill:105d,COOLDOWN_TICKS:200}");
        game.run("bind key.jujutsuslop.register_copy f19");
        assertTrue(game.run("press key.jujutsuslop.register_copy").contains("Registered "));
        game.run("release key.jujutsuslop.register_copy");
        // Unbinding right after use keeps the F19 binding from leaking into other tests.
        KeyModifiersTest.unbind("key.jujutsuslop.register_copy");
        assertEquals(1, YutaTechniqueRegistry.getCount(game.player));
        assertEquals(1, ClientYutaTechniqueCache.getCount());
        // The held copy is used up by registration, leaving the main hand empty.
        assertTrue(game.player.m_21205_().m_41619_());
        String name = ClientYutaTechniqueCache.getAll().get(0).name();

        game.run("press key.jujutsuslop.open_menu");
        game.run("release key.jujutsuslop.open_menu");
        game.run("screen");
        game.run("click Copy");
        game.run("tick 20");
        game.run("click Rename");
        game.run("screen");
        // The expected name is the old name with X appended, so the typed text extends the
        // existing name rather than replacing it.
        game.run("click");
        game.run("type X");
        game.run("click ✓");
        assertEquals(name + "X", ClientYutaTechniqueCache.getAll().get(0).name());
        game.run("click Set as Sure-Hit");
        // Index 0 is the only entry, so it becomes the sure-hit pick on both sides.
        assertEquals(0, YutaTechniqueRegistry.getDomainIdx(game.player));
        assertEquals(0, ClientYutaTechniqueCache.getDomainIdx());
        game.run("click Disable New Copies");
        assertTrue(game.player.getPersistentData().m_128471_("jslop_disable_copy"));
        assertTrue(game.mc.player.getPersistentData().m_128471_("jslop_disable_copy"));
        // Power, cleared effects, skill 0 and a fresh 200-tick DOMAIN_EXPANSION effect set up the
        // casts checked next.
        game.run("/jjcvar PlayerCursePower 5000");
        game.run("/effect clear Dev");
        game.player.getPersistentData().m_128347_("skill", 0);
        game.player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 200));
        // Index 1 has no entry, so that cast fails. Index 0 casts the registered copy: skill
        // becomes 105 from its tag, and the selected technique reads 100.
        assertFalse(CopyCasting.activate(game.player, 1, true));
        assertTrue(CopyCasting.activate(game.player, 0, true));
        assertEquals(105.0, game.player.getPersistentData().m_128459_("skill"));
        assertEquals(100.0, com.obsadex.jujutsuslop.progression.PlayerProgression.vars(game.player).PlayerSelectCurseTechnique);
        game.run("click ✕");
        game.run("tick 6");
        game.run("screen");
        // Delete prints nothing. Afterwards the registry is empty and the client's sure-hit index
        // falls back to -1.
        assertEquals("", game.run("click Delete"));
        assertEquals(0, YutaTechniqueRegistry.getCount(game.player));
        assertEquals(-1, ClientYutaTechniqueCache.getDomainIdx());
        // Clears the cast's effect and skill so the shared player is left as before.
        game.run("/effect clear Dev");
        game.player.getPersistentData().m_128347_("skill", 0);
        game.mc.m_91152_(null);
    }
}
