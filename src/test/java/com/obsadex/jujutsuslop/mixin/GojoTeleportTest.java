/*
 * Checks the teleport authorization on technique 2's selection 9 by sending the slot packet
 * directly, first with true for the press and then with false for the release. The test ticks once
 * after each packet so the server handles it. The flag lives in persistent data under
 * jslop_teleport_auth. It is cleared first so only the press can set it, and switching to
 * technique 19 with swap cleanup on must clear it again.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketActivateAbilitySlot;
import launcher.Launcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GojoTeleportTest {
    static final Launcher game = Launcher.boot();

    private static boolean authorized() { return game.player.getPersistentData().m_128471_("jslop_teleport_auth"); }

    // J23: Gojo's selection-9 press authorizes one teleport, its release cuts the cooldown to 30 ticks, and a technique switch drops the authorization.
    @Test
    void selectionNineAuthorizesTeleportAndSwitchRevokesIt() {
        game.run("/gamerule jslopTechniqueSwapCleanup true");
        game.run("/jjcvar SecondTechnique false");
        game.run("/jjcvar PlayerCurseTechnique 2");
        game.run("tick 1");
        game.player.getPersistentData().m_128379_("jslop_teleport_auth", false);
        ModNetwork.CHANNEL.sendToServer(new PacketActivateAbilitySlot(9, 2, true));
        game.run("tick 1");
        assertTrue(authorized());

        MobEffect cooldown = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "cooldown_time"));
        // A 400-tick cooldown is applied before the release so that the cut to at most 30 ticks
        // can be seen.
        game.player.m_7292_(new MobEffectInstance(cooldown, 400, 0));
        ModNetwork.CHANNEL.sendToServer(new PacketActivateAbilitySlot(9, 2, false));
        game.run("tick 1");
        assertTrue(game.player.m_21124_(cooldown).m_19557_() <= 30);

        game.run("/jjcvar PlayerCurseTechnique 19");
        game.run("tick 1");
        assertFalse(authorized());
    }
}
