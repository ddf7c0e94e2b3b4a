/*
 * Checks the CSM activate key end to end. A spirit is deployed, then selected and given ability
 * index 1 by packets. One tick lets the server apply those packets. The key press must then
 * produce the server's refusal text for a spirit domain.
 */
package com.obsadex.jujutsuslop.network;

import com.mojang.blaze3d.platform.InputConstants;
import com.obsadex.jujutsuslop.KeyBindings;
import com.obsadex.jujutsuslop.csm.CsmTestSpirits;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** J18: the activate key sends the commanded spirit's selected ability to the server. */
class PacketCsmActivateAbilityTest {
    static final Launcher game = Launcher.boot();

    @Test
    void activateKeyIssuesSelectedAbilityOfCommandedSpirit() {
        game.mc.m_91152_(null);
        // The key is bound to key code 304 so the press command below has a binding to trigger.
        KeyBindings.CSM_ACTIVATE_ABILITY.m_90848_(InputConstants.Type.KEYSYM.m_84895_(304));
        String id = CsmTestSpirits.deployUnique(game, List.of(1907, 1921));
        ModNetwork.CHANNEL.sendToServer(new PacketCsmSelectSpirit(id));
        ModNetwork.CHANNEL.sendToServer(new PacketCsmSetAbilityIdx(1));
        game.run("tick 1");
        String out = game.run("press key.jujutsuslop.csm_activate_ability");
        game.run("release key.jujutsuslop.csm_activate_ability");
        assertTrue(out.contains("This spirit domain cannot be issued as a direct command."), out);
    }
}
