/*
 * Deploys a unique spirit with two abilities and commands it through PacketCsmSelectSpirit. Then
 * it checks the show-abilities key: while unbound it only returns a refusal, bound to F14 it lists
 * both abilities, and releasing over the hovered row selects that ability on the server.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.KeyModifiersTest;
import com.obsadex.jujutsuslop.csm.CsmControlSession;
import com.obsadex.jujutsuslop.csm.CsmTestSpirits;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketCsmSelectSpirit;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** J18: the show-abilities key, refused while it has no key, once bound opens the commanded spirit's abilities; letting go over one selects it. */
class CsmAbilityScreenTest {
    static final Launcher game = Launcher.boot();

    @Test
    void releasingOverAbilitySelectsIt() {
        String id = CsmTestSpirits.deployUnique(game, List.of(1907, 1910));
        ModNetwork.CHANNEL.sendToServer(new PacketCsmSelectSpirit(id));
        // One tick lets the server handle the select packet before the key is pressed.
        game.run("tick 1");
        String refused = game.run("press key.jujutsuslop.csm_show_abilities");
        assertTrue(refused.contains("has no key: bind it first"), refused);
        game.run("bind key.jujutsuslop.csm_show_abilities f14");
        game.run("press key.jujutsuslop.csm_show_abilities");
        String screen = game.run("screen");
        assertTrue(screen.contains("1. First") && screen.contains("2. Second"), screen);
        // Hovers row 1 of 2 rows, so after release the server records ability 1 for this spirit.
        CsmTestSpirits.hoverRow(game, 1, 2);
        game.run("release key.jujutsuslop.csm_show_abilities");
        assertNull(game.mc.screen);
        assertEquals(1, CsmControlSession.selectedAbility(game.player, id));
        // Unbinds the key so later tests see it unbound again.
        KeyModifiersTest.unbind("key.jujutsuslop.csm_show_abilities");
    }
}
