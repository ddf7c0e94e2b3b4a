package com.obsadex.jujutsuslop;

import com.mojang.authlib.GameProfile;
import launcher.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class PlayerTravelPersistenceTest {
    static final Launcher game = Launcher.boot();

    ServerPlayer join(String name) {
        ServerPlayer p = new ServerPlayer(game.server, game.server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        game.server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    // J28: death keeps the mod's progress through the death snapshot and drops transient state.
    @Test
    void deathAndRespawnRestoreSnapshot() {
        ServerPlayer alt = join("AltDeath");
        CompoundTag d = alt.getPersistentData();
        d.m_128347_("refinement_points_available", 7);
        d.m_128405_("rct_exp", 5);
        d.m_128379_("bf_at_will_unlocked", true);
        d.m_128379_("bf_at_will_charged", true);
        d.m_128379_("hwb_active", true);
        d.m_128379_("jslop_disable_copy", true);
        alt.m_6074_();
        ServerPlayer back = game.server.getPlayerList().respawn(alt, false);
        try {
            CompoundTag n = back.getPersistentData();
            assertEquals(7.0, n.m_128459_("refinement_points_available"));
            assertEquals(5, n.m_128451_("rct_exp"));
            assertTrue(n.m_128471_("bf_at_will_unlocked"));
            assertFalse(n.m_128471_("bf_at_will_charged"));
            assertFalse(n.m_128471_("hwb_active"));
            assertFalse(n.m_128471_("jslop_disable_copy"));
        } finally {
            game.server.getPlayerList().remove(back);
        }
    }

    // J28: a clone that is not a death (leaving the End) carries all of the player's data over.
    @Test
    void nonDeathCloneKeepsEverything() {
        ServerPlayer alt = join("AltEnd");
        alt.getPersistentData().m_128379_("jslop_disable_copy", true);
        alt.getPersistentData().m_128347_("refinement_points_available", 3);
        ServerPlayer back = game.server.getPlayerList().respawn(alt, true);
        try {
            assertTrue(back.getPersistentData().m_128471_("jslop_disable_copy"));
            assertEquals(3.0, back.getPersistentData().m_128459_("refinement_points_available"));
        } finally {
            game.server.getPlayerList().remove(back);
        }
    }

    // J28: changing dimension replays the player's points to the client at once.
    @Test
    void dimensionChangeResyncsClient() {
        ServerLevel home = game.player.m_284548_();
        ServerLevel other = null;
        for (ServerLevel l : game.server.getAllLevels()) if (l != home && !com.obsadex.jujutsuslop.progression.MissionInstances.isInstance(l.m_46472_())) other = l;
        assertNotNull(other);
        Vec3 at = game.player.m_20182_();
        double value = RefinementPoints.getAvailable(game.player) + 3;
        game.player.getPersistentData().m_128347_(RefinementPoints.KEY_AVAILABLE, value);
        assertNotEquals(value, game.mc.player.getPersistentData().m_128459_(RefinementPoints.KEY_AVAILABLE));
        try {
            game.player.teleportTo(other, 0.5, 64, 0.5, 0, 0);
            game.run("tick 1");
            assertEquals(value, game.mc.player.getPersistentData().m_128459_(RefinementPoints.KEY_AVAILABLE));
        } finally {
            game.player.teleportTo(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            game.run("tick 1");
        }
    }
}
