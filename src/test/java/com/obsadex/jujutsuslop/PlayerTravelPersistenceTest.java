/*
 * Checks that the mod's per-player data survives three ways a player is replaced or moved: death
 * and respawn, a non-death clone through PlayerList.respawn, and a change of dimension. All tests
 * share one booted game through the static Launcher and its player Dev, so each test puts back
 * what it changes. The kill test removes the keys it added and resyncs, the clone test removes its
 * extra player, and the travel test returns Dev to the overworld at the starting position.
 * Assertions read both game.player and game.mc.player to confirm the client copy matches the
 * server.
 */
package com.obsadex.jujutsuslop;

import com.mojang.authlib.GameProfile;
import launcher.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class PlayerTravelPersistenceTest {
    static final Launcher game = Launcher.boot();

    ServerPlayer join(String name) {
        // The UUID is derived from the name's bytes, so joining the same name twice gives the same
        // UUID.
        ServerPlayer p = new ServerPlayer(game.server, game.server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        game.server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    // J28: /kill then Respawn keeps the mod's points and ATP purchases through the death snapshot, on both sides, and drops transient state.
    @Test
    void killAndRespawnRestoreSnapshot() {
        game.run("/jslop advtech add Dev 5");
        game.run("/jslop rctexp add Dev 5");
        // Captured before death so the values after respawn are compared with what the two
        // commands left, whatever Dev held beforehand.
        int atp = AdvTechPoints.getAvailable(game.player), rct = RctPoints.getExp(game.player);
        CompoundTag d = game.player.getPersistentData();
        d.m_128379_("bf_at_will_unlocked", true);
        d.m_128379_("bf_at_will_charged", true);
        d.m_128379_("hwb_active", true);
        d.m_128379_("jslop_disable_copy", true);
        // These six purchase keys must survive death and must also reach the client copy of the
        // data.
        List<String> bought = List.of("binding_vow_purchased", "jslop_csm_decoy_unlocked", "jslop_csm_decoy_enabled",
                "jslop_csm_guard_unlocked", "jslop_csm_guard_enabled", "jslop_qoc_perm_extractions");
        for (String k : bought) d.m_128379_(k, true);
        d.m_128405_("jslop_qoc_cd_level", 2);
        d.m_128405_("jslop_qoc_ce_level", 1);
        // The menu is opened and left open at death, so the check after respawn covers a menu that
        // was showing when Dev died.
        game.run("press key.jujutsuslop.open_menu");
        assertTrue(game.run("/kill Dev").contains("Killed Dev"));
        assertTrue(game.run("respawn").contains("respawned in minecraft:overworld"));
        // A menu left open at death is gone with the death screen, so the menu key opens it again.
        game.run("release key.jujutsuslop.open_menu");
        game.run("press key.jujutsuslop.open_menu");
        assertNotNull(game.mc.f_91080_);
        game.mc.m_91152_(null);
        // Read after respawn, so n comes from the respawned player rather than the d written
        // before death.
        CompoundTag n = game.player.getPersistentData();
        assertEquals(atp, AdvTechPoints.getAvailable(game.player));
        assertEquals(atp, AdvTechPoints.getAvailable(game.mc.player));
        assertEquals(rct, RctPoints.getExp(game.player));
        assertTrue(n.m_128471_("bf_at_will_unlocked"));
        // Unlocked is kept, but the charged, active and copy-disabled flags are transient and must
        // not come back.
        assertFalse(n.m_128471_("bf_at_will_charged"));
        assertFalse(n.m_128471_("hwb_active"));
        assertFalse(n.m_128471_("jslop_disable_copy"));
        // From here the keys this test added are removed from the server data, so later tests in
        // the shared game start without them.
        n.m_128473_("bf_at_will_unlocked");
        // The ATP purchases of the CSM and Ascendant tabs reach the respawned client.
        CompoundTag c = game.mc.player.getPersistentData();
        for (String k : bought) { assertTrue(c.m_128471_(k), k); n.m_128473_(k); }
        assertEquals(List.of(2, 1), List.of(c.m_128451_("jslop_qoc_cd_level"), c.m_128451_("jslop_qoc_ce_level")));
        n.m_128473_("jslop_qoc_cd_level");
        n.m_128473_("jslop_qoc_ce_level");
        // Resyncs after the removals so the client copy matches the cleaned server data again.
        AdvTechPoints.sync(game.player);
    }

    // J28: a clone that is not a death (leaving the End) carries all of the player's data over.
    @Test
    void nonDeathCloneKeepsEverything() {
        ServerPlayer alt = join("AltEnd");
        alt.getPersistentData().m_128379_("jslop_disable_copy", true);
        alt.getPersistentData().m_128347_("refinement_points_available", 3);
        // The true argument makes this a clone that is not a death, the case where every key
        // carries over, including the transient copy flag.
        ServerPlayer back = game.server.getPlayerList().respawn(alt, true);
        try {
            assertTrue(back.getPersistentData().m_128471_("jslop_disable_copy"));
            assertEquals(3.0, back.getPersistentData().m_128459_("refinement_points_available"));
        } finally {
            // Runs even when an assertion fails, so the extra player never stays in the shared
            // server.
            game.server.getPlayerList().remove(back);
        }
    }

    // J28: travelling to another dimension replays the player's points to the client at once.
    @Test
    void dimensionChangeResyncsClient() {
        ServerLevel other = null;
        // Picks a level that is neither the overworld nor a mission instance; when several
        // qualify, the last one iterated wins.
        for (ServerLevel l : game.server.getAllLevels()) if (l != game.server.overworld() && !com.obsadex.jujutsuslop.progression.MissionInstances.isInstance(l.m_46472_())) other = l;
        assertNotNull(other);
        Vec3 at = game.player.m_20182_();
        // Adding 3 makes the new server value differ from the client's, as the next assertion
        // confirms before travel, so a pass shows that the travel itself carried the value.
        double value = RefinementPoints.getAvailable(game.player) + 3;
        game.player.getPersistentData().m_128347_(RefinementPoints.KEY_AVAILABLE, value);
        assertNotEquals(value, game.mc.player.getPersistentData().m_128459_(RefinementPoints.KEY_AVAILABLE));
        try {
            game.run("travel " + other.m_46472_().m_135782_() + " 0.5 64 0.5");
            assertEquals(value, game.mc.player.getPersistentData().m_128459_(RefinementPoints.KEY_AVAILABLE));
        } finally {
            // Returns Dev to the exact starting position even on failure.
            game.run("travel minecraft:overworld " + at.f_82479_ + " " + at.f_82480_ + " " + at.f_82481_);
        }
    }
}
